package com.callelor.music;

/**
 * What a playlist manager is doing or last did. The managers store it by {@link #name()} in their
 * preferences and broadcast it, and read it back with {@link #valueOf(String)}.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
