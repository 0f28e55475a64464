package com.callelor.music;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
/*inner*/ final class Audio628058_ShowNoItemRunnable implements Runnable {
	/*synthetic*/ final Audio628058 activity;
	/*inner*/ Audio628058_ShowNoItemRunnable(final Audio628058 audio) {
		activity = audio;
	}
	@Override
	public final void run() {
		// Dismisses dialog 3, as the success paths do, before showing the toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
