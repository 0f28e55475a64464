/*
 * Runs once a track-info attempt on Audio628063 gives nothing: dialog 3 is removed, then the
 * unable_to_get_track_info message appears as a long toast.
 */
package com.callelor.music;

import android.widget.Toast;

/**
 * Shown when no track info can be obtained.
 */
final class Audio628063_ShowNoItemRunnable implements Runnable {

    Audio628063_ShowNoItemRunnable(Audio628063 audio628063) {
        audio = audio628063;
    }

    final Audio628063 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
