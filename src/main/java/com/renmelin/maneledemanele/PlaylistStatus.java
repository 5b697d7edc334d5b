package com.renmelin.maneledemanele;

/**
 * What a playlist manager last did with its playlist file. The manager stores it by name in its
 * preferences and sends the name with its broadcasts; the activities parse it back with valueOf.
 */
public enum PlaylistStatus
{
    /**
     * Stored and sent by name, so renaming a constant makes stored names fail to parse with
     * valueOf.
     */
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
