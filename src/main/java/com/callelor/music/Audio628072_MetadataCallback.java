/*
 * Listener given to a metadata load for one audio item. onResult passes the download result, with
 * the item fixed at construction, to the activity's showTrackInfo, so the activity can tell which
 * item the result belongs to.
 */
package com.callelor.music;

final class Audio628072_MetadataCallback implements MetadataLoadTask.PlaylistListener {

    final Audio628072 audio;
    final AudioItem item;
    
    Audio628072_MetadataCallback(final Audio628072 audio, final AudioItem audioItem) {
        this.audio=audio;
        this.item=audioItem;
    }
    
    @Override
    public final void onResult(final DownloadResult downloadResult) {
        this.audio.showTrackInfo(this.item,downloadResult);
    }
    
    @Override
    public final void onError(final String html,final int responseCode) {
        // Only codes -3 and -1 keep the returned html in lastBadHtml; every other failure is ignored.
        if (responseCode==-3||responseCode==-1) {
            this.audio.lastBadHtml=html;
            return;
        }
    }
}
