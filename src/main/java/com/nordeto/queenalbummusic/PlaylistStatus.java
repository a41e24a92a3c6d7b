/*
 * Names each stage and outcome of loading, expanding and saving a playlist; only loading and
 * expanding have a cancelled value.
 */
package com.nordeto.queenalbummusic;

/**
 * What a playlist manager did last; the managers store its name() in their shared preferences.
 */
enum PlaylistStatus {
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
