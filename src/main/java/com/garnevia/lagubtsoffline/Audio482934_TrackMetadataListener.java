/*
 * Forwards metadata results for one audio item to an Audio482934 activity, and stores the stream
 * path there when a path change reports status -1 or -3.
 */
package com.garnevia.lagubtsoffline;

/**
 * Listens for track metadata results.
 */
final class Audio482934_TrackMetadataListener implements TrackInfoLoader.Listener {
    
   final Audio482934 activity;
   final AudioItem audio;

   Audio482934_TrackMetadataListener(Audio482934 activity, AudioItem audio) {
      this.activity = activity;
      this.audio = audio;
   }

   @Override
   public final void onMetadataReady(MetadataResult trackMetadata) {
      this.activity.showTrackInfo(this.audio, trackMetadata);
   }

   @Override
   public final void onPathChanged(String invalidStreamPath, int statusCode) {
      // Any other status code leaves the activity untouched.
      switch(statusCode) {
      default:
         break;
      case -3:
      case -1:
         this.activity.lastBadTrackInfoHtml = invalidStreamPath;
      }
   }
}
