package com.callelor.music;

final class Audio628072$17 implements TrackInfoListener {

    final Audio628072 audio;
    final AudioItem item;
    
    Audio628072$17(final Audio628072 audio, final AudioItem audioItem) {
        this.audio=audio;
        this.item=audioItem;
    }
    
    @Override // com.callelor.music.TrackInfoListener
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        // Old values are cleared before filling so nothing from a previous track remains.
        this.audio.clearTrackInfo();
        this.audio.trackTitle=this.item.title;
        if (trackInfo!=null) {
            this.audio.trackArtist=trackInfo.artist;
            this.audio.trackAlbum=trackInfo.album;
            this.audio.trackYear=trackInfo.year;
        } else {
            this.audio.trackArtist="";
            this.audio.trackAlbum="";
            this.audio.trackYear="";
        }
        this.audio.trackComment="";
        this.audio.trackDescription=this.item.description;
        this.audio.populateTrackInfo();
        // Set before the refresh so the view shows the track info.
        this.audio.showingTrackInfo=true;
        this.audio.refreshTrackInfoView();
        this.audio.showDialog(2);
    }
}
