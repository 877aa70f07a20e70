package com.garnevia.lagubtsoffline;

final class Audio482934$17 implements TrackInfoListener {
    
   final Audio482934 this$0;
   final AudioItem val$audio;

   Audio482934$17(Audio482934 audio482934, AudioItem audioitem) {
      this.this$0 = audio482934;
      this.val$audio = audioitem;
   }

   /**
    * Dialog 3 is removed before dialog 2 is shown. A null track still shows the title and
    * description, with artist, album and year left empty.
    */
   @Override
   public final void onTrackInfoReady(AudioItem track) {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.trackInfoTitle = this.val$audio.title;
      if(track != null) {
         this.this$0.trackInfoArtist = track.artist;
         this.this$0.trackInfoAlbum = track.album;
         this.this$0.trackInfoYear = track.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audio.description;
      this.this$0.refreshTrackInfoViews();
      // The flag is set before prepareTrackInfoDialog and showDialog run.
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
