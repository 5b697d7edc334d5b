/*
 * Runs a radio playlist screen: it obtains a playlist, lists it in a RecyclerView and turns
 * button, list and menu actions into intents for AudioService, and binds to that service for
 * state. onCreate builds the playlist from resource arrays or asks Radio164309_PlaylistManager to
 * load or expand it, and PlaylistManagerReceiver installs the result. Only between onStart and
 * onStop is the service bound and are three local receivers registered. Setting a track as a sound
 * passes through write-settings and storage permission steps that park the operation in two
 * pending fields; track info is fetched and shown in managed dialogs that survive recreation.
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

public class Radio164309 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * Static, so one helper serves every instance of the screen; only isParentReachable consults
     * it, asking whether the "material" parent can be reached.
     */
    private static AndromoActivity.AndromoThemeHelper themeHelper = new AndromoActivity.AndromoThemeHelper();

    /**
     * Ids of the two managed dialogs built in onCreateDialog. The progress dialog (3) starts the
     * info fetch from onPrepareDialog and is removed when the result arrives, after which the info
     * dialog (2) is shown with the collected text.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Operation codes 1 to 3 double as the request codes given to requestPermissions and are
     * switched on again in onRequestPermissionsResult, whose default branch hands any other code
     * to the superclass, so they must stay distinct from codes the superclass uses.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * continues into the storage permission step.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Every context menu item uses its id for the track position and its group id for the action.
     * Track info uses group 6 and the sound and share entries use the literal groups 1 to 4, so
     * these download, playback and cache groups start at 11 to stay apart from them.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_PLAY_NEXT = 15;
    private static final int CONTEXT_MENU_PLAY_PAUSE = 16;
    private static final int CONTEXT_MENU_PLAY_STOP = 17;
    private static final int CONTEXT_MENU_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE = 19;

    /**
     * Set from a non -1 header colour in onToolbarSwatchReady and painted as the background of the
     * music control bar.
     */
    private int toolbarColor;

    /**
     * Last text pushed to the title view; it is kept even when the view is missing, saved under
     * STATUS_TEXT, restored in onCreate and compared with the no_track string by
     * AudioServiceReceiver.
     */
    private String statusText;
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Overwritten in every onStart by PodcastPreferences.getPlayerType, so this initial value only
     * holds before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Both are -1 when no operation waits for a permission. The request methods set them together
     * and every denial, cancel or finished result resets both, so onActivityResult only resumes
     * when neither is -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Filled by cacheConnection; the download and delete actions fall back to intents for
     * AudioCacheService whenever it is null, while cancel download needs it bound.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Passed with every load, save and expand intent so the playlist manager reads and writes one
     * file for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Radio164309_playlist.json";
    /**
     * This screen's own cache record, merged into the common cache file when the cache service
     * connects.
     */
    private static final String CACHED_INFO_FILENAME = "Radio164309_cache.dat";

    /**
     * Created lazily and reused, so each new message replaces the text of the one already on
     * screen instead of stacking new toasts.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause and stop icons and the title and time text; updateControlColors
     * replaces it from the theme or from the toolbar swatch.
     */
    private int iconColor = 0xdfffffff;

    // Audio Service
    private AudioService audioService;
    /**
     * Derived from iconColor through the toolbar theme in updateControlColors; it stays equal to
     * iconColor when no toolbar theme is found.
     */
    private int accentColor = 0xdfffffff;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect;
     * serviceBindRequested is raised as soon as bindService is called so onStart and playTrack do
     * not bind a second time while a bind is pending, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop so a background pass never outlives the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Kept so onPrepareDialog can fill the info dialog's views and onSaveInstanceState can read
     * its scroll offset.
     */
    private View trackInfoView; // the entire info view

    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the matching branches
     * in onContextItemSelected, so an entry that is not allowed does nothing even if selected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareAsActionEnabled = true;

    /**
     * Toggled on every blink tick; it holds the visibility the next tick will apply.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so the fetch listeners post their results
     * through it to touch dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reset to 0 for each newly shown info, written from the live scroll view in
     * onSaveInstanceState and applied by a post in onPrepareDialog once the dialog is laid out.
     */
    int trackInfoScrollY; // For saving scroll state of dialog

    // These work in conjunction with the dialog and lifetime of the activity
    String trackInfoTitle;
    /**
     * fillTrackInfo clears artist, album and year, so only the TrackInfo path for non-live items
     * fills them; any of these left null or empty hides its row in the dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /////////////////////////////////

    AudioItem pendingItem;
    /**
     * activeTask is the running info fetch and pendingItem the item it is for; both are cleared
     * when a result is delivered or the progress dialog is cancelled, and pendingItem is saved so
     * a fetch in flight is restarted after recreation.
     */
    TrackInfoTask activeTask;
    /**
     * Volatile so a value written on another thread is seen by hasNewUrl; it travels through the
     * instance state under KEY_LAST_BAD_HTML.
     */
    volatile String lastBadUrl;

    /**
     * True when the resource arrays need expanding through the playlist manager; it makes onStop
     * save the list, onRestart reload it and the refresh menu item appear.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch not opened from a notification; whichever of playlist and service
     * arrives second then starts track 0 and clears the flag.
     */
    private boolean autoPlayPending;
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu exists or when the refresh item was removed; showProgress and
     * hideProgress expand or collapse its action view as the progress spinner.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is open; the dialog's OK and cancel callbacks clear it and
     * onCreate restores it to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * May be replaced by the service's own playlist object in onServiceConnected, after which
     * changes made here and by the service land on the same list.
     */
    private Playlist playlist;
    private PlaybackHelper cacheHelper;

    /**
     * Views are looked up lazily and cached; onStop drops seekBar and trackTitleView and playTrack
     * drops trackTitleView, forcing a fresh lookup.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private int startRotation = -1;

    /**
     * -1 means unset; onCreate fills it with the app accent colour, and it is passed when building
     * the share fallback text.
     */
    int themeColor = -1;
    /**
     * Read from the launch intent only when there is no saved state, so recreation does not replay
     * it; -1 means none, and it is consumed once by onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    private static final String INTENT_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String INTENT_FROM_NOTIFICATION = "fromNotification";

    // Service binding

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called on the main thread once binding succeeds. It takes the service from the binder's
        // serviceRef, refreshes the now-playing controls, then reconciles playlists so the screen
        // and the service work on one list, and finally starts any requested auto-play.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            // Blinking is not part of the service state, so a paused session of this list has to
            // restart the blink after every rebind.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service list that isSameAs this one is adopted, object and all, and
                // the adapter redrawn from it; a different non-empty list is left with the service
                // untouched, and only a null or empty one is replaced by this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // && binds before ||, so auto-play may start when the service is stopped, or when
                // it is paused on another list. Example: paused on this same list gives false ||
                // (true && false) = false and playback stays paused.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());

                // An explicit track from the launch intent wins over the plain auto-play of track
                // 0; both flags are cleared either way, so auto-play is tried at most once even
                // when canAutoPlay is false.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only serviceBound is cleared when the connection drops; audioService keeps its last
        // reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHED_INFO_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost cache connection also drops the playback helper, which could no
            // longer be served.
            cacheHelper = null;
        }
    };

    // END OF Service binding

    // Makes the current time blink while playback is paused
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        // Applies the stored visibility first and then flips it, so successive ticks alternate
        // visible and invisible; stopBlinking forces VISIBLE afterwards so the time is not left
        // hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Refreshes the position once, then reposts itself every 1000 ms only while the service
     * reports playing, so the loop ends by itself on pause or stop. A position of -1 means none:
     * the time reads 0:00 and the seek bar, which clamps progress to its range, shows 0.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }

                    return;
                }

                // Without a cached seek bar only the time text is updated, and the next tick is
                // posted on currentTimeView, which setCurrentTime has just tried to look up.
                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share and status line for one item. A title gets the non-empty artist, album and
     * year in brackets, joined by ", ", and a remote item adds a space and its uri; with no title
     * the uri alone is used. Example: title "Song", artist "A", no album, year "2001" gives "Song
     * (A, 2001)", then wrapped in the listening_to string.
     */
    private String buildStatusText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Brackets appear only when at least one detail exists, so a bare title stays
                // without an empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder = new StringBuilder(title).append(" (");
                    boolean needsSeparator = false;

                    if (hasArtist) {
                        builder.append(artist);
                        needsSeparator = true;
                    }

                    if (hasAlbum) {
                        if (needsSeparator) {
                            builder.append(", ");
                        }

                        builder.append(album);
                        needsSeparator = true;
                    }

                    if (hasYear) {
                        if (needsSeparator) {
                            builder.append(", ");
                        }

                        builder.append(year);
                    }

                    title = builder.append(")").toString();
                }

                // Remote items always carry their address so shared text points to the stream;
                // local items give the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the operation and track index first, so that they survive the permission dialog and the
     * system permission request and can be carried out in onRequestPermissionsResult.
     */
    private void requestStoragePermissionFor(int operation, int trackIndex) {
        pendingRequestCode = operation;
        pendingTrackIndex = trackIndex;

        // Without the permission there are two paths: a rationale dialog when the platform asks
        // for one, else a direct request. Both return here and finish in
        // onRequestPermissionsResult, with the operation as request code and the track index read
        // from the pending fields.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode is used instead of operation; both
                                        // hold the same value unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Radio164309.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Any answer other than OK, the negative button included,
                                        // drops the parked operation so a later result cannot act
                                        // on it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    operation);
            return;
        }

        // Permission already granted: act at once. Operation codes outside 1 to 3 do nothing, and
        // the pending fields are reset either way.
        switch (operation) {
            case REQUEST_SET_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to read PLAYLIST_FILENAME, passing maxAge in milliseconds;
     * onCreate and onRestart use 86400000 (24 hours), and onCreate uses 0 while track info is
     * showing or pending. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter starts expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.renmelin.maneledemanele.Radio164309.PlaylistManager.action.LOAD",
                null, this, Radio164309_PlaylistManager.class);

        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * May be called from a fetch listener off the main thread, so the task fields are cleared at
     * once and the dialog switch is posted to handler. The progress dialog is removed before
     * showDialog so the two never stack, and the scroll offset restarts at 0 for the new content.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        activeTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The mode goes both to this screen's list and to the service's list, since they may be
     * separate objects. It is stored under PLAYLIST_MODE by enum name and read back with valueOf
     * in getPlaylistMode, so renaming a PlaybackOrder constant invalidates stored values. A null
     * or empty message shows no toast, as on the menu path.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String message) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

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
     * The service is told through setRepeatMode rather than by editing its list, and the local
     * list and the REPEAT_MODE preference are updated the same way; a null or empty message stays
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the info fields for a live stream. With usable ShoutcastInfo the song title is
     * appended after two line separators, e.g. "Station", separator, separator, "Song", and a text
     * block lists online or offline (status 0 means offline), listeners, peak, maximum and
     * bitrate. Otherwise only the item title is used. Artist, album and year are always cleared so
     * values from an earlier track cannot reappear.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;

        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String delimiter = System.getProperty("line.separator");

            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? item.title + delimiter + delimiter + shoutcastInfo.getSongTitle()
                    : item.title;

            shoutcastText = new StringBuilder()
                    .append(getString(shoutcastInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(delimiter)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners))).append(delimiter)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(delimiter)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(delimiter)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside, which reach neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is on and the service is playing this screen's
     * list, and the play button shows otherwise, so exactly one of the two is visible once both
     * views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the cache
     * service maps the name to a path and the file's existence decides.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True when the uri differs from lastBadUrl, the value kept to mark info that could not be
     * fetched; null counts as not new.
     */
    private boolean hasNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Parks the operation, then offers to open the system write-settings screen for this app's own
     * package. The answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS, which
     * continues into the storage permission step.
     */
    private void requestWriteSettingsPermission(int operation, int trackIndex) {
        pendingRequestCode = operation;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.renmelin.maneledemanele"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Keeps the current track of the service when the playlist gets replaced
    private void compareAndMoveCurrentTrack(Playlist newList) {
        // Runs only with a bound service and a new list, and hands that list to the service at the
        // end unless the early return below is taken.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.checkState();

                // When the service list already matches the screen's old list nothing is moved;
                // otherwise the current track is carried over only if the new list isSameAs the
                // service list.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }

                    // The service's index is kept when its item is the service's current item;
                    // otherwise the current item is searched in newList, first as an item and then
                    // by uri. Example: the service item now sits at index 2 of newList, so index
                    // becomes 2.
                    int index = serviceList.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);

                            if (index == -1) {
                                index = newList.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or outside newList leaves its current index unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state so the redrawn list shows the same state as
                // the service.
                newList.state = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored, so callers can pass null to stay silent.
     */
    private void showToast(String message) {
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
     * A color of -1 means use the text colour of the toolbar theme; if no toolbar theme exists,
     * iconColor keeps its previous value. Any other colour is used as given. The accent is then
     * derived from the final iconColor, and the play, pause and stop icons are tinted with SRC_IN
     * while the title and time text take the same colour.
     */
    private void updateControlColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }

        accentColor = iconColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), iconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);

        if (stopView != null) {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid position and an item, not
     * a live stream, and telephony for a ringtone. Each failure shows a long toast and stops;
     * otherwise the item, the playlist folder and the RingtoneManager type go to
     * SetRingtoneService, which does the work off this screen.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Silently does nothing while the time view is absent from the layout.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The current index is set first so the list handed to the service already points at the
     * track. Nothing starts when the adapter has no item at the position or the service is not
     * bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", position);
            // startService keeps playback alive beyond the binding; clearing trackTitleView makes
            // updateNowPlayingUi look it up again and rewrite the status text, which it only does
            // while that field is null.
            startService(intent);
            trackTitleView = null;

            // Without a binding the same intent is used to bind, and onServiceConnected refreshes
            // the controls instead.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlayingUi();
        }
    }

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState still keeps it.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws, which callers avoid
     * by passing only the three known types.
     */
    private String soundTypeName(int type) {
        int nameRes;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameRes);
    }

    private void expandPlaylist() {
        // Start playlist loading
        final Intent intent = new Intent("com.renmelin.maneledemanele.Radio164309.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio164309_PlaylistManager.class);

        // A template without tracks is registered with the manager; the manager fills it from the
        // resource array ids below. Repeat mode is set to OFF here, but the stored repeat and
        // shuffle preferences are reapplied when the expanded list is broadcast back.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio164309/radio_playlist_573129_389039_164309";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // This must be called before the service starts expanding
        Radio164309_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio164309_track_files);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio164309_track_titles);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio164309_track_descriptions);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio164309_track_types);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // With SAVE_AFTER_EXPANDING the expanded list is written to PLAYLIST_FILENAME, which is
        // why the PLAYLIST_EXPANDED branch of the receiver does not save it again; that branch
        // also hides the spinner shown below.
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showProgress();
    }

    /**
     * The first call creates the adapter with this activity as item click and context menu
     * listener; later calls swap the list in. The saved first row, default 0, is scrolled into
     * view.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return; // Not visible so we don't refresh
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio164309));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play mirrors onServiceConnected: whichever of playlist and service arrives last
        // starts it. autoPlayTrack takes priority, and after either kind autoPlayPending is
        // cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named file rather than getPreferences, so the repeat and shuffle modes stored here can be
     * read by any code in the app that opens the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renmelin.maneledemanele.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: stored preference, then this screen's list, then the service's order,
     * then SEQUENTIAL. A stored name that is not a PlaybackOrder constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder mode = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;

        if (mode == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }

            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }

            mode = Playlist.PlaybackOrder.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Unlike the playback order, the repeat mode never falls back to the list or the service: no
     * stored value means OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Records the first fully visible row, using 0 when none is fully visible (-1), in this
     * activity's own preferences; of these values, only listIndex is read back here, in
     * refreshPlaylistView. playlist.state must be non-null when a list exists, since its name is
     * written.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Gate for every service broadcast and for the pause button: true only when the bound service
     * holds a list that isSameAs this screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Does nothing until the time view has been looked up once.
     */
    private void stopBlinking() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 writing system settings is a separate grant checked at run time; earlier
     * versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE hides the
     * ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view serves as the progress indicator.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true; // Applied once the options menu is created
        }
    }

    /**
     * Caches the seek bar here, the only place this screen looks it up.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * progressPending is cleared even when no menu item exists, so a spinner deferred before the
     * menu was created is dropped.
     */
    private void hideProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Acts only when the service plays this screen's list. The status text is rewritten only while
     * trackTitleView is null, that is after playTrack or onStop dropped it; the position ticker
     * starts only while playing, and the play and pause buttons are updated in any case.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list is registered with the manager before the SAVE intent so the service saves this
     * exact object; the resulting PLAYLIST_SAVED broadcast has no branch in the receiver.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.renmelin.maneledemanele.Radio164309.PlaylistManager.action.SAVE",
                null, this, Radio164309_PlaylistManager.class);

        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio164309_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startBlinking() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override // This click handler is for the adapter list views
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

    }

    /**
     * Each entry stores the track position as its item id and the action as its group id. Track
     * info needs an actual item, ringtone also needs telephony, and every entry depends on its
     * allow flag; an invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio164309_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the static theme helper whether the "material" parent screen can be reached.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, a granted permission with a parked operation
     * continues into the storage step, which may prompt again or act at once; a refusal drops the
     * operation. The superclass always sees the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Now perform the action that was waiting for permission
                    requestStoragePermissionFor(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Button click handler

    @Override
    public void onClick(View view) {
        // Play, pause and stop build intents from the action strings the service reports, so the
        // action names come from the service class. Play hands this screen's list to the service
        // first and asks for its current index, or 0 when there is no list.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        final Intent playNow = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int position = playlist != null ? playlist.getCurrentIndex() : 0;
                        playNow.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", position);
                        playNow.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
                        startService(playNow);

                    }

                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        final Intent pauseNow = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseNow);
                    }

                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        final Intent stopNow = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopNow);
                    }

                    break;
                }

                // When the service is playing another list only the local cursor moves and the
                // rows are redrawn; no playback starts.
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        final Intent prevNow = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevNow);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        final Intent nextNow = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextNow);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                // The toggle is based on getPlaylistMode, so a stored preference decides the
                // current state even when the list disagrees.
                case R.id.indicator_shuffle: {
                    Playlist.PlaybackOrder mode = getPlaylistMode();

                    if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();

                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }

                    break;
                }

                default:
                    break;
            }
        }
    }

    // End of Button click handling

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position and the group id the action; an id of -1 goes straight
        // to the superclass.
        int position = item.getItemId();

        if (position != -1) {
            int category = item.getGroupId();

            // Only parks the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog.
            if (category == CONTEXT_MENU_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                return true;
            }

            Intent intent = null;

            switch (category) {
                // Both paths for groups 1 to 3 end in setAsSound: without a write-settings grant
                // the system screen comes first, then the storage permission. A disallowed entry
                // breaks out and is still reported as handled by the final return true.
                case 1: { // Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }

                        return true;
                    }

                    break;
                }

                case 2: { // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }

                        return true;
                    }

                    break;
                }

                case 3: { // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                        }

                        return true;
                    }

                    break;
                }

                case 4: { // Share
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);

                            if (selectedItem != null) {
                                // Sharing uses buildStatusText, with the app name as fallback text
                                // if that comes back empty.
                                String message = buildStatusText(selectedItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }

                    break;
                }

                // Builds a PendingIntent that later plays this track through AudioService, with
                // the track index, the playlist id, the manager's action prefix, an optional
                // title, and a second PendingIntent that reloads PLAYLIST_FILENAME.
                // NotificationIds.nextId gives each PendingIntent its own request code, so a new
                // one does not match and reuse an earlier one with an equal intent.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                            int requestCode = NotificationIds.nextId();
                            Playlist currentList = playlist;
                            String title = selectedItem.title;

                            Intent playIntent = new Intent("com.renmelin.maneledemanele.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);

                            if (currentList != null) {
                                playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_ID", currentList.id);
                            }

                            playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio164309_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.renmelin.maneledemanele.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio164309_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // The download goes through the bound cache service when available,
                            // otherwise through a DOWNLOAD intent with AUTOPLAY set; a null
                            // PendingIntent shows an error but the selection still counts as
                            // handled.
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", true);
                                    intent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }

                                return true;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        // Live streams and items that are not cacheable are skipped and fall
                        // through to the final return true.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                            // Start the download
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                                return true;
                            }

                            intent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }

                    break;
                }

                // Cancelling needs the bound cache service; there is no intent fallback as there
                // is for download and delete.
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }

                    break;
                }

                // Play next behaves like play now here: both start the track at once.
                case CONTEXT_MENU_PLAY_NOW:
                case CONTEXT_MENU_PLAY_NEXT: {
                    playTrack(position);

                    return true;
                }

                // Pause and stop apply only when the position is the current track of the list the
                // service is playing.
                case CONTEXT_MENU_PLAY_PAUSE: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }

                    break;
                }

                case CONTEXT_MENU_PLAY_STOP: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }

                    break;
                }

                // For the current track of the service's list the player position is also reset;
                // for any other track only the progress stored by the cache service is zeroed. The
                // rows are redrawn so the reset shows.
                case CONTEXT_MENU_RESET_PROGRESS: {
                    if (audioService != null && playlist != null) {
                        boolean reset = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            }

                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;
                }

                // Uses the bound cache service when available, otherwise a DELETE intent to
                // AudioCacheService with the item uri.
                case CONTEXT_MENU_DELETE_CACHE: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(selectedItem.uri);
                                return true;
                            }

                            intent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                            return true;
                        }
                    }

                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call comes first so the layout from setContentView exists before the
        // views are looked up.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio164309_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is used without a null check; the
        // adapter is only attached once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Adapter is set when we have a list
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }

        boolean trackInfoPending;

        // trackInfoPending is true when the info dialog was open or a fetch was in flight; either
        // case makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null) {
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // Read only on a fresh launch so a rotation cannot replay the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(INTENT_AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(INTENT_FROM_NOTIFICATION, false);
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its file and other
        // playlists are built directly from the resource arrays and shown. While it is busy, its
        // result arrives later by broadcast, and the expandable flag is recomputed only on a fresh
        // launch because otherwise it was restored above.
        if (!Radio164309_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio164309_track_types,
                    R.array.Radio164309_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Example: no dialog shown and no fetch pending gives 86400000 ms, a 24-hour
                // limit; otherwise 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio164309/radio_playlist_573129_389039_164309";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Radio164309_track_files,
                        R.array.Radio164309_track_titles,
                        R.array.Radio164309_track_descriptions,
                        R.array.Radio164309_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.playbackOrder = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio164309_track_types,
                        R.array.Radio164309_track_files);
            }

            if (Radio164309_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            startRotation = display.getRotation();
        }

        // Starts with the toolbar theme colours; onToolbarSwatchReady may later replace them.
        updateControlColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog fills them before each
     * show, and removeDialog discards an instance so the next showDialog creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children; OK and cancel both mark the dialog
            // closed.
            case DIALOG_TRACK_INFO: {
                // Inflate and set the layout for the dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            // Cancelling only acts while a fetch runs: the task is cancelled with interruption and
            // the dialog instance discarded. With no task the dialog closes but stays cached for
            // reuse.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Share is pinned to the toolbar with its icon when enabled and removed otherwise. The refresh
     * item is kept only for expandable lists, and a spinner requested before the menu existed is
     * shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAsActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A running fetch is cancelled; dropping the service reference stops later calls through it
     * from this instance.
     */
    @Override
    protected void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items whose branch leaves finished false are also passed to the superclass; the shuffle
     * items change the mode and then reach the superclass too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean finished;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                finished = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt so refreshPlaylistView
                // can restore it afterwards.
                savePlaybackState();
                expandPlaylist();

                finished = true;
                break;
            }

            case R.id.repeat_mode_all: {
                finished = playlist != null;

                if (finished) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }

                break;
            }

            case R.id.repeat_mode_off: {
                finished = playlist != null;

                if (finished) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }

                break;
            }

            case R.id.repeat_mode_single: {
                finished = playlist != null;

                if (finished) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }

                break;
            }

            // Prefers the service's now-playing text unless it is the no_track string, and appends
            // the uri of a remote current item. Without a current track in the service it uses the
            // list's current item, and with nothing at all the app name.
            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildStatusText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                finished = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                finished = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                finished = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopNow = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopNow);
                }

                finished = true;
                break;
            }

            default:
                finished = false;
                break;
        }

        if (!finished) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so scroll position and state survive the process being stopped.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each optional section (artist, album, year, stream details,
     * description) shows its heading, divider and text only when its value is non-empty, and the
     * title falls back to track_has_no_title. For the progress dialog it starts the fetch for
     * pendingItem, including after recreation when that item was restored.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // If no title is available, don't let the activity show an empty space
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out; scrolling
                            // before layout would have no effect. The offset is only restored when
                            // a description is present.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use MetadataFetchTask unless the uri is the one kept in lastBadUrl;
            // assets use AssetInfoTask on an opened file descriptor; any other item uses
            // StreamInfoTask on its uri.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (hasNewUrl(item.uri)) {
                        pendingItem = item;

                        MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            public void onError(String url, int code) {
                                // TrackInfoResultListener keeps a station without a status page in
                                // lastBadUrl; the dialog then shows what the item alone provides.
                                new TrackInfoResultListener(Radio164309.this, item).onError(url, code);
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        activeTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // Shoutcast info already known to be unavailable so we fill what we can
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;

                TrackInfoListener mediaListener = new TrackInfoListener() {
                    // Can be called off the main thread, so the fields are written inside the
                    // posted runnable. A null info keeps the item title and leaves artist, album
                    // and year empty; an empty info title also falls back to the item title.
                    public void onTrackInfo(final TrackInfo info) {
                        activeTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    String title = info != null ? info.title : null;
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = ""; // Not available for this type
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(mediaListener);
                    activeTask = task;

                    try {
                        String fileName = item.uri;
                        // Example: folder "F" and uri "a.mp3" give "F/a.mp3"; a null or empty
                        // folder leaves "a.mp3".
                        String dirName = playlist != null ? playlist.folder : "Radio164309/radio_playlist_573129_389039_164309";
                        String path = dirName != null && !"".equals(dirName) ? dirName + "/" + fileName : fileName;

                        // openFd throws IOException for a missing asset or one stored compressed;
                        // the catch then shows the item's own fields.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        activeTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }

                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(mediaListener);
                activeTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no item to fetch the progress dialog is simply discarded.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code names the operation, and the track comes from pendingTrackIndex. An empty
     * grantResults array, as when the request is interrupted, counts as a denial. The pending
     * fields are cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // The request code is the operation, and the track index comes from the pending
                // fields kept before the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists the manager's last status decides: EXPANDED starts a fresh expansion
     * and SAVED reloads from the file with a 24-hour limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio164309_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is saved only while a fetch runs, and the scroll offset only while the dialog is
     * open, read from the live view; a missing key restores as 0. The keys must match the strings
     * read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastBadUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            // Save scroll state
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds with BIND_AUTO_CREATE, creating the service if needed, and registers the three
     * receivers with LocalBroadcastManager, so only broadcasts from this process arrive. The
     * closing updateNowPlayingUi catches up on changes missed while stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent serviceIntent = new Intent("com.renmelin.maneledemanele.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.maneledemanele.broadcast.STATE_CHANGED");
            filter.addAction("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED");
            filter.addAction("com.renmelin.maneledemanele.broadcast.TRACK_CHANGED");
            filter.addAction("com.renmelin.maneledemanele.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renmelin.maneledemanele.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.maneledemanele.Radio164309.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renmelin.maneledemanele.Radio164309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renmelin.maneledemanele.Radio164309.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renmelin.maneledemanele.Radio164309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renmelin.maneledemanele.Radio164309.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * An expandable list is saved only when the manager is not already saving or expanding.
     * Afterwards the service is unbound, the receivers are unregistered, cached views are
     * forgotten so the next start looks them up again, and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio164309_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist(); // Save current state
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideProgress();
    }

    /**
     * A header colour of -1 leaves the control bar background alone; the body colour goes to
     * updateControlColors, where -1 means use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int bodyColor) {
        if (headerColor != -1) {
            toolbarColor = headerColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        updateControlColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results of setting a ringtone are not shown here.
        }
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so this can replace the playlist and
     * touch views directly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renmelin.maneledemanele.Radio164309.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one: the service gets the new list only if it had none or was on the same
                // list.
                boolean shareWithService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playlistMode = getPlaylistMode();
                Playlist savedList = Radio164309_PlaylistManager.getCurrentPlaylist();

                if (savedList != null) {
                    // Stored repeat and shuffle preferences override whatever the loaded file
                    // held, the service's current track is moved into the new list, and the list
                    // is saved back so the file reflects them.
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;

                    compareAndMoveCurrentTrack(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

                return;
            }

            if ("com.renmelin.maneledemanele.Radio164309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list is usable, so it is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }

            // Like the loaded case but without saving, since the expansion was started with
            // SAVE_AFTER_EXPANDING; the spinner is hidden whether or not a list arrived.
            if ("com.renmelin.maneledemanele.Radio164309.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shareWithService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playlistMode = getPlaylistMode();
                Playlist savedList = Radio164309_PlaylistManager.getCurrentPlaylist();

                if (savedList != null) {
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;

                    compareAndMoveCurrentTrack(playlist);

                    refreshPlaylistView();

                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideProgress();
                return;
            }

            // Only an expansion error stops the spinner; save and load errors are ignored. The
            // status name must be a PlaylistStatus constant, or valueOf throws.
            if ("com.renmelin.maneledemanele.Radio164309.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.renmelin.maneledemanele.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored while the service plays another list, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.renmelin.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.renmelin.maneledemanele.extra.STATE");

                // The STATE extra must name a PlaybackState constant. Preparing already shows the
                // pause button and clears the position; Stopped blanks the status unless it reads
                // no_track; Paused starts the blink; Playing stops it. The rows are redrawn after
                // each state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }

                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra counts as position 0.
                int position = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);

                if (seekBar != null) {
                    seekBar.setProgress(position);
                }

                setCurrentTime(TimeFormatter.format(position));
                return;
            }

            if ("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.renmelin.maneledemanele.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. A non-empty text that arrives while
                // stopped is blanked unless the status already reads no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setStatusText(nowPlaying);
                return;
            }

            if ("com.renmelin.maneledemanele.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.renmelin.maneledemanele.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it off the main thread.
         */
        Radio164309 activity;

        /**
         * Walks the playlist until done or cancelled and aligns each cache entry with reality,
         * returning whether anything changed. Example: an entry marked downloaded whose file is
         * gone, or with caching off, loses the flag; one in DOWNLOADED state without the flag
         * gains it if the file exists, otherwise drops to NONE.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentList = activity.playlist;
            boolean changed = false;

            if (currentList != null && activity.audioCacheService != null) {
                boolean keepCachedTracks = CacheSettings.isCacheEnabled();
                boolean downloadQueuedTracks = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in for "no current item" when the service plays
                    // another list, so no item matches it.
                    AudioItem currentItem = isActivePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String trackPath = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(trackPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackPath);

                                if (cacheItem.downloaded) {
                                    if (!(keepCachedTracks && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(trackPath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedTracks && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(trackPath, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued entries start downloading only when auto-download is
                                // enabled and the item can be cached; PLAYING or STREAMING marks
                                // left on anything but the service's current item are reset to
                                // STOPPED.
                                if (downloadQueuedTracks && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item takes its mark from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state its
                            // mark is left as it is.
                            if (isActivePlaylist && isCurrentItem) {
                                CacheItem.CacheState newStatus;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newStatus = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(trackPath, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded marks are checked; no entry is treated
                    // as current and nothing is queued for download.
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String trackPath = item.uri;

                            if (activity.audioCacheService.containsItem(trackPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackPath);

                                if (cacheItem.downloaded) {
                                    if (keepCachedTracks && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(trackPath, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepCachedTracks && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(trackPath, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * The rows are redrawn only when the pass finished uncancelled, changed something and the
         * list view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
