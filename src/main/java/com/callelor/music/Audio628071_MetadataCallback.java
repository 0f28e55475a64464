/*
 * Listener for one item's metadata load. A result goes to showTrackInfo with the stored item. Only
 * error codes -3 and -1 store the message, here in lastHtml, and other codes change nothing.
 */
package com.callelor.music;

final class Audio628071_MetadataCallback implements MetadataLoadTask.PlaylistListener {
   final Audio628071 audio;
   final AudioItem item;

   Audio628071_MetadataCallback(Audio628071 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(DownloadResult data) {
      this.audio.showTrackInfo(this.item, data);
   }

   @Override
   public final void onError(String html, int code) {
      if(code == -3 || code == -1) {
         this.audio.lastHtml = html;
      }

   }
}
