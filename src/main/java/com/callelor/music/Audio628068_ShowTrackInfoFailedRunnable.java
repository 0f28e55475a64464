package com.callelor.music;

final class Audio628068_ShowTrackInfoFailedRunnable implements java.lang.Runnable {
	final com.callelor.music.Audio628068 audio;
	final com.callelor.music.AudioItem item;

		Audio628068_ShowTrackInfoFailedRunnable(com.callelor.music.Audio628068 audio,
				com.callelor.music.AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

	@Override
	public final void run() {
		// Fallback that shows dialog 2 with only title and description. Artist, album, year and
		// shoutcast text are blanked.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
