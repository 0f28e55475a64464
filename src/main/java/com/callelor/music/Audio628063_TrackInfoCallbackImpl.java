/*
 * Completes one item's track-info lookup on Audio628063. onTrackInfo clears trackInfoTask and
 * gettingTrackInfo, fills the display fields, and then shows dialog 2.
 */
package com.callelor.music;

/**
 * Shows the track info dialog once info arrives. A null result still opens it.
 */
final class Audio628063_TrackInfoCallbackImpl implements TrackInfoCallback {

    Audio628063_TrackInfoCallbackImpl(Audio628063 audio628063, AudioItem audioitem) {
        audio = audio628063;
        item = audioitem;
    }

    final Audio628063 audio;

    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.title;
        // Artist, album and year come from info when it is present. For a null info they become
        // empty strings, so the dialog still opens with the item's title and description.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast text is emptied on this path, whatever info holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
