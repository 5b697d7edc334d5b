/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step also stores a status name in
 * private shared preferences, so static helpers can query progress from other components even
 * after the service has stopped. LOAD reads a file through PlaylistLoader and can reject it by
 * age. EXPAND takes the compact playlist held in the static lastPlaylist, fills it from four
 * string-array resources through PlaylistExpander, and can then save it. SAVE writes lastPlaylist.
 * CANCEL is handled in onStartCommand on the main thread, where it flags the loader and expander
 * that the worker is using.
 */
package com.renmelin.maneledemanele;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.renmelin.maneledemanele.Playlist.PlaylistExpander;
import com.renmelin.maneledemanele.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio164310_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file for the status: setStatus writes it and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.renmelin.maneledemanele.Radio164310.PlaylistManager";

    /**
     * In-memory copy of the last status. It is volatile because onDestroy reads it on the main
     * thread while the worker thread writes it. broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance. An EXPAND or SAVE handled by a later instance
     * still finds the playlist from an earlier LOAD or from setLastPlaylist.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent on the main thread and never cleared. Any LOAD or EXPAND that this
     * instance handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The current worker objects are kept in volatile fields so that onStartCommand and onDestroy,
     * on the main thread, can cancel them mid-run.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    public Radio164310_PlaylistManager() {
        super("Radio164310_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which needs a value above 0. A
     * LOAD intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(Actions.LOAD, null, context, Radio164310_PlaylistManager.class);
        intent.putExtra(Extras.FILENAME, playlistFilename);
        intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, loader failure, staleness, a missing file or an IO error. Only
     * a successful load sets FRESH and notifies AudioService. On cancel or failure the status is
     * left unchanged, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist pl = null;
        // The loader is stored in the field before load runs, so a CANCEL arriving meanwhile can
        // set its state.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // t0 is taken before reading, so the age is measured from the start of the load.
                long t0 = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    return pl;
                }

                // Example: with maxAgeMilliSecs 86400000 and a timestamp 90000000 ms before t0,
                // the age exceeds the limit and the result is STALE. A timestamp after t0 gives a
                // negative age, which is also stale.
                long playlistAge = t0 - loader.timestamp;
                if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    pl = null;
                } else {
                    pl = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(pl);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Reads the value persisted by whichever instance last called setStatus. With no stored
        // key the result is UNKNOWN. A stored name that is not a PlaylistStatus constant makes
        // valueOf throw IllegalArgumentException.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PrefKeys.STATUS)) {
                String statusName = prefs.getString(PrefKeys.STATUS, PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return playlistStatus;
    }

    public static String getPrefix() {
        // Matches the start of the Actions and Broadcasts strings below, but not of the Extras
        // keys, which lack the Radio164310 segment.
        return "com.renmelin.maneledemanele.Radio164310.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that a later EXPAND or SAVE will use.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
        // broadcast, without touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader is replaced, so onDestroy sees a save in progress and
        // leaves this loader running.
        setStatus(PlaylistStatus.SAVING);
        // This replaces any loader left from an earlier LOAD with one that wraps the playlist to
        // write.
        loader = new PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction(Broadcasts.EVENT_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(Extras.FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is assigned first because broadcastError and the not-loaded broadcast read status
     * right after this call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor se = sp.edit();
            if (se != null) {
                se.putString(PrefKeys.STATUS, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call that
                // follows returns the new value.
                se.commit();
            }
        }
    }

    /**
     * Sends the current status name, so receivers can tell which failure occurred. The filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Broadcasts.EVENT_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Extras.STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(Extras.FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * This helper and the two below read the persisted status, not the field. A value such as
     * LOADING therefore remains until the next setStatus call, whichever instance makes it.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any onHandleIntent, which sends every broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // the loader is left running while a save is in progress
        if (status != PlaylistStatus.SAVING) {
            // The state is set directly, as onStartCommand also does.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Actions.LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Extras.FILENAME);
                // defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation can come from three places: the flag, the loader, or an
                    // expander left from an earlier EXPAND in this instance. Any one of them turns
                    // the result into CANCELLED_LOADING, replacing whatever status loadPlaylist
                    // set.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (pl != null) {
                            final Playlist playlist = pl;
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(Broadcasts.EVENT_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // lastPlaylist is set before the broadcast, so receivers calling
                                // getLastPlaylist see the new playlist.
                                lastPlaylist = playlist;
                                loadedIntent.putExtra(Extras.FILENAME, filename);
                                loadedIntent.putExtra(Extras.PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(Broadcasts.EVENT_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here explains the miss. It is STALE, NOT_FOUND or
                            // ERROR_LOADING, or it is still LOADING when the loader failed without
                            // throwing.
                            notLoadedIntent.putExtra(Extras.STATUS, status.name());
                            notLoadedIntent.putExtra(Extras.FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (Actions.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static playlist. When it is null, the branch at the end
                // reports ERROR_EXPANDING with no id.
                final Playlist compactPlaylist = lastPlaylist;
                if (compactPlaylist != null) {
                    final String playlistId = compactPlaylist.id;
                    // A missing resource-id extra gives 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Extras.FILENAME);
                    // A null filename passes the empty-string test. With the flag set,
                    // savePlaylist then rejects it with ERROR_SAVING after the expansion has been
                    // broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // This checks for a CANCEL that arrived before expansion started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compactPlaylist.id);
                    } else if (compactPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs, so a CANCEL
                            // can stop it. The compact playlist's metadata is copied onto it.
                            expander = new PlaylistExpander(compactPlaylist.id, compactPlaylist.name);
                            if (expander != null) {
                                String[] fileArr = res.getStringArray(filesResId);
                                String[] titleArr = res.getStringArray(titlesResId);
                                String[] descriptionArr = res.getStringArray(descriptionsResId);
                                String[] trackTypeArr = res.getStringArray(trackTypesResId);
                                expander.description = compactPlaylist.description;
                                expander.imageUrl = compactPlaylist.imageUrl;
                                expander.author = compactPlaylist.author;
                                expander.folder = compactPlaylist.folder;
                                expandedPlaylist = expander.expand(fileArr, titleArr, descriptionArr, trackTypeArr).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is never
                    // reported as EXPANDED, even if it built a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the compact playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(compactPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Broadcasts.EVENT_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces lastPlaylist, so a later SAVE writes
                            // the expanded form.
                            lastPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(Extras.PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread after the EXPANDED
                            // broadcast, moving the status on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Actions.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null lastPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(lastPlaylist, intent.getStringExtra(Extras.FILENAME));
            } else if (Actions.CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Actions.CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Key under which setStatus stores the status name.
     */
    static final class PrefKeys {
        static final String STATUS = "STATUS";
    }

    /**
     * Intent actions handled by onHandleIntent. CANCEL is acted on in onStartCommand.
     */
    static final class Actions {
        static final String LOAD = "com.renmelin.maneledemanele.Radio164310.PlaylistManager.action.LOAD";
        static final String EXPAND = "com.renmelin.maneledemanele.Radio164310.PlaylistManager.action.EXPAND";
        static final String SAVE = "com.renmelin.maneledemanele.Radio164310.PlaylistManager.action.SAVE";
        static final String CANCEL = "com.renmelin.maneledemanele.Radio164310.PlaylistManager.action.CANCEL";
    }

    /**
     * Intent extra keys shared by the requests and the broadcasts.
     */
    static final class Extras {
        static final String FILENAME = "com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME";
        static final String MAX_AGE_MILLISECS = "com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String STATUS = "com.renmelin.maneledemanele.PlaylistManager.extra.STATUS";
        static final String PLAYLIST_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.PLAYLIST_ID";
        static final String SAVE_AFTER_EXPANDING = "com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        static final String FILES_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID";
        static final String TITLES_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    }

    /**
     * Local broadcast actions. EVENT_ERROR carries the failing status name.
     */
    static final class Broadcasts {
        static final String EVENT_PLAYLIST_LOADED = "com.renmelin.maneledemanele.Radio164310.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String EVENT_PLAYLIST_NOT_LOADED = "com.renmelin.maneledemanele.Radio164310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String EVENT_PLAYLIST_EXPANDED = "com.renmelin.maneledemanele.Radio164310.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String EVENT_PLAYLIST_SAVED = "com.renmelin.maneledemanele.Radio164310.PlaylistManager.broadcast.PLAYLIST_SAVED";
        static final String EVENT_ERROR = "com.renmelin.maneledemanele.Radio164310.PlaylistManager.broadcast.ERROR";
    }
}
