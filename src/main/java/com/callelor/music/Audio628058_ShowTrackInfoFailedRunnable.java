/*
 * Closes dialog 3, clears the activity's task and pending-item references, fills the track-info
 * fields from this item alone, and then opens dialog 2.
 */
package com.callelor.music;

/**
 * Shows the track info from the known item metadata only.
 */
/*inner*/ final class Audio628058_ShowTrackInfoFailedRunnable implements Runnable {
	/*synthetic*/ final Audio628058 activity;
	final /*synthetic*/ AudioItem item;
	Audio628058_ShowTrackInfoFailedRunnable(final Audio628058 audio, final AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast text are overwritten with empty strings rather than
		// left as they are, so nothing from a track shown earlier stays in them.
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
