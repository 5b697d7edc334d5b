/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a saved
 * playlist and checks its age, EXPAND rebuilds the current playlist from string-array resources,
 * and SAVE writes it back to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so other components can poll it through the static getStatus helpers
 * even when no instance is running. Results go out as local broadcasts, and the static
 * currentPlaylist is what EXPAND and SAVE work on. CANCEL is intercepted in onStartCommand on the
 * main thread, so it can stop a loader or expander that is already running.
 */
package com.renmelin.maneledemanele;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio164307_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast string below begins with this prefix, so a receiver can match on
     * it through getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.renmelin.maneledemanele.Radio164307.PlaylistManager.";
    /**
     * Preferences file that holds only the last status under KEY_STATUS.
     */
    private static final String PREFS_NAME = "com.renmelin.maneledemanele.Radio164307.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String LOAD = "com.renmelin.maneledemanele.Radio164307.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.renmelin.maneledemanele.Radio164307.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.renmelin.maneledemanele.Radio164307.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.renmelin.maneledemanele.Radio164307.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_LOADED = "com.renmelin.maneledemanele.Radio164307.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.renmelin.maneledemanele.Radio164307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.renmelin.maneledemanele.Radio164307.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.renmelin.maneledemanele.Radio164307.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.renmelin.maneledemanele.Radio164307.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.renmelin.maneledemanele.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these objects on the worker thread; storage is replaced by each load and each save.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the persisted status, read by broadcastError and the not-loaded broadcast
     * to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared, so any LOAD or EXPAND this instance handles
     * afterwards takes its cancelled branch.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Static so it outlives each service instance; replaced only after a successful load or
     * expansion, and readable elsewhere through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio164307_PlaylistManager() {
        super("Radio164307_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String location) {
        Intent intent = new Intent(LOAD, null, context, Radio164307_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, location);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value rather than the field, so callers get the last status written by
     * any instance; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is not marked cancelled, so the file write can finish; loads are
     * cancelled, and so is any running or pending expansion.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isRunning() || storage.isPending()) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // Stored before the location is checked, so isLoadingOrExpanding reports true for
                // the whole attempt.
                setStatus(PlaylistStatus.LOADING);
                String location = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent always
                // supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (location == null || "".equals(location)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(location, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(location, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist that finished loading
                // just as CANCEL arrived is dropped and never published.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(location, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = loadedPlaylist;
                        localIntent.putExtra(EXTRA_FILENAME, location);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS then
                    // holds STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
                    // reported failure without throwing.
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, location);
                    broadcaster.sendBroadcast(localIntent);
                }
            } else if (EXPAND.equals(action)) {
                // EXPAND needs a playlist already in place from a load or setCurrentPlaylist;
                // without one it ends in ERROR_EXPANDING with no ids in the broadcast.
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                if (currentPlaylist != null) {
                    String oldPlaylistId = currentPlaylist.id;
                    // A missing extra leaves 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException for it.
                    int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int playlistDescsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int playlistTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Requires the flag and a filename that is not empty; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(saveFilename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is assigned to the field before the slow work starts,
                            // so a CANCEL arriving in the meantime can reach it.
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.name);
                            if (expander != null) {
                                String[] playlistFiles =
                                        resources.getStringArray(playlistFilesResId);
                                String[] playlistTitles =
                                        resources.getStringArray(playlistTitlesResId);
                                String[] playlistDescs =
                                        resources.getStringArray(playlistDescsResId);
                                String[] trackTypes =
                                        resources.getStringArray(playlistTypesResId);
                                // The expander gets only the id and name from its constructor, so
                                // the rest of the metadata is copied over by hand.
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.folder = currentPlaylist.folder;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                playlist = expander
                                        .expand(playlistFiles, playlistTitles, playlistDescs, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after the expansion returns, so a cancel that came during it
                    // discards the result; the error carries the id captured before expanding.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // At this point currentPlaylist still holds the playlist that was
                        // expanded; it is replaced with the new result below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // The save runs on the same worker thread, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING if there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * IntentService queues intents and handles them one at a time, so a CANCEL handled in
     * onHandleIntent would wait behind the job it is meant to stop; it is acted on here as soon as
     * it is delivered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on staleness, a missing file, an I/O error, or a loader that ends cancelled or
     * failed; in the last case the status is left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        storage = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (storage != null) {
            try {
                // The time is taken before loading, so time spent in load does not count toward
                // the age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    long age = now - storage.timestamp;
                    // Example: with maxAgeMillis 1000 and a timestamp 1500 ms before now, the age
                    // is 1500, so the result is STALE and null; a timestamp later than now gives a
                    // negative age and is also stale. A limit of 0 or less skips the check.
                    if (maxAgeMillis > 0) {
                        if (age < 0 || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    loadedPlaylist = storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reports a null playlist or an empty filename as ERROR_SAVING without touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing storage with a loader that wraps this playlist, together with the SAVING
        // status, is what lets onDestroy leave the write alone.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) {
            return;
        }
        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(localIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns getStatus in any component sees the new
     * value; blocking here is acceptable on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences sharedPrefs =
                this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the status before calling; filename and id are added
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }
}
