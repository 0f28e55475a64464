/*
 * Runnable that closes dialog 3 and shows a long toast saying that the track info could not be
 * obtained.
 */
package com.callelor.music;

import android.widget.Toast;

final class InfoErrorRunnable implements Runnable {
	
	final Audio628062	activity;
	
	InfoErrorRunnable(Audio628062 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
