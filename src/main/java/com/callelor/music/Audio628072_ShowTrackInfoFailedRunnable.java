/*
 * Runs when track info could not be fetched for an item. It clears the activity's pending request
 * and fills the track-info fields from the item's title and description only, then shows dialog 2.
 */
package com.callelor.music;

final class Audio628072_ShowTrackInfoFailedRunnable implements Runnable {

    final Audio628072 audio;
    final AudioItem item;
    
    Audio628072_ShowTrackInfoFailedRunnable(final Audio628072 audio, final AudioItem audioItem) {
        this.audio=audio;
        this.item=audioItem;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask=null;
        this.audio.pendingItem=null;
        this.audio.trackInfoTitle=this.item.title;
        // These four fields are blanked so no value from a previous track stays in the dialog.
        this.audio.trackInfoArtist="";
        this.audio.trackInfoAlbum="";
        this.audio.trackInfoYear="";
        this.audio.trackInfoShoutcast="";
        this.audio.trackInfoDescription=this.item.description;
        this.audio.trackInfoScrollY=0;
        this.audio.showingTrackInfo=true;
        this.audio.showDialog(2);
    }
}
