package com.callelor.music;

final class Audio628068$18 implements java.lang.Runnable {
	final com.callelor.music.Audio628068 audio;
	final com.callelor.music.AudioItem item;

		Audio628068$18(com.callelor.music.Audio628068 audio,
				com.callelor.music.AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

	@Override
	public final void run() {
		// Fallback that shows dialog 2 with only title and path. Artist, album, genre and comment
		// are blanked. Unlike the listener, access$5500 runs before the fields are set.
		audio.removeDialog(3);
		com.callelor.music.Audio628068.access$5300(audio);
		com.callelor.music.Audio628068.access$5500(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackPath = item.path;
		com.callelor.music.Audio628068.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
