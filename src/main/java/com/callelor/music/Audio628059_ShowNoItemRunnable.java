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
		// Duration 1 is Toast.LENGTH_LONG. The track-info fields are left unchanged.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
