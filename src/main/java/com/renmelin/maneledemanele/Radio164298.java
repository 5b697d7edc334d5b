/*
 * An activity that lists a radio playlist in a RecyclerView above play, pause and stop controls,
 * and drives a bound AudioService by sending it start intents. It keeps its display in step with
 * the service through local broadcasts. The playlist is either built on the spot from resource
 * arrays or, when it counts as expandable, loaded or expanded by the Radio164298_PlaylistManager
 * service, whose result broadcasts swap the new playlist in and re-sync it with the player.
 * onStart binds the player and registers three receivers, and onStop saves the playlist, unbinds
 * and unregisters them, so broadcasts are handled only between those two calls. Context-menu
 * entries carry the action in their group ID and the track index in their item ID; ringtone
 * actions pass through a write-settings and a storage permission step, with pendingPermRequest and
 * pendingTrackIndex holding the request until the result returns.
 */
package com.renmelin.maneledemanele;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the control buttons, plus the adapter's callbacks for a tapped
 * row and for building a row's context menu, so the adapter is created with this activity passed
 * as three listener arguments.
 */
public class Radio164298 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * A static helper shared by every instance; it is read only in isParentReachable, which asks
     * it about the "material" value.
     */
    private static AndromoActivity.AndromoThemeHelper themeHelper = new AndromoActivity.AndromoThemeHelper();

    /**
     * The toolbar swatch colour, saved only when a real swatch (not -1) arrives and painted onto
     * the music_controls background.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. It is saved in
     * the instance state, and the Stopped and now-playing handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive a
     * disconnect or unbind. Every use checks it for null first, because until binding completes
     * there is no service to talk to.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets the field
     * back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set only when cacheConnection connects. While it is null, the cache actions in the context
     * menu fall back to sending start intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Any running cache sync is cancelled and dropped in onStop; its own loop checks isCancelled
     * once per track.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once per creation of dialog 2; onSaveInstanceState reads the scroll offset from its
     * scrollview while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * The vertical scroll of the track-info dialog. It is restored across recreation and
     * re-applied in onPrepareDialog, and reset to 0 whenever fresh information is shown, so a new
     * track opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings are filled by applyTrackInfo and read by onPrepareDialog, where a
     * null or empty value hides that row's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information the wait dialog (3) is fetching. It is saved as
     * "GettingTrackInfo", so a non-null value after recreation makes onPrepareDialog start the
     * fetch again.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata fetch. It is cancelled when the wait dialog is cancelled and in
     * onDestroy, and cleared once a result is shown.
     */
    TrackInfoTask metadataTask;
    /**
     * A stream URI for which isNewUrl returns false, so onPrepareDialog skips the network fetch
     * for it. It is volatile because fetch callbacks may touch it off the main thread, and it
     * survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;
    /**
     * True when the track list has to be loaded, expanded and saved by the playlist manager
     * service rather than built from resources. It gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. It is consumed once, in
     * onServiceConnected or refreshPlaylistView, whichever runs with both the playlist and the
     * service present.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and also null when the refresh entry has been removed
     * from the menu; the spinner methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    // set when the refresh progress should start as soon as the menu item exists
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be visible; cleared by its OK button and by cancel. It also makes
     * onCreate load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * This object may be replaced by the service's own instance in onServiceConnected, or by the
     * manager's instance when a load or expand broadcast arrives, so other code should not cache
     * it.
     */
    private Playlist playlist;
    private PlaybackHelper cacheHelper;
    /**
     * Views found lazily by id. seekBar and trackTitleView are nulled in onStop, and
     * trackTitleView is also nulled in playTrack; a null trackTitleView is what makes
     * updatePlaybackUi write the now-playing text again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils, and it is passed to getAppName
     * when building fallback share text.
     */
    int accentColor = -1;
    /**
     * pendingPermRequest holds 1, 2 or 3 (ringtone, notification, alarm) and pendingTrackIndex
     * holds the row, while a permission screen or dialog is open; -1 in both means no request is
     * pending.
     */
    private int pendingPermRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a quick run of mode changes replaces the message on
     * screen instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting colours; applyThemeColors overwrites themeColor from the swatch or the toolbar
     * theme, and keeps this starting value only when neither supplies a colour.
     */
    private int themeColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * serviceBound is true between connection and unbind. serviceBinding marks a bind already
     * requested, so onStart does not issue a second bindService while one is pending; onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three default to false, and the matching context-menu entries and actions run only
     * when the flag is set.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the per-row share entry; shareVisible decides whether the toolbar share
     * item stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Flipped on every blinker tick; the next tick sets the time readout to match the current
     * value before flipping it.
     */
    private boolean blinkVisible = false;
    /**
     * Used to move dialog changes onto the main thread, because showTrackInfo is called from the
     * fetch tasks' result handlers.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The display rotation read at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * A row index from the "AutoPlayTrack" launch extra, read only when there is no saved state;
     * -1 means none. When set, it takes precedence over autoPlayOnStart and is cleared after one
     * attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles binding to AudioService. On connect it adopts or hands over the playlist and may
     * start auto-play; on disconnect it only clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through its serviceRef field; get() may return null,
            // which is why later code still null-checks audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Service binding complete, update the player buttons etc.
            Radio164298.this.updatePlaybackUi();

            // When the service is paused on this activity's playlist, the time readout starts
            // blinking to show the paused state.
            if ((audioService != null) && (Radio164298.this.isPlayingPlaylist())
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                Radio164298.this.startBlinking();
            }

            // If the service already holds a non-empty playlist that isSameAs this one, its
            // instance replaces the activity's. Otherwise the activity's playlist is pushed to the
            // service. Either way the service gets the player type value 3 used throughout this
            // activity, and auto-start is switched off.
            if ((playlist != null) && (audioService != null))
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // Use the service instance of the playlist so both stay in step.
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                else {
                    // The service instance is new, it might not know what to
                    // play, so set its playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Auto-play is allowed only when the service is stopped, or paused on a different
                // playlist. Example: with the service playing this playlist, or paused on it,
                // canAutoPlay is false and the current session is left alone.
                boolean canAutoPlay = (audioService.isStopped())
                        || ((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())));

                // A launch track index wins over plain auto-play: it plays that row, clears both
                // flags and returns, so track 0 never starts as well.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // Without a track index, a fresh launch plays from row 0, and the flag is cleared
                // whether or not playback could start.
                if (autoPlayOnStart) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared here; audioService keeps its reference until onDestroy, and
        // playTrack uses serviceBound to decide whether to bind again.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It stores the service, marks it bound, and moves it onto
     * the shared cache data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The order matters: the service is switched to "audio_cache.dat" first, and only then
            // asked to mergeAndDelete this activity's own cache file name.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio164298_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // cacheHelper is only cleared here. Nothing in this class reads it.
            cacheHelper = null;
        }
    };

    // toggles the time readout on and off while paused
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick shows the readout when blinkVisible is true and hides it otherwise, then
            // flips the flag. Starting from false, the first tick hides it, the second shows it,
            // and so on.
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time readout from the service position, then re-posts itself 1000
     * ms later only while the service is playing, so the loop ends on its own after pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the readout then shows "0:00"
                    // instead of a formatted time.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The re-post goes through the seek bar when one exists, and through the time
                    // view otherwise, because those are the only views this runnable holds.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio164298.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // This branch runs when no seek bar was found, so only the text readout is
                // updated.
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio164298.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Background pass that reconciles the cache records of the playlist's items with the files on
     * disk and with the current playback state. It returns true when any record changed, and
     * onPostExecute then refreshes the list. Its activity field must be set before execute, since
     * every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The activity this task reads and updates; doInBackground dereferences it without a null
         * check.
         */
        Radio164298 activity;

        /**
         * The list is refreshed only for a completed run that changed something, and only if the
         * activity still has a RecyclerView with an adapter.
         */
        @Override
        public final void onPostExecute(Boolean result)
        {
            if ((!this.isCancelled()) && (result) && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public final void onCancelled()
        {
        }

        @Override
        public final Boolean doInBackground(Void[] params)
        {
            boolean changed = false;

            if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {

                // Both settings are read once per run, so a setting changed mid-run takes effect
                // on the next sync.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    boolean isPlayingPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When this playlist is not the one the service holds, a placeholder item
                    // stands in for the active item, so isActiveItem is computed against it rather
                    // than against the service's current item.
                    AudioItem activePlaylistItem = isPlayingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    int i = 0;
                    while (i < size) {
                        // Cancellation is checked before each item, so onStop's cancel(true) ends
                        // the loop promptly, with changed reporting whatever was already updated.
                        if (this.isCancelled())
                            return new Boolean(changed);

                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActiveItem = item.isSameAs(activePlaylistItem);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A record flagged downloaded whose cache is now disabled, or
                                // whose file is gone, loses the flag. Example: the user deletes
                                // the file, cachedFileExists returns false, and the row goes back
                                // to not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A record whose state says DOWNLOADED but lacks the flag is
                                    // re-checked: with the file present the flag is set, otherwise
                                    // the state falls back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                            this.activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // The state is read from the record fetched before the updates
                                // above, so a status changed a few lines earlier is not seen here.
                                CacheItem.CacheState state = cacheItem.state;
                                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isCacheable()) && (!item.source.isLiveStream())) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else {
                                    // A PLAYING or STREAMING record on any item other than the
                                    // service's active item of this playlist is reset to STOPPED,
                                    // clearing stale markers left by earlier playback.
                                    if ((state == CacheItem.CacheState.PLAYING)
                                            || (state == CacheItem.CacheState.STREAMING)) {

                                        if ((!isPlayingPlaylist) || (!isActiveItem)) {
                                            this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The active item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Because changed becomes true on
                            // every pass while playing, each run during playback ends with a list
                            // refresh.
                            if ((isPlayingPlaylist) && (isActiveItem)) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming())
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    if (this.activity.audioService.isPaused()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a player only the file checks above run, using the same rules.
                    int size = this.activity.playlist.size();
                    int i = 0;
                    while (i < size) {
                        if (this.isCancelled()) {
                            return new Boolean(changed);
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                            this.activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            return new Boolean(changed);
        }
    }

    /**
     * Returns false for a null or empty name or when no cache service is bound; otherwise it
     * checks for a file at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Creates the adapter on the first call and later only hands it the current playlist, then
     * scrolls to the saved row. It also tries auto-play, because the playlist may arrive after the
     * service connected; whichever of this method and onServiceConnected runs second with both
     * present starts playback.
     */
    private void refreshPlaylistView()
    {
        if (this.recyclerView == null)
            return;

        // The adapter is created with this activity passed as context, row-click listener and
        // context-menu listener, plus the row layout for this radio screen.
        if (this.recyclerView.getAdapter() == null)
        {
            PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio164298);
            this.recyclerView.setAdapter(newAdapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // "listIndex" lives in the activity's own preferences (getPreferences), not the shared
        // file returned by getPrefs; savePlaybackState writes it, and a missing value scrolls to
        // row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Same auto-play rule as in onServiceConnected: start only if the service is stopped, or
        // paused on another playlist.
        if ((this.playlist != null) && (this.audioService != null))
        {
            if (this.autoPlayTrack >= 0) {
                boolean currentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!currentPlaylist))) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (this.autoPlayOnStart) {
                    boolean currentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!currentPlaylist))) {
                        playTrack(0);
                    }
                }
            }
            // Cleared after either branch, so a track index or plain auto-play is attempted at
            // most once per launch.
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Saves the list position and the playlist's play state and current index. Nothing is saved
     * when the layout manager is missing.
     */
    private void savePlaybackState()
    {
        if (this.layoutManager != null) {
            // Returns -1 when no row is completely visible (for example a list taller rows than
            // the screen), which is stored as 0.
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) firstVisiblePosition = 0;

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        // The state is stored by enum name; commit writes synchronously, so the
                        // values are on disk before onPause returns.
                        e.putString("playerState", this.playlist.state.name());
                        e.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Sets the order on both the activity's playlist and the service's playlist, because after
     * loading they may be separate objects. The order is stored under PLAYLIST_MODE, where
     * getPlaylistMode reads it back.
     */
    private void setShuffleMode(Playlist.PlaybackOrder newOrder, String modeMessage)
    {
        if (this.playlist != null) {
            this.playlist.playbackOrder = newOrder;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = newOrder;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newOrder.name());
                editor.commit();
            }
        }
        // Menu choices pass null and change the order silently; the shuffle indicator passes a
        // message and shows it as a toast.
        if ((modeMessage != null) && (modeMessage.length() > 0)) {
            this.showToast(modeMessage);
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity's playlist, then saves it as
     * "REPEAT_MODE". The load and expand handlers read that value back through getRepeatMode and
     * apply it to each new playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String modeMessage)
    {
        // The service is told through its setter, while the activity's playlist field is written
        // directly; the two may be different objects until a load syncs them.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((modeMessage != null) && (modeMessage.length() > 0)) {
            this.showToast(modeMessage);
        }
    }

    /**
     * Shows a short toast, ignoring null or empty messages.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
            // The toast is created once with empty text, then only its text changes, which
            // replaces a message still on screen.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager service to save the current playlist to
     * "Radio164298_playlist.json". The playlist goes through the manager's static setter rather
     * than the intent, and it is set before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.renmelin.maneledemanele.Radio164298.PlaylistManager.action.SAVE",
                null, this, Radio164298_PlaylistManager.class);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", "Radio164298_playlist.json");
        Radio164298_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Shows exactly one of play and pause, looking the buttons up if needed.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only when the service is playing this activity's playlist. Example: the
        // service playing another screen's playlist leaves the play button visible here.
        boolean showPause = (isPlaying) && (this.isPlayingPlaylist());
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the title, time readout, progress loop and buttons from the service. It does
     * nothing while unbound or while the service holds another playlist.
     */
    private void updatePlaybackUi()
    {
        if ((this.audioService != null) && (this.isPlayingPlaylist()))
        {
            // Without a prepared track the readout is reset to "0:00" and no progress loop is
            // started.
            boolean isPrepared = this.audioService.hasCurrentTrack();
            if (isPrepared) {
                // The title is written only when the title view reference is null, which is how
                // playTrack and onStop request a fresh title.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1)
                    this.setTimeText(TimeFormatter.format(position));
                else
                    this.setTimeText("0:00");

                // Starts the 1000 ms progress loop when playing; the runnable keeps itself going
                // after that.
                if ((this.audioService.isPlaying()) && (this.timeCurrentView != null)) {
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu does not exist yet,
     * refreshSpinning stays true and onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner()
    {
        this.refreshSpinning = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            // Once the action view is expanded the request is no longer pending.
            this.refreshSpinning = false;
        }
    }

    /**
     * Collapses the refresh action view if there is one, and drops any pending start, so a later
     * menu creation will not spin.
     */
    private void stopRefreshSpinner()
    {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    private void startBlinking()
    {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stops the blinker and forces the readout visible, so blinking never ends with the time
     * hidden. Nothing happens when the time view has not been found.
     */
    private void stopBlinking()
    {
        if ((this.blinker != null) && (this.timeCurrentView != null)) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the seek bar to 0 and the readout to "0:00", looking the seek bar up if needed.
     */
    private void resetProgress()
    {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * Records the pending request and asks the user to open the system write-settings screen.
     * onActivityResult handles the return through request code 50; declining or cancelling clears
     * the pending values.
     */
    private void requestWriteSettingsPermission(final int requestId, final int trackIndex)
    {
        this.pendingPermRequest = requestId;
        this.pendingTrackIndex = trackIndex;
        // Both dialog buttons share one listener, so the switch on which separates OK from Cancel.
        this.showPermissionDialog(
            this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.renmelin.maneledemanele"));
                            // The system screen is opened for this package only; whatever happens
                            // there, onActivityResult re-checks canWriteSettings rather than
                            // trusting the result code.
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            pendingPermRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. The same value is used
     * as the permission request code, so onRequestPermissionsResult can map it back to the type.
     * pendingTrackIndex holds the track index until the result arrives.
     */
    private void setRingtoneWithPermission(int type, int position)
    {
        this.pendingPermRequest = type;
        this.pendingTrackIndex = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without storage permission the request is deferred: a rationale dialog first when the
        // system asks for one, otherwise a direct request, both using the type as the request
        // code.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                this.showPermissionDialog(
                    this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio164298.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermRequest);
                                    break;

                                default:
                                    pendingPermRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                // The request code is the ringtone type, 1 to 3, which onRequestPermissionsResult
                // maps back.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Returning here keeps the pending values for the permission result; they are cleared
            // only on the immediate path below.
            return;
        }

        // Permission has already been granted
        switch (type)
        {
            case 1:
                this.startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                this.startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                this.startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        // On the immediate path the request is finished, so the pending values are reset to -1.
        this.pendingPermRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Checks each precondition in turn, toasting a specific error for the first that fails, then
     * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int position, int type)
    {
        String state = Environment.getExternalStorageState();
        // External storage has to be mounted before anything else is checked.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (this.playlist != null)
            {
                AudioItem item;
                if (this.playlist.isValidIndex(position))
                    item = this.playlist.getItem(position);
                else
                    item = null;

                if (item != null)
                {
                    // Live streams cannot be stored as a sound, so they are refused with a message
                    // naming the requested type.
                    if (item.source.isLiveStream()) {
                        Toast
                            .makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                        return;
                    }
                    // Only the phone ringtone needs telephony; notification and alarm sounds are
                    // allowed on devices without it.
                    if ((!this.hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, its folder and the type travel as extras; this activity does
                    // nothing further once the service is started.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the readout, looking the view up once; with no such view in the layout the call does
     * nothing.
     */
    private void setTimeText(String time)
    {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    /**
     * Makes a row current and asks the service to play it.
     */
    private void playTrack(int index)
    {
        AudioItem selectedItem = null;

        // The playlist's current index moves even when the adapter has no item for that row and
        // the method returns early.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // Reads the item through the adapter, so the RecyclerView must exist; a null adapter or
        // item ends the call.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(index);
        }
        // A null item means there is nothing to play, so nothing is sent to the service.
        if (selectedItem == null) return;

        // Nothing is sent while audioService is null. The service gets this playlist before the
        // play intent, and TRACK_INDEX names the row.
        if (this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Clearing the title view reference makes the next updatePlaybackUi write the new
            // track's title.
            this.trackTitleView = null;

            // This branch is reached when the service disconnected but the reference remains: the
            // same intent rebinds it, and onServiceConnected updates the controls.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * Writes the title text, looking the view up if needed.
     */
    private void setTrackTitle(String title)
    {
        // The text is stored first, so it is saved and restored even when the view is missing.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    // ======== Activity methods ========

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }
    /**
     * Asks the shared theme helper about the "material" value.
     */
    @Override
    protected boolean isParentReachable() { return themeHelper.isReachable(this, "material"); }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio164298_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    /**
     * Called with the toolbar's palette colours; -1 for either means none was found.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // Without a swatch the controls keep their layout background; otherwise they take the
        // toolbar colour.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    /**
     * Picks the control tint and applies it to the play, pause and stop icons and to the title and
     * time text.
     */
    private void applyThemeColors(int textColor)
    {
        // A textColor of -1 asks for the toolbar theme's own text colour. If no toolbar theme is
        // set, themeColor keeps its current value.
        if (textColor == -1)
        {
            // Use text color of theme
            int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
                this.themeColor = textColor;
            }
        } else {
            this.themeColor = textColor;
        }

        // toolbarTint starts as the text colour and becomes the toolbar theme's accent when that
        // theme exists.
        this.toolbarTint = this.themeColor;
        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0)
        {
            this.toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeRes),
                    this.themeColor);
        }

        // SRC_IN keeps each icon's shape and replaces its colours with themeColor.
        ImageView imagebutton = (ImageView) this.findViewById(R.id.play);
        if (imagebutton != null) {
            imagebutton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imagebutton = (ImageView) this.findViewById(R.id.pause);
        if (imagebutton != null) {
            imagebutton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }
        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }
        imagebutton = (ImageView) this.findViewById(R.id.stop);
        if (imagebutton != null) {
            imagebutton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the controls and list, restores saved state, decides auto-play, then loads, expands
     * or builds the playlist depending on the manager's state and on whether the playlist is
     * expandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio164298_activity_title);

        // The control bar is a ViewStub that is filled with radio_controls here.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from the radio_controls layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up and wired once; a layout without one of them simply leaves it
        // unwired.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The RecyclerView must exist, since it is configured without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved only once per instance, while the field still holds -1.
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAccentColor(this);
        }

        boolean restoringTrackInfo;
        // Restores track-info and menu state. A saved pending track also counts as restoring track
        // info, which later forces a load with maximum age 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means the wait dialog was showing; its onPrepareDialog will
            // start the fetch again.
            if (this.pendingTrack != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is written to the view straight away.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // A spinner requested before the menu existed stays requested across recreation.
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Auto-play settings come from the launch intent.
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The track extra is honoured only on a fresh start; a recreated activity always gets
            // -1, so rotating never restarts playback.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a fresh launch from the launcher sets this to true, while opening from the
        // notification or after rotation leaves it false.
        this.autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);

        // When the manager is neither loading nor expanding, the activity starts the work itself;
        // otherwise it waits for the manager's broadcast.
        if (!Radio164298_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio164298_track_types,
                    R.array.Radio164298_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Loads the saved playlist with a maximum age of 86400000 ms (24 hours); when the
                // track-info dialog is showing or being restored the age passed is 0.
                this.loadPlaylist((!this.showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                // A playlist that is not expandable is built directly from the track arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio164298/radio_playlist_573129_389039_164298";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio164298_track_files,
                        R.array.Radio164298_track_titles,
                        R.array.Radio164298_track_descriptions,
                        R.array.Radio164298_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Playback order follows the saved PLAYLIST_MODE, while repeat always starts OFF
                // here.
                loaded.playbackOrder = this.getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the activity's class name, the same id expandPlaylist gives its
                // playlist.
                loaded.id = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flags are recomputed; after recreation the restored
            // values stand.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio164298_track_types, R.array.Radio164298_track_files);
            }
            // An expansion already in progress gets its spinner back.
            if (Radio164298_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Stores the current display rotation.
        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // Until a toolbar swatch arrives the controls use the theme's text colour.
        this.applyThemeColors(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is re-read on each start.
        this.streamType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding, so repeated starts do not stack
        // connections.
        if (!serviceBound && !serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action and the player type value 3;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.renmelin.maneledemanele.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receiver for audio commands from the audio service
        if (this.audioReceiver == null) {
            // Local broadcasts only reach receivers in this process, and registration here is
            // paired with unregistration in onStop.
            IntentFilter filter = new IntentFilter(
                "com.renmelin.maneledemanele.broadcast.STATE_CHANGED");
            filter.addAction("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED");
            filter.addAction("com.renmelin.maneledemanele.broadcast.TRACK_CHANGED");
            filter.addAction("com.renmelin.maneledemanele.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        // Receiver for SetRingtone ops
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renmelin.maneledemanele.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Receiver for playlist manager ops
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.renmelin.maneledemanele.Radio164298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renmelin.maneledemanele.Radio164298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renmelin.maneledemanele.Radio164298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renmelin.maneledemanele.Radio164298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renmelin.maneledemanele.Radio164298.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // While still unbound this does nothing; after a restart it uses the reference kept from
        // the earlier binding.
        this.updatePlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info, title and menu flags read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending track is stored only when set, so a missing key reads back as null.
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is refreshed only while the dialog is visible; otherwise the last
        // known value is saved.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // The pending spinner request is saved so the recreated menu can resume it.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Managed dialogs: 2 shows the collected track information, 3 is a spinner shown while it is
     * fetched. Content is filled in onPrepareDialog, which runs on each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:	// TrackInfo
                // The content view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                Radio164298.this.showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            Radio164298.this.showingTrackInfo = false;
                        }
                    })
                    .create();

            // An indeterminate spinner; the fetch itself is started from onPrepareDialog.
            case 3:	// TrackInfoWait
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the pending track, and removes the dialog so
                // the next showDialog(3) builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;

                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills dialog 2 from the stored fields, or starts the fetch for dialog 3. Because it runs on
     * every showing, a restored wait dialog restarts its fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:	// TrackInfo
                // Fields are written only when the dialog is meant to be visible and its view
                // exists.
                if ((this.showingTrackInfo) && (this.trackInfoView != null))
                {
                    TextView text = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        String title = this.getString(R.string.track_has_no_title);
                        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                            title = this.trackInfoTitle;
                        text.setText(title);
                    }
                    // Each optional field has a heading, a divider line and a text view, shown
                    // together when the value is non-empty and hidden together otherwise.
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied only when a description is
                            // present, since only then can the text be long enough to scroll.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:	// TrackInfoWait
                // Starts the fetch for the pending track, or closes the wait dialog when there is
                // none.
                if (this.pendingTrack != null)
                {
                    final AudioItem track = this.pendingTrack;
                    // Live streams query server information over the network; other items read
                    // metadata from an asset or from the URI.
                    boolean isStream = (track.source.isLiveStream());

                    if (isStream)
                    {
                        // Stream metadata is fetched only for a URI different from lastBadUrl.
                        // Otherwise the dialog shows the item with empty server info.
                        if (this.isNewUrl(track.uri))
                        {
                            this.pendingTrack = track;
                            TrackInfoHandler receiver = new TrackInfoHandler()
                            {
                                @Override
                                public void onResult(final int code, final ShoutcastInfo info)
                                {
                                    Radio164298.this.showTrackInfo(track, info);
                                }
                            };
                            // The task is stored so cancelling the wait dialog or destroying the
                            // activity can stop it.
                            MetadataFetchTask task = new MetadataFetchTask(receiver);
                            this.metadataTask = task;
                            task.execute(new String[] {track.uri});
                        }
                        else {
                            this.showTrackInfo(track, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        this.pendingTrack = track;
                        TrackInfoHandler receiver = new TrackInfoHandler() {
                            @Override
                            public void onResult(final int code, final ShoutcastInfo info) {
                                Radio164298.this.showTrackInfo(track, info);
                            }
                        };
                        // Assets are opened from the playlist's folder, or from the default folder
                        // when there is no playlist.
                        if (track.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(receiver);
                            this.metadataTask = task;
                            try {
                                String assetName = track.uri;
                                // The folder is prefixed only when it is non-empty, so an empty
                                // folder leaves the asset name unchanged.
                                String audioFolder = (this.playlist != null) ? this.playlist.folder : "Radio164298/radio_playlist_573129_389039_164298";
                                if ((audioFolder != null) && (!"".equals(audioFolder))) {
                                    assetName = audioFolder + "/" + assetName;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, which leads to the catch below.
                                task.execute(new AssetFileDescriptor[] {this.getAssets().openFd(assetName)});
                            }
                            catch (IOException e)
                            {
                                // On failure the fetch state is cleared and dialog 2 opens with
                                // just the item's own title and description, posted so it runs
                                // after this prepare call.
                                e.printStackTrace();
                                this.metadataTask = null;
                                this.pendingTrack = null;
                                if (this.uiHandler != null) {
                                    this.uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio164298.this.removeDialog(3);
                                            Radio164298.this.applyTrackInfo(track, null);
                                            Radio164298.this.trackInfoScrollY = 0;
                                            Radio164298.this.showingTrackInfo = true;
                                            Radio164298.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(receiver);
                            this.metadataTask = task;
                            task.execute(new String[] {track.uri});
                        }
                    }
                }
                else {
                    // With nothing pending, for example after the fetch finished before a
                    // recreation, the stale wait dialog is removed in a posted step.
                    if (this.uiHandler != null) {
                        this.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Radio164298.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Shows a confirm dialog where both buttons share one listener, which tells them apart by the
     * which argument.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The cancel listener covers back and outside touches, which fire neither button.
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Receives a fetch result, possibly from a task callback, and switches from the wait dialog to
     * the info dialog on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The task references are cleared straight away, so a cancel arriving afterwards finds no
        // task.
        this.metadataTask = null;
        this.pendingTrack = null;

        if (this.uiHandler != null) {
            // Inside the posted step: remove the wait dialog, fill the fields, reset the scroll
            // and then show dialog 2, in that order, so onPrepareDialog sees the new values.
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Radio164298.this.removeDialog(3);
                    Radio164298.this.applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The result is discarded. The call runs only for its null and lastBadUrl
                    // comparison.
                    Radio164298.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Turns an item and optional server information into the dialog's text fields. Artist, album
     * and year are always set to empty here, so those rows are hidden.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;
        // The empty placeholder is compared by reference and treated like null, giving the
        // plain-item branch.
        if ((info != null) && (info != ShoutcastInfo.empty()))
        {
            String NEWLINE = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line. Example: item title "News"
            // and song title "Live" give "News", an empty line, then "Live".
            this.trackInfoTitle = ((info.getSongTitle().length() > 0) ?
                (item.title + NEWLINE + NEWLINE + info.getSongTitle()) : item.title);
            // A non-zero status reads as online. The server block is five lines: status, current
            // and unique listeners, peak, maximum and bitrate.
            String serverStatus = ((info.status != 0) ?
                this.getString(R.string.metadata_status_online) :
                this.getString(R.string.metadata_status_offline));
            shoutcastText = serverStatus +
                NEWLINE +
                    this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                NEWLINE +
                    this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)) +
                NEWLINE +
                    this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)) +
                NEWLINE +
                    this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate));
        }
        else {
            // Without server information only the item's own title and description are shown.
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * True for a non-null URI that differs from lastBadUrl. Example: with lastBadUrl equal to the
     * track's URI it returns false and the fetch is skipped.
     */
    private boolean isNewUrl(String uri)
    {
        return (uri != null) && (!uri.equals(this.lastBadUrl));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu, shows share as an action when enabled, and keeps refresh only for
     * playlists that need it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its own icon; when share is not visible
        // it is removed from the menu.
        if (this.shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        // The refresh item is captured so the spinner methods can expand it, and a spinner
        // requested before the menu existed starts now.
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        }
        else {
            // With no refresh action the field is nulled so the spinner methods become no-ops.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; unhandled items, and the shuffle items after they are applied, go
     * on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId()) {

        // This entry always shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
        {
            // The list position is saved before expanding, so the rebuilt list scrolls back to it.
            this.savePlaybackState();

            this.expandPlaylist();

            break;
        }
        // Repeat choices need a playlist; without one the item goes to the superclass.
        case R.id.repeat_mode_all:
            if (this.playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else handled = false;
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else handled = false;
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else handled = false;
            break;
        // Share text comes from the service's now-playing text and the remote URI of its current
        // item when it has a track, otherwise from the playlist's current item.
        case R.id.share:
        {
            String title = "";
            // This branch uses the service even when it holds another playlist, as long as it has
            // a current track.
            if ((this.audioService != null) && (this.audioService.hasCurrentTrack()))
            {
                String track = this.audioService.getNowPlayingText();
                if ((track != null) && (track.length() > 0) && (!track.equals(
                        this.getString(R.string.no_track))))
                {
                    title = this.getString(R.string.listening_to, track);
                }

                // Add any URL from the currently playing item too
                AudioItem currentItem = this.audioService.getCurrentItem();
                if ((currentItem != null) && (currentItem.isRemote()))
                {
                    if (title.length() > 0)
                        title += " ";
                    title += currentItem.uri;
                }
            }
            else
            {
                // An index of -1 means no current item, leaving the text empty.
                if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    title = this.buildShareText(this.playlist.getCurrentItem());
                }
            }
            // An empty result falls back to the listening_to string with the app name.
            if (title.length() == 0)
                title = this.getString(R.string.listening_to,
                        AppUtils.getAppName(this, accentColor));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            this.startActivity(intent);
            break;
        }
        // After setting the order, handled stays false, so the superclass also receives these
        // items.
        case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
            handled = false;
            break;
        // Sends the stop action to the service when it is bound.
        case R.id.stop:
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass()));
            }
            break;
        default:
            handled = false;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Builds "listening to" text for an item, with artist, album and year in parentheses and the
     * URI added for remote items.
     */
    private String buildShareText(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                String title = item.title;
                boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasYear = (item.year != null) && (item.year.length() > 0);

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with only the year it gives "Song (1999)".
                if ((hasArtist) || (hasAlbum) || (hasYear))
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += item.artist;
                        if (hasAlbum)
                            title += ", " + item.album;
                        if (hasYear)
                            title += ", " + item.year;
                    }
                    else if (hasAlbum)
                    {
                        title += item.album;
                        if (hasYear)
                            title += ", " + item.year;
                    }
                    else {
                        title += item.year;
                    }
                    title += ")";
                }
                // Remote items get the URI after a space; local items keep only the title.
                result = (item.isRemote()) ? (title +
                    ((title.length() > 0) ? " " : "") + item.uri) : title;
            }
            else {
                // Without a title the URI is used; with neither, the result stays empty.
                if ((item.uri != null) && (item.uri.length() > 0))
                    result = item.uri;
            }
        }

        // The result is always wrapped in listening_to, even when empty.
        return this.getString(R.string.listening_to, result);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The context menu is for a specific item, not the selected item:
        // the item ID is the track index and the group ID is the action.
        int index = item.getItemId();
        // An item ID of -1 carries no track index and is passed to the superclass.
        if (index == -1) return super.onContextItemSelected(item);

        int action = item.getGroupId();
        // Group 6 opens the wait dialog for that row; the fetch starts in onPrepareDialog.
        if (action == 6)
        {
            // track info
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null)
                {
                    audioItem.source.isLiveStream();
                    this.pendingTrack = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        // Ringtone-type actions first need write-settings access and then storage permission;
        // share builds a send intent for the row.
        switch (action)
        {
            // When the flag is off the action is silently consumed.
            case 1: // ringtone
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, index);
                    } else {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
                return true;

            case 2: // notification sound
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, index);
                    } else {
                        this.requestWriteSettingsPermission(2, index);
                    }
                }
                return true;

            case 3: // alarm sound
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, index);
                    } else {
                        this.requestWriteSettingsPermission(3, index);
                    }
                }
                return true;

            case 4: // share
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String extra = this.buildShareText(audioItem);

                            if (extra.length() == 0) {
                                extra = this.getString(R.string.listening_to,
                                    AppUtils.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, extra);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        this.startActivity(intent);
                }
                return true;

            // Queues a download that should start playback afterwards. Only cacheable, non-live
            // items qualify.
            case 11: // cache, then play
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLiveStream()))
                    {
                        // Each PendingIntent gets its own request code from NotificationIds,
                        // because PendingIntents with the same request code and an equal intent
                        // are treated as the same one and extras do not tell them apart.
                        int requestCode = NotificationIds.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent queueIntent = new Intent("com.renmelin.maneledemanele.audio.action.PLAY", null,
                                this, AudioService.class);
                        queueIntent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", index);
                        queueIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            queueIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        queueIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio164298_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            queueIntent.putExtra("com.renmelin.maneledemanele.extra.TITLE", title);
                        }

                        // A nested PendingIntent that reloads the saved playlist file travels
                        // inside the play intent, together with the playlist id and the manager's
                        // action prefix.
                        Intent loadIntent = Radio164298_PlaylistManager
                                .createLoadIntent(this, "Radio164298_playlist.json");
                        queueIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

                        // The play request is wrapped in a PendingIntent for the service; a null
                        // result ends the action with an error toast.
                        PendingIntent autoplayIntent = PendingIntent.getService(this,
                                requestCode, queueIntent, 0);
                        // A null PendingIntent means playback could not be queued, so the download
                        // is not started at all.
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // carries the URI, the autoplay flag and the PendingIntent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        }
                        else {
                            // The application context is used for the fallback intent.
                            Intent intent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", true);
                            intent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(intent);
                        }

                    }
                }
                return true;

            // Downloads only, with autoplay off, under the same cacheable and non-live checks.
            case 12: // cache only
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLiveStream()))
                    {
                        // The direct call returns here, so the fallback intent is sent only when
                        // no cache service is bound.
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                return true;

            // Cancelling needs a bound cache service; there is no intent fallback.
            case 13: // cancel download
                if ((this.playlist != null) && (this.audioCacheService != null))
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Both group values play the row.
            case 14:
            case 15: // play
                this.playTrack(index);
                return true;

            // Pause and stop act only when the service holds this playlist and the row is its
            // current track, so a menu on another row does nothing.
            case 16: // pause
                if ((this.audioService != null) && (this.playlist != null)
                    && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
                {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass()));
                }
                return true;

            case 17: // stop
                if ((this.audioService != null) && (this.playlist != null)
                    && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
                {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                }
                return true;

            // Resets saved progress: for the current track of the service's playlist the service
            // position resets too, and for other rows only the cache record does.
            case 18: // reset progress
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean changed = false;
                    // The service position resets only for its current track; the cache record is
                    // reset as well when a cache service is bound.
                    if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.resetPosition();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getTrackUri(index), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getTrackUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file directly when the service is bound, otherwise through a
            // DELETE intent.
            case 19: // delete from device
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Marks that an instance is being retained for a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * On return from the background, an expandable playlist may have been saved or expanded
     * meanwhile.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are reloaded, and ad state is reset first.
        if (this.playlistExpandable)
        {
            AdManager.reset();
            // EXPANDED triggers a fresh expansion; SAVED reloads with the same 24-hour maximum
            // age; any other status leaves the list as it is.
            PlaylistStatus status = Radio164298_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the list position and play state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // This runs before onStop's playlist save, so the scroll position is stored even if the
        // activity is never stopped.
        this.savePlaybackState();

        this.retainingInstance = false;
    }

    /**
     * Saves an expandable playlist, stops background work, drops the binding and receivers, and
     * forgets view references.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, since an expansion
        // saves on its own.
        if ((this.playlistExpandable) && (!Radio164298_PlaylistManager.isSavingOrExpanding(this)))
        {
            this.savePlaylist();
        }

        // A cache sync in progress is cancelled, so it does not run on after the activity is
        // stopped.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // disconnect from service
        if (this.serviceBound) {
            // audioService keeps its reference here; only the flags are cleared, so onStart will
            // bind again.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // Unregistering also nulls each field, so onStart registers fresh receivers.
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The view references are dropped, so the next lookups find the views again after a
        // restart.
        this.trackTitleView = null;

        this.seekBar = null;

        // Collapses the spinner and drops any pending start, so a recreated menu does not resume
        // it.
        this.stopRefreshSpinner();
    }

    /**
     * Cancels any metadata fetch and drops the pending track and service reference before
     * destruction.
     */
    @Override
    protected void onDestroy()
    {
        // Cancelling with interruption allowed stops a fetch that is still running.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrack = null;

        // The service reference is dropped here rather than in onStop, so a stopped but not
        // destroyed activity can still read it.
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission. pendingTrackIndex still holds the
     * track index. Pending values are cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        // Each granted request starts the matching ringtone type for the stored row; an empty
        // grant array, from an interrupted request, starts nothing.
        switch (requestCode)
        {
            case 1:
                // Only the first result is checked, since a single permission was requested.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared even for request codes handled by the superclass.
        this.pendingPermRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles the return from the write-settings screen before passing the result on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the one requestWriteSettingsPermission uses to open the system screen.
        if (requestCode == 50)
        { // handles return from requesting permission.
            // Access is re-read instead of relying on the result code; when granted, the stored
            // request resumes and may still ask for storage permission.
            if (this.canWriteSettings()) {
                if ((this.pendingPermRequest != -1) && (this.pendingTrackIndex != -1))
                    this.setRingtoneWithPermission(this.pendingPermRequest, this.pendingTrackIndex);
            } else {
                this.pendingPermRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The shared preference file for playback order and repeat mode, distinct from the activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.renmelin.maneledemanele.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the order saved under PLAYLIST_MODE, else the playlist's or the service's order,
     * else SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        // A stored name that is not a PlaybackOrder constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences prefs = this.getPrefs();
        String savedOrder = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        // Example: with no saved order and a loaded playlist, the playlist's own order is
        // returned.
        Playlist.PlaybackOrder playbackOrder = (savedOrder != null) ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;

        if (playbackOrder == null) {
            if (this.playlist != null) {
                return this.playlist.playbackOrder;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaybackOrder();
            }
            playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }

        return playbackOrder;
    }

    /**
     * Returns the saved repeat mode, or OFF when none is saved.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = this.getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        // As with the order, an unknown stored name makes valueOf throw.
        return (savedMode != null) ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track arrays and save it
     * afterwards, and starts the refresh spinner until the expanded or error broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.renmelin.maneledemanele.Radio164298.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Radio164298_PlaylistManager.class);

        // The template playlist has folder, load mode, saved order, repeat OFF and the class-name
        // id, but no tracks; the track arrays travel as resource IDs in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio164298/radio_playlist_573129_389039_164298";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // The template is handed over through the manager's static setter before the service
        // starts.
        Radio164298_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio164298_track_files);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio164298_track_titles);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio164298_track_descriptions);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio164298_track_types);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME",
                "Radio164298_playlist.json");
        // SAVE_AFTER_EXPANDING is why the expanded handler does not call savePlaylist itself.
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // The spinner starts after the request is sent; if the menu does not exist yet the start
        // stays pending.
        this.startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved file. The result arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.renmelin.maneledemanele.Radio164298.PlaylistManager.action.LOAD",
                null, this, Radio164298_PlaylistManager.class);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME",
                "Radio164298_playlist.json");
        // The maximum age is passed through unchanged for the manager to apply.
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Keeps the playlist position of the service in step with a newly loaded playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist. Otherwise the service always
        // receives the new playlist and the player type value 3, unless the early return below is
        // taken.
        if ((this.audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // A service playlist that no longer matches the activity's, and is not the same as
                // the new one, belongs to something else, and the service is left untouched.
                if (!servicePlaylist.matches(this.playlist))
                {
                    // The early return skips both the state copy and the setPlaylist call below.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when it points at the service's current
                    // item; otherwise the item is looked up in the new playlist, first as an item
                    // and then by URI.
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's play state, so the list shows playing or
                // paused correctly.
                newPlaylist.state = this.audioService.getState();
            }
            // The service receives the new playlist even when it had none before.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier versions report write access as
     * available.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Reports whether the device can ring for calls, used to refuse or hide the phone ringtone
     * option.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE returns
        // false.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // ========= Support methods =========

    private String getRingtoneTypeName(int type)
    {
        // Maps a RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException.
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(resId);
    }

    /**
     * True when the service holds this activity's playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingPlaylist()
    {
        return (this.audioService != null) && (this.playlist != null) &&
            (this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * Builds a row's context menu: the group ID is the action and the item ID is the track index,
     * matching onContextItemSelected. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
        {
            AudioItem item = this.playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The track-info entry is added only when the row has an item; its header then
                // shows the item's title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, so devices without a phone never offer it.
            if ((this.ringtoneEnabled) && (this.hasTelephony())) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A row tap plays that row.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) return;
        this.playTrack(position);

    }

    /**
     * Handles the control bar buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                // Play pushes the playlist to the service and plays its current index, or index 0
                // when there is no playlist.
                case R.id.play:
                    if (this.audioService != null)
                    {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;

                        Intent intent = new Intent(this.audioService.getPlayAction(), null,
                                this, this.audioService.getClass());
                        // The current index is sent as it is, so a playlist with no current item
                        // sends -1.
                        intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX",
                            (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
                        this.startService(intent);

                    }
                    break;

                case R.id.pause:
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass()));
                    }
                    break;

                // Previous and next go to the service when it holds this playlist; otherwise they
                // only move the activity playlist's cursor and refresh the list.
                case R.id.prev:
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), null,
                                this, this.audioService.getClass()));
                    } else {
                        // Without a playlist there is nothing to move, so an error toast is shown.
                        if (this.playlist != null)
                        {
                            this.playlist.previous();

                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null,
                                this, this.audioService.getClass()));
                    } else {
                        if (this.playlist != null)
                        {
                            this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the mode from
                // getPlaylistMode, and names the new state in a toast.
                case R.id.indicator_shuffle:
                {
                    // Example: a saved SHUFFLE makes shuffleActive true, so the new order is
                    // SEQUENTIAL and the toast says shuffle is off.
                    boolean shuffleActive = (this.getPlaylistMode() == Playlist.PlaybackOrder.SHUFFLE);
                    Playlist.PlaybackOrder newOrder = (shuffleActive) ? Playlist.PlaybackOrder.SEQUENTIAL : Playlist.PlaybackOrder.SHUFFLE;
                    this.setShuffleMode(newOrder,
                        this.getString((shuffleActive) ? R.string.audio_shuffle_is_off : R.string.audio_shuffle_is_on));
                    break;
                }

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                // saved mode rather than the playlist's field.
                case R.id.indicator_repeat:
                {
                    // With no saved mode, getRepeatMode returns OFF, so the first tap gives
                    // ONE_TRACK.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    this.getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    this.getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF,
                                    this.getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reloads the content ad into the same layout once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }


    // ============ included classes ============

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.renmelin.maneledemanele.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renmelin.maneledemanele.Radio164298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: the service takes the new list only if
                // it has none or holds the old one.
                boolean serviceTakesPlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist)));

                // The saved repeat mode and order override whatever the loaded playlist carries.
                Playlist.RepeatMode repeat = Radio164298.this.getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = Radio164298.this.getPlaylistMode();

                Playlist currentPlaylist = Radio164298_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playbackOrder = playbackOrder;

                    // Syncing first copies the service's position and state into the new playlist
                    // before the list is refreshed.
                    Radio164298.this.syncPlaylistWithService(playlist);

                    // Refreshing the view may also start auto-play now that the playlist exists.
                    Radio164298.this.refreshPlaylistView();

                    // Saving right after a load rewrites the file with the applied modes.
                    Radio164298.this.savePlaylist();

                    // The service is handed the new playlist only under the condition computed
                    // before the swap.
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    Radio164298.this.updatePlaybackUi();

                    if ((audioService != null) && (Radio164298.this.isPlayingPlaylist())
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        Radio164298.this.startBlinking();
                    }
                }
            }
            else if ("com.renmelin.maneledemanele.Radio164298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the track arrays.
                Radio164298.this.expandPlaylist();
            }
            else if ("com.renmelin.maneledemanele.Radio164298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, minus the save, since the expansion was asked to save
                // itself.
                boolean serviceTakesPlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeat = Radio164298.this.getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = Radio164298.this.getPlaylistMode();

                Playlist currentPlaylist = Radio164298_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playbackOrder = playbackOrder;

                    Radio164298.this.syncPlaylistWithService(playlist);

                    Radio164298.this.refreshPlaylistView();

                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back.
                Radio164298.this.stopRefreshSpinner();
            }
            else if ("com.renmelin.maneledemanele.Radio164298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.renmelin.maneledemanele.Radio164298.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is converted with valueOf; only ERROR_EXPANDING stops the
                // spinner, and save and load errors change nothing on screen.
                String statusString = intent.getStringExtra("com.renmelin.maneledemanele.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Without this the spinner started by expandPlaylist would keep
                            // running after a failed expansion.
                            Radio164298.this.stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives player broadcasts and updates the title, controls, readout and list, ignoring all
     * of them while the service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Checked first, so broadcasts for another screen's playlist never touch this display.
            if (!Radio164298.this.isPlayingPlaylist()) return;

            if ("com.renmelin.maneledemanele.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra(
                    "com.renmelin.maneledemanele.extra.STATE");
                intent.getIntExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 0);

                // The state extra is a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the upcoming title and the pause button, stops any blinking,
                    // and resets the readout to zero.
                    case Preparing:
                        if (audioService != null) {
                            Radio164298.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Radio164298.this.updatePlayPauseButtons(true);

                        // blank elapsed time readout
                        Radio164298.this.stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio164298.this.setTimeText("0:00");
                        break;

                    // Stopped resets progress, shows play, stops blinking, and blanks the title
                    // unless it already reads no_track.
                    case Stopped:
                    {
                        Radio164298.this.resetProgress();
                        Radio164298.this.updatePlayPauseButtons(false);

                        // normalize display of time readout
                        Radio164298.this.stopBlinking();

                        // blank track title
                        if ((statusText != null) && (!statusText.equals(
                                Radio164298.this.getString(R.string.no_track))))
                        {
                            // Only a real track title is blanked; the no_track text is left in
                            // place.
                            Radio164298.this.setTrackTitle("");
                        }
                        break;
                    }

                    // Playing refreshes the whole UI, which also restarts the progress loop.
                    case Playing:
                        Radio164298.this.updatePlaybackUi();
                        Radio164298.this.updatePlayPauseButtons(true);
                        Radio164298.this.stopBlinking();
                        break;

                    // Paused shows play and blinks the readout.
                    case Paused:
                        Radio164298.this.updatePlayPauseButtons(false);
                        // dim time readout
                        Radio164298.this.startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change refreshes the list, so row indicators follow the player.
                RecyclerView.Adapter adapter = Radio164298.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position defaults to 0 when the extra is missing; the seek bar moves only
                // when it has been found.
                if (Radio164298.this.seekBar != null) {
                    int newPosition = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
                    Radio164298.this.seekBar.setProgress(newPosition);
                    Radio164298.this.setTimeText(TimeFormatter.format(newPosition));
                }
                else {
                    int newPosition = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
                    Radio164298.this.setTimeText(TimeFormatter.format(newPosition));
                }
            }
            else if ("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text shows no_track; real text arriving while the player is
                // stopped and the title is a real track blanks it instead.
                String nowPlayingText = intent.getStringExtra("com.renmelin.maneledemanele.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    // All three conditions must hold, which keeps a stopped player from reviving
                    // an old title.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (Radio164298.this.statusText != null)
                            && (!Radio164298.this.statusText.equals(Radio164298.this.getString(R.string.no_track))))
                    {
                        nowPlayingText = "";
                    }
                }
                else {
                    // A missing or empty now-playing text is shown as no_track.
                    nowPlayingText = Radio164298.this.getString(R.string.no_track);
                }

                Radio164298.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.renmelin.maneledemanele.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.renmelin.maneledemanele.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the track title; a missing one leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.renmelin.maneledemanele.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio164298.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
