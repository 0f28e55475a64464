/*
 * Takes the track-info result for the item it was built with and stores it in the activity's
 * fields before showing dialog 2. It also ends the request by nulling trackInfoTask and
 * pendingItem.
 */
package com.callelor.music;

final class Audio628072_TrackInfoCallbackImpl implements TrackInfoCallback {

    final Audio628072 audio;
    final AudioItem item;
    
    Audio628072_TrackInfoCallbackImpl(final Audio628072 audio, final AudioItem audioItem) {
        this.audio=audio;
        this.item=audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask=null;
        this.audio.pendingItem=null;
        this.audio.trackInfoTitle=this.item.title;
        // With no result, artist, album and year become empty strings rather than null.
        if (trackInfo!=null) {
            this.audio.trackInfoArtist=trackInfo.artist;
            this.audio.trackInfoAlbum=trackInfo.album;
            this.audio.trackInfoYear=trackInfo.year;
        } else {
            this.audio.trackInfoArtist="";
            this.audio.trackInfoAlbum="";
            this.audio.trackInfoYear="";
        }
        this.audio.trackInfoShoutcast="";
        this.audio.trackInfoDescription=this.item.description;
        this.audio.trackInfoScrollY=0;
        // The flag is raised just before the dialog is requested.
        this.audio.showingTrackInfo=true;
        this.audio.showDialog(2);
    }
}
