/*
 * Tells the user Audio628067 could not get track info: run removes dialog 3 and shows a long
 * toast, leaving every track-info field as it was.
 */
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
        // Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
