package com.callelor.music;

/**
 * Listener that passes downloaded data on to the track info display.
 */
final class Audio628063$16 implements Downloader.PlaylistListener {

    Audio628063$16(Audio628063 audio628063, AudioItem audioitem) {
        audio = audio628063;
        item = audioitem;
    }

    final Audio628063 audio;

    final AudioItem item;

    @Override
    public final void onDataLoaded(DownloadResult downloadresult) {
        audio.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onLoadError(String s, int i) {
        // Only codes -3 and -1 keep the response text. Other codes are ignored.
        if (i == -3 || i == -1)
            audio.lastBadHtml = s;
    }
}
