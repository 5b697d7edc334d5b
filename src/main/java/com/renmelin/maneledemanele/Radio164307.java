/*
 * Shows a playlist of radio tracks and lets the user play, pause, stop and step through them. It
 * also offers per-track actions: sharing, setting a track as a ringtone, notification or alarm
 * sound, cache downloads and a track-info dialog. The playlist is built straight from resource
 * arrays, or comes from the Radio164307_PlaylistManager service, which loads, expands and saves it
 * and reports back through local broadcasts handled by PlaylistManagerReceiver. Playback runs in
 * AudioService, bound in onStart and unbound in onStop; the activity hands it the playlist and
 * sends it action intents, and AudioServiceReceiver mirrors its state, title and position into the
 * controls. Shared fields such as playlist, audioService, autoPlayTrack and the pending permission
 * request tie the lifecycle callbacks, listeners and dialogs together.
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
 * Acts as the click listener for the control-bar buttons and indicators, and through
 * PlaylistAdapter receives row clicks and row context-menu requests. refreshList passes this same
 * instance to the adapter three times when it creates it.
 */
public class Radio164307 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True between connect and disconnect of cacheConnection; only that connection writes it.
     */
    private boolean cacheBound;
    /**
     * Set when the system retains state for a configuration change, and cleared again in onPause.
     */
    private boolean configurationChanging;
    /**
     * True when the playlist is managed by Radio164307_PlaylistManager (loaded, expanded and saved
     * as "Radio164307_playlist.json") rather than built directly from resources. It is kept across
     * recreation and read by onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests autoplay of track 0 once both the playlist and the service are ready. It is true
     * only on a fresh launch that was not opened from a notification, and is cleared after the
     * first attempt in refreshList or onServiceConnected.
     */
    private boolean autoPlayOnStart;
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays showRefreshProgress when it finds the flag set; it is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshProgressShown;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for an expandable
     * playlist.
     */
    private boolean refreshNeeded;
    private Playlist playlist;
    private PlaylistCacheTask cacheTask;
    private PlaybackHelper cacheHelper;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * -1 means not resolved yet. onCreate fills it from AppUtils.getAccentColor, and both share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int defaultAccentColor = -1;
    /**
     * With pendingTrackIndex, holds a set-as-sound request while a permission dialog or the system
     * settings screen is open; -1 in both means nothing is pending. Codes 1, 2 and 3 stand for
     * ringtone, notification and alarm, the same numbers as the context-menu group ids.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private AudioCacheService audioCacheService;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    private String statusText;
    /**
     * applyToolbarColor recomputes both colours; the controls are tinted with defaultColor.
     */
    private int defaultColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound reflects the live connection. serviceBindRequested is raised before
     * bindService, so onStart and playTrack do not bind twice while a connection is pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Current phase of the paused-time blink; progressTicker flips it on every run.
     */
    private boolean progressBlinkOn = false;
    /**
     * Created on the thread that builds the activity. Runnables posted here from task callbacks
     * therefore run on that thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    private int toolbarColor;
    /**
     * Track index from the launch intent extra "AutoPlayTrack"; -1 means none. It is read only
     * when there is no saved state, so recreation after a rotation does not request the track
     * again.
     */
    private int autoPlayTrack = -1;
    private static boolean titleEnabled = true;
    private static AndromoActivity.AndromoThemeHelper activityHelper = new AndromoActivity.AndromoThemeHelper();
    /**
     * Connection to AudioService. On connect it aligns the service's playlist with this screen's
     * and performs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder service)
        {
            // The binder carries a reference to the service, and audioService can still be null
            // after this line, so each step below checks it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the title, time and buttons right away; the call does nothing unless the
            // service already holds this activity's playlist.
            updateNowPlayingUi();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                // Reconnecting to a service that is paused on this playlist starts the blinking
                // time display, the same cue AudioServiceReceiver gives on a Paused broadcast.
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused)
                {
                    startProgressBlink();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist with
                // player type 3 and auto start off, as every hand-over in this class does.
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // When both describe the same playlist, the activity drops its own copy and
                    // shares the service's object. The current index and state the adapter shows
                    // are then the ones the service updates. A different non-empty playlist is
                    // left in the service untouched.
                    if (playlist.isSameAs(svcPlaylist))
                    {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null)
                        {
                            pa.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // A track asked for through the launch intent ("AutoPlayTrack") wins over the
                // plain autoplay of track 0. Either way the request is cleared, so it runs only
                // once per launch.
                // It plays only when the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared even when the service was busy and nothing played, so a later
                    // reconnect does not start the track unexpectedly.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else
                {
                    if (autoPlayOnStart)
                    {
                        if (canAutoPlay)
                        {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn)
        {
            serviceBound = false;
        }
    };

    /**
     * Builds the share text for a track. With a title, the album, artist and year that are present
     * go in parentheses, separated by commas, and a remote item's URI follows after a space. For
     * example, title "Song", album "A", artist "B", no year and remote URI "u" give "Song (A, B)
     * u". Without a title only the URI is used, and with neither the inner text is empty. The
     * result is always passed through the listening_to string.
     */
    private String describeTrack(AudioItem audioFile)
    {
        String describe = "";
        if (audioFile != null)
        {
            String title = audioFile.title;
            if (title != null && title.length() > 0)
            {
                String album = audioFile.album;
                String artist = audioFile.artist;
                String year = audioFile.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                    }

                    if (hasArtist)
                    {
                        if (hasAlbum)
                        {
                            title += ", ";
                        }

                        title += artist;
                    }

                    if (hasYear)
                    {
                        if (hasAlbum || hasArtist)
                        {
                            title += ", ";
                        }

                        title += year;
                    }

                    title += ")";
                }

                if (audioFile.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += audioFile.uri;
                }

                describe = title;
            }
            else
            {
                // An untitled item shows only its URI, with no metadata even if album or artist
                // are set.
                String displayUri = audioFile.uri;
                if (displayUri != null && displayUri.length() > 0)
                {
                    describe = audioFile.uri;
                }
            }
        }

        return getString(R.string.listening_to, describe);
    }

    /**
     * Connection to AudioCacheService. The bound service is kept in audioCacheService, which the
     * context-menu cache actions and PlaylistCacheTask use in preference to sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects "audio_cache.dat" first, then passes "Radio164307_cache.dat" to
            // mergeAndDelete, in the same order on every connect.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio164307_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn)
        {
            cacheBound = false;
            // Losing the cache service also drops cacheHelper.
            cacheHelper = null;
        }
    };

    /**
     * Both buttons report to the same listener, which tells them apart by its which argument.
     * Dismissing with back or an outside touch goes to cancelListener instead, so callers must
     * reset their pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step of setting a track as a sound, run once WRITE_SETTINGS is available. The code
     * and track are parked in the pending fields first, because when storage permission is missing
     * the answer arrives later in onRequestPermissionsResult carrying only the code. If permission
     * is already granted, codes 1, 2 and 3 call setAsSound at once with the ringtone, notification
     * or alarm type, and the pending fields are cleared. Any other code does nothing.
     */
    private void setAsSoundWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The explanation dialog asks the system only on OK; the negative button or a
                // dismissal drops the pending request.
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses pendingRequestCode, which equals requestCode at this point, so
                            // the result returns to the matching case in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(Radio164307.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Without an explanation the system request goes out directly, and its answer also
                // lands in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts. Any other value
     * throws IllegalArgumentException; every caller here passes one of the three.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Asks Radio164307_PlaylistManager to rebuild the playlist from the four resource arrays and
     * then save it. Before the EXPAND intent is sent, a playlist is registered as the manager's
     * current one, carrying the folder, automatic load mode, saved play order, repeat OFF and this
     * class's name as id. The result returns through a PLAYLIST_EXPANDED broadcast. The refresh
     * progress started here is hidden then, or on ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        final int resFilesId = R.array.Radio164307_track_files;
        final int resTitlesId = R.array.Radio164307_track_titles;
        final int resDescriptionsId = R.array.Radio164307_track_descriptions;
        final int resTrackTypesId = R.array.Radio164307_track_types;
        final String playlistFilename = "Radio164307_playlist.json";
        final Intent intent = new Intent("com.renmelin.maneledemanele.Radio164307.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio164307_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio164307/radio_playlist_573129_389039_164307";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as playlist id, the same id onCreate gives a playlist built from
        // resources.
        expander.id = getClass().getName();
        Radio164307_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID", resFilesId);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", resTitlesId);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resDescriptionsId);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", resTrackTypesId);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu is not built yet, this only records the request in
        // refreshProgressShown.
        showRefreshProgress();
    }

    /**
     * Shows the current playlist and restores the scroll position. The adapter is created on the
     * first call and only repointed after that. When the service is already connected, a pending
     * autoplay is also handled here; otherwise onServiceConnected handles it later, and whichever
     * runs first clears the request.
     */
    private void refreshList()
    {
        RecyclerView rv = recyclerView;
        if (rv == null)
        {
            return;
        }

        if (rv.getAdapter() == null)
        {
            PlaylistAdapter pa = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio164307);
            rv.setAdapter(pa);
        }
        else
        {
            PlaylistAdapter pa = (PlaylistAdapter) rv.getAdapter();
            if (pa != null)
            {
                pa.setPlaylist(playlist);
            }
        }

        // Restores the row saved by savePlaylistState, or row 0 when nothing was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                // An explicit track index takes precedence over autoplay of track 0. Either one
                // plays only when the service is stopped, or paused on another playlist, so a
                // track already playing is not interrupted.
                if (autoPlayTrack >= 0)
                {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    // && binds tighter than ||, so this reads: stopped, or (paused and on another
                    // playlist).
                    if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                }
                else
                {
                    if (!autoPlayOnStart)
                    {
                        // Returning here skips the reset below, which has no effect because
                        // autoPlayOnStart is already false.
                        return;
                    }

                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    {
                        playTrack(0);
                    }
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Registers the current playlist with the manager and asks it to write
     * "Radio164307_playlist.json"; onStop and the PLAYLIST_LOADED handler call this.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.renmelin.maneledemanele.Radio164307.PlaylistManager.action.SAVE", null, this,
                Radio164307_PlaylistManager.class);
        final String playlistFilename = "Radio164307_playlist.json";
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", playlistFilename);
        Radio164307_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Fixed preference file holding PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode and
     * setRepeatMode.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.renmelin.maneledemanele.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the saved order, else the playlist's, the service's or SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlayMode()
    {
        String savedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // The stored value is an enum name written by setShuffleMode, turned back into the
        // constant with valueOf.
        Playlist.PlaybackOrder playMode = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;
        if (playMode == null)
        {
            if (playlist != null)
            {
                // The playlist and service fallbacks return early, so SEQUENTIAL is used only when
                // neither exists.
                return playlist.playbackOrder;
            }

            if (audioService != null)
            {
                return audioService.getPlaybackOrder();
            }

            playMode = Playlist.PlaybackOrder.SEQUENTIAL;
        }

        return playMode;
    }

    /**
     * Repeat mode saved by setRepeatMode, or OFF when none was saved.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        String savedMode = getAudioPreferences().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Stores the first fully visible row for refreshList, plus the playlist's state name and
     * current index. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully
     * visible, and that is stored as 0. commit writes synchronously.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite the name, this only tests that the service holds a playlist that isSameAs this one.
     * It is true whether the service is playing, paused or stopped, and false when either side is
     * null.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean samePlaylist = false;
        if (audioService != null && playlist != null)
        {
            samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        }

        return samePlaylist;
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid index, a track that is not a
     * live stream, and a phone radio when the type is ringtone. The first failed check shows a
     * long toast and stops. Otherwise SetRingtoneService receives the track, the playlist folder
     * and the type.
     */
    private void setAsSound(int position, int ringtoneType)
    {
        // Verify that the device actually has external storage (that's where the ringtones go)
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem track = null;
            Playlist pl = this.playlist;
            if (pl != null)
            {
                if (pl.isValidIndex(position))
                {
                    track = pl.getItem(position);
                }

                if (track != null)
                {
                    // Live streams are refused for every sound type.
                    if (track.source.isLiveStream())
                    {
                        String typeName = ringtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        // Only the ringtone type needs telephony; a device reporting
                        // PHONE_TYPE_NONE can still set a notification or alarm sound.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // Hand the track over to the service that sets it as the sound
                            Intent svcIntent = new Intent(this, SetRingtoneService.class);
                            svcIntent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_ITEM", track);
                            svcIntent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_FOLDER", pl.folder);
                            svcIntent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(svcIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            String typeName = ringtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and keeps it. Unlike trackTitleView and seekBar, onStop does
     * not clear it.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the service is playing this
     * activity's playlist; playing=true while the service is on another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Plays the given row through AudioService. This playlist moves its current index first, then
     * the item is fetched from the adapter; without an adapter, a matching item or a service,
     * nothing is sent. The service receives this playlist and a play intent carrying the index.
     */
    private void playTrack(int trackIndex)
    {
        Playlist pl = this.playlist;
        if (pl != null)
        {
            pl.setCurrentIndex(trackIndex);
        }

        AudioItem track = null;
        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        if (pa != null)
        {
            track = (AudioItem) pa.getItem(trackIndex);
        }

        if (track != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes the next updateNowPlayingUi look it up and
                // write the now-playing text, because that method sets the title only while this
                // field is null.
                trackTitleView = null;
                if (!serviceBound)
                {
                    // When not bound, binding with the play intent lets onServiceConnected refresh
                    // the display once the connection is up.
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets
     * refreshProgressShown so onCreateOptionsMenu shows it later. The flag is cleared once shown,
     * so saved state only records a request still waiting for the menu.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressShown = false;
        }
        else
        {
            refreshProgressShown = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending flag, so a later menu
     * creation does not bring the progress back.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressShown = false;
    }

    /**
     * Copies the service's state into the controls, but only when the service holds this
     * activity's playlist. The title is written only while trackTitleView is null. A position of
     * -1 shows "0:00"; any other position is formatted by TimeFormatter. While playing,
     * progressRunnable is posted on the time view to run one second later.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String timeCaption = "0:00";
                int ms = audioService.getPosition();
                if (ms != -1)
                {
                    timeCaption = TimeFormatter.format(ms);
                }

                setTimeText(timeCaption);
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * From API 23 on, writing system settings needs a separate user grant, checked with
     * Settings.System.canWrite; below API 23 this returns true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Reports a phone radio unless TelephonyManager says PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having one.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * First step of setting a sound when WRITE_SETTINGS is missing. After the user confirms, the
     * system write-settings screen for this package opens with request code 50, and
     * onActivityResult resumes from the pending fields. Declining or dismissing the dialog clears
     * them.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.renmelin.maneledemanele"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Brings the service's playlist in line with a freshly loaded or expanded one
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // In both callers playlist already refers to newPlaylist. When the service's list does not
        // match it but isSameAs it, the service's current track is carried over. Its index is kept
        // if that slot still holds the service's current item; otherwise newPlaylist is searched
        // for the item, then for its URI. For example, the current item found at index 2 of the
        // new list sets index 2. A service list that is not the same returns before the hand-over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.checkState();
                if (!svcPlaylist.matches(playlist))
                {
                    if (!svcPlaylist.isSameAs(newPlaylist))
                    {
                        // Returning here leaves the service on its own, unrelated playlist.
                        return;
                    }

                    int trackIndex = svcPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem mediaItem = audioService.getCurrentItem();
                        if (mediaItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(mediaItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOf(mediaItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's playback state is copied whenever the service has a playlist, so
                // newPlaylist reports the service's current state.
                newPlaylist.state = audioService.getState();
            }

            // Reached after a successful sync, or when the service had no playlist yet.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Updates the position display once a second while the service plays. It reschedules itself on
     * whichever view it updates and stops once isPlaying turns false. With a seek bar, the bar
     * moves too; a position of -1 is written to the bar unchanged and shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekTo = audioService.getPosition();
                    if (seekTo != -1)
                    {
                        seekBar.setProgress(seekTo);
                        setTimeText(TimeFormatter.format(seekTo));
                    }
                    else
                    {
                        seekBar.setProgress(seekTo);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reuses one Toast, so a new message replaces the text of the one on screen instead of
     * queueing behind it; null or empty messages are ignored.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Blinks the time label while paused. Each run shows or hides the label according to the
     * current phase, then flips the phase. It does nothing until timeCurrentView has been looked
     * up.
     */
    private BlinkController progressTicker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                if (progressBlinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    private void startProgressBlink()
    {
        if (progressTicker != null)
        {
            progressTicker.start();
        }
    }

    /**
     * Stopping also forces the label visible, so it is not left hidden in the off phase. Both
     * steps need the time view, so without it the method does nothing.
     */
    private void stopProgressBlink()
    {
        if (progressTicker != null && timeCurrentView != null)
        {
            progressTicker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when playback stops: the bar returns to 0 and the label to "0:00".
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * statusText is stored even when the view is missing, because it is saved in instance state
     * and compared with the no_track text by AudioServiceReceiver.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Colours the control bar's icons and text. A baseColor of -1 takes the text colour of the
     * toolbar theme, keeping the previous defaultColor if no such theme exists; any other value is
     * used directly. accentColor then becomes the theme's accent, falling back to defaultColor.
     * Play, pause, stop, the title and the time label are tinted with defaultColor; SRC_IN keeps
     * each icon's shape and replaces its colour.
     */
    private void applyToolbarColor(int baseColor)
    {
        if (baseColor == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                Context theme = ThemeUtils.getThemedContext(this, themeId);
                baseColor = ThemeUtils.getTextColor(theme);
                defaultColor = baseColor;
            }
        }
        else
        {
            defaultColor = baseColor;
        }

        accentColor = defaultColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            Context theme = ThemeUtils.getThemedContext(this, themeId);
            accentColor = ThemeUtils.getAccentColor(theme, defaultColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(defaultColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(defaultColor);
        }

        view = (ImageView)findViewById(R.id.stop);
        if (view != null)
        {
            view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Negative positions are ignored; any other row is played.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
    }

    /**
     * Encodes the action in the group id and the row in the item id, which onContextItemSelected
     * decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. Each entry
     * appears only when its allowed flag is set, and the ringtone entry also needs telephony.
     * Nothing is added for a missing playlist or an invalid row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        Playlist pl = this.playlist;
        if (pl != null && pl.isValidIndex(position))
        {
            AudioItem audioItem = pl.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio164307_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent screen is reachable is decided by the shared theme helper, given the
        // "material" style name.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen opened by
     * requestWriteSettingsPermission. With the grant in place and a request pending, the flow
     * moves on to the storage-permission step; without the grant the request is dropped. Every
     * result is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Check which request we're responding to
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes clicks on the control bar and indicators. Play, pause and stop become intents to the
     * service. Prev and next go to the service only when it holds this playlist; otherwise they
     * only move this playlist's cursor and redraw the list, without playing.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays this playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
            {
                // isPlayingCurrentPlaylist is true only when audioService is non-null, so the
                // service is present inside this branch; the same holds for next.
                if (isPlayingCurrentPlaylist())
                {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    Playlist pl = this.playlist;
                    if (pl != null)
                    {
                        pl.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            case R.id.next:
            {
                if (isPlayingCurrentPlaylist())
                {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    Playlist pl = this.playlist;
                    if (pl != null)
                    {
                        pl.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            case R.id.indicator_shuffle:
            {
                // Toggles the order: SEQUENTIAL becomes SHUFFLE, any other order becomes
                // SEQUENTIAL, each with a toast.
                if (getPlayMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            break;

            case R.id.indicator_repeat:
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, storing each choice and
                // showing it in a toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                break;

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                break;

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;
                }
            }
            break;
            }
        }
    }

    /**
     * Handles row context-menu choices: the item id is the row index and the group id the action.
     * Id -1 and unknown groups go to super. Sound actions need WRITE_SETTINGS first; if it is
     * missing the settings screen is requested, otherwise the storage-permission step runs. When a
     * sound or share flag is off, the case breaks and the method still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info shows progress dialog 3, whose onPrepareDialog reads pendingTrackInfoItem and
        // starts the fetch, so the field is set before showDialog.
        if (groupId == 6)
        {
            Playlist pl = playlist;
            if (pl != null)
            {
                AudioItem audioItem = pl.getItem(trackIndex);
                if (audioItem != null)
                {
                    audioItem.source.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId)
        {
        case 1:
        {
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                {
                    setAsSoundWithPermission(1, trackIndex);
                    return true;
                }
                else
                {
                    requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }
            }
        }
        break;

        case 2:
        {
            if (notificationSoundAllowed)
            {
                if (canWriteSettings())
                {
                    setAsSoundWithPermission(2, trackIndex);
                    return true;
                }
                else
                {
                    requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }
            }
        }
        break;

        case 3:
        {
            if (alarmSoundAllowed)
            {
                if (canWriteSettings())
                {
                    setAsSoundWithPermission(3, trackIndex);
                    return true;
                }
                else
                {
                    requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }
            }
        }
        break;

        case 4:
        {
            if (shareAllowed)
            {
                Intent sendIntent = null;
                Playlist pl = playlist;
                if (pl != null)
                {
                    AudioItem audioFile = pl.getItem(trackIndex);
                    if (audioFile != null)
                    {
                        // describeTrack wraps its text in listening_to; if the result is still
                        // empty, the app name is shared instead.
                        String trackInfo = describeTrack(audioFile);
                        if (trackInfo.length() == 0)
                        {
                            trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, defaultAccentColor));
                        }

                        sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null)
                {
                    startActivity(sendIntent);
                    return true;
                }
            }
        }
        break;

        // Downloads a cacheable item that is not a live stream, then requests playback. The play
        // request is a PendingIntent carrying the track, player type, playlist id, manager prefix,
        // optional title and a second PendingIntent that reloads "Radio164307_playlist.json". Both
        // get fresh ids from NotificationIds.nextId, because PendingIntents with an equal intent
        // and request code share one token. A bound cache service gets the request directly;
        // otherwise a DOWNLOAD intent starts it.
        case 11:
        {
            Playlist pl = playlist;
            if (pl != null)
            {
                AudioItem audioItem = pl.getItem(trackIndex);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                {
                    int playRequestCode = NotificationIds.nextId();
                    String title = audioItem.title;
                    Intent intent = new Intent("com.renmelin.maneledemanele.audio.action.PLAY", null, this,
                            AudioService.class);
                    intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
                    if (pl != null)
                    {
                        intent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_ID", pl.id);
                    }

                    intent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio164307_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        intent.putExtra("com.renmelin.maneledemanele.extra.TITLE", title);
                    }

                    Intent loadIntent = Radio164307_PlaylistManager.createLoadIntent(this, "Radio164307_playlist.json");
                    intent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                    if (autoplayIntent != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent startDlIntent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startDlIntent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", audioItem.uri);
                            startDlIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", true);
                            startDlIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(startDlIntent);
                        }

                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        break;

        // Downloads without autoplay, through the bound cache service or a DOWNLOAD intent.
        case 12:
        {
            Playlist pl = playlist;
            if (pl != null)
            {
                AudioItem audioItem = pl.getItem(trackIndex);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(audioItem.uri);
                    }
                    else
                    {
                        Intent startDlIntent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        startDlIntent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", audioItem.uri);
                        startDlIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", false);
                        startService(startDlIntent);
                    }
                }
            }
        }
        break;

        // Cancelling needs the bound cache service; without it nothing happens.
        case 13:
        {
            Playlist pl = playlist;
            if (pl != null && audioCacheService != null)
            {
                AudioItem audioItem = pl.getItem(trackIndex);
                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
        }
        break;

        case 14:
        case 15:
            playTrack(trackIndex);
            break;

        // Pause (16) and stop (17) act only on the row that is the current track of the service's
        // playlist; other rows are ignored.
        case 16:
        {
            Playlist pl = playlist;
            if (audioService != null && pl != null)
            {
                boolean samePlaylist = pl.isSameAs(audioService.getPlaylist());
                if (samePlaylist && pl.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        break;

        case 17:
        {
            Playlist pl = playlist;
            if (audioService != null && pl != null)
            {
                boolean samePlaylist = pl.isSameAs(audioService.getPlaylist());
                if (samePlaylist && pl.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        break;

        // Rewinds a track. For the service's current track, the player position is reset and the
        // cache progress zeroed. For any other row only the cache progress is zeroed, which needs
        // the bound cache service. The list is redrawn only when one of these succeeded.
        case 18:
        {
            boolean success = false;
            Playlist pl = playlist;
            if (audioService != null && pl != null)
            {
                boolean samePlaylist = pl.isSameAs(audioService.getPlaylist());
                if (samePlaylist && pl.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.resetPosition();
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(pl.getTrackUri(trackIndex), 0);
                    }

                    success = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(pl.getTrackUri(trackIndex), 0);
                    success = true;
                }

                if (success)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        break;

        // Deletes the cached copy through the bound cache service, or with a DELETE intent when it
        // is not bound.
        case 19:
        {
            Playlist pl = playlist;
            if (pl != null)
            {
                AudioItem audioItem = pl.getItem(trackIndex);
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCache(audioItem.uri);
                    }
                    else
                    {
                        Intent deleteIntent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
        }
        break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen. It inflates the control bar into its stub, wires the buttons, sets up the
     * list and restores saved dialog and refresh state, then decides how the playlist is obtained.
     * Saved state must be read before that decision, because a showing or pending track-info
     * dialog changes the maximum playlist age passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio164307_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id given in the inflated layout instead of overriding it.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // These lookups run after inflation, so the buttons from the stub's layout can be found.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        //----- Playlist -------------------------------------
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on adapter contents, so item
        // changes need no relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        //----- Playlist -------------------------------------

        if (defaultAccentColor == -1)
        {
            defaultAccentColor = AppUtils.getAccentColor(this);
        }

        boolean trackInfoPending = false;
        if (savedInstanceState != null)
        {
            // trackInfoPending is true when the dialog was showing, or a track-info fetch was
            // under way, at save time.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restores the title shown before recreation. This also caches trackTitleView, so
                // updateNowPlayingUi leaves that title alone.
                setTrackTitle(statusText);
            }

            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Was there an intent?
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // Read only on a fresh start, so recreation after a rotation does not autoplay the
            // track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Should we autoplay?
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // Load or expand playlist?
        if (!Radio164307_PlaylistManager.isLoadingOrExpanding(this))
        {
            // When the manager is idle and the resource arrays describe an expandable playlist,
            // the playlist is loaded through the manager and the refresh item is enabled.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio164307_track_types,
                    R.array.Radio164307_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 86400000 ms is 24 hours; 0 is passed instead while a track-info dialog is
                // showing or being fetched.
                long maxAge = ((!this.showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
                loadPlaylist(maxAge);
            }
            else
            {
                // Create playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio164307/radio_playlist_573129_389039_164307";
                Playlist.PlaylistExpander resExpander = expander.addTracks(this, R.array.Radio164307_track_files,
                        R.array.Radio164307_track_titles,
                        R.array.Radio164307_track_descriptions,
                        R.array.Radio164307_track_types);
                resExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resExpander.playbackOrder = getPlayMode();
                resExpander.repeatMode = Playlist.RepeatMode.OFF;
                resExpander.id = getClass().getName();

                // A playlist that is not expandable is built in place, with the same folder, modes
                // and id that expandPlaylist uses, and shown at once.
                playlist = resExpander.build();
                refreshList();
            }
        }
        else
        {
            // While the manager is still busy, its broadcast will deliver the playlist. On a fresh
            // start only the refresh flags are recomputed, and the progress is shown if an
            // expansion is running.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio164307_track_types,
                        R.array.Radio164307_track_files);
            }

            if (Radio164307_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        //------------------------------------------------------------------------------------
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //------------------------------------------------------------------------------------

        // Show ad in the adLayout
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, adLayout);

        // Account for screen rotation
        WindowManager w = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        if (d != null)
        {
            displayRotation = d.getRotation();
        }

        // -1 makes applyToolbarColor take the toolbar theme's text colour; onToolbarSwatchReady
        // may recolour the controls later.
        applyToolbarColor(-1);
    }

    /**
     * Contents of track-info dialog 2, filled by showTrackInfo or the TrackInfoListener and saved
     * across recreation. A null or empty string hides its section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched; non-null means a fetch or the progress dialog is pending.
     * Saved as "GettingTrackInfo".
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URI of the last stream whose metadata request failed with a code other than -2; a new
     * request for it shows basic info without fetching. volatile makes a write from another thread
     * visible to later reads.
     */
    volatile String lastBadUrl;
    /**
     * The running info task, cancelled when progress dialog 3 is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Creates each managed dialog once per id: 2 is the track-info dialog around trackInfoView, 3
     * an indeterminate progress dialog. onPrepareDialog fills their content on every show. Closing
     * dialog 2 either way clears showingTrackInfo, so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        default:
            dialog = super.onCreateDialog(id);
            break;

        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog){
                            showingTrackInfo = false;
                        }
                    })
                .create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the fetch and removes dialog 3, so the next request builds
                    // it afresh; with no task running, the dialog is only dismissed.
                    TrackInfoTask trackInfoTask = Radio164307.this.trackInfoTask;
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        Radio164307.this.trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        Radio164307.this.removeDialog(3);
                    }
                }
            });

            dialog = progressDialog;
            break;
        }

        return dialog;
    }

    /**
     * Shows the result of a stream metadata fetch. The work is posted to handler, so the dialog
     * changes run on the activity's thread whichever thread calls this. It removes the progress
     * dialog, composes the title and Shoutcast text, blanks artist, album and year, and opens
     * dialog 2 scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    // ShoutcastInfo.empty() marks "no metadata". In that case only the title and an
                    // empty Shoutcast section are shown.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String lineSep = System.getProperty("line.separator");
                        // With a song title, the dialog title is the track title, a blank line and
                        // the song; "Radio" and "Song" give "Radio", an empty line, "Song".
                        // Without one it is just the track title.
                        trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + lineSep + lineSep +
                                info.getSongTitle() : item.title);

                        String shoutcastInfo = "";
                        // A nonzero status shows as online, zero as offline. The lines that follow
                        // list current and unique listeners, peak listeners, maximum listeners and
                        // the bitrate.
                        shoutcastInfo += getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSep;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcastInfo;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL different from lastBadUrl. Null counts as unchanged.
     */
    private boolean isDifferentFromLastBad(String url)
    {
        boolean hasChanged = false;
        if (url != null)
        {
            // For example, with lastBadUrl "a", the URL "b" gives true and "a" gives false.
            if (!url.equals(lastBadUrl))
            {
                hasChanged = true;
            }
        }

        return hasChanged;
    }

    /**
     * Fills the dialogs each time they are shown. For dialog 2, each section (artist, album, year,
     * Shoutcast, description) shows its heading, divider and text when its value is non-empty and
     * hides all three otherwise; the title falls back to track_has_no_title. For dialog 3 it
     * starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case 2:
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    textView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the description has a
                        // height to scroll within. trackInfoScrollY is 0 for a fresh dialog, or
                        // the saved offset after recreation.
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null)
                        {
                            sv.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:
        {
            // Live streams query their metadata with MetadataFetchTask; other items read their
            // tags with AssetInfoTask or StreamInfoTask. Without a pending item the progress
            // dialog is simply removed.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.source.isLiveStream())
                {
                    // A live stream whose URI gave the last invalid reply skips the network
                    // fetch and shows the basic info.
                    if (isDifferentFromLastBad(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask.ResultListener fetchListener = new MetadataFetchTask.ResultListener()
                        {
                            @Override
                            public final void onResult(ShoutcastInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String url, int code)
                            {
                                // Remembering the URL of the invalid reply lets a repeat request skip
                                // the fetch; a server that could not be reached (-2) is tried again.
                                if (code != -2)
                                {
                                    lastBadUrl = url;
                                }
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(fetchListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    // Shared by both non-stream tasks. It posts to handler so removing the
                    // progress dialog and showing dialog 2 happen on the activity's thread. A null
                    // result keeps the item's own title and blanks the other fields.
                    TrackInfoListener infoListener = new TrackInfoListener()
                    {
                        @Override
                        public final void onTrackInfo(final TrackInfo audioInfo)
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        if (audioInfo != null)
                                        {
                                            trackInfoTitle = audioInfo.title;
                                            trackInfoAlbum = audioInfo.album;
                                            trackInfoArtist = audioInfo.artist;
                                            trackInfoYear = audioInfo.year;
                                        }
                                        else
                                        {
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }

                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        showingTrackInfo = true;
                                        trackInfoScrollY = 0;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try
                        {
                            // Asset paths are relative to the playlist folder: folder "F" and uri
                            // "a.mp3" give "F/a.mp3". Without a playlist the fixed resource folder
                            // is used, and an empty folder leaves the uri unchanged.
                            final String uri = item.uri;
                            final String folder = playlist != null ? playlist.folder : "Radio164307/radio_playlist_573129_389039_164307";
                            String location = uri;
                            if (folder != null && !"".equals(folder))
                            {
                                location = folder + "/" + uri;
                            }

                            AssetFileDescriptor descr = getAssets().openFd(location);
                            assetTask.execute(new AssetFileDescriptor[] { descr });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the task never runs, so its state is
                            // cleared here and the progress dialog removed.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask remoteTask = new StreamInfoTask(infoListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
        break;
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, and returns at once while the service
     * holds another playlist. STATE_CHANGED updates buttons, blink and title according to the
     * state, then redraws the list. POSITION_CHANGED updates the time label and the seek bar.
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String text;
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.renmelin.maneledemanele.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateText = intent.getStringExtra("com.renmelin.maneledemanele.extra.STATE");
                intent.getIntExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 0);
                // The state extra is an enum name, mapped back with valueOf.
                switch (AudioService.PlaybackState.valueOf(stateText))
                {
                // Preparing already shows the pause button and rewinds the display to 0.
                case Preparing:
                {
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopProgressBlink();

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                }
                break;

                case Stopped:
                {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopProgressBlink();

                    // Clears a real track title on stop, but leaves the no_track text in place.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                }
                break;

                case Playing:
                    updateNowPlayingUi();
                    updatePlayPauseButtons(true);
                    stopProgressBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startProgressBlink();
                    break;

                default:
                    break;
                }

                // Update the playlist adapter to show track state is changed / active
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                text = intent.getStringExtra("com.renmelin.maneledemanele.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and a real title is on screen, in line with the Stopped case above.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.renmelin.maneledemanele.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.renmelin.maneledemanele.broadcast.ERROR".equals(action))
            {
                String statusMsg = intent.getStringExtra("com.renmelin.maneledemanele.extra.ERROR_MESSAGE");
                if (statusMsg != null)
                {
                    setTrackTitle(statusMsg);
                }
            }
        }
    }

    /**
     * Applies a play order to this playlist, to the service's playlist (possibly the same object)
     * and to preferences, so getPlayMode returns it from then on. The toast shows only for a
     * non-empty message; the options menu passes null and changes the order silently.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playMode, String message)
    {
        if (playlist != null)
        {
            playlist.playbackOrder = playMode;
        }

        Playlist pl = (audioService == null ? null : audioService.getPlaylist());
        if (pl != null)
        {
            pl.playbackOrder = playMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Works like setShuffleMode for repeat mode, except that the service receives the mode through
     * setRepeatMode rather than a field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Pins share to the action bar with its icon, or removes it when shareMenuVisible is off. The
     * refresh item is kept only when refreshNeeded; holding its reference lets a progress request
     * made before the menu existed be replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Show ad in the adLayout
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout as onCreate does.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any info fetch and drops the service reference; unbinding has already happened
        // in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. goto_current_track only shows no_current_track. Refresh saves the
     * scroll position and expands the playlist again. The repeat items need a playlist. Share uses
     * the service's now-playing text plus a remote URI, or else this playlist's current item, and
     * falls back to the app name. The shuffle items leave handled false, so super also sees them
     * after the change.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.share:
            String trackInfo = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                {
                    trackInfo = getString(R.string.listening_to, title);
                }

                AudioItem currentTrack = audioService.getCurrentItem();
                if (currentTrack != null && currentTrack.isRemote())
                {
                    if (trackInfo.length() > 0)
                    {
                        trackInfo += " ";
                    }

                    trackInfo += currentTrack.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                trackInfo = describeTrack(playlist.getCurrentItem());
            }

            if (trackInfo.length() == 0)
            {
                trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, defaultAccentColor));
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
            startActivity(sendIntent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
            break;

        case R.id.stop:
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            handled = true;
            break;

        default:
            break;
        }

        if (handled)
        {
            return true;
        }

        // Let the superclass handle the item.
        if (super.onOptionsItemSelected(item))
        {
            return true;
        }

        return false;
    }

    /**
     * Saves the scroll position and track state whenever the screen leaves the foreground, and
     * clears the configuration-change flag.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        configurationChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage permission requested by setAsSoundWithPermission; codes 1 to 3 mean
     * ringtone, notification and alarm. A cancelled request arrives with an empty grantResults
     * array and is treated as denied. The pending request is cleared after every result, including
     * codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to a stopped screen refreshes a managed playlist. EXPANDED status starts a new
     * expansion, SAVED a reload with a 24-hour age limit; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Radio164307_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs only when the system retains state across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and refresh state under the keys onCreate reads back. The dialog's scroll
     * offset is written only while the dialog is showing; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START intent unless already bound or binding, registers the
     * three local receivers once each, and refreshes the display. The receivers are unregistered
     * in onStop, so broadcasts are handled only while the screen is started.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            final Intent svcIntent = new Intent("com.renmelin.maneledemanele.audio.action.START", null, this, AudioService.class);
            svcIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
            bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renmelin.maneledemanele.broadcast.STATE_CHANGED");
            filter.addAction("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED");
            filter.addAction("com.renmelin.maneledemanele.broadcast.TRACK_CHANGED");
            filter.addAction("com.renmelin.maneledemanele.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            //------------------------------------------------------
            IntentFilter filter = new IntentFilter("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renmelin.maneledemanele.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            //------------------------------------------------------
            IntentFilter filter = new IntentFilter("com.renmelin.maneledemanele.Radio164307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renmelin.maneledemanele.Radio164307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renmelin.maneledemanele.Radio164307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renmelin.maneledemanele.Radio164307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renmelin.maneledemanele.Radio164307.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Asks the manager to load "Radio164307_playlist.json" if it is no older than the given age.
     * Success arrives as PLAYLIST_LOADED; failure arrives as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxPlaylistAgeMsec)
    {
        final Intent intent = new Intent("com.renmelin.maneledemanele.Radio164307.PlaylistManager.action.LOAD", null,
                this, Radio164307_PlaylistManager.class);
        final String playlistFilename = "Radio164307_playlist.json";
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMsec);
        startService(intent);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // A managed playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio164307_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        PlaylistCacheTask task = cacheTask;
        if (task != null)
        {
            task.cancel(true);
            cacheTask = null;
        }

        // Clearing both flags lets the next onStart bind again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These two views are looked up again the next time they are needed.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A toolbar colour of -1 leaves the control bar's background alone. textColor goes to
     * applyToolbarColor, where -1 again means take the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the AudioCacheService record of every playlist item with the files on disk and,
     * when the audio service is known, with what is playing. It reads the activity's fields
     * through radio and stops looping once cancelled. It returns whether any record changed, so
     * onPostExecute can redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio164307 radio;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            Playlist pl = radio.playlist;
            boolean updated = false;
            if (pl != null && radio.audioCacheService != null)
            {
                // With caching disabled, keepCached is false, so every record flagged downloaded
                // loses the flag.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null)
                {
                    boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty(), so no item counts as active.
                    AudioItem currentAudioItem = (samePlaylist ?
                            radio.audioService.getCurrentItem() :
                            AudioItem.empty());

                    int count = radio.playlist.size();
                    int i;
                    for (i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isActive = audioItem.isSameAs(currentAudioItem);
                            if (radio.audioCacheService.containsItem(uri))
                            {
                                boolean fileExists;
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                // A record flagged downloaded whose file is gone loses the flag. A
                                // record in state DOWNLOADED without the flag gets it back if the
                                // file exists, and falls back to NONE otherwise.
                                if (cacheItem.downloaded)
                                {
                                    fileExists = keepCached && radio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists)
                                    {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        fileExists = keepCached && radio.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (fileExists)
                                        {
                                            radio.audioCacheService.setDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live streams are downloaded again. Otherwise a PLAYING or
                                // STREAMING record for any item but the active one is reset to
                                // STOPPED.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream())
                                    {
                                        radio.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else
                                {
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!samePlaylist || !isActive)
                                        {
                                            radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }

                            // The active item's record takes the service's current mode: STREAMING
                            // or PLAYING while playing, PAUSED while paused. A stopped service
                            // leaves it unchanged.
                            if (samePlaylist && isActive)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                }
                                else
                                {
                                    if (radio.audioService.isPaused())
                                    {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; playback states are left
                    // alone.
                    int count = radio.playlist.size();
                    int i;
                    for (i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (radio.audioCacheService.containsItem(uri))
                            {
                                boolean fileExists;
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    fileExists = keepCached && radio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists)
                                    {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        fileExists = keepCached && radio.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (fileExists)
                                        {
                                            radio.audioCacheService.setDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean dirty)
        {
            // Redraws only when the task was not cancelled and a record changed.
            if (!isCancelled() && dirty)
            {
                if (radio.recyclerView != null)
                {
                    // Update the playlist adapter to show track state
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Applies playlists delivered by the manager. On LOADED and EXPANDED, the manager's current
     * playlist replaces this one, takes the saved repeat mode and order, is synced into the
     * service and shown. LOADED also saves the playlist and refreshes the now-playing display.
     * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist pl;
            boolean switchToNew;
            String action = intent.getAction();
            if ("com.renmelin.maneledemanele.Radio164307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // switchToNew is computed against the old playlist before it is replaced below.
                // The service switches to the new playlist if it had none or was on the old one.
                switchToNew = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                //---- Create or reuse service playlist ------------------------
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playMode = getPlayMode();
                pl = Radio164307_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Save playlist in case it was read from the resources
                    savePlaylist();

                    // If service was created with an empty playlist, it needs a new playlist too (once it's created)
                    if (switchToNew)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Restores the paused blink when the service is paused on the playlist just
                    // adopted.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startProgressBlink();
                    }
                }
            }
            else if ("com.renmelin.maneledemanele.Radio164307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // See if we can fetch the playlist
                expandPlaylist();
            }
            else if ("com.renmelin.maneledemanele.Radio164307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                switchToNew = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                //---- Create or reuse service playlist ------------------------
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playMode = getPlayMode();
                pl = Radio164307_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    // If service was created with an empty playlist, it needs a new playlist too (once it's created)
                    if (switchToNew)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The progress from expandPlaylist stops even when the manager returned no
                // playlist.
                hideRefreshProgress();
            }
            else if ("com.renmelin.maneledemanele.Radio164307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.renmelin.maneledemanele.Radio164307.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stringStatus = intent.getStringExtra("com.renmelin.maneledemanele.PlaylistManager.extra.STATUS");
                if (stringStatus != null)
                {
                    // The status extra is an enum name, mapped back with valueOf.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                    {
                        hideRefreshProgress();
                    }
                    break;

                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }
                }
            }
        }
    }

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
