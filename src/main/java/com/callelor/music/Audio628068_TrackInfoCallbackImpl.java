package com.callelor.music;

final class Audio628068_TrackInfoCallbackImpl implements com.callelor.music.TrackInfoCallback {

	final com.callelor.music.Audio628068 audio;
	final com.callelor.music.AudioItem item;

		Audio628068_TrackInfoCallbackImpl(com.callelor.music.Audio628068 audio,
				com.callelor.music.AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

	/**
	 * Closes dialog 3, fills the track fields from the item and the info, then shows dialog 2.
	 */
	@Override
	public final void onTrackInfo(com.callelor.music.TrackInfo info) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingInfoItem = null;
		audio.trackInfoTitle = item.title;
		// Null info blanks artist, album and year. The shoutcast text is always blanked, so no value
		// from a track shown earlier remains.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
