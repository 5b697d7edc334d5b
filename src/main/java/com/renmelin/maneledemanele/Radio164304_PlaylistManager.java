package com.renmelin.maneledemanele;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background intent service that loads, expands, or saves a playlist.
 * <p>
 * Start this service with intents such as the one created by {@code
 * createLoadIntent()}.
 *
 */
public class Radio164304_PlaylistManager extends IntentService {

    /**
     * Current playlist, or {@code null} if no playlist has been loaded.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Current status of loading or saving the playlist. Initially {@link
     * PlaylistStatus#UNKNOWN}.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Loader task, if currently running one.
    private volatile Playlist.PlaylistLoader loader;
    // Expander task, if currently running one.
    private volatile Playlist.PlaylistExpander expander;
    // Must we stop loading/expanding the playlist?
    private volatile boolean cancelled;
    // Local broadcast manager for playlist loaded/not loaded/expanded/saved broadcasts.
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Creates an intent service instance named "Radio164304_PlaylistManager".
     */
    public Radio164304_PlaylistManager() {
        // The name identifies the worker thread; IntentService runs every start intent on it one
        // at a time, so load, expand and save never overlap within one instance.
        super("Radio164304_PlaylistManager");
    }

    /**
     * Creates intent to load a playlist from a file.
     *
     * @param context    Context within which intent is created.
     * @param uriString  The URI string of the file to load.
     * @return  Intent that, when started, will load the playlist.
     */
    @SuppressWarnings("SameParameterValue")
    static Intent createLoadIntent(Context context, String uriString) {
        // Intent to load playlist from file.
        @SuppressWarnings("UnnecessaryLocalVariable")
        Intent result = new Intent(
                Radio164304_PlaylistManager.ACTION_LOAD,
                null, context,
                Radio164304_PlaylistManager.class
        );
        // Add extra for file name.
        result.putExtra(
                Radio164304_PlaylistManager.EXTRA_FILENAME,
                uriString
        );
        // Add extra for maximum playlist age. Zero means no age limit.
        result.putExtra(
                Radio164304_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L
        );
        // Returns the constructed intent.
        return result;
    }

