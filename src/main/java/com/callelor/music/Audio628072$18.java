package com.callelor.music;

final class Audio628072$18 implements Runnable {

    final Audio628072 audio;
    final AudioItem item;
    
    Audio628072$18(final Audio628072 audio, final AudioItem audioItem) {
        this.audio=audio;
        this.item=audioItem;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        // The view is refreshed right after clearing, before the fields are set; populateTrackInfo
        // then fills them with title and description only.
        this.audio.refreshTrackInfoView();
        this.audio.trackTitle=this.item.title;
        this.audio.trackArtist="";
        this.audio.trackAlbum="";
        this.audio.trackYear="";
        this.audio.trackComment="";
        this.audio.trackDescription=this.item.description;
        this.audio.populateTrackInfo();
        this.audio.showingTrackInfo=true;
        this.audio.showDialog(2);
    }
}
