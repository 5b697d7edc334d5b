package com.renmelin.maneledemanele;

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
 * Acts as its own click listener for the control buttons and as the list adapter's item-click and
 * context-menu listener, so a row tap arrives in onItemClick and a long press in
 * onCreateItemContextMenu, and both route back into the shared playlist and service fields below.
 */
public class Radio203373 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    //---- data model - static members -------------------------------------------------------------

    private static AndromoActivity.AndromoThemeHelper themeHelper = new AndromoActivity.AndromoThemeHelper();
    private static boolean enabled = true;

    /**
     * Stream statistics text for the track info dialog; scheduleTrackInfo fills it,
     * onSaveInstanceState and onCreate carry it across recreation, and an empty or null value
     * makes onPrepareDialog hide that whole section.
     */
    String trackInfoShoutcast;
    /**
     * The three receivers are null whenever they are not registered: onStart registers one only
     * while its field is null and onStop unregisters it and nulls the field, so repeated start and
     * stop cycles cannot register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister receivers, so
     * it has to be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    //---- data model - instance members -----------------------------------------------------------

    private boolean serviceStarting = false;
    /**
     * These three flags gate the ringtone, notification sound and alarm sound entries:
     * onCreateItemContextMenu adds a group only when its flag is true and onContextItemSelected
     * tests it again before acting. With the values here the long-press menu offers track info and
     * share.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed controls the share entry of the row menu; shareMenuEnabled decides in
     * onCreateOptionsMenu whether the toolbar share item is pinned with an icon or removed.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the resource arrays hold entries that need expanding; it selects the load path in
     * onCreate, makes onStop save the playlist and makes onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh start that did not come from a notification; consumed once by
     * onServiceConnected or refreshPlaylistView, which then play track 0 if the service is free.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it follows
     * playlistExpandable and is kept across recreation.
     */
    private boolean needRefresh;
    /**
     * The list and its layout manager are created in onCreate; playTrack, onClick and the
     * receivers read the adapter from recyclerView without a null check, so they rely on onCreate
     * having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the accent color has not been read yet; onCreate fills it once and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int appAccentColor = -1;

    //---- user interface members ------------------------------------------------------------------

    private int toolbarColor;
    /**
     * themeColor tints the play, pause and stop icons and the title and time text;
     * applyThemeColors replaces it from the toolbar theme or from the swatch callback, and
     * accentColor is derived from it there.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cached title view; refreshPlaybackUi writes the service's now-playing text only while this
     * is null, so playTrack and onStop null it to force the next refresh to pull a fresh title.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Cancelled and dropped in onStop so a running cache sync does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Phase of the paused-time blink; each progressBlinker tick shows or hides the time view by
     * this flag and then flips it.
     */
    private boolean progressBlinkVisible = false;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog, saved with the instance state and reapplied
     * after layout in onPrepareDialog; reset to 0 whenever new track info is built.
     */
    int trackInfoScrollY;
    /**
     * -1 in both means no ringtone request is in flight; they are set before a permission dialog
     * or request and cleared on cancel, denial or completion.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it takes
     * priority over autoPlayPending and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    private int pendingTrackIndex = -1;
    /**
     * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
     * it, and onSaveInstanceState stores it so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Remembers that a refresh spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it late; hideRefreshAction clears it.
     */
    private boolean showProgress;
    /**
     * Last text written through setTrackTitle, saved with the instance state and compared against
     * the no_track string by the audio broadcast handler.
     */
    private String statusText;

    /**
     * Screen rotation read in onCreate from the default display.
     */
    private int displayRotation = -1;

    //---- services --------------------------------------------------------------------------------

    private AudioService audioService;
    /**
     * Set by cacheConnection; null until that connection completes, so each cache action below
     * falls back to starting AudioCacheService with an intent when it is missing.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBound tracks the audio connection and is cleared by onStop and onServiceDisconnected;
     * cacheBound is the same for the cache connection.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * The list shown by the adapter; it may be the same object the audio service holds, so order
     * and repeat changes through it can affect playback directly.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaybackHelper.StatusCallback cacheListener;

    //---- control models --------------------------------------------------------------------------

    private MenuItem refreshMenuItem;
    /**
     * Created lazily by showToast and reused so that a new message replaces the visible one
     * instead of queueing behind it.
     */
    private Toast toast = null;

    //---- track info query handling ---------------------------------------------------------------

    TrackInfoTask trackInfoLoader;
    /**
     * Track whose info is being fetched; onContextItemSelected sets it before showDialog(3),
     * onPrepareDialog(3) reads it, and scheduleTrackInfo or cancellation clears it. It is parceled
     * into the saved state so an interrupted lookup restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Volatile because the metadata callback writes it and the UI reads it; isNewUrl compares
     * against it to skip a stream whose last lookup failed.
     */
    volatile String lastBadUrl;

    //---- main service connection -----------------------------------------------------------------

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on binding: takes the service instance, refreshes the controls, reconciles the
        // activity and service playlists, then runs any pending autoplay.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; get() may yield null, which is why
            // every later step checks audioService before use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshing first lets the controls reflect the service's current state even if the
            // playlist steps below change nothing.
            refreshPlaybackUi();

            if (audioService != null) {
                // If the service is paused on this playlist, the elapsed time starts blinking at
                // once instead of waiting for a Paused broadcast.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // keep the service and the activity on the same playlist
                Playlist serviceList = audioService.getPlaylist();
                // When the service already holds a non-empty list equal to ours, the activity
                // adopts the service's instance so rows show its current index and state; when it
                // holds nothing or an empty list, the service is handed ours instead.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A pending autoplay runs here because playTrack needs the bound service. An
                // explicit track from the intent wins over the default first track. Both flags are
                // cleared so the play happens only once. It plays only when the service is stopped,
                // or paused on another playlist, so it never interrupts playback.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // For example: stopped gives true; paused on a different list gives true; paused
                // on this list or playing anything gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    //---- cache service connection ----------------------------------------------------------------

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The null result of get() is not checked here, unlike the audio connection.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file and then folds the activity-specific cache file into
            // it, so the merge needs the switch to have happened first.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio203373_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The listener belongs to the connection, so it is dropped along with it.
            cacheListener = null;
        }
    };

    //---- internal members ------------------------------------------------------------------------

    private final Handler uiHandler = new Handler();
    /**
     * Blinks the elapsed time while paused by toggling its visibility each tick; every place that
     * stops the blinker also sets the view back to VISIBLE so it is not left hidden.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(progressBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                progressBlinkVisible = !progressBlinkVisible;
            }
        }
    });

    //---- formatNowPlaying(item) ------------------------------------------------------------------

    private String formatNowPlaying(AudioItem item) {
        // Builds the share text for one item. For a remote item titled Song with no album, artist
        // A, year 1999 and uri U, the argument becomes "Song (A, 1999) U", which is then placed
        // into the listening_to string.
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            // Without a title the uri alone is used, and neither the details in parentheses nor a
            // second copy of the uri is appended.
            if (nowPlaying == null || nowPlaying.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            } else {
                //---- append album, artist and year info if any -----------------------------------
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parts are joined with ", " in the fixed order album, artist, year, skipping
                // missing ones; with only a year the suffix is " (1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlaying += " (";
                    if (haveAlbum) {
                        nowPlaying += album;
                        if (haveArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlaying += artist;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                //---- finally append the uri if it may be shared ----------------------------------
                if (item.isRemote() == true) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
        }
        // A null item still returns the listening_to text with an empty argument.
        return getString(R.string.listening_to, nowPlaying);
    }

    //---- setRingtoneWithPermission(type, index) --------------------------------------------------

    private void setRingtoneWithPermission(int type, int index) {
        // Recorded up front because the rationale dialog and onRequestPermissionsResult run later
        // and need the type and index.
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        int writePermissionState = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // WRITE_EXTERNAL_STORAGE must be granted before SetRingtoneService is started; without it
        // the request is routed through the system permission flow.
        if (writePermissionState != PackageManager.PERMISSION_GRANTED) {
            //---- explain the request if the user has declined it before -------------------------
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // The request code is the ringtone type, 1, 2 or 3, which is how
                                // onRequestPermissionsResult knows which kind to set when the
                                // grant comes back.
                                ActivityCompat.requestPermissions(Radio203373.this, permissions, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(rationale, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Converts the menu type to the RingtoneManager constant: 1 gives TYPE_RINGTONE (1), 2
            // gives TYPE_NOTIFICATION (2) and 3 gives TYPE_ALARM (4). Any other type sets nothing
            // but still clears the pending fields.
            switch (type) {
                case 1:
                    setRingtone(index, 1);
                    break;
                case 2:
                    setRingtone(index, 2);
                    break;
                case 3:
                    setRingtone(index, 4);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    //---- setRingtone(index, type) ----------------------------------------------------------------

    private void setRingtone(int trackIndex, int type) {
        // Storage must be mounted before anything else, because the ringtone service is given a
        // folder and the error message names the ringtone kind through getRingtoneTypeName.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An index outside the playlist yields null and ends in the could-not-get-item toast
            // rather than an exception.
            AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                // Live streams are rejected, since they have no finite file to install as a sound.
                if (item.source.isLiveStream() == true) {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the phone ringtone type needs telephony; notification and alarm sounds are
                // allowed on devices without it. isPhoneCapable treats a missing telephony manager
                // as capable.
                if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The copy and install happen in SetRingtoneService; its RINGTONE_SET or ERROR
                // broadcast comes back to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    //---- playTrack(index) ------------------------------------------------------------------------

    private void playTrack(int index) {
        // The current index is set on the playlist before it is handed to the service, so the
        // service starts from the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The track is checked through the adapter, so nothing plays if the adapter is missing or
        // returns null for this index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackToPlay = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (trackToPlay != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // The action comes from the service itself and the index travels as an extra;
            // startService delivers the command even if binding is still pending.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Nulling the cached title view makes the next refreshPlaybackUi fetch the new
            // now-playing text from the service.
            trackTitleView = null;
            // If not yet bound, binding reuses the same intent and marks serviceStarting so
            // onStart does not start a second bind; once bound, the controls are refreshed
            // directly.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    //---- playlist load and save ------------------------------------------------------------------

    // region playlist load and save
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to load the saved JSON list; its answer arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 0 or 24*60*60*1000 = 86,400,000 ms
        // as the MAX_AGE_MILLISECS extra.
        Intent intent = new Intent("com.renmelin.maneledemanele.Radio203373.PlaylistManager.action.LOAD", null,
                this, Radio203373_PlaylistManager.class);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME",
                "Radio203373_playlist.json");
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager through a static setter before the service starts, so
     * the save works on the list current at that moment.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renmelin.maneledemanele.Radio203373.PlaylistManager.action.SAVE", null,
                this, Radio203373_PlaylistManager.class);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", "Radio203373_playlist.json");
        Radio203373_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist
     * state and current track. refreshPlaylistView reads listIndex back to restore the scroll
     * position, and commit writes synchronously so onPause finishes with the values on disk.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds an empty template playlist carrying folder, playback order, repeat mode and id,
     * places it with the manager, and passes resource array ids so the manager fills in the
     * tracks. PLAYLIST_EXPANDED or an ERROR_EXPANDING status later stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renmelin.maneledemanele.Radio203373.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio203373_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio203373/radio_playlist_573129_389039_203373";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id here and in onCreate, so both build paths
        // produce lists with the same id.
        builder.id = getClass().getName();
        Radio203373_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio203373_track_files);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio203373_track_titles);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio203373_track_descriptions);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio203373_track_types);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", "Radio203373_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist itself.
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards just swaps in the current playlist, then
     * scrolls to the row saved by savePlaybackState.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio203373);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Mirrors the autoplay step in onServiceConnected for the case where the playlist arrives
        // after the service; with no bound service this part is skipped and the pending flags are
        // left for the connection callback.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // endregion

    //---- player preferences ----------------------------------------------------------------------

    // region player preferences
    private SharedPreferences getPlayerPreferences() {
        // A named preferences file rather than the per-activity one from getPreferences, holding
        // PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.renmelin.maneledemanele.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved order; when none is saved, the null fallback below is used.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        String savedOrder = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        // Enum.valueOf throws IllegalArgumentException if the stored string is not a PlaybackOrder
        // name.
        Playlist.PlaybackOrder mode = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;
        // Falls back first to the activity's playlist, then to the service, then to SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            } else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL; // default
            }
        }
        return mode;
    }

    /**
     * Unlike getPlaylistMode there is no fallback to the playlist or service; a missing value is
     * read as OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPlayerPreferences().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the order to the activity's list and to the service's list, which may be the same
     * object, persists it, and shows a toast only when a message is given; the options menu passes
     * null for a silent change.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder mode, String message) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.playbackOrder = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode reaches the service through its setter rather than its playlist field, then the
     * activity's list and the preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // endregion

    //---- query localized names -------------------------------------------------------------------

    // region query localized names
    private String getRingtoneTypeName(int type) {
        // Takes RingtoneManager type constants, not the menu types 1 to 3, and throws
        // IllegalArgumentException for anything else, so callers have to translate first as
        // setRingtoneWithPermission does.
        int nameResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId =  R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }
        return getString(nameResId);
    }
    // endregion

    //---- user interface utility methods ----------------------------------------------------------

    // region user interface utility methods
    private void showToast(String message) {
        // Empty or null messages are ignored; otherwise the single reused toast gets the new text
        // and is shown again.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * If the menu item already exists its action view is expanded now; otherwise showProgress is
     * left true so onCreateOptionsMenu can start the spinner once the item is created.
     */
    private void showRefreshAction() {
        boolean preSpinning = true;
        if (refreshMenuItem != null) {
            preSpinning = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        showProgress = preSpinning;
    }

    /**
     * Clearing showProgress also cancels a spin that was waiting for the menu to be built.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showProgress = false;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener handles back presses and outside taps, which do not trigger a button.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }
    // endregion

    //---- user interface and display refresh methods ----------------------------------------------

    // region user interface and display refresh methods
    private void applyThemeColors(int color) {
        // -1 means no color was supplied, so the toolbar theme's text color is used; if that theme
        // id is 0, themeColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, themeId);
                color = ThemeUtils.getTextColor(toolbarContext);
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // The accent is derived from themeColor through the toolbar-themed context and stored in
        // accentColor.
        int accent = themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, themeId);
            accent = ThemeUtils.getAccentColor(toolbarContext, themeColor);
        }
        accentColor = accent;

        // Each view is looked up and tinted only if present, so a layout without the playback
        // controls is not an error.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // False whenever the service or playlist is null or the service holds a different list;
        // most UI updates driven by the service are filtered through this check.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 (M) there is no runtime write-settings permission, so the check reports
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null telephony manager counts as phone-capable; only an explicit PHONE_TYPE_NONE
        // returns false.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    //---- refreshPlaybackUi() ---------------------------------------------------------------------

    private void refreshPlaybackUi() {
        // Does nothing unless the service is working on this activity's playlist, so another
        // list's playback does not overwrite these controls.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                int currentTime;
                // The title is written only when the cached view is null; playTrack and onStop
                // clear it to force a refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                currentTime = audioService.getPosition();
                // A position of -1 is shown as "0:00".
                if (currentTime != -1) {
                    setTimeText(TimeFormatter.format(currentTime));
                } else {
                    setTimeText("0:00");
                }
                // While playing, a one-second delayed progressRunnable is posted, and it keeps
                // re-posting itself as long as the service reports playing.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button replaces play only while the service plays this playlist; for example,
        // playing another list shows play here.
        boolean show = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even if the view cannot be found, so the text can still be saved
        // with the instance state and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        // The view is looked up lazily and cached; onStop does not clear this cache, unlike the
        // title view.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // endregion

    //---- handle activity lifecycle events --------------------------------------------------------

    // region handle activity lifecycle events
    //---- onCreate(bundle) ------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view through the setContentView override, so the views
        // looked up below exist after this call.
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean trackInfoPending = false;
        setToolbarTitle(R.string.Radio203373_activity_title);

        //---- inflate the playback controls -----------------------------------------------------

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The control bar is inflated from a stub; setting the inflated id to NO_ID gives the
        // inflated layout no id of its own.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View container = viewStub.inflate();
            if (container == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        //---- initialize user interface elements and event handlers -----------------------------

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        //---- set up list view and layout manager -----------------------------------------------

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used here without a null check, so the layout has to contain the
        // recycler view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appAccentColor == -1) {
            appAccentColor = AppUtils.getAccentColor(this);
        }
        // Restores track info, dialog, status and refresh-state fields written by
        // onSaveInstanceState, keyed by the same strings.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parceled pendingItem means a track info lookup was cut off by recreation; this
            // makes the playlist load below pass a max age of 0.
            trackInfoPending = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back on screen at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean hasNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The intent's track is used only on a fresh start, so rotation does not replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            hasNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track applies to a fresh start that was not opened from a
        // notification.
        autoPlayPending = (savedInstanceState == null && hasNotification == false);

        //---- if no playlist manager service then local playlist management ---------------------

        if (Radio203373_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // The manager is idle, so the activity decides the load path itself: expandable
            // content goes through loadPlaylist, anything else is built directly from the resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio203373_track_types,
                    R.array.Radio203373_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A max age of 0 is passed when track info is showing or pending; otherwise
                // 24*60*60*1000 = 86,400,000 ms.
                loadPlaylist((showingTrackInfo || trackInfoPending) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // The direct path fills the builder with the four resource arrays and shows the
                // list at once, with no broadcast round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio203373/radio_playlist_573129_389039_203373";
                builder = builder.addTracks(this, R.array.Radio203373_track_files,
                        R.array.Radio203373_track_titles,
                        R.array.Radio203373_track_descriptions,
                        R.array.Radio203373_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playbackOrder = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy; its result arrives as a broadcast once onStart
            // registers the receiver. On a fresh start needRefresh follows expandability,
            // otherwise the restored value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio203373_track_types,
                        R.array.Radio203373_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already in progress gets its spinner back.
            if (Radio203373_PlaylistManager.isExpanding(this) == true) {
                showRefreshAction();
            }
        }

        //---- additional activity setup processes ---------------------------------------------

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The volume keys control the music stream while this screen is in front, then a content
        // ad is loaded into contentAdLayout.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        WindowManager window = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            // A null display leaves displayRotation at -1.
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    //---- onDelayedAdLoad() -----------------------------------------------------------------------

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout when the base class signals a delayed ad
        // load.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    //---- onStart() -------------------------------------------------------------------------------

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start from PodcastPreferences.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only if not bound and no bind is in flight; the START intent carries the player
        // type and BIND_AUTO_CREATE creates the service if needed.
        if (serviceBound == false && serviceStarting == false) {
            serviceStarting = true;
            Intent intent = new Intent("com.renmelin.maneledemanele.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Listens for the audio service's state, now-playing text, position, track and error
        // broadcasts while the activity is started.
        if (audioServiceReceiver == null) {
            IntentFilter receiverFilter =
                    new IntentFilter("com.renmelin.maneledemanele.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.renmelin.maneledemanele.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.renmelin.maneledemanele.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }
        // Listens for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter =
                    new IntentFilter("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.renmelin.maneledemanele.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }
        // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.renmelin.maneledemanele.Radio203373.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.renmelin.maneledemanele.Radio203373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.renmelin.maneledemanele.Radio203373.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.renmelin.maneledemanele.Radio203373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.renmelin.maneledemanele.Radio203373.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }
        // Brings the controls up to date at once if the service was still bound from before.
        refreshPlaybackUi();
    }

    //---- onResume() ------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
    }

    //---- onPause() -------------------------------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    //---- onUserLeaveHint() -----------------------------------------------------------------------

    @Override
    protected void onUserLeaveHint() {
    }

    //---- onStop() --------------------------------------------------------------------------------

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding, to avoid starting a save on top of its work.
        if (playlistExpandable && Radio203373_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Receivers are removed in the reverse order of onStart's registration work, each nulled
        // so onStart can register it again.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached title view makes the first refreshPlaybackUi after a restart pull
        // the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Any spinner is collapsed and a pending spin request is dropped.
        hideRefreshAction();
    }

    //---- onDestroy() -----------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        // Cancels an in-flight track info task so its callback does not post a dialog onto a
        // destroyed activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingItem = null;
        // Clears the service reference, which onServiceDisconnected does not do.
        audioService = null;
        super.onDestroy();
    }

    // endregion

    //---- handle user interaction events ----------------------------------------------------------

    // region handle user interaction events
    //---- onClick(view) ---------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the service this playlist and resumes at the playlist's current index, or
            // 0 with no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only while it plays this list;
                // otherwise they just move the local selection and redraw, and with no playlist
                // they show an error toast.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; any order other
                // than SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.PlaybackOrder currentMode = getPlaylistMode();
                if (currentMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at
                // each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    //---- onBackPressed() -------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //---- onItemClick(index) ----------------------------------------------------------------------

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; any other index goes to playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    //---- onCreateContextMenu(menu, index) --------------------------------------------------------

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The item id carries the track index and the group id the action, so
        // onContextItemSelected recovers both from the chosen MenuItem.
        if (playlist != null) {
            // An index outside the playlist leaves the menu empty.
            if (!playlist.isValidIndex(index)) {
                return;
            }
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info and appears only when the item exists.
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, while notification and alarm sounds do not.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    //---- onContextItemSelected(item) -------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 marks a menu item that does not belong to a track row, so it goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // set for the actions that are reported as selections
        boolean selected = false;
        AudioItem selectedTrack;
        switch (item.getGroupId()) {
            // Groups 1 to 3 first check write-settings access; without it the system settings
            // screen is requested and onActivityResult resumes the flow with the stored type and
            // index.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings() == true) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings() == true) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings() == true) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Shares formatNowPlaying text for the chosen track as plain text; a missing item or
            // playlist shows a toast and sends nothing.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        selectedTrack = playlist.getItem(index);
                        if (selectedTrack != null) {
                            String nowPlaying = formatNowPlaying(selectedTrack);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appAccentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT , nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Stores the track and shows the progress dialog; onPrepareDialog(3) then starts the
            // actual info lookup.
            case 6:
                if (playlist != null) {
                    selectedTrack = playlist.getItem(index);
                    if (selectedTrack != null) {
                        selectedTrack.source.isLiveStream();
                        pendingItem = selectedTrack;
                        showDialog(3);
                    }
                }
                break;
            // Group 11 downloads a cacheable, non-stream track and plays it when done. Two
            // separate NotificationIds.nextId() calls give the play and load PendingIntents
            // different request codes, and the play intent carries the load intent so the service
            // can reload this playlist first.
            case 11:
                if (playlist != null) {
                    selectedTrack = playlist.getItem(index);
                    if (selectedTrack != null && selectedTrack.isCacheable() && !selectedTrack.source.isLiveStream()) {
                        int requestCode = NotificationIds.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = selectedTrack.title;
                        Intent playIntent = new Intent("com.renmelin.maneledemanele.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio203373_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renmelin.maneledemanele.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio203373_PlaylistManager.createLoadIntent(this,
                                "Radio203373_playlist.json");
                        playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the uri and the autoplay PendingIntent to the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedTrack.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI",
                                        selectedTrack.uri);
                                downloadIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            selected = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 queues the same download without autoplay, using the bound service or a
            // DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    selectedTrack = playlist.getItem(index);
                    if (selectedTrack != null && selectedTrack.isCacheable() && !selectedTrack.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedTrack.uri);
                        } else {
                            Intent startIntent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI",
                                    selectedTrack.uri);
                            startIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;
            // Group 13 cancels a download, and only through a bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    selectedTrack = playlist.getItem(index);
                    if (selectedTrack != null) {
                        audioCacheService.cancelDownload(selectedTrack.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                selected = true;
                break;
            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Group 18 resets stored progress: for the current track it also rewinds the service,
            // otherwise only the cache record is changed; the rows are redrawn only if something
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, using a DELETE intent when the cache service is
            // not bound.
            case 19:
                if (playlist != null) {
                    selectedTrack = playlist.getItem(index);
                    if (selectedTrack != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedTrack.uri);
                        } else {
                            Intent startIntent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI",
                                    selectedTrack.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // selected is set for the autoplay-download and play groups but triggers nothing further.
        if (selected) {
        }
        // Every group handled above reports the item as consumed, even when its checks skipped the
        // action.
        return true;
    }

    //---- onOptionsItemSelected(item) -------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // goto_current_track shows only a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat choices are consumed only with a playlist present; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle choices are applied but left unhandled, so the base class also receives
            // them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            // Refresh saves the scroll position first, then re-expands the playlist from
            // resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            // Prefers the service's now-playing text unless it equals the no_track string,
            // appending a remote item's uri; otherwise uses the playlist's current item; with
            // nothing found, shares the app name inside listening_to.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(currentItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT , nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        // Unhandled items go to the base class and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    //---- onRequestPermissionResult(code, permissions, results) -----------------------------------

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone types used as request codes; a grant maps each to its
        // RingtoneManager constant and sets the stored track, while a denial does nothing.
        switch (code) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(code, permissions, grantResults);
                break;

        }
        // Pending values are cleared after every result, including the base class codes.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    //---- onCreateOptionsMenu(menu) ---------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the toolbar with an icon, or removed entirely.
        if (shareMenuEnabled == true) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // With needRefresh the refresh item is kept and a parked spin request is replayed;
        // otherwise it is removed and refreshMenuItem is nulled so spin requests are parked
        // instead.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgress == true) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //---- onPrepareOptionsMenu(menu) --------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // endregion

    //---- handle data model persistence events ----------------------------------------------------

    // region handle data model persistence events
    //---- onSaveInstanceState(bundle) -------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a lookup is in flight, which onCreate uses to tell that it was
        // interrupted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Stored under the keys onCreate reads back, so key changes must be made in both places.
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    //---- onRestoreInstanceState(bundle) ----------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //---- onRetainCustomNonConfigurationInstance() ------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //---- onRestart() -----------------------------------------------------------------------------

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on restart: EXPANDED status re-expands from
        // resources, SAVED reloads with a one-day max age, and other statuses change nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio203373_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    // endregion

    //---- handle activity dialog creation events --------------------------------------------------

    // region handle activity dialog creation events
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched;
        // other ids go to the base class.
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running task, drops the pending item and removes the dialog
                // so a new one is built next time; with no task running, only the dialog's own
                // cancel takes place.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                } );
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    //---- onPrepareDialog(id, dialog) -------------------------------------------------------------

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills the dialog each time it is shown; each of the artist, album, year,
                // statistics and description sections has a heading, rule and text view set to
                // GONE when its value is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title string instead.
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                (trackInfoTitle) : (getString(R.string.track_has_no_title)));
                    }
                    View labelElement = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView dataView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelElement != null) {
                            labelElement.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (dataView != null) {
                            dataView.setText(trackInfoArtist);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelElement != null) {
                            labelElement.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (dataView != null) {
                            dataView.setVisibility(View.GONE);
                        }
                    }
                    labelElement = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelElement != null) {
                            labelElement.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (dataView != null) {
                            dataView.setText(trackInfoAlbum);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelElement != null) {
                            labelElement.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (dataView != null) {
                            dataView.setVisibility(View.GONE);
                        }
                    }
                    labelElement = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelElement != null) {
                            labelElement.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (dataView != null) {
                            dataView.setText(trackInfoYear);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelElement != null) {
                            labelElement.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (dataView != null) {
                            dataView.setVisibility(View.GONE);
                        }
                    }
                    labelElement = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelElement != null) {
                            labelElement.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (dataView != null) {
                            dataView.setText(trackInfoShoutcast);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelElement != null) {
                            labelElement.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (dataView != null) {
                            dataView.setVisibility(View.GONE);
                        }
                    }
                    labelElement = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    dataView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelElement != null) {
                            labelElement.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (dataView != null) {
                            dataView.setText(trackInfoDescription);
                            dataView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable so it lands
                            // after the new text has been laid out.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelElement != null) {
                            labelElement.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (dataView != null) {
                            dataView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Preparing the progress dialog starts the lookup; the chosen task's callback ends
                // in scheduleTrackInfo, which removes this dialog and shows dialog 2.
                if (pendingItem != null) {
                    if (pendingItem.source.isLiveStream() == true) {
                        // Live streams query stream metadata unless this uri is the one whose last
                        // query failed, in which case an empty result is used at once.
                        if (isNewUrl(pendingItem.uri) == true) {
                            final AudioItem item = pendingItem;
                            TrackInfoHandler callback = new TrackInfoHandler() {

                                @Override
                                public void onResult(int code, ShoutcastInfo info) {
                                    // Code 1 means the query succeeded; any other code records the
                                    // uri as bad so the next request skips the network.
                                    if (code == 1) {
                                        scheduleTrackInfo(item, info);
                                    } else {
                                        lastBadUrl = item.uri;
                                        scheduleTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                }
                            };
                            MetadataFetchTask fetcher = new MetadataFetchTask(callback);
                            pendingItem = item;
                            trackInfoLoader = fetcher;
                            fetcher.execute(item.uri);
                        } else {
                            scheduleTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        TrackInfoHandler callback = new TrackInfoHandler() {

                            @Override
                            public void onResult(int code, ShoutcastInfo info) {
                                // Non-stream results are compared by reference with
                                // ShoutcastInfo.empty(), so any other object is passed on as real
                                // info.
                                if (info != null && info != ShoutcastInfo.empty()) {
                                    scheduleTrackInfo(item, info);
                                } else {
                                    scheduleTrackInfo(item, ShoutcastInfo.empty());
                                }
                            }
                        };
                        // Assets are opened from the playlist folder, or the fixed folder when
                        // there is no playlist; for example item uri track.mp3 becomes
                        // <folder>/track.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask assetLoader = new AssetInfoTask(callback);
                            trackInfoLoader = assetLoader;
                            try {
                                String fileName = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : "Radio203373/radio_playlist_573129_389039_203373";
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                assetLoader.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamLoader = new StreamInfoTask(callback);
                            trackInfoLoader = streamLoader;
                            streamLoader.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed in a posted runnable.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Clears the loader state at once and builds the dialog on the UI thread, because the task
     * callbacks may come from elsewhere. ShoutcastInfo.empty() means no stream stats, so only the
     * title and description are shown.
     */
    void scheduleTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoLoader = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // The stream's song title, when present, is placed below the track title
                        // after a blank line.
                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                (item.title + newline + newline + info.getSongTitle()) : (item.title);
                        // The statistics block holds five lines: online or offline status, current
                        // and unique listeners, peak, maximum and bitrate, each built from a
                        // formatted string resource.
                        shoutcast = (getString((info.status != 0) ?
                                (R.string.metadata_status_online) :
                                        (R.string.metadata_status_offline)) + newline) +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are reset to empty so sections from an earlier track
                    // do not linger.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * True only when the uri is non-null and differs from lastBadUrl. A stream whose metadata
     * fetch failed is therefore not fetched again until a different uri fails.
     */
    private boolean isNewUrl(String newUri) {
        return newUri != null && newUri.equals(lastBadUrl) == false;
    }

    private void requestWriteSettingsPermission(int type, int index) {
        // Pending values are set before the dialog so onActivityResult can continue the request
        // after the settings screen returns.
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system write-settings screen for this package with request
                        // code 50; cancel, the negative button and back presses clear the pending
                        // request.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renmelin.maneledemanele"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface di) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(rationale, clickListener, cancelListener);
    }

    // endregion

    //---- handle activity result events -----------------------------------------------------------

    // region handle activity result events
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            // On return from the settings screen, a granted permission resumes the stored request
            // through the storage permission check; a refusal clears it. Both stored values must
            // be set for the request to resume.
            case 50:
                if (canWriteSettings() == true) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(request, result, data);
    }

    // endregion

    //---- handle activity theme setup events ------------------------------------------------------

    // region handle activity theme setup events
    @Override
    protected boolean getHandleCustomWindowColor() {
        // The activity leaves window coloring to the base class defaults and keeps its toolbar
        // enabled.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen is reachable is decided by the shared theme helper for the
        // "material" theme.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio203373_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means no primary color; then the control bar keeps its background and only the text
        // color is applied, which may itself be -1 and so fall back to the toolbar theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    // endregion

    //---- support classes -------------------------------------------------------------------------

    // region support classes

    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services are read; doInBackground dereferences it
         * directly, so it has to be set before execute.
         */
        Radio203373 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing is done without both a playlist and a bound cache service; the result is
            // then false.
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean isCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in so the isSameAs
                    // comparisons below have a non-null argument and match nothing.
                    AudioItem currentItem = (isCurrentPlaylist) ?
                            (radio.audioService.getCurrentItem()) :
                            (AudioItem.empty());
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked per track, so cancelling from onStop stops the
                        // loop at the next item.
                        if (isCancelled() == true) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (radio.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded stays so only with caching enabled, a
                                // non-empty file name and the file present on disk; otherwise its
                                // downloaded flag is cleared.
                                if (cacheItem.downloaded == true) {
                                    boolean keepItem = (keepCached && radio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).
                                                    exists() == true);
                                    if (keepItem == false) {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepItem = (keepCached && radio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).
                                                    exists() == true);
                                    if (keepItem == true) {
                                        radio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // currentState comes from the record fetched before the updates
                                // above, so a record just reset to NONE can still pass through the
                                // QUEUED or PLAYING checks with its old state.
                                CacheItem.CacheState currentState = cacheItem.state;
                                // With auto-download on, queued cacheable non-stream tracks start
                                // downloading; a PLAYING or STREAMING record that is not the
                                // service's current track is marked STOPPED.
                                if (autoDownloadEnabled && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING ||
                                            currentState == CacheItem.CacheState.STREAMING) &&
                                            (!isCurrentPlaylist || !isCurrentItem)) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live playback state; a stopped service leaves its record
                            // untouched.
                            if (isCurrentPlaylist == true && isCurrentItem == true) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the disk checks run; no playback or download
                    // states change.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled() == true) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded == true) {
                                    boolean keepItem = (keepCached && radio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).
                                                    exists() == true);
                                    if (keepItem == false) {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepItem = (keepCached && radio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).
                                                    exists() == true);
                                    if (keepItem == true) {
                                        radio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task is declared with raw types and returns Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for an uncancelled run that changed something.
            if (isCancelled() != true && changed == true) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // endregion

    //---- BroadcastReceiver classes ---------------------------------------------------------------

    // region BroadcastReceiver classes
    //---- AudioServiceReceiver --------------------------------------------------------------------

    public class AudioServiceReceiver extends  BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another list, so these controls show
            // only this playlist's playback.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.renmelin.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.renmelin.maneledemanele.extra.STATE");
                intent.getIntExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is null or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // Stopped resets seek bar, time and buttons, stops the blink and clears the
                    // title unless it already shows the no_track string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button before sound starts and resets the position
                    // display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // Playing goes through refreshPlaybackUi, which restarts the one-second
                        // progress polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused switches to the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                }
                // Every state change redraws the rows so their play state indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is updated only when already found by the Stopped branch; the time
                // text is updated either way.
                int progress;
                if (seekBar != null) {
                    progress = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    progress = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.renmelin.maneledemanele.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while the service is stopped and the
                // title shows something other than no_track, the new text is blanked.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.renmelin.maneledemanele.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renmelin.maneledemanele.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.renmelin.maneledemanele.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    //---- AudioCacheServiceReceiver ---------------------------------------------------------------

    public class AudioCacheServiceReceiver extends  BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //---- SetRingtoneReceiver ---------------------------------------------------------------------

    public class SetRingtoneReceiver extends  BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renmelin.maneledemanele.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //---- PlaylistManagerReceiver -----------------------------------------------------------------

    public class PlaylistManagerReceiver extends  BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean samePlaylist = false;
            String action = intent.getAction();
            // For a loaded list, the service's list counts as the same when it is null or equal to
            // the activity's current list, which decides below whether the service is handed the
            // new instance.
            if ("com.renmelin.maneledemanele.Radio203373.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio203373.this.audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        samePlaylist = true;
                    }
                }
                // The stored repeat and order preferences replace whatever the loaded list came
                // with, so user choices win over the saved file.
                Playlist.RepeatMode repeatMode = Radio203373.this.getRepeatMode();
                Playlist.PlaybackOrder playlistOrder = Radio203373.this.getPlaylistMode();
                Playlist loadedList = Radio203373_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistOrder;
                    // The service list is synced first, then the view shows the list and the list
                    // is saved back through the manager.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (Radio203373.this.audioService != null) {
                        // As on connecting, a paused service on this list starts the time
                        // blinking.
                        if (isPlayingCurrentPlaylist()) {
                            if (Radio203373.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.renmelin.maneledemanele.Radio203373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.renmelin.maneledemanele.Radio203373.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio203373.this.audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        samePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Radio203373.this.getRepeatMode();
                Playlist.PlaybackOrder playlistOrder = Radio203373.this.getPlaylistMode();
                Playlist expandedList = Radio203373_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistOrder;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (!"com.renmelin.maneledemanele.Radio203373.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renmelin.maneledemanele.Radio203373.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.renmelin.maneledemanele.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }

        /**
         * Carries the service's playback position into a newly loaded list and then hands the
         * service that list, so playback continues on the new instance.
         */
        private void syncPlaylist(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    Playlist.checkState();
                    // When the service's list differs from the activity's, a new list that is also
                    // not the same as the service's leaves the service untouched.
                    if (!serviceList.matches(playlist)) {
                        if (!serviceList.isSameAs(newPlaylist)) {
                            return;
                        }
                        // If the service's index no longer points at what it plays, the playing
                        // item is searched in the new list, first as an item and then by uri. For
                        // example, index 3 holding another track while the playing one is found at
                        // 5 makes 5 the current index.
                        int index = serviceList.getCurrentIndex();
                        if (index == -1 ||
                                AudioItem.areSame(serviceList.getItem(index),
                                        audioService.getCurrentItem()) == false) {
                            AudioItem playingItem = audioService.getCurrentItem();
                            if (playingItem != null) {
                                index = newPlaylist.indexOf(playingItem);
                                if (index == -1) {
                                    index = newPlaylist.indexOf(playingItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index of -1 or one outside the new list leaves its current index
                        // unchanged.
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The service's playback state is copied into the new list whenever the
                    // service had a list.
                    newPlaylist.state = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 3;
            }
        }
    }

    // endregion

    //---- progressRunnable --------------------------------------------------------------------

    // region progressRunnable
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // A -1 position is passed to the seek bar as is while the time text shows
                        // "0:00".
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the next tick is posted on the time view, so that
                        // view has to exist on this path.
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // endregion

}
