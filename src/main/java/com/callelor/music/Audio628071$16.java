package com.callelor.music;

final class Audio628071$16 implements ProbeTask.Listener {
   final Audio628071 audio;
   final AudioItem item;

   Audio628071$16(Audio628071 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onDataReady(AudioData data) {
      Audio628071.access$3300(this.audio, this.item, data);
   }

   @Override
   public final void onResult(String html, int code) {
      // Only codes -3 and -1 store the HTML. Any other code leaves lastHtml as it was.
      if(code == -3 || code == -1) {
         this.audio.lastHtml = html;
      }

   }
}
