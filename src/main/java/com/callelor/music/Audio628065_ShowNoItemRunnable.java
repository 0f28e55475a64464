/*
 * Failure report for Audio628065's track-info lookup: run takes down dialog 3, then shows the
 * unable_to_get_track_info string in a long toast, changing no fields.
 */
package com.callelor.music;

import android.widget.Toast;

    final class Audio628065_ShowNoItemRunnable
        implements Runnable
    {

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        Audio628065_ShowNoItemRunnable(Audio628065 audio)
        {
            this.audio = audio;
        }

        final Audio628065 audio;
    }
