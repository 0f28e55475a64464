/*
 * Applies the looked-up track info for one item. It closes dialog 3, clears trackInfoTask and
 * trackInfoItem, sets the title-to-description fields, resets the scroll position and opens dialog
 * 2.
 */
package com.callelor.music;

final class Audio628070_TrackInfoCallbackImpl implements TrackInfoCallback {
   final Audio628070 outer;
   final AudioItem item;


   Audio628070_TrackInfoCallbackImpl(Audio628070 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      this.outer.trackInfoTask = null;
      this.outer.trackInfoItem = null;
      this.outer.trackInfoTitle = this.item.title;
      // With null info, artist, album and year become empty strings, so no values from a track
      // shown earlier remain.
      if(info != null) {
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
         this.outer.trackInfoYear = info.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      // The shoutcast text is cleared whether or not info is null.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
