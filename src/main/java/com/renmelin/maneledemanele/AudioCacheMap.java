package com.renmelin.maneledemanele;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The entries of one cache file: track URI to CacheItem. Methods are synchronized because the
 * services that save and update cache files read the map on their own threads. A status change
 * is reported to statusCallback; a file given up by setDownloaded(key, false) is deleted and the
 * outcome reported to deleteCallback.
 */
public class AudioCacheMap
{
    public interface FileDeleteCallback
    {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A shared instance without deleteCallback.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Static, so all maps share it. A load can never read a file while any save is writing or
     * renaming it.
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * Read once under the map lock and called outside it.
     */
    public PlaybackHelper.StatusCallback statusCallback;
    public FileDeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    /**
     * The caller holds the lock. An unknown key gets a fresh entry, so setStatus, setDownloaded
     * and setFileName add keys.
     */
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Copies the entries of other into this map, replacing entries with the same key. */
    public void merge(AudioCacheMap other)
    {
        // The entries of other are copied under other's lock and added under this lock. Both locks
        // are never held at once, so two maps merging into each other cannot deadlock. The copies
        // keep later changes to other out of this map.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this)
        {
            items.putAll(copies);
        }
    }

    public synchronized void setProgress(String key, int progress)
    {
        // Progress for an unknown key is dropped; unlike setStatus, no entry is made.
        CacheItem item = items.get(key);
        if (item != null)
        {
            item.progress = progress;
        }
    }

    public void setStatus(String key, CacheItem.CacheState state)
    {
        PlaybackHelper.StatusCallback callback;
        synchronized (this)
        {
            CacheItem item = obtain(key);
            // Setting the same state again tells no one.
            if (item.state == state)
            {
                return;
            }
            item.state = state;
            callback = statusCallback;
        }
        // Called outside the lock, so the callback may call back into this map.
        if (callback != null)
        {
            callback.onStatusChanged(key, state);
        }
    }

    /**
     * A change counts as a change of the map (statusCallback is told, with the entry's state). An
     * entry that stops being downloaded has its file deleted.
     */
    public void setDownloaded(final String key, boolean downloaded)
    {
        PlaybackHelper.StatusCallback callback;
        CacheItem.CacheState state;
        String path = null;
        synchronized (this)
        {
            CacheItem item = obtain(key);
            if (item.downloaded == downloaded)
            {
                return;
            }
            item.downloaded = downloaded;
            // The path is taken inside the lock, while fileName still belongs to this change. An
            // entry without a file name deletes nothing.
            if (!downloaded && item.fileName.length() > 0)
            {
                path = new File(getFolderPath(), item.fileName).getAbsolutePath();
            }
            callback = statusCallback;
            state = item.state;
        }
        if (path != null && new File(path).exists())
        {
            final String deletedPath = path;
            // deleteCallback is read when the delete finishes, so the listener set at that time is
            // told.
            new FileDeleteTask(success -> {
                FileDeleteCallback listener = deleteCallback;
                if (listener != null)
                {
                    listener.onFileDeleted(key, deletedPath, success);
                }
            }).execute(path);
        }
        // Told at once, even while the file delete may still be running.
        if (callback != null)
        {
            callback.onStatusChanged(key, state);
        }
    }

    public synchronized boolean isInCache(String key)
    {
        CacheItem item = items.get(key);
        // An entry counts only when it is marked downloaded and also has a file name.
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    /**
     * The path of the entry's file; for a name that is no key (a cache item's file name), that
     * name in the cache folder. "" for an entry without a file name.
     */
    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        // A key with no entry is itself taken as the file name.
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0)
        {
            return "";
        }
        return new File(getFolderPath(), name).getAbsolutePath();
    }

    /** The app's folder on the shared storage, where downloads are kept. */
    public String getFolderPath()
    {
        // A fixed folder under the shared storage root, the same for every map.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.renmelin.maneledemanele/files/audio_cache").getAbsolutePath();
    }

    /**
     * The last segment of the URI path, made safe for a file name and tagged with the URI's hash,
     * so different URIs get different files while the extension stays.
     */
    public String generateFileName(String key)
    {
        String name = key;
        int query = name.indexOf('?');
        if (query >= 0)
        {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A name that is only an extension (".mp3", dot at 0) keeps it as the base and gets no
        // extension. A URI ending in "/" gives "audio".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : (name.length() > 0 ? name : "audio");
        String extension = dot > 0 ? name.substring(dot) : "";
        // Only the base is cut to 64 characters; the extension is kept whole.
        if (base.length() > 64)
        {
            base = base.substring(0, 64);
        }
        // The hash covers the whole key, query included, so URIs that differ only in the query get
        // different files. A negative hash prints as 8 hex digits without a sign.
        return base + "_" + Integer.toHexString(key.hashCode()) + extension;
    }

    public synchronized void setFileName(String key, String fileName)
    {
        // null is stored as "", so the length tests elsewhere never meet a null name.
        obtain(key).fileName = fileName != null ? fileName : "";
    }

    public synchronized CacheItem.CacheState getStatus(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** A copy of the entry, or an empty item for an unknown key. */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // A copy, so the caller cannot change the map's entry.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    /** Writes the map to the app file filename, through a temporary file. */
    void save(Context context, String filename) throws IOException
    {
        byte[] data;
        try
        {
            JSONObject json = new JSONObject();
            // The JSON is built under the map lock; the file is written without it, so file I/O
            // does not hold up the map's users.
            synchronized (this)
            {
                for (Map.Entry<String, CacheItem> entry : items.entrySet())
                {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("fileName", item.fileName)
                            .put("downloaded", item.downloaded)
                            .put("state", item.state.name())
                            .put("progress", item.progress));
                }
            }
            // Written in UTF-8, and load reads it the same way.
            data = json.toString().getBytes(UTF8);
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        synchronized (FILE_LOCK)
        {
            File file = context.getFileStreamPath(filename);
            // Written to a ".tmp" file and renamed over the real one. A reader sees the old file
            // or the new one, never half of one.
            File temp = new File(file.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(temp);
            try
            {
                out.write(data);
            }
            finally
            {
                // Closed before the rename, so every byte is in the temporary file.
                out.close();
            }
            if (!temp.renameTo(file))
            {
                throw new IOException("Cannot write " + file);
            }
        }
    }

    /** Reads the app file filename; a missing file throws FileNotFoundException. */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        synchronized (FILE_LOCK)
        {
            // A missing file throws FileNotFoundException here. The loader and the updater report
            // that apart from other errors.
            InputStream in = new FileInputStream(context.getFileStreamPath(filename));
            try
            {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the file.
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    data.write(buffer, 0, n);
                }
            }
            finally
            {
                in.close();
            }
        }
        // The loaded map has no callbacks; whoever keeps it sets them.
        AudioCacheMap map = new AudioCacheMap(null);
        try
        {
            JSONObject json = new JSONObject(new String(data.toByteArray(), UTF8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // Missing fields default to "", false, NONE and 0. A state name that is no
                // CacheState throws IllegalArgumentException.
                item.fileName = entry.optString("fileName", "");
                item.downloaded = entry.optBoolean("downloaded");
                item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
                item.progress = entry.optInt("progress");
                map.items.put(key, item);
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // Every parse failure becomes an IOException, so callers report it as an error, not as
            // a missing file.
            throw new IOException("Bad cache file " + filename, e);
        }
        return map;
    }
}
