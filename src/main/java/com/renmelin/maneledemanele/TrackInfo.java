package com.renmelin.maneledemanele;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; a tag the file lacks is "". */
final class TrackInfo
{
    String title;
    String artist;
    String album;
    String year;

    /**
     * Reads the tags of the data source set on the retriever, or returns null when the file has
     * none of them.
     */
    static TrackInfo read(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if ((info.title + info.artist + info.album + info.year).length() == 0)
        {
            return null;
        }
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value.trim();
    }
}
