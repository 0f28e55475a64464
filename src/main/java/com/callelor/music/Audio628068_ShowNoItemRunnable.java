/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved. It changes
 * no fields on the activity.
 */
package com.callelor.music;

final class Audio628068_ShowNoItemRunnable implements java.lang.Runnable {
	final com.callelor.music.Audio628068 audio;

		Audio628068_ShowNoItemRunnable(com.callelor.music.Audio628068 audio) {
			this.audio = audio;
		}

	@Override
	public final void run() {
		audio.removeDialog(3);
		android.widget.Toast.makeText(audio, R.string.unable_to_get_track_info,
				android.widget.Toast.LENGTH_LONG).show();
	}
}
