/*
 * Listener for one item's metadata load. A result is handed to showTrackInfo with the stored item,
 * and only error codes -3 and -1 record the message in lastBadHtml.
 */
package com.callelor.music;

final class Audio628070_MetadataCallback implements MetadataLoadTask.PlaylistListener {
   final Audio628070 outer;
   final AudioItem item;


   Audio628070_MetadataCallback(Audio628070 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onResult(DownloadResult result) {
      this.outer.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String html, int code) {
      if(code == -3 || code == -1) {
         this.outer.lastBadHtml = html;
      }

   }
}
