/*
 * Removes dialog 3 of the activity given at construction, then shows the unable_to_get_track_info
 * text as a long toast, with that activity as context.
 */
package com.garnevia.lagubtsoffline;

import android.widget.Toast;

final class Audio482934_TrackInfoFailure implements Runnable {
    
   final Audio482934 activity;

   Audio482934_TrackInfoFailure(Audio482934 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Dialog 3 is closed first.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
