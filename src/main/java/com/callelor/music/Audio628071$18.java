package com.callelor.music;

final class Audio628071$18 implements Runnable {
   final Audio628071 audio;
   final AudioItem item;

   Audio628071$18(Audio628071 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio628071.access$5300(this.audio);
      Audio628071.access$5500(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio628071.access$5100(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
