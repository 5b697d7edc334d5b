package com.renmelin.maneledemanele;

/** How the station screens play their tracks: streamed by AudioService. */
public enum PlayerType
{
    /**
     * PodcastPreferences falls back to STREAM for any stored name it does not know.
     */
    STREAM
}
