package com.renmelin.maneledemanele;

/**
 * What a SHOUTcast-style server says about its stream on its status page (7.html): listeners,
 * whether a source is on air, bitrate and the song now playing.
 */
final class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while the server has a source on air, 0 when it has none. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no station info"; callers compare with it by reference. */
    static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    /** The song now playing, "" when the server names none. */
    String getSongTitle()
    {
        return songTitle;
    }
}
