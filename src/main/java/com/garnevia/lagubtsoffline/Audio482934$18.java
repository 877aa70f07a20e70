package com.garnevia.lagubtsoffline;

/**
 * Shows dialog 2 with only the title and description. Here the dialog is prepared before the
 * fields are filled, unlike the metadata path.
 */
final class Audio482934$18 implements Runnable {
    
   final Audio482934 this$0;
   final AudioItem val$audio;

   Audio482934$18(Audio482934 audio482934, AudioItem audioitem) {
      this.this$0 = audio482934;
      this.val$audio = audioitem;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$audio.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audio.description;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
      // The label tells this path apart from the metadata one in analytics.
      Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
