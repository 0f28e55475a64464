/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the track info
 * is unavailable.
 */
package com.callelor.music;

import android.widget.Toast;

final class Audio628072_ShowNoItemRunnable implements Runnable {

    final Audio628072 audio;
    
    Audio628072_ShowNoItemRunnable(final Audio628072 audio) {
        this.audio=audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio,R.string.unable_to_get_track_info,1).show();
    }
}
