package com.garnevia.lagubtsoffline;

/**
 * Listens for track metadata results.
 */
final class Audio482934$16 implements TrackInfoLoader.Listener {
    
   final Audio482934 this$0;
   final AudioItem val$audio;

   Audio482934$16(Audio482934 audio482934, AudioItem audioitem) {
      this.this$0 = audio482934;
      this.val$audio = audioitem;
   }

   @Override
   public final void onMetadataReady(MetadataResult trackMetadata) {
      this.this$0.showTrackInfo(this.val$audio, trackMetadata);
   }

   /**
    * Only status codes -3 and -1 store the path in lastBadTrackInfoHtml; all other codes are
    * ignored.
    */
   @Override
   public final void onPathChanged(String invalidStreamPath, int statusCode) {
      switch(statusCode) {
      default:
         break;
      case -3:
      case -1:
         this.this$0.lastBadTrackInfoHtml = invalidStreamPath;
      }
   }
}
