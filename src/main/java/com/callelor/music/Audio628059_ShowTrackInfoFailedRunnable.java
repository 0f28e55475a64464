/*
 * Fallback that opens the owner's dialog 2 with no looked-up tags. run clears infoTask and
 * pendingInfoItem, keeps the item's title and description, and blanks the other text fields with
 * scroll at 0.
 */
package com.callelor.music;

final class Audio628059_ShowTrackInfoFailedRunnable implements Runnable {
	final Audio628059 owner;
	final AudioItem item;
	
	Audio628059_ShowTrackInfoFailedRunnable(Audio628059 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingInfoItem = null;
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
