package com.callelor.music;

final class Audio628061$18 implements Runnable {
	final Audio628061 owner;
	final AudioItem item;
	
	Audio628061$18(Audio628061 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio628061.hideProgressBar(owner);
		Audio628061.refreshTrackInfoLayout(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio628061.updateTrackInfoLabels(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
