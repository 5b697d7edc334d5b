/*
 * Background service that loads, expands and saves playlists on the IntentService worker thread,
 * one request at a time, and reports each outcome as a local broadcast whose action starts with
 * getActionPrefix(). Every state change goes through setStatus, which keeps the status in a
 * volatile field and in private SharedPreferences, so the static readStatus helpers can answer
 * other components without a service instance. The loaded or expanded playlist lives in a static
 * field that EXPAND and SAVE read, so a successful LOAD or a setCurrentPlaylist call has to come
 * first. CANCEL requests take effect in onStartCommand on the main thread, where they mark the
 * running loader or expander cancelled directly.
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

public class Radio164298_PlaylistManager extends IntentService {

    /**
     * Intent extra keys used both on incoming requests and on outgoing broadcasts; FILENAME,
     * STATUS and PLAYLIST_ID are what receivers read back.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.renmelin.maneledemanele.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key under which setStatus stores the status's enum name and readStatus reads it back.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Every request and broadcast action is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR; the prefix without its trailing dot also names the SharedPreferences file.
     */
    public static String getActionPrefix() {
        return "com.renmelin.maneledemanele.Radio164298.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent locIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio164298_PlaylistManager.class);
        locIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        // This will cause the playlist to load again regardless of when it was last modified
        locIntent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, (long)0);
        return locIntent;
    }

    public Radio164298_PlaylistManager() {
        super("Radio164298_PlaylistManager");
    }

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
     * loader or expander the worker thread assigned last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written by setStatus; onDestroy reads it so that a save in progress
     * is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Raised by a CANCEL request on the main thread and read on the worker thread after a load and
     * before an expand.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and is shared with callers of the static
     * accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus locStatus = PlaylistStatus.UNKNOWN;
        // Same preferences file as setStatus writes: the action prefix with its final dot removed.
        SharedPreferences locPrefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if((locPrefs == null) || (! locPrefs.contains(PREF_KEY_STATUS)))
            return locStatus;
        return PlaylistStatus.valueOf(locPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Judged only from the persisted status, so it reflects whichever request last called
     * setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus locStatus = readStatus(contextWrapper);
        return (locStatus == PlaylistStatus.LOADING) || (locStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus locStatus = readStatus(contextWrapper);
        return (locStatus == PlaylistStatus.SAVING) || (locStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Runs the loader synchronously on the worker thread and returns the playlist only when the
     * load was neither cancelled nor failed and the data is recent enough; otherwise it returns
     * null, recording STALE, NOT_FOUND or ERROR_LOADING in the status where that is the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist listing = null;
        // Stored in the field before loading so a CANCEL arriving meanwhile can mark this loader
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        if(loader == null)
            return null;
        try {
            long currentStart = System.currentTimeMillis();
            loader.load(this, filename);
            if(loader.isCancelled() || loader.isFailed())
                return null;
            long ageMilliSecs = currentStart - loader.timestamp;
            // A max age of 0 or less turns the check off. Otherwise a future timestamp or one
            // older than the limit is STALE: with the 24-hour default of 86400000 ms, a timestamp
            // 90000000 ms old is rejected and null is returned.
            if((maxAgeMilliSecs > 0L) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
                setStatus(PlaylistStatus.STALE);
            } else {
                listing = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the new playlist before onHandleIntent sends the
                // PLAYLIST_LOADED broadcast.
                AudioService.onPlaylistLoaded(listing);
            }
        } catch(FileNotFoundException e) {
            // Caught before its superclass IOException so a missing file is reported as NOT_FOUND
            // rather than as a load error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return listing;
    }

    /**
     * Replaces the shared playlist that EXPAND expands and SAVE writes; onHandleIntent also calls
     * it after each successful load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast from this service goes through this LocalBroadcastManager, so only
        // receivers registered in the same process get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the loader doing the save, so it is left alone; a
        // pending or running expander is cancelled either way.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                if(loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Reports SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast when
     * the playlist or file name is missing or the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if((playlist == null) || (fileName == null) || fileName.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field, where a CANCEL request can mark it cancelled; onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try {
                loader.save(this, fileName);

                // Broadcast that the playlist was saved
                setStatus(PlaylistStatus.SAVED);

                Intent playlistFinishedIntent = new Intent();
                playlistFinishedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                playlistFinishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistFinishedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(playlistFinishedIntent);

            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * commit writes before returning, so once this returns a readStatus call from another
     * component sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences locPrefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if(locPrefs == null)
            return;
        SharedPreferences.Editor editPrefs = locPrefs.edit();
        if(editPrefs != null) {
            editPrefs.putString(PREF_KEY_STATUS, status.name());
            editPrefs.commit();
        }
    }

    /**
     * The status name tells receivers which stage failed; file name and playlist id are attached
     * only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if(fileName != null)
            errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
        if(playlistId != null)
            errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if(intent != null) {
            final String action = intent.getAction();
            if((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Without the extra, playlists older than 24 hours count as stale;
                // createLoadIntent passes 0 to skip the age check.
                long maxAgeMilliSecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000); // 24 Hours
                if((filename != null) && (! filename.equals(""))) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is tested before the null result, so a cancelled load reports
                    // CANCELLED_LOADING through broadcast.ERROR instead of PLAYLIST_NOT_LOADED.
                    if(cancelled || ((loader != null) && (loader.isCancelled())) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist == null) {
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND; a load
                        // the loader marks as failed leaves it at LOADING.
                        Intent failedLoadingIntent = new Intent();
                        failedLoadingIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        failedLoadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        failedLoadingIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                        failedLoadingIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(failedLoadingIntent);
                    } else if(playlist != null) {

                        // Broadcast that the playlist was loaded
                        Intent playlistFinishedIntent = new Intent();
                        playlistFinishedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        playlistFinishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast goes out, so receivers already get the new
                        // playlist from getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        playlistFinishedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                        playlistFinishedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(playlistFinishedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean shouldSave = false;

                playlist = null;
                // Works on the shared current playlist, so an earlier LOAD or setCurrentPlaylist
                // in this process is required.
                Playlist playlistToExpand = getCurrentPlaylist();
                String playlistId = (playlistToExpand == null) ? null : playlistToExpand.id;

                if((playlistToExpand != null)) {

                    int deferredFilesResId   = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    int deferredTitlesResId  = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    int deferredDescrResId   = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int deferredTypesResId   = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandToFilename  = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // "".equals is false for a missing name, so a null filename with the save flag
                    // still asks for a save, which savePlaylist then reports as ERROR_SAVING.
                    shouldSave = (! "".equals(expandToFilename)) &&
                            intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

                    if(cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlistToExpand != null) {
                        Resources localResources = getResources();
                        if(localResources != null) {
                            // Stored in the field before expanding so a CANCEL can call cancel on
                            // it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if(expander != null) {
                                // The four id extras name string-array resources for the files,
                                // titles, descriptions and track types of the expanded entries,
                                // passed to expand in that order.
                                String[] filesStringArray = localResources.getStringArray(deferredFilesResId);
                                String[] titlesStringArray = localResources.getStringArray(deferredTitlesResId);
                                String[] descrStringArray = localResources.getStringArray(deferredDescrResId);
                                String[] typesStringArray = localResources.getStringArray(deferredTypesResId);

                                // The expanded playlist keeps the same details as the playlist it
                                // replaces.
                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.folder = playlistToExpand.folder;

                                playlist = expander.expand(filesStringArray, titlesStringArray, descrStringArray, typesStringArray).build();
                            }
                        }
                    }

                    // Expander cancellation wins over a built result, so a cancel during expand
                    // reports CANCELLED_EXPANDING even when a playlist came back.
                    if((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist that was expanded, before the current
                        // playlist is replaced by the result.
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);
                        expandedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                        // Saving runs after the broadcast and moves the status on to SAVING, then
                        // SAVED or ERROR_SAVING.
                        if(shouldSave) {
                            savePlaylist(playlist, expandToFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if((getActionPrefix() + "action.SAVE").equals(action)) {
                // Set here as well because savePlaylist sets SAVING only once its inputs pass; a
                // null current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = getCurrentPlaylist();
                String filename  = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if((getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
