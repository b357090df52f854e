/*
 * Load, expand and save states of a playlist manager, each with its own error and cancel outcome.
 */
package com.almedor.mboso_tamu;

/** Playlist manager status; persisted by name, so the names are part of the stored data. */
enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
