/*
 * Opens Audio628070's dialog 2 for one item when no track info is available. run removes dialog 3
 * and nulls trackInfoTask and trackInfoItem before writing the display fields.
 */
package com.callelor.music;

final class Audio628070_ShowTrackInfoFailedRunnable implements Runnable {
   final Audio628070 outer;
   final AudioItem item;


   Audio628070_ShowTrackInfoFailedRunnable(Audio628070 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.trackInfoTask = null;
      this.outer.trackInfoItem = null;
      // This path has no track info, so every field except title and description is cleared.
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      // showingTrackInfo is set before showDialog(2), in the same order as the track-info
      // callback.
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
