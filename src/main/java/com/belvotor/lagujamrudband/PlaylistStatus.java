/*
 * Lists the stages of loading, expanding and saving the playlist, each followed by its own outcome
 * states.
 */
package com.belvotor.lagujamrudband;

/**
 * Where the playlist manager is with the playlist file; kept in shared preferences by name.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
