package com.renmelin.maneledemanele;

/**
 * The audio cache as a bound activity sees it: AudioCacheService implements it. Keys are track
 * URIs; getFilePath also takes a cache item's file name.
 */
public interface PlaybackHelper
{
    /** Told of every status change of a cache entry. */
    interface StatusCallback
    {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    /** Stores the playback position of a cached track. */
    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheState status);

    void setDownloaded(String key, boolean downloaded);

    /** Makes the named cache file the current one. */
    void switchTo(String filename);

    /**
     * fromUri is a track URI, the same string the other methods take as key.
     */
    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean isInCache(String key);

    /**
     * Unlike the other lookups, this takes a cache file name as well as a key.
     */
    String getFilePath(String filename);
}
