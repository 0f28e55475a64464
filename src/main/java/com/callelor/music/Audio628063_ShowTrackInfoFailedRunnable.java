/*
 * Fills the owner's track-info fields and opens dialog 2 without a lookup result. run removes
 * dialog 3, clears trackInfoTask and gettingTrackInfo, then writes the item's title and
 * description and empty strings for the other text fields.
 */
package com.callelor.music;

/**
 * Fallback that opens the track info dialog with only the item's title and description.
 */
final class Audio628063_ShowTrackInfoFailedRunnable implements Runnable {

    Audio628063_ShowTrackInfoFailedRunnable(Audio628063 audio628063, AudioItem audioitem) {
        audio = audio628063;
        item = audioitem;
    }

    final Audio628063 audio;

    final AudioItem item;

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2), in the same order as the track-info
        // callback.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
