package com.callelor.music;

import android.widget.Toast;

final class Audio628067_ShowNoItemRunnable implements Runnable {
    final Audio628067 audio;

    Audio628067_ShowNoItemRunnable(Audio628067 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
