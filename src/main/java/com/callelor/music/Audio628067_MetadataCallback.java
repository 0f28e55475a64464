/*
 * Passes a finished metadata load, with its item, to the activity's showTrackInfo. On error, only
 * codes -3 and -1 store the error text in lastBadHtml, and other codes change nothing.
 */
package com.callelor.music;

final class Audio628067_MetadataCallback implements MetadataLoadTask.PlaylistListener {
    final Audio628067 audio;
    final AudioItem item;

    Audio628067_MetadataCallback(Audio628067 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult download) {
        this.audio.showTrackInfo(this.item, download);
    }

    @Override
    public final void onError(String error, int errCode) {
        if(errCode == -3 || errCode == -1) {
            this.audio.lastBadHtml = error;
        }
    }
}
