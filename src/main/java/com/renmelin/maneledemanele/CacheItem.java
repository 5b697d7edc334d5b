package com.renmelin.maneledemanele;

/**
 * One entry of an AudioCacheMap: the file a track is cached in, whether that file is complete,
 * the entry's state and the stored playback position. AudioCacheMap hands out copies.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Name of the cached file inside the cache folder, "" while none is chosen. */
    public String fileName = "";
    /** True once the file is complete on disk. */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * The new entry has no file, is not downloaded, has state NONE and progress 0.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * Every field is a primitive, an enum or a String, so changing the copy never changes the
     * entry it came from.
     */
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
