package com.renmelin.maneledemanele;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a file on a server or a file in the app's assets
 * (relative to the playlist's folder). It travels in intents and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable
{
    /** Where a track comes from, which decides how it is played, shared and cached. */
    public enum Source
    {
        /**
         * Parcels store the name, so renaming a constant breaks items in saved state or in pending
         * intents.
         */
        LIVE_STREAM, REMOTE_FILE, ASSET;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    AudioItem(String title, String uri, String description, Source source)
    {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.source = source;
    }

    /** An item that is no track: it matches no other item. */
    public static AudioItem empty()
    {
        // uri is null, so isSameAs is false for this item, even against itself.
        return new AudioItem("", null, "", Source.REMOTE_FILE);
    }

    /** True when both are null, or both are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        if (a == null || b == null)
        {
            // Both null gives true; only one null gives false.
            return a == b;
        }
        return a.isSameAs(b);
    }

    /** The same track: same uri, title and source. An item without uri matches nothing. */
    public boolean isSameAs(AudioItem other)
    {
        // description, artist, album and year are not compared.
        return other != null && uri != null && uri.equals(other.uri) && source == other.source
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /** A track on a server, so its address can be shown and shared. */
    public boolean isRemote()
    {
        // Live streams and server files both count, but only with a non-empty uri.
        return source != Source.ASSET && uri != null && uri.length() > 0;
    }

    /** A file on a server, so the audio cache can download it; streams and assets cannot. */
    public boolean isCacheable()
    {
        return source == Source.REMOTE_FILE && uri != null && uri.length() > 0;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors inside.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // createFromParcel reads these in the same order; both must change together.
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // A null source travels as null and comes back as null.
        out.writeString(source == null ? null : source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String title = in.readString();
            String uri = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String source = in.readString();
            // Source.valueOf throws for a name that is no constant.
            AudioItem item = new AudioItem(title, uri, description, source == null ? null : Source.valueOf(source));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
