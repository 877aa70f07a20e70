/*
 * Runnable that fills Audio482934's track-info fields from the track's title and description
 * alone, blanks the other fields, shows dialog 2 and logs this path.
 */
package com.garnevia.lagubtsoffline;

final class Audio482934_ShowTrackInfoWithoutMetadata implements Runnable {
    
   final Audio482934 activity;
   final AudioItem audio;

   Audio482934_ShowTrackInfoWithoutMetadata(Audio482934 activity, AudioItem audio) {
      this.activity = activity;
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      this.activity.prepareTrackInfoDialog();
      this.activity.trackInfoTitle = this.audio.title;
      // The blank fields are empty strings rather than null, since this path has no metadata to
      // supply them.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.audio.description;
      this.activity.refreshTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      // The label separates this fallback from the metadata path's "MediaMetadata" event.
      Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
