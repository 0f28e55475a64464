package com.callelor.music;

import java.io.Serializable;

/**
 * One entry of the audio cache map, keyed by its source URI. The screens read the fields directly.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** True while a complete downloaded file exists. */
    public boolean locked;
    /** Absolute path of the cached file, never null. */
    public String fileName = "";
    /** Saved playback position, ms. */
    public int progress;

    /**
     * The shared item returned for a URI the map does not know; callers never change it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
