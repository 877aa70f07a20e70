/*
 * Receives the metadata read for a track, fills Audio482934's track-info fields from it, shows
 * dialog 2 and logs the event.
 */
package com.garnevia.lagubtsoffline;

final class Audio482934_TrackInfoReadyListener implements TrackInfoListener {
    
   final Audio482934 activity;
   final AudioItem audio;

   Audio482934_TrackInfoReadyListener(Audio482934 activity, AudioItem audio) {
      this.activity = activity;
      this.audio = audio;
   }

   @Override
   public final void onTrackInfoReady(AudioItem track) {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      // The title and the description always come from the item given to the constructor, never
      // from the metadata result.
      this.activity.trackInfoTitle = this.audio.title;
      // A null result leaves artist, album and year as empty strings, so the dialog still shows
      // with the title.
      if(track != null) {
         this.activity.trackInfoArtist = track.artist;
         this.activity.trackInfoAlbum = track.album;
         this.activity.trackInfoYear = track.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.audio.description;
      this.activity.refreshTrackInfoViews();
      this.activity.showingTrackInfo = true;
      // The dialog is prepared here after the fields are set and the views refreshed.
      this.activity.prepareTrackInfoDialog();
      this.activity.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
