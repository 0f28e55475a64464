/*
 * Shows dialog 2 for one item using only its title and description, after closing dialog 3 and
 * clearing infoTask and pendingItem.
 */
package com.callelor.music;

final class Audio628067_ShowTrackInfoFailedRunnable implements Runnable {
    final Audio628067 audio;
    final AudioItem item;

    Audio628067_ShowTrackInfoFailedRunnable(Audio628067 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // The other fields are set to empty strings, not left alone, so text from a track shown
        // earlier is never mixed into this one.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
