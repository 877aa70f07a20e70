package com.garnevia.lagubtsoffline;

import android.widget.Toast;

final class Audio482934$19 implements Runnable {
    
   final Audio482934 this$0;

   Audio482934$19(Audio482934 audio482934) {
      this.this$0 = audio482934;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Dialog 3 is closed first. Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
