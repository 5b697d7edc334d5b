package com.renmelin.maneledemanele;

/** Receives, on the main thread, the tags an AssetInfoTask or StreamInfoTask read. */
interface TrackInfoListener
{
    /** The file's tags, or null when it has none or could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
