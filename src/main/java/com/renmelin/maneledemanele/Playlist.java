package com.renmelin.maneledemanele;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A station's list of tracks with a cursor (the current index), the order and repeat mode that
 * move the cursor, and the playback state last seen for it. The activity, its playlist manager and
 * AudioService share one object.
 */
public class Playlist
{
    public enum PlaybackOrder
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum LoadMode
    {
        AUTOMATIC
    }

    /** Why the cursor moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason
    {
        MANUAL, TRACK_ENDED
    }

    /**
     * Indexes left by moving through a shuffled list, newest last, so that previous() goes back
     * the way the shuffle came. One history is shared, as one list plays at a time.
     */
    private static final List<Integer> shuffleHistory = new ArrayList<Integer>();
    /**
     * One generator for all playlists; nextInt is called only with a positive bound.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public String description;
    public String author;
    public String imageUrl;
    /** Asset folder that the paths of asset tracks are relative to; may be null or empty. */
    public String folder;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Playback state of this list as AudioService last reported it. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; advance from -1 starts at index 0 in order.
     */
    private int currentIndex = -1;
    /** Indexes already played in the current shuffle round. */
    private final List<Integer> shufflePlayed = new ArrayList<Integer>();

    Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * Clears the shared shuffle history. Callers do this before they hand a playlist's position
     * over to another list, so that the restored index is not taken for a step back.
     */
    public static void checkState()
    {
        synchronized (shuffleHistory)
        {
            shuffleHistory.clear();
        }
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when the index is out of range. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, or null when the index is out of range. */
    public String getTrackUri(int index)
    {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** Moves the cursor to index; an index out of range is refused and leaves the cursor. */
    public void setCurrentIndex(int index)
    {
        if (isValidIndex(index))
        {
            // Picking the current track again adds no step to the shuffle history.
            if (index != currentIndex)
            {
                remember(currentIndex);
            }
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index)
    {
        return isValidIndex(index) && index == currentIndex;
    }

    /** Index of the first item that is the same track, or -1. */
    public int indexOf(AudioItem item)
    {
        // A null item ends the loop at once and gives -1.
        for (int i = 0; item != null && i < items.size(); i++)
        {
            if (item.isSameAs(items.get(i)))
            {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this uri, or -1. */
    public int indexOf(String uri)
    {
        for (int i = 0; uri != null && i < items.size(); i++)
        {
            if (uri.equals(items.get(i).uri))
            {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, though maybe another object or other tracks. */
    public boolean isSameAs(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean matches(Object other)
    {
        return this == other;
    }

    /**
     * Moves the cursor on and tells whether it moved. A track that ended is played again under
     * ONE_TRACK. At the end of the list (in shuffle: when every track has been played) the
     * cursor starts over only under ALL_TRACKS; otherwise a manual step stays put and an ended
     * track leaves the cursor at -1 (nothing more to play).
     */
    public boolean advance(AdvanceReason reason)
    {
        if (items.isEmpty())
        {
            return false;
        }
        // Only an ended track repeats under ONE_TRACK; a manual step moves on, and with no current
        // track the cursor moves as usual.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
        {
            return true;
        }
        int next;
        if (playbackOrder == PlaybackOrder.SHUFFLE)
        {
            next = nextShuffled();
        }
        else
        {
            // Example with 3 tracks at index 2: OFF gives -1, ALL_TRACKS gives 0. From -1 this
            // gives 0.
            next = currentIndex + 1;
            if (next >= items.size())
            {
                next = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
            }
        }
        if (next == -1)
        {
            // A manual step at the end keeps the current track, so what plays is not dropped.
            if (reason == AdvanceReason.TRACK_ENDED)
            {
                currentIndex = -1;
            }
            return false;
        }
        // Must come before the cursor moves, so the history holds the index being left.
        remember(currentIndex);
        currentIndex = next;
        return true;
    }

    /**
     * Moves the cursor back and tells whether it moved: in shuffle to the track played before, in
     * order to the one above, and from the first track to the last only under ALL_TRACKS.
     */
    public boolean previous()
    {
        if (items.isEmpty())
        {
            return false;
        }
        if (playbackOrder == PlaybackOrder.SHUFFLE)
        {
            synchronized (shuffleHistory)
            {
                // Entries that are out of range (the list shrank) or equal the current index are
                // dropped. With the history used up, shuffle falls back to the step above.
                while (!shuffleHistory.isEmpty())
                {
                    int index = shuffleHistory.remove(shuffleHistory.size() - 1);
                    if (isValidIndex(index) && index != currentIndex)
                    {
                        // Going back records nothing, so repeated previous() calls walk further
                        // back.
                        currentIndex = index;
                        return true;
                    }
                }
            }
        }
        // From -1 this is -2, which goes to the last track only under ALL_TRACKS.
        int index = currentIndex - 1;
        if (index < 0)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            index = items.size() - 1;
        }
        currentIndex = index;
        return true;
    }

    private void remember(int index)
    {
        if (playbackOrder == PlaybackOrder.SHUFFLE && isValidIndex(index))
        {
            synchronized (shuffleHistory)
            {
                shuffleHistory.add(index);
            }
            // Kept free of duplicates, so the tracks left to play are exactly those not in it.
            if (!shufflePlayed.contains(index))
            {
                shufflePlayed.add(index);
            }
        }
    }

    /** A random track not yet played in this round, or -1 when the round is over and not repeated. */
    private int nextShuffled()
    {
        // The current track counts as played even when the cursor reached it without remember().
        if (isValidIndex(currentIndex) && !shufflePlayed.contains(currentIndex))
        {
            shufflePlayed.add(currentIndex);
        }
        List<Integer> left = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
        {
            if (!shufflePlayed.contains(i))
            {
                left.add(i);
            }
        }
        // In a finished round under OFF or ONE_TRACK, advance gets -1.
        if (left.isEmpty())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return -1;
            }
            shufflePlayed.clear();
            for (int i = 0; i < items.size(); i++)
            {
                // A new round leaves out the current track so it does not play twice in a row.
                // Example: 3 tracks, current 1, picks from 0 and 2. A single track is kept so the
                // list is never empty.
                if (i != currentIndex || items.size() == 1)
                {
                    left.add(i);
                }
            }
        }
        // left is never empty here, as advance returns early for an empty list.
        return left.get(random.nextInt(left.size()));
    }

    // ---- Loading, saving and expanding a station's playlist (the PlaylistManager services) ----

    /**
     * Whether a station's arrays name a track that must be expanded before it can play: a live
     * stream whose address is a station playlist (.pls or .m3u) rather than the stream itself.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Only entries present in both arrays are looked at.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (PlaylistExpander.needsExpansion(types[i], files[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private storage. The file carries the
     * time it was written, so that a manager can tell a stale playlist from a fresh one.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
            this.timestamp = System.currentTimeMillis();
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == LoaderState.FAILED;
        }

        /** Moves on to the given state, unless the loader was cancelled meanwhile. */
        private synchronized void setState(LoaderState newState)
        {
            // Keeps a cancel from being overwritten by a later state change made here.
            if (state != LoaderState.CANCELLED)
            {
                state = newState;
            }
        }

        /**
         * Reads the file: its timestamp and the playlist that getPlaylist then gives. Throws
         * FileNotFoundException when there is no such file, and IOException when it cannot be read
         * or is no playlist. Returns early, leaving the state CANCELLED, when cancelled.
         */
        public void load(Context context, String fileName) throws IOException
        {
            setState(LoaderState.RUNNING);
            StringBuilder text = new StringBuilder();
            try
            {
                Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
                try
                {
                    char[] buffer = new char[8192];
                    int count;
                    // Cancel is checked between reads of up to 8192 chars; read returns -1 at the
                    // end, which ends the loop.
                    while (!isCancelled() && (count = reader.read(buffer)) > 0)
                    {
                        text.append(buffer, 0, count);
                    }
                }
                finally
                {
                    reader.close();
                }
                if (isCancelled())
                {
                    // A cancelled load keeps the earlier timestamp and playlist and leaves the
                    // state CANCELLED.
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                // A missing or non-numeric timestamp makes the file no playlist.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                setState(LoaderState.DONE);
            }
            catch (JSONException | IllegalArgumentException e)
            {
                setState(LoaderState.FAILED);
                throw new IOException(fileName + " is no playlist: " + e.getMessage());
            }
            catch (IOException e)
            {
                setState(LoaderState.FAILED);
                // Rethrown as it is, so a FileNotFoundException still tells a missing file from a
                // bad one.
                throw e;
            }
        }

        /** The playlist read by load, or null when nothing was read. */
        public Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            // id, playbackOrder, repeatMode, the tracks array and each source are required; the
            // other fields may be absent and read as null.
            Playlist result = new Playlist(json.getString("id"), optString(json, "name"));
            result.description = optString(json, "description");
            result.author = optString(json, "author");
            result.imageUrl = optString(json, "imageUrl");
            result.folder = optString(json, "folder");
            result.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
            result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++)
            {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(optString(track, "title"), optString(track, "uri"),
                        optString(track, "description"), AudioItem.Source.valueOf(track.getString("source")));
                item.artist = optString(track, "artist");
                item.album = optString(track, "album");
                item.year = optString(track, "year");
                result.items.add(item);
            }
            return result;
        }

        /** Writes the playlist given to the constructor, with its timestamp. */
        public void save(Context context, String fileName) throws IOException
        {
            setState(LoaderState.RUNNING);
            try
            {
                JSONObject out = new JSONObject();
                // The timestamp set when the loader was built, not the time of this save.
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                // org.json drops a key put with a null value; optString reads it back as null, so
                // null fields survive the round trip.
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("imageUrl", playlist.imageUrl);
                out.put("folder", playlist.folder);
                out.put("playbackOrder", playlist.playbackOrder.name());
                out.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("uri", item.uri);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("source", item.source.name());
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of this name.
                Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
                try
                {
                    writer.write(out.toString());
                }
                finally
                {
                    writer.close();
                }
                setState(LoaderState.DONE);
            }
            catch (JSONException e)
            {
                setState(LoaderState.FAILED);
                throw new IOException(e.getMessage());
            }
            catch (IOException e)
            {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** The string under key, or null when it is missing or null. */
        private static String optString(JSONObject object, String key)
        {
            // Plain optString would give "" for a missing key; this keeps a missing value null.
            return object.isNull(key) ? null : object.optString(key);
        }
    }

    /**
     * Builds a station's playlist from its arrays of files, titles, descriptions and track types
     * (the names of AudioItem.Source). A screen builds it straight from the resources (addTracks),
     * or builds an empty seed that its playlist manager expands (expand): there a live stream
     * whose address is a station playlist (.pls or .m3u) is read over HTTP, and the track plays
     * the first stream it names.
     */
    public static class PlaylistExpander
    {
        /**
         * Applies to connecting and again to each read, so one slow server can hold an expansion
         * for longer.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String name;
        public String description;
        public String author;
        public String imageUrl;
        /** The playlist's asset folder, which also names its storage. */
        public String folder;
        /** Only AUTOMATIC exists: the playlist is made as soon as it is built. */
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /** For a screen that builds its playlist itself; it sets the fields, then addTracks. */
        public PlaylistExpander(Context context)
        {
        }

        static boolean needsExpansion(String type, String file)
        {
            // The type is compared ignoring case, as add upper-cases it before valueOf.
            if (!AudioItem.Source.LIVE_STREAM.name().equalsIgnoreCase(type.trim()) || file == null)
            {
                return false;
            }
            // getPath leaves out the query, so an address ending in .pls followed by a query still
            // counts. A URI with no path counts as not expandable.
            String path = Uri.parse(file.trim()).getPath();
            path = path == null ? "" : path.toLowerCase(Locale.US);
            return path.endsWith(".pls") || path.endsWith(".m3u");
        }

        public boolean isPending()
        {
            return !started;
        }

        public boolean isRunning()
        {
            return running;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /** Stops an expansion, also one waiting on the network. */
        public void cancel()
        {
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null)
            {
                // disconnect makes a blocked connect or read throw, so readFirstStream returns
                // null rather than waiting out the timeout.
                current.disconnect();
            }
        }

        /**
         * Adds one track for each entry of the station's arrays as they are, without reading
         * anything over the network: for stations that Playlist.isExpandable finds no need to expand.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources resources = context.getResources();
            add(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes), false);
            return this;
        }

        /**
         * Adds one track for each entry of the arrays, expanding those that need it. An entry that
         * cannot be expanded, or a type that names no source, makes the expansion fail: build then
         * gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            add(files, titles, descriptions, types, true);
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expanding)
        {
            started = true;
            running = true;
            try
            {
                // files drives the loop; a shorter titles, descriptions or types array ends in
                // ArrayIndexOutOfBoundsException and so in failure.
                for (int i = 0; i < files.length && !cancelled && !failed; i++)
                {
                    String uri = files[i].trim();
                    // addTracks passes false, so there a station playlist address is kept as the
                    // track's uri.
                    if (expanding && needsExpansion(types[i], uri))
                    {
                        uri = readFirstStream(uri);
                    }
                    if (uri == null)
                    {
                        // Stops at the first entry that cannot be expanded; the tracks added so
                        // far are never built.
                        failed = true;
                        break;
                    }
                    // Upper-cased first, so "live_stream" names the same source as "LIVE_STREAM".
                    AudioItem.Source source = AudioItem.Source.valueOf(types[i].trim().toUpperCase(Locale.US));
                    items.add(new AudioItem(titles[i], uri, descriptions[i], source));
                }
            }
            catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e)
            {
                failed = true;
            }
            finally
            {
                running = false;
            }
        }

        /** The expanded playlist, or null when the expansion failed or was cancelled. */
        public Playlist build()
        {
            if (failed || cancelled)
            {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.folder = folder;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            // Copied into the new playlist's list, so tracks added to the expander later do not
            // reach it.
            playlist.items.addAll(items);
            return playlist;
        }

        /** The first stream address that the station playlist at url names, or null. */
        private String readFirstStream(String url)
        {
            // The .pls check is made on the path, as in needsExpansion; any other address is read
            // as M3U.
            boolean pls = Uri.parse(url).getPath().toLowerCase(Locale.US).endsWith(".pls");
            try
            {
                HttpURLConnection current = (HttpURLConnection) new URL(url).openConnection();
                // Kept so cancel() can disconnect it from another thread.
                connection = current;
                current.setConnectTimeout(TIMEOUT_MILLIS);
                current.setReadTimeout(TIMEOUT_MILLIS);
                // getResponseCode opens the connection, so a cancel before it stops the request. A
                // status other than 200 fails the expansion.
                if (cancelled || current.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    return null;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(current.getInputStream(), "UTF-8"));
                try
                {
                    String line;
                    // A cancel ends the reading with null, as does a file that names no stream.
                    while ((line = reader.readLine()) != null && !cancelled)
                    {
                        line = line.trim();
                        if (pls && line.toLowerCase(Locale.US).matches("file\\d+=.+"))
                        {
                            return line.substring(line.indexOf('=') + 1).trim();
                        }
                        // M3U: the first line that is neither blank nor a comment.
                        if (!pls && line.length() > 0 && !line.startsWith("#"))
                        {
                            return line;
                        }
                    }
                }
                finally
                {
                    reader.close();
                    current.disconnect();
                }
            }
            catch (IOException e)
            {
                // A failed request or read gives null, which fails the expansion.
                e.printStackTrace();
            }
            return null;
        }
    }
}
