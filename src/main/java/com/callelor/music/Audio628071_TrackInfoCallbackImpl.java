/*
 * Receives the outcome of a track-info request for one item and copies it into the activity's
 * track-info fields. It then drops the finished request and opens dialog 2. The title and
 * description always come from the item, while artist, album and year come from the result.
 */
package com.callelor.music;

final class Audio628071_TrackInfoCallbackImpl implements TrackInfoCallback {
   final Audio628071 audio;
   final AudioItem item;

   Audio628071_TrackInfoCallbackImpl(Audio628071 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.audio.removeDialog(3);
      this.audio.trackInfoTask = null;
      this.audio.pendingItem = null;
      this.audio.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with only the item's title and description filled
      // in.
      if(info != null) {
         this.audio.trackInfoArtist = info.artist;
         this.audio.trackInfoAlbum = info.album;
         this.audio.trackInfoYear = info.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // Shoutcast text is blanked on both paths, so an earlier value never shows.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      // This flag is set before showDialog(2) so the dialog builder sees it.
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
