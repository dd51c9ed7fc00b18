/*
 * Lists the phases a playlist manager reports while loading, expanding and saving: in-progress,
 * success, error and, for load and expand only, cancelled.
 */
package com.prilato.KatyPerry.bestsong;

/**
 * State of a playlist manager's load, expand or save. Stored and broadcast by name(), so the
 * constant names must not change.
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
