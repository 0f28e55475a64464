package com.callelor.music;

final class Audio628068$17 implements com.callelor.music.InfoListener {

	final com.callelor.music.Audio628068 audio;
	final com.callelor.music.AudioItem item;

		Audio628068$17(com.callelor.music.Audio628068 audio,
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
		com.callelor.music.Audio628068.access$5300(audio);
		audio.trackTitle = item.title;
		// Null info blanks artist, album and genre. The comment is always blanked, so no value
		// from a track shown earlier remains.
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackGenre = info.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackPath = item.path;
		com.callelor.music.Audio628068.access$5100(audio);
		audio.showingTrackInfo = true;
		com.callelor.music.Audio628068.access$5500(audio);	
		audio.showDialog(2);
	}
}
