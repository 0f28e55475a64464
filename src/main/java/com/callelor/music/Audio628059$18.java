package com.callelor.music;

final class Audio628059$18 implements Runnable {
	final Audio628059 owner;
	final AudioItem item;
	
	Audio628059$18(Audio628059 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio628059.hideProgressBar(owner);
		Audio628059.refreshTrackInfoLayout(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio628059.updateTrackInfoLabels(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
