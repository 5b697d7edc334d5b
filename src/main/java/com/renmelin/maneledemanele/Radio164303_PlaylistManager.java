/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action under getActionPrefix(). Each step records its progress through
 * setStatus, which keeps the value in a field and in shared preferences, so the static readStatus
 * and is… helpers can query it without a service instance. Results go out as local broadcasts. A
 * loaded or expanded playlist replaces the static currentPlaylist, which EXPAND and SAVE read. A
 * CANCEL intent is acted on in onStartCommand on the main thread, where it flags the running
 * loader or expander.
 */
package com.renmelin.maneledemanele;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio164303_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by static callers. LOAD and EXPAND replace it just before
     * broadcasting, and EXPAND and SAVE read it as their input. It is null until a load or expand
     * succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
     * onDestroy read and cancel them on the main thread. savePlaylist also stores its saver here,
     * so loader may refer to a save rather than a load.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand, and read on the worker thread by the LOAD and
     * EXPAND branches.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the persisted status. broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name, and onDestroy checks it to leave a save in progress running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;



    /**
     * Builds an explicit LOAD intent for this service. Its maximum age of 0 makes loadPlaylist
     * accept the saved file however old it is. An intent without that extra gets a 24-hour limit
     * in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Radio164303_PlaylistManager.class);
        intent.putExtra("com.renmelin.maneledemanele." + "PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.renmelin.maneledemanele." + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);


        return intent;

    }


    public static String getActionPrefix() {
        return "com.renmelin.maneledemanele.Radio164303.PlaylistManager.";
    }




    /**
     * Returns the saved playlist only when the loader was not cancelled, did not fail and its
     * timestamp is recent enough; every other path returns null. Status then records why: STALE,
     * NOT_FOUND or ERROR_LOADING, while a failed or cancelled loader leaves it unchanged. Example:
     * expiryMillis 86,400,000 with a timestamp two hours old gives an age of 7,200,000, so the
     * playlist is FRESH; a timestamp in the future gives a negative age and STALE.
     */
    private Playlist loadPlaylist(final String filename, final long expiryMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {

                // now is taken before load, so the time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled()) {

                    if (!loader.isFailed()) {

                        long currentAgeMillis = now - loader.timestamp;
                        // a maximum age of zero or less accepts a saved playlist of any age
                        if (expiryMillis <= 0L || (currentAgeMillis >= 0L && currentAgeMillis <= expiryMillis)) {

                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent replaces currentPlaylist
                            // and broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);

                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                        }

                    }

                }

            }
            catch (FileNotFoundException e) {

                setStatus(PlaylistStatus.NOT_FOUND);

            }
            catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return playlist;

    }





    /**
     * Reads the status last committed by setStatus from the same preferences file, so any
     * component can check progress without a service instance. With no stored value it returns
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        String prefsName = "com.renmelin.maneledemanele.Radio164303.PlaylistManager";

        SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null) {

            if (prefs.contains("STATUS")) {

                String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);

            }

        }

        return status;

    }





    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }




    public Radio164303_PlaylistManager() {
        super("Radio164303_PlaylistManager");
    }




    @Override
    public void onCreate() {

        super.onCreate();

        // Local broadcasts reach only receivers inside this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }



    /**
     * While status is SAVING, the loader is the saver and is left running; otherwise a pending or
     * running loader is cancelled. A pending or running expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING) {

            if (loader != null) {

                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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





    /**
     * Wraps playlist in a new PlaylistLoader, stored in the loader field, writes it to filename
     * and announces PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an ERROR broadcast that carries the
     * filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

            if (playlist != null) {

                if ((filename != null) && (!"".equals(filename))) {

                    setStatus(PlaylistStatus.SAVING);

                    loader = playlist != null ? new Playlist.PlaylistLoader(playlist) : null;
                    if (loader == null) return;


                    try {

                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);



                        Intent intent = new Intent();
                        intent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_SAVED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.renmelin.maneledemanele." + "PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intent);

                        return;

                    }
                    catch (IOException e) {

                        e.printStackTrace();

                    }

                }

            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

    }





    /**
     * IntentService handles intents one at a time on its worker, so a CANCEL queued behind a
     * running load or expand would wait for it to finish. Checking here on the main thread lets
     * the cancel reach the active loader or expander at once. The intent is still passed to super
     * and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {

            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();

        }


        return super.onStartCommand(intent, flags, startId);

    }




    /**
     * Updates the field and commits the name to shared preferences synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;

        String prefsName = "com.renmelin.maneledemanele.Radio164303.PlaylistManager";

        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("STATUS", status.name());
                editor.commit();

            }

        }

    }




    /**
     * Sends an ERROR broadcast carrying the current status name, which tells receivers which step
     * failed; each caller sets that status just before calling. The filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {

            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast." + "ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.renmelin.maneledemanele." + "PlaylistManager.extra.STATUS", status.name());
            if (filename != null)   intent.putExtra("com.renmelin.maneledemanele." + "PlaylistManager.extra.FILENAME", filename);
            if (playlistId != null) intent.putExtra("com.renmelin.maneledemanele." + "PlaylistManager.extra.PLAYLIST_ID", playlistId);
            broadcastManager.sendBroadcast(intent);

    }




    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;

                final String filename = intent.getStringExtra("com.renmelin.maneledemanele." + "PlaylistManager.extra.FILENAME");
                // This 24-hour default applies only when the sender omitted the extra;
                // createLoadIntent always sets 0.
                final long expiryMillis = intent.getLongExtra("com.renmelin.maneledemanele." + "PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L); // 24 hours

                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {

                    playlist = loadPlaylist(filename, expiryMillis);

                    // A cancel from onStartCommand can arrive while the load runs. The result is
                    // then discarded and CANCELLED_LOADING reported if the service flag, the
                    // loader or the expander shows a cancel.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {

                        if (playlist != null) {

                            if (playlist != null) {

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before sending, so receivers that call
                                // getCurrentPlaylist get the playlist just loaded.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.renmelin.maneledemanele." + "PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.renmelin.maneledemanele." + "PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);

                            }

                        }
                        else {

                            // The status sent here is whatever loadPlaylist left: STALE,
                            // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
                            // failure.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.renmelin.maneledemanele." + "PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.renmelin.maneledemanele." + "PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);

                        }

                    }
                    else {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    }

                }
                else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }

            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist source = getCurrentPlaylist();
                String playlistId = null;
                if (source != null) {

                    playlistId = source.id;

                    // The four resource ids default to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so senders must supply all four.
                    int filesResId = intent.getIntExtra("com.renmelin.maneledemanele." + "PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.renmelin.maneledemanele." + "PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.renmelin.maneledemanele." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.renmelin.maneledemanele." + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.renmelin.maneledemanele." + "PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename does not, and a
                    // requested save then ends in ERROR_SAVING.
                    boolean shouldSave = ("".equals(filename)) ? false : intent.getBooleanExtra("com.renmelin.maneledemanele." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);

                    }
                    else if (source != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Fields the constructor does not take are copied from the source,
                                // so the expanded playlist keeps them.
                                expander.description = source.description;
                                expander.imageUrl = source.imageUrl;
                                expander.author = source.author;
                                expander.folder = source.folder;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();

                            }
                            else {
                                playlist = null;
                            }

                        }
                        else {
                            playlist = null;
                        }

                    }

                    // Checked after expand returns, because onStartCommand can cancel the expander
                    // while expand runs on this thread.
                    if ((expander != null) && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    }
                    else {

                        if (playlist != null) {

                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the source playlist, not the expanded one,
                            // which replaces currentPlaylist just below.
                            AudioService.onPlaylistExpanded(source);

                            if (playlist != null) {

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.renmelin.maneledemanele." + "PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);

                            }

                            // The save runs after PLAYLIST_EXPANDED is sent. Status then moves on
                            // to SAVED or ERROR_SAVING, and a failed save sends its own ERROR
                            // broadcast afterwards.
                            if (shouldSave) {

                                savePlaylist(playlist, filename);

                            }

                        }
                        else {

                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);

                        }

                    }

                }
                else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }

            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {

                // SAVE writes whatever currentPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.renmelin.maneledemanele." + "PlaylistManager.extra.FILENAME");
                savePlaylist(Radio164303_PlaylistManager.getCurrentPlaylist(), filename);

            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {

                // cancelling is handled in onStartCommand

            }

        }

    }







    /**
     * These checks read the persisted status, so they report the last value written even when no
     * service instance is running.
     */
    static boolean isExpanding(final ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;

    }


    static boolean isLoadingOrExpanding(final ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

    }


    static boolean isSavingOrExpanding(final ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);

    }


}
