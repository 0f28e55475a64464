/*
 * Runnable that opens dialog 2 for an item using only its title and description, after closing
 * dialog 3 and clearing the pending info request.
 */
package com.callelor.music;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio628062	activity;
	final AudioItem		item;
	
	ShowTrackInfoRunnable(Audio628062 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}

}
