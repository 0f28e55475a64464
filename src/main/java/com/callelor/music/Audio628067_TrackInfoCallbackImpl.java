/*
 * Receives the looked-up track info for one item. It closes dialog 3, clears infoTask and
 * pendingItem, copies the item's title and description plus any artist, album and year into the
 * activity, and opens dialog 2.
 */
package com.callelor.music;

final class Audio628067_TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audio628067 audio;
    final AudioItem item;

    Audio628067_TrackInfoCallbackImpl(Audio628067 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        // The title always comes from the item, even when info has its own data.
        this.audio.trackInfoTitle = this.item.title;
        // A null info blanks artist, album and year instead of keeping the earlier values.
        if(info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast text is always blanked on this path.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
