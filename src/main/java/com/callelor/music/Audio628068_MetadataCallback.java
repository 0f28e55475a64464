package com.callelor.music;

/**
 * Probe listener bound to one item. Probe results are passed on together with that item.
 */
final class Audio628068_MetadataCallback implements com.callelor.music.MetadataLoadTask.PlaylistListener {
	final com.callelor.music.Audio628068 audio;
	final com.callelor.music.AudioItem item;

		Audio628068_MetadataCallback(com.callelor.music.Audio628068 audio,
				com.callelor.music.AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

	@Override
	public final void onResult(com.callelor.music.DownloadResult data) {
		audio.showShoutcastInfo(item, data);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 record the message. Any other code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = message;
		}
	}
}
