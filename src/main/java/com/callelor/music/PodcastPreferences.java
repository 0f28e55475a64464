package com.callelor.music;

import android.content.Context;

/** User choices for podcast playback. */
public class PodcastPreferences {

    /** Tracks are always streamed. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