    /**
     * Attempt to load playlist. Returns {@code null} if:
     * <ul>
     *     <li>File {@code uriString} does not exist or could not be read, or</li>
     *     <li>the loader was cancelled or did not finish loading, or</li>
     *     <li>{@code maxAgeMillis} is positive, and the file is older than that or dated in
     *         the future.</li>
     * </ul>
     * Otherwise returns the loaded playlist.
     * @param uriString Name of playlist file.
     * @param maxAgeMillis Maximum age of file in milliseconds. No limit if zero or negative.
     * @return Loaded playlist, or {@code null} if it could not be loaded or is stale.
     */
    @SuppressWarnings("SameParameterValue")
    private Playlist loadPlaylist(String uriString, long maxAgeMillis) {
        // Time before loading, used to compute the file's age.
        long then;
        // Create playlist loader.
        loader = new Playlist.PlaylistLoader();
        // The loader was just constructed, so this check never fails; the field is kept because
        // onStartCommand and onDestroy reach the same loader from other threads to cancel it.
        if (loader != null) {
            try {
                // The clock is read before loading, so a slow read does not make the file look
                // older. Example: then = 10,000 and a file time of 4,000 gives an age of 6,000 ms.
                then = System.currentTimeMillis();
                loader.load(this, uriString);
                // A cancelled or failed load falls through to the failure result without setting a
                // status, so the status stays whatever was last stored, usually LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Fail if file is too old or dated in the future.
                    long age = then - loader.timestamp;
                    // A negative age means the file time is after the read time. With maxAgeMillis
                    // = 86,400,000, an age of 90,000,000 is stale, but any age passes when
                    // maxAgeMillis is zero.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Indicate that file is stale.
                        setStatus(PlaylistStatus.STALE);
                        // STALE is set before returning, so the not-loaded broadcast built by the
                        // caller carries STALE in its status extra.
                        return null;
                    } else {
                        // File exists and is recent enough. Constructs playlist from loader.
                        Playlist newPlaylist = loader.getPlaylist(this);
                        // The status is stored before AudioService is told, so a reader of the
                        // preferences during that callback already sees FRESH.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                        // Return the new playlist.
                        return newPlaylist;
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other I/O errors so that receivers can tell
                // NOT_FOUND from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Every path that reaches here returns null; callers read the status to learn why.
        return null;
    }

    /**
     * Reads status from shared preferences.
     * @param context Context in which to read.
     * @return       Status read from shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Default value.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Read shared preferences.
        SharedPreferences preferences = context.getSharedPreferences(
                NAME, Context.MODE_PRIVATE
        );
        // Read status if we have shared preferences.
        if (preferences != null) {
            // Read status if the preference is present.
            if (preferences.contains(STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name is no longer a
                // constant of PlaylistStatus, for example after a constant is renamed.
                result = PlaylistStatus.valueOf(
                        preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name())
                );
            }
        }
        // Return default if preference absent, or read value if present.
        return result;
    }

    /**
     * Prefix used to name start service intent actions and broadcast names.
     * @return The prefix, ending with a period.
     */
    public static String getActionPrefix() {
        // This matches the prefix of the action and broadcast constants below, but not of the
        // extra keys, which lack the "Radio164304." part.
        return "com.renmelin.maneledemanele.Radio164304.PlaylistManager.";
    }

    /**
     * Set the current playlist.
     * @param playlist Playlist to make current.
     */
    @SuppressWarnings("unused")
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist outlives service instances; IntentService stops
        // itself after each queue drains, and a later expand or save still finds this playlist.
        currentPlaylist = playlist;
    }

    // Action that loads playlist file.
    private static final String ACTION_LOAD =
            "com.renmelin.maneledemanele.Radio164304.PlaylistManager.action.LOAD";
    /**
     * Broadcast by service when playlist loaded successfully.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.renmelin.maneledemanele.Radio164304.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast when we fail to load, expand, or save the playlist.
     */
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.renmelin.maneledemanele.Radio164304.PlaylistManager.broadcast.ERROR";
    /**
     * Broadcast if the playlist could not be loaded. The extra {@link
     * #EXTRA_STATUS} tells what went wrong.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.renmelin.maneledemanele.Radio164304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast when the playlist has been expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.renmelin.maneledemanele.Radio164304.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast when a playlist is saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.renmelin.maneledemanele.Radio164304.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast extra: status value, represented as string.
     */
    private static final String EXTRA_STATUS =
            "com.renmelin.maneledemanele.PlaylistManager.extra.STATUS";
    /**
     * Broadcast and playlist file name extra: file name/URI string.
     */
    private static final String EXTRA_FILENAME =
            "com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME";
    /**
     * Broadcast extra: unique identifier for playlist instance.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.renmelin.maneledemanele.PlaylistManager.extra.PLAYLIST_ID";
    // Load: load playlist ONLY if no more than this many milliseconds old.
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Action that expands the current playlist.
    private static final String ACTION_EXPAND =
            "com.renmelin.maneledemanele.Radio164304.PlaylistManager.action.EXPAND";
    // Expand: resource ID of array of track files/URIs.
    private static final String EXTRA_FILES_RES_ID =
            "com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID";
    // Expand: resource ID of array of track titles.
    private static final String EXTRA_TITLES_RES_ID =
            "com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID";
    // Expand: resource ID of array of track descriptions.
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Expand: resource ID of array of track types.
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Saves expanded playlist if this extra is true.
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Action that saves the current playlist.
    private static final String ACTION_SAVE =
            "com.renmelin.maneledemanele.Radio164304.PlaylistManager.action.SAVE";
    // Action that stops all loading/saving/expanding.
    private static final String ACTION_CANCEL =
            "com.renmelin.maneledemanele.Radio164304.PlaylistManager.action.CANCEL";
    // Preferences name.
    private static final String NAME =
            "com.renmelin.maneledemanele.Radio164304.PlaylistManager";
    // Status preference key.
    private static final String STATUS = "STATUS";

    /**
     * Is a playlist being expanded, according to the stored status?
     * @param context  Context in which to read the stored status.
     * @return {@code true} if currently expanding a playlist; {@code false}
     *          otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the stored status, not this instance's field, so callers without a service
        // instance get the last state any instance wrote.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a playlist being loaded or expanded, according to the stored status?
     * @param context Context in which to read the stored status.
     * @return {@code true} if currently loading or expanding a playlist; {@code false}
     *          otherwise.
     */
    @SuppressWarnings("WeakerAccess")
    static boolean isLoading(ContextWrapper context) {
        // The status read here may change right after this call, because the service updates it
        // from its worker thread.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * If this method returns {@code true} the manager is currently saving or expanding a
     * playlist, and the playlist should not be modified. The status is read from shared
     * preferences, so it may change right after this call.
     * @param context Context in which to read the stored status.
     * @return True if currently saving or expanding a playlist; {@code false} otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // Will contain current status read from shared preferences.
        PlaylistStatus status = readStatus(context);
        // Is either saving or expanding.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Obtains the local broadcast manager.
     */
    @Override
    public void onCreate() {
        // The broadcast manager must exist before any intent is handled, since every outcome path
        // sends through it.
        super.onCreate();
        // Local broadcasts stay inside this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels loading or expanding if can and we are doing so.
     */
    @Override
    public void onDestroy() {
        // A running save is left alone so that an interrupted write does not leave a partial
        // playlist file; only load and expand are stopped.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                if(loader.isPending() || loader.isRunning()) {
                    // The loader is cancelled by setting its state directly; the expander below
                    // has a cancel() method instead.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        // The superclass is called last, after the tasks have been told to stop.
        super.onDestroy();
    }

    /**
     * @param intent Intent to process. Must have the action {@link
     *               #ACTION_LOAD} (loads a playlist file), {@link #ACTION_EXPAND} (expands
     *               the currently loaded playlist), or {@link #ACTION_SAVE}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // We do nothing if no intent to act on.
        if (intent != null) {
            // A null action matches no branch, so the intent is ignored without a status change.
            final String action = intent.getAction();
            // Load intent if that's what does.
            if (ACTION_LOAD.equals(action)) {
                // Load
                setStatus(PlaylistStatus.LOADING);
                // The status is already LOADING here, so an empty file name moves straight to
                // ERROR_LOADING.
                final String fileUriString =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit is one day; createLoadIntent always puts 0,
                // which means no limit.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY
                );
                // Cannot continue if no file specified.
                if (fileUriString == null || "".equals(fileUriString)) {
                    // The file name may be null here, and broadcastError then leaves the file name
                    // extra out.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileUriString, null);
                } else {
                    // Attempt to load playlist data.
                    final Playlist playlist = loadPlaylist(fileUriString, maxAgeMillisecs);
                    // Broadcast the result only if nothing was cancelled.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        // Prepare for expansion if loaded successfully.
                        if (playlist != null) {
                            // This repeats the enclosing null check and is always true.
                            if (playlist != null) {
                                // Send loaded intent; we have a good playlist to broadcast.
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(
                                        BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist() get this playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(
                                        EXTRA_FILENAME,
                                        fileUriString
                                );
                                // Receivers should compare this ID with the ID carried by later
                                // expanded or error broadcasts.
                                loadedIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        playlist.id
                                );
                                localBroadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Send playlist not loaded intent.
                            Intent notLoadedIntent = new Intent();
                            // The status extra carries why loading failed, for example STALE or
                            // NOT_FOUND, as set inside loadPlaylist.
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // If the load was neither cancelled nor failed by an exception, the
                            // status can still read LOADING here.
                            notLoadedIntent.putExtra(
                                    EXTRA_STATUS,
                                    status.name()
                            );
                            notLoadedIntent.putExtra(
                                    EXTRA_FILENAME,
                                    fileUriString
                            );
                            // The not-loaded broadcast is used for a failed load. broadcastError
                            // is used only for an empty file name or a cancelled load.
                            localBroadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        // Loading was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Cancelling overwrites whatever status loadPlaylist set, so a cancelled
                        // load always reports CANCELLED_LOADING.
                        broadcastError(fileUriString, null);
                    }
                }
                // Expand if that's what we do.
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand
                setStatus(PlaylistStatus.EXPANDING);
                // Playlist to expand.
                final Playlist playlistToExpand = currentPlaylist;
                // Abort if no playlist available to expand.
                if (playlistToExpand != null) {
                    // Attempt to expand playlist after load.
                    final String expandedFromPlaylistId = playlistToExpand.id;
                    // A missing resource extra becomes 0, which is not a valid resource ID, and
                    // getStringArray then throws Resources.NotFoundException. That exception is
                    // not caught here.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0
                    );
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0
                    );
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0
                    );
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0
                    );
                    // A null file name makes save true when the flag is set, but savePlaylist
                    // rejects null and reports ERROR_SAVING.
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = (!"".equals(fileName))
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false
                    );
                    // Final expanded playlist.
                    final Playlist expandedPlaylist;
                    // Has user cancelled loading?
                    if (cancelled) {
                        // Broadcast error if we cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The playlist ID is taken from playlistToExpand, which this branch
                        // already knows is non-null.
                        broadcastError(null, playlistToExpand.id);
                        // Set to null only if cancelled.
                        expandedPlaylist = null;
                    } else if (playlistToExpand != null) {
                        // Not cancelled, and we have a current playlist to
                        // expand. Get a resource accessor.
                        Resources res = getResources();
                        // The expander is stored in the field, so onStartCommand and onDestroy can
                        // cancel it while it runs.
                        if (res != null) {
                            // Obtained resource accessor.
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.name
                            );
                            // Expand if the expander was created.
                            if (expander != null) {
                                // Expander constructed.
                                String[] files = res.
                                        getStringArray(filesResId);
                                String[] trackTitles = res.
                                        getStringArray(titlesResId);
                                String[] trackDescriptions = res.
                                        getStringArray(descriptionsResId);
                                String trackTypes[] = res.
                                        getStringArray(trackTypesResId);
                                // Expand playlist from parameters.
                                expander.imageUrl = playlistToExpand.imageUrl;
                                // Metadata is copied from the playlist being expanded, so the
                                // expanded playlist keeps the same image, author, description and
                                // folder.
                                expander.author = playlistToExpand.author;
                                expander.description = playlistToExpand.description;
                                expander.folder = playlistToExpand.folder;
                                // expand() runs on the worker thread; a cancel from another thread
                                // shows afterwards through expander.isCancelled().
                                expandedPlaylist = expander.expand(
                                        files, trackTitles, trackDescriptions, trackTypes
                                ).build();
                            } else {
                                // The expander was just constructed, so this path is never taken.
                                expandedPlaylist = null;
                            }
                        } else {
                            // Expansion fails here only if getResources() returned null.
                            expandedPlaylist = null;
                        }
                    } else {
                        // playlistToExpand is non-null inside the enclosing block, so this path is
                        // never taken.
                        expandedPlaylist = null;
                    }
                    // Has user cancelled expanding?
                    if (expander != null && expander.isCancelled()) {
                        // Broadcast error if we cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The ID of the source playlist is reported, not the ID of any partly
                        // expanded result.
                        broadcastError(null, expandedFromPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // Not cancelled, and we have an expanded playlist to
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the pre-expansion playlist object, not
                        // expandedPlaylist.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        // Send expanded intent if we have one to broadcast.
                        if (expandedPlaylist != null) {
                            // Send expanded intent; we have a good playlist to broadcast.
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so a later ACTION_SAVE writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id
                            );
                            // Saving happens after this broadcast, so receivers see EXPANDED
                            // before the status moves to SAVING.
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Save expanded playlist if so instructed.
                        if (save) {
                            // Invoke save playlist method.
                            savePlaylist(
                                    expandedPlaylist,
                                    fileName
                            );
                        }
                    } else {
                        // Indicate error if and only if non-cancelled expansion failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // The error carries the ID of the source playlist, which receivers got
                        // earlier in the loaded broadcast.
                        broadcastError(null, expandedFromPlaylistId);
                    }
                } else {
                    // Indicate error if/and only if we were unable to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There is no current playlist here, so neither a file name nor an ID can be
                    // reported.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save
                setStatus(PlaylistStatus.SAVING);
                // Playlist to save.
                Playlist playlist = currentPlaylist;
                // File to save to.
                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                // With no playlist loaded, this fails with ERROR_SAVING.
                savePlaylist(playlist,
                        fileName
                );
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * On a cancel intent, sets {@link #cancelled} to {@code true}, cancels the loader and the
     * expander if present, and stops itself.
     * @param intent Intent that started this instance.
     * @param flags Start flags.
     * @param startId ID of intent that started this instance.
     * @return The value returned by the superclass.
     */
    @SuppressWarnings("JavaDoc")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel intents are handled here, on the main thread, because onHandleIntent only runs
        // after earlier queued work finishes, which would be too late to stop it.
        if(intent != null) {
            if(ACTION_CANCEL.equals(intent.getAction())) {
                // The flag is volatile, so the worker thread sees it at its next check.
                cancelled = true;
                if(loader != null) {
                    // Unlike onDestroy, this cancels the loader even while it is saving; a save
                    // started through savePlaylist also uses this field.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf here drops the remaining queued intents, and onDestroy then cancels
                // again.
                stopSelf();
            }
        }
        // Calling the superclass queues even the cancel intent, and onHandleIntent ignores it
        // later.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns current playlist or {@code null} if no playlist loaded.
     *
     * @return Current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // This is null until the first successful load or a call to setCurrentPlaylist.
        return currentPlaylist;
    }

    /**
     * Save playlist, notifying success by broadcasting a saved intent.
     * @param playlist Playlist to save.
     * @param fileName Playlist file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Only save if we're given a playlist and file to save at.
        if (playlist != null
                && fileName != null && !"".equals(fileName)) {
            // Save playlist to disk file.
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, so onStartCommand and onDestroy find it;
            // onDestroy checks the SAVING status to spare it.
            loader = new Playlist.PlaylistLoader(playlist);
            // The loader was just constructed, so this check never fails.
            if(loader == null) {
                return;
            }
            try {
                // An exception other than IOException propagates and leaves the status at SAVING.
                loader.save(this, fileName);
                // Indicate save playlist succeeded.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        EXTRA_FILENAME, fileName
                );
                localBroadcastManager.sendBroadcast(broadcastIntent);
                // The return skips the error tail that serves both the invalid-input path and the
                // IOException path.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Playlist cannot be saved.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The file name may be null or empty here.
        broadcastError(fileName, null);
    }

    /**
     * Set status to specified value, then immediately save it to shared preferences.
     * @param status Status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // Change status to indicated value.
        this.status = status;
        // Immediately save status.
        SharedPreferences preferences = getSharedPreferences(NAME, MODE_PRIVATE);
        // Without the null checks, a missing preferences object or editor would throw.
        SharedPreferences.Editor editor;
        if(preferences != null) {
            editor = preferences.edit();
            if(editor != null) {
                editor.putString(STATUS, status.name());
                // commit() writes synchronously, so another process or thread reading the
                // preferences right after sees the new value; apply() would not guarantee that.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error in loading, expanding or saving the playlist, with the current status
     * in {@link #EXTRA_STATUS}. Uses {@link #EXTRA_FILENAME} for the file name and
     * {@link #EXTRA_PLAYLIST_ID} for the playlist ID when they are given.
     * @param fileName file name; may be {@code null}.
     * @param playlistId ID of the playlist concerned; may be {@code null}.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the field value, so each caller must set the status before calling
        // this method.
        errorIntent.putExtra(
                EXTRA_STATUS,
                status.name()
        );
        if (fileName != null) {
            errorIntent.putExtra(
                    EXTRA_FILENAME,
                    fileName
            );
        }
        if (playlistId != null) {
            errorIntent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId
            );
        }
        // Error receivers must handle the file name and playlist ID extras both being absent.
        localBroadcastManager.sendBroadcast(errorIntent);
    }
}
