/*
 * Runnable reporting that track info could not be obtained: run removes the owner's dialog 3, then
 * shows a long toast.
 */
package com.callelor.music;

import android.widget.Toast;

final class Audio628059_ShowNoItemRunnable implements Runnable {
	final Audio628059 owner;
	
	Audio628059_ShowNoItemRunnable(Audio628059 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The track-info fields are left unchanged.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
