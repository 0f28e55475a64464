/*
 * Fallback that opens the owner's dialog 2 for an item without lookup data. run clears
 * trackInfoTaskRef and trackInfoItem, copies the item's title and description, and blanks the
 * rest, with scroll reset to 0.
 */
package com.callelor.music;

final class Audio628061_ShowTrackInfoFailedRunnable implements Runnable {
	final Audio628061 owner;
	final AudioItem item;
	
	Audio628061_ShowTrackInfoFailedRunnable(Audio628061 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTaskRef = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
