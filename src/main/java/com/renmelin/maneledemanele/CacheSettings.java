package com.renmelin.maneledemanele;

import android.os.Environment;

/**
 * Whether the audio cache can be used. The cache folder (AudioCacheMap.getFolderPath) is on the
 * shared storage, so the cache is usable, kept and refilled while that storage is mounted.
 */
public final class CacheSettings
{
    /**
     * This class only holds static checks and is never instantiated.
     */
    private CacheSettings()
    {
    }

    public static boolean isCacheAvailable()
    {
        // Shared storage mounted read-only does not count, because no cached file could be written
        // to it.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached files are kept (and count as downloaded) only while the cache is available. */
    public static boolean isCacheEnabled()
    {
        return isCacheAvailable();
    }

    /** Queued downloads are started again only while the cache is available. */
    public static boolean isAutoDownloadEnabled()
    {
        return isCacheAvailable();
    }
}
