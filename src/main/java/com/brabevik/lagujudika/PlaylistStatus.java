/*
 * Names each phase of loading, expanding and saving a playlist, with its in-progress, success,
 * error and cancelled outcomes.
 */
package com.brabevik.lagujudika;

/**
 * The step a playlist manager is at, or how its last request ended. The managers store the name in
 * their shared preferences and send it in their broadcasts.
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
