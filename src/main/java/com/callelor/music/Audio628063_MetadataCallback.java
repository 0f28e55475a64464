/*
 * Listener for one item's metadata load. A result goes to the activity's showTrackInfo together
 * with the item fixed at construction, so the activity knows which item the download belongs to.
 */
package com.callelor.music;

final class Audio628063_MetadataCallback implements MetadataLoadTask.PlaylistListener {

    Audio628063_MetadataCallback(Audio628063 audio628063, AudioItem audioitem) {
        audio = audio628063;
        item = audioitem;
    }

    final Audio628063 audio;

    final AudioItem item;

    @Override
    public final void onResult(DownloadResult downloadresult) {
        audio.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the failed stream URL. Other codes are ignored.
        if (i == -3 || i == -1)
            audio.lastBadHtml = s;
    }
}
