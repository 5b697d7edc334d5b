/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * playlist loading and saving handed to a playlist manager service and caching handed to
 * AudioCacheService. onCreate either builds the playlist from resource arrays or asks the manager
 * to load a saved JSON file. The manager answers with local broadcasts, which
 * PlaylistManagerReceiver turns into the shared playlist field; that playlist is then passed to
 * the adapter and to the service. onStart binds the audio service and registers the local
 * receivers, and onStop unbinds and unregisters them, so code that touches audioService checks it
 * for null first. Row context menus lead to ringtone setting behind a write-settings then storage
 * permission chain, sharing, cache actions, and a track-info dialog filled by background metadata
 * tasks. Dialog texts and pending work go into the instance Bundle so they survive recreation.
 */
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * row-context-menu callback. For context menus, the row position travels as the menu item id, and
 * the action travels as the group id.
 */
public class Radio164297 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.AndromoThemeHelper themeHelper = new AndromoActivity.AndromoThemeHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the colour has not been read yet: onCreate fills it from AppUtils.getAccentColor
     * only while it is still -1. The share actions also pass it to AppUtils.getAppName when they
     * build the fallback text.
     */
    int accentColor = -1;
    /**
     * Holds the last URL that hasNewBadUrl compares against. Live-stream metadata is fetched only
     * when the track URL differs from this value. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadUrl;
    private Radio164297.PlaylistManagerReceiver playlistReceiver;
    /**
     * onStop cancels this background task and clears the field, so a task never outlives the
     * started state of the screen.
     */
    private Radio164297.CacheSyncTask cacheSyncTask;
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu replays
     * the spinner once the refresh item has been found. The flag is saved under
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu. onCreate sets it only when the
     * playlist is expandable, and the Bundle restores it under "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects, together with the cacheBound flag.
     */
    private PlaybackHelper cacheOperation;
    private android.os.Handler handler;
    /**
     * Request code waiting for a permission result, or -1 when none is pending. Every cancel, deny
     * or finish path resets it together with pendingItemPosition.
     */
    private int pendingRequestCode = -1;
    /**
     * List position of the chosen track. onContextItemSelected passes the position as the second
     * argument of the permission helpers. It stays -1 when nothing is pending.
     */
    private int pendingItemPosition = -1;
    /**
     * Read fresh from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Colour applied to the play, pause and stop icons and to the title and time labels.
     * applyThemeColor rewrites it either from the toolbar theme or from a swatch accent colour.
     */
    private int controlColor;
    private int controlTint;
    private Radio164297.AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceStarting;
    private ServiceConnection playbackConnection;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    /**
     * Makes the time label flash while playback is paused. Its runnable flips the label's
     * visibility on each tick. The Paused broadcast and the reconnect paths start it; the
     * Preparing, Playing and Stopped states stop it and force the label visible again.
     */
    private BlinkController blinker;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so that
     * onSaveInstanceState can store it under "StatusText" and onCreate can show it again. The
     * Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Self-rescheduling ticker that refreshes the seek bar and time label once per second. It
     * posts itself again only while the service reports playing, so the chain ends by itself on
     * pause or stop.
     */
    private Runnable progressUpdater;
    private boolean playlistExpandable;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is read only
     * on a fresh creation, and whichever of the service connection or refreshTrackList sees it
     * first with a bound service consumes it, after which it is reset to -1.
     */
    private int autoPlayTrack;
    /**
     * True on a fresh launch that did not come from a notification. It asks for track 0 to be
     * played once the playlist and the service are both available, and it is cleared after that
     * one attempt.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * These four flags decide which context-menu actions appear and run. Ringtone, notification
     * and alarm start false and share starts true; they are assigned only in the constructor.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    private Radio164297.SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean blinkVisible;
    /**
     * Display rotation read in onCreate; it stays -1 when no default display is returned.
     */
    private int rotation;
    private int toolbarColor;
    private View trackInfoView;
    /**
     * State of the track-info dialog: scroll offset and section texts. showTrackInfo or the
     * fallback runnables write these fields, onPrepareDialog reads them, and the Bundle carries
     * them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. The result
     * handlers treat a null value as cancelled and drop their result. onSaveInstanceState parcels
     * it, so that a recreated screen starts the fetch again.
     */
    AudioItem pendingTrack;
    /**
     * Background task currently fetching track info, or null. Result handlers check this first:
     * cancelling the progress dialog or destroying the screen nulls it, and late results are then
     * ignored.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track-info dialog (id 2) is meant to be visible. OK or cancel clears it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Sets defaults and creates the service connections and runnables. No view is touched here
     * because the layout is not set yet; the runnables look views up lazily when they run.
     */
    public Radio164297() {
        this.controlColor = -536870913;
        this.controlTint = -536870913;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.handler = new Handler();
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // Connection to the playback service. On connect it reconciles which playlist the service
        // holds with this screen's playlist, and then runs any pending auto-play once.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder exposes the service through serviceRef, and get() may yield null; the
                // checks below guard audioService before they use it.
                Radio164297.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio164297.this.serviceBound = true;
                Radio164297.this.updateNowPlaying();
                // After a rebind while this screen's list is paused, the time label starts
                // flashing again, matching what the Paused broadcast does.
                if (Radio164297.this.audioService != null && Radio164297.this.isPlayingPlaylist() && Radio164297.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio164297.this.blinker != null) {
                    Radio164297.this.blinker.start();
                }

                // Three cases for the service's playlist. If it is non-empty and equal to ours,
                // the service's instance is adopted so that both share one object with the live
                // current index. If it is null or empty, ours is handed over. If it is a different
                // non-empty list, it is left alone.
                if (Radio164297.this.playlist != null && Radio164297.this.audioService != null) {
                    Playlist currentList = Radio164297.this.audioService.getPlaylist();
                    if (currentList != null && currentList.size() != 0) {
                        if (Radio164297.this.playlist.isSameAs(currentList)) {
                            Radio164297.this.playlist = currentList;
                            Radio164297.this.audioService.playerType = 3;
                            Radio164297.this.audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Radio164297.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentList);
                            }
                        }
                    } else {
                        // The service had no usable list, so it receives this screen's list
                        // without starting playback (auto-start off).
                        Radio164297.this.audioService.setPlaylist(Radio164297.this.playlist);
                        Radio164297.this.audioService.playerType = 3;
                        Radio164297.this.audioService.setAutoStart(false);
                    }

                    // && binds tighter than ||, so this reads "stopped, or paused on a different
                    // list". Example: paused on this same list gives false, so a resumed screen
                    // never restarts a track the user paused.
                    boolean canAutoPlay = Radio164297.this.audioService.isStopped() || Radio164297.this.audioService.isPaused() && !Radio164297.this.playlist.isSameAs(Radio164297.this.audioService.getPlaylist());
                    // An explicit track index wins over the generic play-first request. Both flags
                    // are cleared whether or not playback started, so auto-play is tried at most
                    // once per launch.
                    if (Radio164297.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Radio164297.this.playTrackAt(Radio164297.this.autoPlayTrack);
                        }
                        Radio164297.this.autoPlayTrack = -1;
                        Radio164297.this.autoPlayPending = false;
                    } else if (Radio164297.this.autoPlayPending) {
                        if (canAutoPlay) {
                            Radio164297.this.playTrackAt(0);
                        }
                        Radio164297.this.autoPlayPending = false;
                    }
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the bound flag is cleared. audioService keeps its last reference until
                // onDestroy nulls it.
                Radio164297.this.serviceBound = false;
            }
        };
        // Connection to the cache service. On connect it points the service at the shared cache
        // file before merging in this screen's own cache file name, so the merge has its target in
        // place.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                Radio164297.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio164297.this.cacheBound = true;
                Radio164297.this.cacheService.switchTo("audio_cache.dat");
                Radio164297.this.cacheService.mergeAndDelete("Radio164297_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Radio164297.this.cacheBound = false;
                Radio164297.this.cacheOperation = null;
            }
        };
        // Runs on each blink tick. It applies the current blinkVisible value and then inverts it,
        // so the label alternates. Example: false hides the label now, and the next tick shows it.
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (Radio164297.this.timeText != null) {
                    if (Radio164297.this.blinkVisible) {
                        Radio164297.this.timeText.setVisibility(View.VISIBLE);
                    } else {
                        Radio164297.this.timeText.setVisibility(View.INVISIBLE);
                    }

                    Radio164297.this.blinkVisible = !Radio164297.this.blinkVisible;
                }

            }
        });
        // Prefers the seek bar path when a seek bar is cached. Without one, only the time label is
        // updated and the next tick is posted on the label itself.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (Radio164297.this.audioService != null) {
                    if (Radio164297.this.seekBar != null) {
                        int position = Radio164297.this.audioService.getPosition();
                        // A position of -1 means the service has none; the label then shows "0:00"
                        // while the seek bar still receives -1.
                        if (position != -1) {
                            Radio164297.this.seekBar.setProgress(position);
                            Radio164297.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio164297.this.seekBar.setProgress(position);
                            Radio164297.this.setTimeText("0:00");
                        }

                        // The next tick is scheduled only while playing, one second ahead; pausing
                        // or stopping ends the chain.
                        if (Radio164297.this.audioService.isPlaying()) {
                            Radio164297.this.seekBar.postDelayed(Radio164297.this.progressUpdater, 1000L);
                        }
                    } else {
                        int position = Radio164297.this.audioService.getPosition();
                        if (position != -1) {
                            Radio164297.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio164297.this.setTimeText("0:00");
                        }

                        if (Radio164297.this.audioService.isPlaying()) {
                            Radio164297.this.timeText.postDelayed(Radio164297.this.progressUpdater, 1000L);
                        }
                    }
                }

            }
        };
    }

    /**
     * Builds the share and "listening to" text for one item. A non-empty title gets an optional
     * "(artist, album, year)" suffix made of only the parts present; remote items also get their
     * URI appended. Without a title the URI alone is used. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)".
     */
    private String formatTrackLabel(AudioItem media) {
        String text = "";
        if (media != null) {
            String title = media.title;
            if (title != null && title.length() > 0) {
                String artist = media.artist;
                String album = media.album;
                String year = media.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is opened only when at least one of artist, album or year is
                // non-empty, and each later part is preceded by ", " only when something already
                // sits before it.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // For remote items the URI follows the text after one space, so a shared message
                // carries the stream address.
                if (media.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + media.uri;
                }

                text = title;
            } else {
                // With an empty or null title, the URI alone is used; when that is also empty, the
                // text stays "".
                String url = media.uri;
                if (url != null && url.length() > 0) {
                    text = media.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string, even when the text is empty.
        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Second step of the ringtone chain. It records the pending request, then takes one of three
     * paths. If the permission is already granted, the service starts at once. If a rationale is
     * due, a confirm dialog comes first. Otherwise the system prompt is shown, and its answer goes
     * to onRequestPermissionsResult. Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int itemPosition) {
        this.pendingRequestCode = requestCode;
        this.pendingItemPosition = itemPosition;
        // checkSelfPermission returns 0 (PackageManager.PERMISSION_GRANTED) when the permission is
        // held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE,
                        // because showConfirmDialog routes both buttons to this listener. Only OK
                        // goes on to the system prompt, reusing the stored request code.
                        switch (which) {
                            case -2:
                                Radio164297.this.pendingRequestCode = -1;
                                Radio164297.this.pendingItemPosition = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio164297.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio164297.this.pendingRequestCode);
                                break;
                            default:
                                Radio164297.this.pendingRequestCode = -1;
                                Radio164297.this.pendingItemPosition = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio164297.this.pendingRequestCode = -1;
                        Radio164297.this.pendingItemPosition = -1;
                    }
                });
            } else {
                // The answer arrives asynchronously in onRequestPermissionsResult, which reads the
                // row from pendingItemPosition, so the fields set above must stay until then.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // The permission is already held, so the request code is turned directly into a
            // ringtone type: 1 gives 1, 2 gives 2, and 3 gives 4. These are the values
            // getRingtoneTypeName accepts.
            switch (requestCode) {
                case 1:
                    this.startSetRingtoneService(itemPosition, 1);
                    break;
                case 2:
                    this.startSetRingtoneService(itemPosition, 2);
                    break;
                case 3:
                    this.startSetRingtoneService(itemPosition, 4);
                    break;
                default:
                    break;
            }

            // No callback follows the direct path, so the pending pair is cleared here.
            this.pendingRequestCode = -1;
            this.pendingItemPosition = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second one makes the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.renmelin.maneledemanele.Radio164297.PlaylistManager.action.LOAD", null, this, Radio164297_PlaylistManager.class);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", "Radio164297_playlist.json");
        // Callers pass 86400000 (24 hours) normally, and 0 from onCreate when a track-info dialog
        // is showing or being restored.
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the track-info fields from a metadata result and shows dialog 2. All UI work is posted
     * to the handler, which was created in the constructor on the activity's thread, so it is safe
     * to call from a task callback.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo) {
        // Cleared first, so that the progress dialog's cancel listener and any late handler find
        // nothing pending.
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            // removeDialog(3) drops the progress dialog entirely, so the next showDialog(3) builds
            // a fresh one.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio164297.this.removeDialog(3);
                    String shoutcastInfoText;
                    // The stream section is built only for real info. The no-fetch path in
                    // onPrepareDialog passes exactly the object ShoutcastInfo.empty() returns, and
                    // that compares equal by reference here.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        Radio164297.this.trackInfoTitle = shoutcastInfo.getSongTitle();
                        // When the stream reports a song title, it follows the track title after a
                        // blank line; otherwise only the track title is used.
                        if (Radio164297.this.trackInfoTitle.length() > 0) {
                            Radio164297.this.trackInfoTitle = track.title + lineSeparator + lineSeparator + Radio164297.this.trackInfoTitle;
                        } else {
                            Radio164297.this.trackInfoTitle = track.title;
                        }

                        // Any non-zero status shows the online string, and zero shows offline.
                        if (shoutcastInfo.status != 0) {
                            shoutcastInfoText = Radio164297.this.getString(R.string.metadata_status_online);
                        } else {
                            shoutcastInfoText = Radio164297.this.getString(R.string.metadata_status_offline);
                        }

                        shoutcastInfoText = shoutcastInfoText + lineSeparator;
                        // Each statistic goes on its own line, in the order listeners, peak, max
                        // and bitrate; bitrate has no trailing separator.
                        shoutcastInfoText = shoutcastInfoText + Radio164297.this.getString(R.string.metadata_current_listeners, new Object[]{shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners});
                        shoutcastInfoText = shoutcastInfoText + lineSeparator;
                        shoutcastInfoText = shoutcastInfoText + Radio164297.this.getString(R.string.metadata_peak_listeners, new Object[]{shoutcastInfo.peakListeners});
                        shoutcastInfoText = shoutcastInfoText + lineSeparator;
                        shoutcastInfoText = shoutcastInfoText + Radio164297.this.getString(R.string.metadata_max_listeners, new Object[]{shoutcastInfo.maxListeners});
                        shoutcastInfoText = shoutcastInfoText + lineSeparator;
                        shoutcastInfoText = shoutcastInfoText + Radio164297.this.getString(R.string.metadata_bitrate, new Object[]{shoutcastInfo.bitrate});
                    } else {
                        Radio164297.this.trackInfoTitle = track.title;
                        shoutcastInfoText = "";
                    }

                    // Artist, album and year are blanked for this path, so onPrepareDialog hides
                    // those sections; the scroll offset restarts at the top.
                    Radio164297.this.trackInfoShoutcast = shoutcastInfoText;
                    Radio164297.this.trackInfoArtist = "";
                    Radio164297.this.trackInfoAlbum = "";
                    Radio164297.this.trackInfoYear = "";
                    Radio164297.this.trackInfoDescription = track.description;
                    Radio164297.this.trackInfoScrollY = 0;
                    Radio164297.this.showingTrackInfo = true;
                    Radio164297.this.showDialog(2);
                    Radio164297.this.hasNewBadUrl(track.uri);
                }
            });
        }

    }

    /**
     * Stores the order in three places: this screen's list, the service's list (which may be a
     * different object), and the app preferences under "PLAYLIST_MODE". getPlaybackOrder reads the
     * preference first, so it wins on later reads.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder mode, String message) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = mode;
        }

        // The service's list is updated separately because it may not be the same instance as
        // this.playlist.
        Playlist currentList = null;
        if (this.audioService != null) {
            currentList = this.audioService.getPlaylist();
        }

        if (currentList != null) {
            currentList.playbackOrder = mode;
        }

        // The enum is stored by name() so that getPlaybackOrder can restore it with valueOf.
        // commit() writes synchronously, before the toast is shown.
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Same pattern as setPlaybackOrder for the repeat mode, stored under "REPEAT_MODE". The
     * service is told through its setter and not only through the list object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is updated first, then the local list; the preference is what getRepeatMode
        // hands to reloaded playlists.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Shows a confirm dialog whose OK and Cancel buttons share one listener, told apart by the
     * which argument. The cancel listener covers dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // Both buttons get the same listener, so callers must switch on which.
        android.support.v7.app.AlertDialog.Builder builder = (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(prompt).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick);
        builder.setOnCancelListener(onCancel);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows exactly one of play or pause. Pause appears only when the service is playing and the
     * playlist it plays is this screen's list. Example: another screen's list playing leaves play
     * visible here.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean playing = false;
        // isPlaying from the caller is combined with isPlayingPlaylist, so a service busy with
        // another list never flips these buttons.
        if (isPlaying && this.isPlayingPlaylist()) {
            playing = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only for a non-null URL that differs from lastBadUrl. A null URL never triggers a
     * fetch.
     */
    private boolean hasNewBadUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * First step of the ringtone chain on API 23 and later, where WRITE_SETTINGS needs the system
     * settings screen. OK opens that screen with request code 50, and onActivityResult continues
     * with the storage step. Any other answer clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemPosition) {
        this.pendingRequestCode = requestCode;
        this.pendingItemPosition = itemPosition;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio164297.this.pendingRequestCode = -1;
                        Radio164297.this.pendingItemPosition = -1;
                        break;
                    case -1:
                        // Opens the per-app write-settings page for this package; the user's
                        // choice is not in the result code, so onActivityResult checks
                        // Settings.System.canWrite instead.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.renmelin.maneledemanele"));
                        Radio164297.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio164297.this.pendingRequestCode = -1;
                        Radio164297.this.pendingItemPosition = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio164297.this.pendingRequestCode = -1;
                Radio164297.this.pendingItemPosition = -1;
            }
        });
    }

    /**
     * Reuses one Toast instance, so a new message replaces the one on screen instead of queueing
     * behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created with an empty text once and then reused, with setText supplying each
            // message.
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
     * Finds the time label lazily and keeps it; the call does nothing when the layout has no such
     * view.
     */
    private void setTimeText(String text) {
        if (this.timeText == null) {
            this.timeText = (TextView) findViewById(R.id.time_current);
        }

        if (this.timeText != null) {
            this.timeText.setText(text);
        }

    }

    /**
     * -1 asks for the toolbar theme's text colour. When no toolbar theme attribute resolves,
     * controlColor keeps its previous value. Any other value is used directly, as when
     * onToolbarSwatchReady passes the swatch accent colour.
     */
    private void applyThemeColor(int color) {
        // onCreate passes -1 so the controls match the theme until a toolbar swatch arrives.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                this.controlColor = ThemeUtils.getTextColor(themeContext);
                color = this.controlColor;
            }
        } else {
            this.controlColor = color;
        }

        // The tint starts equal to the control colour and is replaced by the theme's accent colour
        // when a toolbar theme exists.
        this.controlTint = this.controlColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, themeId);
            this.controlTint = ThemeUtils.getAccentColor(themeContext, this.controlColor);
        }

        // SRC_IN replaces each icon's pixels with the control colour while keeping their shape.
        // Each view is looked up again and skipped when it is missing.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label = (TextView) this.findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(this.controlColor);
        }

        label = (TextView) this.findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(this.controlColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Final step of the ringtone chain. The checks run in order and each failure ends with its own
     * long toast: external storage mounted, a playlist present, a valid index, an item that is not
     * a live stream, and telephony present for type 1. On success, SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void startSetRingtoneService(int itemPosition, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(externalStorageState)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemPosition)) {
                    item = this.playlist.getItem(itemPosition);
                }

                if (item != null) {
                    // Live streams have no file to copy, so every ringtone type refuses them.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item goes in as an extra, so AudioItem must be Parcelable or
                        // Serializable. The folder tells the service where the playlist's assets
                        // live.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Stores the text in statusText before touching the view, so the value survives even when no
     * title view exists and can be saved in the Bundle.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleText == null) {
            this.titleText = (TextView) findViewById(R.id.track_title);
        }

        if (this.titleText != null) {
            this.titleText.setText(text);
        }

    }

    /**
     * Makes the playlist current at the index, hands it to the service and sends a play request
     * with TRACK_INDEX. It binds first when not yet bound; otherwise the UI is refreshed at once.
     * The item comes from the adapter, so recyclerView must already exist.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // A missing adapter or item means nothing is played, though the playlist index has already
        // moved.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", position);
            this.startService(serviceIntent);
            // Clearing the cached title view makes updateNowPlaying set the title again, because
            // it writes the title only while titleText is null.
            this.titleText = null;
            // serviceStarting is raised so that onStart does not bind a second time before the
            // connection callback runs; on connect, the callback refreshes the UI.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(serviceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlaying();
            }
        }

    }

    /**
     * Turns a ringtone type into its display name: 1 is ringtone, 2 is notification sound and 4 is
     * alarm sound.
     */
    private String getRingtoneTypeName(int type) {
        int resource;
        switch (type) {
            case 1:
                resource = R.string.ringtone;
                break;
            case 2:
                resource = R.string.notification_sound;
                break;
            case 4:
                resource = R.string.alarm_sound;
                break;
            default:
                // Any other type throws; every caller in this class passes only 1, 2 or 4.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resource);
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays through the playlist manager. A seed
     * playlist with folder, order and id but no tracks is stored as the manager's current list.
     * The intent carries the resource array ids the manager reads the tracks from, and asks it to
     * save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an expanding error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renmelin.maneledemanele.Radio164297.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio164297_PlaylistManager.class);
        // The seed gets no addTracks call, unlike the direct build in onCreate; the tracks come
        // from the array ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio164297/radio_playlist_573129_389039_164297";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = this.getPlaybackOrder();
        // Repeat starts OFF here; PlaylistManagerReceiver applies the stored repeat mode once the
        // expanded list arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Playlist seed = expander.build();
        Radio164297_PlaylistManager.setCurrentPlaylist(seed);
        // Four parallel arrays: files, titles, descriptions and track types. They are expected to
        // line up index by index.
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID", R.array.Radio164297_track_files);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio164297_track_titles);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio164297_track_descriptions);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio164297_track_types);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", "Radio164297_playlist.json");
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner is shown after the service is started; if the menu does not exist yet,
        // progressPending defers it.
        this.showRefreshAction();
    }

    /**
     * Attaches the current playlist to the list and restores the saved scroll position. The first
     * call creates the adapter with this screen as all three callbacks, and later calls swap the
     * playlist in. When the service is bound, pending auto-play runs once, with the same rule as
     * the connection callback.
     */
    private void refreshTrackList() {
        if (this.recyclerView != null) {
            // An existing adapter keeps its row layout and only receives the new playlist.
            if (this.recyclerView.getAdapter() != null) {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            } else {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio164297));
            }

            // The scroll index lives in the activity-private preferences, written by
            // savePlaybackPosition; 0 is used when none was saved.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int top = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(top);
                }
            }

            // When the service is not bound yet, both auto-play fields are left untouched, so the
            // connection callback can consume them later.
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist;
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrackAt(0);
                    }
                } else {
                    // Nothing is pending, so the method returns without clearing autoPlayPending.
                    return;
                }

                this.autoPlayPending = false;
            }

        }
    }

    /**
     * One preferences file, shared by name, holds PLAYLIST_MODE and REPEAT_MODE; the list scroll
     * position uses getPreferences instead.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.renmelin.maneledemanele.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the playback order: first the stored preference, then this screen's playlist, then
     * the service, and finally SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder mode = null;
        SharedPreferences prefs = this.getAppPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException when the stored name is not a PlaybackOrder
        // constant.
        if (storedMode != null) {
            mode = Playlist.PlaybackOrder.valueOf(storedMode);
        }

        // Reached only when nothing was stored; the playlist's own order can still be null and is
        // returned as it is.
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playbackOrder;
            } else if (this.audioService != null) {
                mode = this.audioService.getPlaybackOrder();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reads only the stored preference, falling back to OFF; the playlist's current repeat mode is
     * not consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getAppPreferences();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Saves the list scroll position for refreshTrackList, together with the playlist state and
     * current index. It runs on every pause and before a manual refresh.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list or a row taller than the
            // screen, so 0 is stored instead.
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        // State is stored by name; the current index may be -1 when nothing is
                        // selected.
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * True only when the service is bound and holds a list equal to this screen's. Most UI updates
     * are gated on this check, so a service playing another screen's list leaves this screen's
     * controls alone.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so only newer releases need
     * Settings.System.canWrite.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Returns true when the telephony manager is missing, and otherwise true only for a phone type
     * other than 0 (TelephonyManager.PHONE_TYPE_NONE).
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing manager counts as having telephony, so the ringtone entry stays available in
        // that case.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view as a progress indicator when the menu exists.
     * Otherwise it remembers the request in progressPending, so that onCreateOptionsMenu can start
     * it.
     */
    private void showRefreshAction() {
        boolean pending = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }

        this.progressPending = pending;
    }

    /**
     * Collapses the progress view and clears any deferred request, so a later menu rebuild does
     * not restart it.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressPending = false;
    }

    /**
     * Refreshes the title, the time and the play/pause buttons from the service, but only for this
     * screen's list. When the service is playing, the one-second progress ticker is started as
     * well.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                // The title is written only while no title view is cached, which holds right after
                // onStop or playTrackAt cleared the field.
                if (this.titleText == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                // Starts the ticker chain one second from now; progressUpdater keeps it going
                // while playback continues.
                if (this.audioService.isPlaying() && this.timeText != null) {
                    this.timeText.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updateControlButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Asks the playlist manager to save this screen's playlist to its JSON file. The playlist is
     * handed over through the manager's static current list, so it must be set before the service
     * starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.renmelin.maneledemanele.Radio164297.PlaylistManager.action.SAVE", null, this, Radio164297_PlaylistManager.class);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", "Radio164297_playlist.json");
        // Must come before startService, because the save action writes whatever list the manager
        // holds as current.
        Radio164297_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands the reloaded playlist to the audio service, keeping the current track position when it is the same list.
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        // Does nothing until the service is bound and a playlist is given. If the service holds an
        // unrelated list that is neither equal to ours nor to the update, the method returns and
        // leaves the service alone. Otherwise the track index and the playback state are carried
        // over before the hand-over.
        if (this.audioService != null && updatedPlaylist != null) {
            Playlist existingPlaylist = this.audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.checkState();
                // At the call sites, this.playlist is already the updated list, so a match means
                // the service is on it and no index recovery is needed.
                if (!existingPlaylist.matches(this.playlist)) {
                    if (!existingPlaylist.isSameAs(updatedPlaylist)) {
                        return;
                    }

                    // The service's old index is kept when it still points at the item being
                    // played.
                    int index = existingPlaylist.getCurrentIndex();
                    // Example: the service is at index 3, but after a reload index 3 holds a
                    // different item. The item is then searched for in the new list, first as an
                    // object and then by URI, and -1 results when neither search finds it.
                    if (index == -1 || !AudioItem.areSame(existingPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = updatedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = updatedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (updatedPlaylist.isValidIndex(index)) {
                        updatedPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's current playback state, so that UI checks on
                // the list match what is really playing.
                updatedPlaylist.state = this.audioService.getState();
            }

            this.audioService.setPlaylist(updatedPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION for a row being removed, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrackAt(position);
    }

    /**
     * Builds a row's context menu. The row position goes into every item's id and the action into
     * the group id, for onContextItemSelected to decode. Invalid positions produce an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Group 6 is the track-info action, added only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, the same rule startSetRingtoneService
            // enforces for type 1.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Title and type reported to the base activity's analytics hooks.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio164297_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared theme helper with the "material" theme name.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is ignored and the permission is checked directly. On success, the chain
     * continues with the storage step using the stored pair; otherwise the pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSystemSettings()) {
                // Both values must still be set; a cleared pair means the request was abandoned,
                // so nothing follows.
                if (this.pendingRequestCode != -1 && this.pendingItemPosition != -1) {
                    this.requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingItemPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop send service actions. Prev and next go to
     * the service when it is on this list, and otherwise only move the local index. Shuffle
     * toggles the stored order, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Plays from the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service is on another list, the selection moves locally and the rows
                // are redrawn without starting playback.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored preference, so it flips whatever order was last
                // saved.
                if (this.getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    this.setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The cycle starts from the playlist's own mode, falling back to OFF when there is
                // no playlist or no mode.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * Decodes a context-menu choice: the item id is the row position and the group id is the
     * action. Groups 1 to 4 and 6 come from onCreateItemContextMenu. Groups 11 to 19 start or
     * cancel downloads, play, pause, stop, reset progress and delete the cache. Unknown groups and
     * group 0 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        // An id of -1 carries no row, so the base class handles the item.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            switch (menuItem.getGroupId()) {
                case 0:
                default:
                    return super.onContextItemSelected(menuItem);
                case 1:
                    // Ringtone-type actions check the matching flag again, then choose the
                    // WRITE_SETTINGS path or the storage permission path. The position passed here
                    // becomes pendingItemPosition.
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSystemSettings()) {
                            this.requestStoragePermissionAndSet(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSystemSettings()) {
                            this.requestStoragePermissionAndSet(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSystemSettings()) {
                            this.requestStoragePermissionAndSet(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                // Share builds its text from formatTrackLabel, falling back to the app name, and
                // starts a plain-text SEND intent.
                case 4:
                    if (this.shareAllowed) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(position);
                            if (track != null) {
                                String shareText = this.formatTrackLabel(track);
                                // Only an empty string triggers the app-name fallback.
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.accentColor)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    return true;
                // Records the row's track and opens progress dialog 3; onPrepareDialog then starts
                // the fetch that matches the track's kind.
                case 6:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            track.source.isLiveStream();
                            this.pendingTrack = track;
                            this.showDialog(3);
                        }
                    }
                    return true;
                // Both groups play the row; break leaves the switch and reaches the final return
                // true.
                case 14:
                case 15:
                    this.playTrackAt(position);
                    break;
                // Pause applies only when the service is on this list and the row is the current
                // track; otherwise the choice is consumed without effect.
                case 16:
                    boolean valid = false;
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        valid = true;
                    }

                    if (valid) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                case 17:
                    valid = false;
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        valid = true;
                    }

                    if (valid) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                // Resets the saved playback progress of a row. For the service's current track,
                // the service's position is reset too; for any other row, only the cache service's
                // stored progress is zeroed. The rows are redrawn only when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        valid = false;
                        // Without a bound cache service, the current-track branch still resets the
                        // service position.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.resetPosition();
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getTrackUri(position), 0);
                            }
                            valid = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getTrackUri(position), 0);
                            valid = true;
                        }

                        if (valid) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the row's cached file directly through the bound cache service, or else
                // through a DELETE intent to AudioCacheService.
                case 19:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            // Both branches identify the cache entry by the track URI.
                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(track.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", track.uri);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                // Download-then-play for cacheable, non-stream rows. A PendingIntent wraps a play
                // intent for this row, which itself carries a nested PendingIntent to reload the
                // playlist; the cache service receives both with the download request.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // NotificationIds.nextId, because PendingIntents with equal intents
                            // and equal request codes are shared by the system, which would mix up
                            // separate downloads.
                            int requestCode = NotificationIds.nextId();
                            Intent autoPlayIntent = createPlayIntent(position, this.playlist, item.title);
                            Intent loadIntent = Radio164297_PlaylistManager.createLoadIntent(this, "Radio164297_playlist.json");
                            // The nested load intent lets the play request carry the means to
                            // reload this screen's playlist file.
                            autoPlayIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(cacheIntent);
                                }
                                // Leaves the switch only on success. A null PendingIntent falls
                                // through to the error toast.
                                break;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                // Plain download without autoplay, for the same kinds of rows as group 11.
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs a bound cache service; without one, the choice does nothing.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
            }

            return true;
        }
    }

    /**
     * Sets up the screen in a fixed order. Controls are inflated and wired, the list is created,
     * saved state is restored, and the auto-play intent is read. The playlist is then loaded or
     * built, and finally the volume stream, ad, rotation and colours are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio164297_activity_title);
        // The controls live in a ViewStub that is inflated with the radio_controls layout; when
        // inflation yields nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id it has in its own layout.
            musicControls.setInflatedId(-1);
            View controlLayout = musicControls.inflate();
            if (controlLayout == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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

        // The layout must contain R.id.recycler: no null check follows, and playTrackAt and the
        // receivers use recyclerView directly.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The accent colour is fetched only while it is still at its -1 default.
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAccentColor(this);
        }

        boolean showTrackInfo = false;
        // Restores the track-info texts, the status text and the menu flags. A restored
        // pendingTrack means a fetch was under way, so it is treated like a showing dialog.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null pendingTrack sets showTrackInfo, which makes the playlist load below use
            // a maximum age of 0.
            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                showTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status text is put back into the title at once.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh creation, so a rotation does not
            // replay a track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A notification launch brings the user back to existing playback, so track 0 is not
        // auto-played.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded from its JSON file, and a
        // fixed one is built here from resource arrays and shown at once. When the manager is
        // busy, its broadcast will deliver the list once onStart has registered the receiver.
        if (!Radio164297_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio164297_track_types, R.array.Radio164297_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours; 0 is passed while a track-info dialog is showing or
                // being restored.
                this.loadPlaylist(!this.showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                // The non-expandable path builds the list synchronously, folder and tracks
                // included, and needs no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio164297/radio_playlist_573129_389039_164297";
                expander = expander.addTracks(this, R.array.Radio164297_track_files, R.array.Radio164297_track_titles, R.array.Radio164297_track_descriptions, R.array.Radio164297_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playbackOrder = this.getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshTrackList();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start; after
            // recreation, the restored values are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio164297_track_types, R.array.Radio164297_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Radio164297_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        // The display rotation is read once here.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // Passing -1 uses the toolbar theme colour until onToolbarSwatchReady supplies a swatch.
        this.applyThemeColor(-1);
    }

    /**
     * Creates the managed dialogs: id 2 is the track-info dialog and id 3 is the indeterminate
     * progress dialog. Their contents are set in onPrepareDialog, which runs on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView, so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset. OK and cancel both clear
            // showingTrackInfo.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio164297.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio164297.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            // Cancelling the progress dialog abandons the running fetch.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task runs. Nulling trackInfoTask and pendingTrack
                        // makes a late result return early, and removeDialog discards the dialog,
                        // so the next showDialog(3) builds a fresh one.
                        if (Radio164297.this.trackInfoTask != null) {
                            Radio164297.this.trackInfoTask.cancel(true);
                            Radio164297.this.trackInfoTask = null;
                            Radio164297.this.pendingTrack = null;
                            Radio164297.this.removeDialog(3);
                        }

                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu. The share item is shown as an action or removed, and the refresh
     * item is kept only when refreshNeeded is set. A deferred spinner request is replayed once the
     * refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, optionsMenu);
        MenuItem shareActionItem;
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always sits in the toolbar.
        if (this.shareMenuVisible) {
            shareActionItem = optionsMenu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(2);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(2);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        // The refresh item is kept for the spinner; otherwise it is removed and the reference
        // cleared, so show and hide become no-ops.
        if (this.refreshNeeded) {
            this.refreshItem = optionsMenu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class's own overload, which builds the rest of
        // the menu.
        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any metadata fetch and clears the pending track, so late results return early; the
     * service reference is dropped as well.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        // Cleared even without a task, so that onSaveInstanceState cannot parcel a stale track
        // during teardown.
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options items. Items left unhandled, including the shuffle items after they are
     * stored, are passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem optionsItem) {
        boolean handled = true;
        int id = optionsItem.getItemId();
        switch (id) {
            // This screen never tracks a current track for this item, so it always answers with
            // the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                this.savePlaybackPosition();
                this.expandPlaylist();
                break;
            case R.id.repeat_mode_all:
                // Each repeat item needs a playlist; without one, the item falls through to the
                // base class.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // Share prefers the service's now-playing text, with the stream URI added for remote
            // items. It falls back to the playlist's current item, and then to the app name.
            case R.id.share:
                String status = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it leaves the status
                    // empty.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        status = this.getString(R.string.listening_to, new Object[]{title});
                    }

                    AudioItem track = this.audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }

                        status = status + track.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no current track and this list has a
                    // selection.
                    AudioItem track = this.playlist.getCurrentItem();
                    status = this.formatTrackLabel(track);
                }

                String shareText = status;
                // An empty status is replaced by a "listening to" line that names the app.
                if (status.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.accentColor)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                break;
            // The shuffle items store the order but report unhandled, so the base class also sees
            // them.
            case R.id.shuffle_mode_off:
                this.setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(optionsItem)) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Saves the scroll position on every pause, and clears the retain flag set by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Runs after super.onPause, while layoutManager still holds the current scroll state.
        this.savePlaybackPosition();
        this.retainingInstance = false;
    }

    /**
     * For id 2, fills each dialog section from the stored fields. For id 3, starts the metadata
     * fetch that matches the pending track: stream metadata for live streams, an asset task for
     * bundled files, and a stream-info task for other URIs. With no pending track, the progress
     * dialog is closed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String title;
        switch (id) {
            case 2:
                // Each section has a heading, a divider line and a text. All three are shown when
                // the text is non-empty and set to GONE otherwise, so empty fields leave no gaps.
                // Example: a blank year hides year_heading, year_line and year_text.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView label = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (label != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            title = this.trackInfoTitle;
                        } else {
                            title = this.getString(R.string.track_has_no_title);
                        }

                        label.setText(title);
                    }

                    // The view references are reused for each later section, and each is looked up
                    // again inside trackInfoView.
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll restore is posted, so that it runs after the dialog's
                            // views have been laid out with the description text.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Radio164297.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Prepares the progress dialog by starting the matching fetch. Results come back
            // through TrackInfoHandler.onResult, and every handler first checks trackInfoTask to
            // ignore cancelled work.
            case 3:
                if (this.pendingTrack != null) {
                    // Live streams go to MetadataFetchTask with the stream URI; other items use
                    // their own tags.
                    if (this.pendingTrack.source.isLiveStream()) {
                        // Live streams fetch metadata only for a URL that differs from
                        // lastBadUrl. Otherwise the dialog opens with no stream section.
                        if (this.hasNewBadUrl(this.pendingTrack.uri)) {
                            // Held in a final local so the anonymous handler still has the track
                            // after pendingTrack is cleared.
                            final AudioItem keepPendingTrack = this.pendingTrack;
                            this.pendingTrack = keepPendingTrack;
                            TrackInfoHandler handler = new TrackInfoHandler() {
                                @Override
                                public void onResult(int responseCode, ShoutcastInfo shoutcastInfo) {
                                    // A null task means the progress dialog was cancelled or the
                                    // screen destroyed, so the result is dropped.
                                    if (Radio164297.this.trackInfoTask != null) {
                                        Radio164297.this.trackInfoTask = null;
                                        if (Radio164297.this.pendingTrack == null) {
                                            return;
                                        }

                                        // Here pendingTrack is cleared before the fallback is
                                        // posted; the non-stream handler clears it inside its
                                        // runnable instead.
                                        Radio164297.this.pendingTrack = null;
                                        if (Radio164297.this.handler == null) {
                                            return;
                                        }

                                        // 1 is the success code. On any other code, the dialog
                                        // shows only the track's own title and description. Code 2
                                        // also clears lastBadUrl.
                                        if (responseCode != 1) {
                                            Radio164297.this.removeDialog(3);
                                            Radio164297.this.trackInfoTitle = keepPendingTrack.title;
                                            Radio164297.this.trackInfoShoutcast = null;
                                            Radio164297.this.trackInfoArtist = "";
                                            Radio164297.this.trackInfoAlbum = "";
                                            Radio164297.this.trackInfoYear = "";
                                            Radio164297.this.trackInfoDescription = keepPendingTrack.description;
                                            Radio164297.this.showingTrackInfo = true;
                                            if (responseCode == 2) {
                                                Radio164297.this.lastBadUrl = null;
                                            }

                                            Radio164297.this.handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Radio164297.this.showDialog(2);
                                                }
                                            });
                                        } else {
                                            Radio164297.this.showTrackInfo(keepPendingTrack, shoutcastInfo);
                                        }

                                    }
                                }
                            };
                            // The task is stored before execute, so that cancelling the progress
                            // dialog can reach it.
                            MetadataFetchTask task = new MetadataFetchTask(handler);
                            this.trackInfoTask = task;
                            task.execute(new String[]{keepPendingTrack.uri});
                        } else {
                            this.showTrackInfo(this.pendingTrack, ShoutcastInfo.empty());
                        }
                    } else {
                        // Non-stream items read their tags either from the bundled asset or from
                        // the URI; the shared handler below serves both tasks.
                        final AudioItem keepPendingTrack = this.pendingTrack;
                        this.pendingTrack = keepPendingTrack;
                        TrackInfoHandler handler = new TrackInfoHandler() {
                            @Override
                            public void onResult(int responseCode, ShoutcastInfo shoutcastInfo) {
                                // Same cancellation guard as the stream handler. Success goes to
                                // showTrackInfo; any other code shows the item's own title,
                                // artist, album, year and description.
                                if (Radio164297.this.trackInfoTask != null) {
                                    Radio164297.this.trackInfoTask = null;
                                    if (Radio164297.this.pendingTrack == null) {
                                        return;
                                    }

                                    if (Radio164297.this.handler == null) {
                                        return;
                                    }

                                    // 1 is the success code used by both handlers.
                                    if (responseCode == 1) {
                                        Radio164297.this.showTrackInfo(keepPendingTrack, shoutcastInfo);
                                        return;
                                    }

                                    // The fallback is posted; if pendingTrack was cleared by then,
                                    // only the progress dialog is removed.
                                    Radio164297.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (Radio164297.this.pendingTrack == null) {
                                                Radio164297.this.removeDialog(3);
                                            } else {
                                                Radio164297.this.removeDialog(3);
                                                Radio164297.this.pendingTrack = null;
                                                Radio164297.this.trackInfoTitle = keepPendingTrack.title;
                                                Radio164297.this.trackInfoShoutcast = null;
                                                Radio164297.this.trackInfoArtist = keepPendingTrack.artist;
                                                if (Radio164297.this.trackInfoArtist == null) {
                                                    Radio164297.this.trackInfoArtist = "";
                                                }

                                                Radio164297.this.trackInfoAlbum = keepPendingTrack.album;
                                                if (Radio164297.this.trackInfoAlbum == null) {
                                                    Radio164297.this.trackInfoAlbum = "";
                                                }

                                                Radio164297.this.trackInfoYear = keepPendingTrack.year;
                                                if (Radio164297.this.trackInfoYear == null) {
                                                    Radio164297.this.trackInfoYear = "";
                                                }

                                                Radio164297.this.trackInfoDescription = keepPendingTrack.description;
                                                Radio164297.this.showingTrackInfo = true;
                                                Radio164297.this.showDialog(2);
                                            }

                                        }
                                    });
                                }

                            }
                        };
                        // Asset items are read from the APK through an AssetFileDescriptor; other
                        // items are passed to StreamInfoTask by URI.
                        if (keepPendingTrack.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(handler);
                            this.trackInfoTask = task;

                            try {
                                String path = keepPendingTrack.uri;
                                // The asset path is the playlist folder, a slash, and the item
                                // URI. Example: folder
                                // "Radio164297/radio_playlist_573129_389039_164297" and URI
                                // "a.mp3" give that folder followed by "/a.mp3". A null or empty
                                // folder leaves the URI as it is.
                                String folder = this.playlist != null ? this.playlist.folder : "Radio164297/radio_playlist_573129_389039_164297";
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a file descriptor; the catch then falls back to the
                                // item's own tags.
                                AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                // The runnable shows the item's own tags, unless pendingTrack no
                                // longer holds the item by then: then the progress dialog is closed.
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (Radio164297.this.pendingTrack == keepPendingTrack) {
                                                Radio164297.this.removeDialog(3);
                                                Radio164297.this.pendingTrack = null;
                                                Radio164297.this.trackInfoTitle = keepPendingTrack.title;
                                                Radio164297.this.trackInfoShoutcast = null;
                                                Radio164297.this.trackInfoArtist = keepPendingTrack.artist;
                                                if (Radio164297.this.trackInfoArtist == null) {
                                                    Radio164297.this.trackInfoArtist = "";
                                                }

                                                Radio164297.this.trackInfoAlbum = keepPendingTrack.album;
                                                if (Radio164297.this.trackInfoAlbum == null) {
                                                    Radio164297.this.trackInfoAlbum = "";
                                                }

                                                Radio164297.this.trackInfoYear = keepPendingTrack.year;
                                                if (Radio164297.this.trackInfoYear == null) {
                                                    Radio164297.this.trackInfoYear = "";
                                                }

                                                Radio164297.this.trackInfoDescription = keepPendingTrack.description;
                                                Radio164297.this.showingTrackInfo = true;
                                                Radio164297.this.showDialog(2);
                                            } else {
                                                Radio164297.this.removeDialog(3);
                                            }

                                        }
                                    });
                                }
                            }
                        } else {
                            // Any item that is neither a live stream nor an asset is probed by its
                            // URI.
                            StreamInfoTask task = new StreamInfoTask(handler);
                            this.trackInfoTask = task;
                            task.execute(new String[]{keepPendingTrack.uri});
                        }
                    }
                } else if (this.handler != null) {
                    // No track is pending, as after a cancel or a restore without one, so the
                    // progress dialog is closed on the next message loop.
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio164297.this.removeDialog(3);
                        }
                    });
                }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        return super.onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4. The row position comes from
     * pendingItemPosition. Pending state is cleared for every outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the prompt was interrupted; 0 is
                // PackageManager.PERMISSION_GRANTED.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.pendingItemPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.pendingItemPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.pendingItemPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingItemPosition = -1;
    }

    /**
     * When returning from the stopped state, an expandable playlist is reconciled with the
     * manager's status. EXPANDED re-runs the expansion and SAVED reloads the file with a one-day
     * maximum age; any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            // The status is read from the manager. Ad state is reset first, only for expandable
            // playlists.
            PlaylistStatus status = Radio164297_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * Marks that the framework is retaining state for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and status state that onCreate reads back. Managed dialogs are reshown by
     * the framework after recreation, and onPrepareDialog then relies on these fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending track is parcelled only while a fetch runs, and its presence tells onCreate to
        // restart it.
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing;
        // otherwise no value is written and onCreate defaults to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // The section texts are stored even when no dialog is open, and the restored values fill a
        // later dialog 2.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // The menu flags are saved so that a recreated screen can rebuild the refresh item and its
        // spinner.
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service and registers the audio, ringtone and playlist receivers, then
     * refreshes the UI. onStop reverses each step, so every start is paired with a stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackSource = PodcastPreferences.getPlayerType(this);
        // serviceStarting blocks a second bind while a bind from playTrackAt or an earlier start
        // is still waiting for its callback.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.renmelin.maneledemanele.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so registrations never double.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.maneledemanele.broadcast.STATE_CHANGED");
            filter.addAction("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED");
            filter.addAction("com.renmelin.maneledemanele.broadcast.TRACK_CHANGED");
            filter.addAction("com.renmelin.maneledemanele.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Radio164297.AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renmelin.maneledemanele.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio164297.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.maneledemanele.Radio164297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renmelin.maneledemanele.Radio164297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renmelin.maneledemanele.Radio164297.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renmelin.maneledemanele.Radio164297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renmelin.maneledemanele.Radio164297.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio164297.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Does nothing until the service is bound; the connection callback refreshes the UI again.
        this.updateNowPlaying();
    }

    /**
     * Saves an expandable playlist when the manager is idle, cancels the cache sync, unbinds the
     * service and unregisters the receivers. The cached views are dropped, so that they are looked
     * up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is saving or expanding, so that it does not
        // overlap that work.
        if (this.playlistExpandable && !Radio164297_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Clearing serviceStarting lets the next onStart bind again.
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // A null titleText makes updateNowPlaying write the title again after the next start.
        this.titleText = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Applies the colours picked from the toolbar. A toolbar colour other than -1 paints the
     * controls' background, and the accent colour goes to applyThemeColor, where -1 falls back to
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // Runs even when the toolbar colour is -1, so the controls are always recoloured.
        this.applyThemeColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout in which onCreate looks up the controls stub, the recycler and the ad
     * container.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the PLAY request for AudioService: track index, player type 3, the playlist id, and
     * the manager's action prefix. The title is added only when non-empty. Group 11 wraps it in
     * the PendingIntent that goes with the download.
     */
    private Intent createPlayIntent(int position, Playlist playlist, String title) {
        Intent intent = new Intent("com.renmelin.maneledemanele.audio.action.PLAY", null, this, AudioService.class);
        intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", position);
        intent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
        // Without a playlist, the id extra is omitted.
        if (playlist != null) {
            intent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX", Radio164297_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.renmelin.maneledemanele.extra.TITLE", title);
        }

        return intent;
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with the service's
     * playback state. It returns whether anything changed, and onPostExecute redraws the list only
     * for a true result from a task that was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Screen whose playlist, services and list this task reads. It must be set before execute,
         * because both callbacks dereference it without a check.
         */
        Radio164297 radio;

        /**
         * Runs on the UI thread; the Boolean result unboxes to decide whether to redraw.
         */
        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean result = (Boolean) resultObj;
            if (!this.isCancelled() && result && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Does nothing without both a playlist and a cache service. With the playback service, it
         * also updates playing, streaming, paused and stopped states; without it, only the file
         * checks run.
         */
        @Override
        protected final Object doInBackground(Object[] items) {
            boolean changed = false;
            // The two settings are read once per pass, so a change mid-pass takes effect on the
            // next pass.
            if (this.radio.playlist != null && this.radio.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioItem current;
                // The current item is known only when the service plays this list; otherwise
                // hasCurrent stays false and no row is marked as playing.
                if (this.radio.audioService != null) {
                    current = null;
                    boolean hasCurrent;
                    // AudioItem.empty() stands in as the current item for another list, and
                    // hasCurrent gates every use of it.
                    if (this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist())) {
                        hasCurrent = true;
                        current = this.radio.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                        hasCurrent = false;
                    }

                    int size = this.radio.playlist.size();

                    // Cancellation is checked before each row, so onStop's cancel ends the loop
                    // early.
                    for (int index = 0; index < size && !this.isCancelled(); ++index) {
                        AudioItem item = this.radio.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (this.radio.cacheService.containsItem(url)) {
                                CacheItem cacheItem = this.radio.cacheService.getCacheItem(url);
                                boolean fileExists = false;
                                // A record marked downloaded whose file cannot be confirmed is
                                // demoted. With caching disabled the file is never checked, so
                                // every downloaded record is demoted.
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && this.radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fullFilePath = this.radio.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(fullFilePath);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        this.radio.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The state says DOWNLOADED but the flag is false: the file
                                    // decides whether the flag is set or the state drops to NONE,
                                    // and either way counts as a change.
                                    if (cachingEnabled && this.radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fullFilePath = this.radio.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(fullFilePath);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        this.radio.cacheService.setDownloaded(url, true);
                                    } else {
                                        this.radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state read before the updates above drives the queue and
                                // stale-state checks.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows start downloading when auto-download is on, for
                                // cacheable, non-stream items only. Rows still marked PLAYING or
                                // STREAMING that are not the current item go back to STOPPED.
                                if (autoCacheEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        this.radio.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!hasCurrent || !isCurrent)) {
                                    this.radio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row's status follows the service: streaming or playing
                            // while playback runs, and paused while paused. A stopped service
                            // leaves the status unchanged.
                            boolean playing;
                            if (hasCurrent && isCurrent) {
                                playing = this.radio.audioService.isPlaying();
                                if (playing) {
                                    if (this.radio.audioService.isStreaming()) {
                                        this.radio.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.radio.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.radio.audioService.isPaused()) {
                                    this.radio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the downloaded-file checks run, with the
                    // same two rules as above.
                    int size = this.radio.playlist.size();

                    for (int index = 0; index < size && !this.isCancelled(); ++index) {
                        AudioItem item = this.radio.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (this.radio.cacheService.containsItem(url)) {
                                CacheItem cacheItem = this.radio.cacheService.getCacheItem(url);
                                boolean fileExists;
                                String fullFilePath;
                                if (cacheItem.downloaded) {
                                    fileExists = false;
                                    if (cachingEnabled && this.radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fullFilePath = this.radio.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(fullFilePath);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        this.radio.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if (cachingEnabled && this.radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fullFilePath = this.radio.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(fullFilePath);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        this.radio.cacheService.setDownloaded(url, true);
                                    } else {
                                        this.radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so that onPostExecute can read it from the Object-typed result.
            return new Boolean(changed);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renmelin.maneledemanele.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED install the manager's
     * current list. NOT_LOADED starts an expansion from resources. SAVED is ignored, and ERROR
     * hides the spinner only for expanding errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean keepPlaying;
            Playlist.RepeatMode repeatMode;
            Playlist.PlaybackOrder playbackOrder;
            Playlist updatedPlaylist;
            // Installs the loaded list with the stored repeat mode and order, syncs it with the
            // service and redraws. It then saves the list, re-hands it to the service when
            // appropriate, refreshes the now-playing UI, and resumes blinking if this list is
            // paused.
            if ("com.renmelin.maneledemanele.Radio164297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced, since the comparison is against the old
                // list. The service keeps the new list when it had none or was playing the old
                // one.
                keepPlaying = false;
                if (Radio164297.this.audioService != null && (Radio164297.this.audioService.getPlaylist() == null || Radio164297.this.audioService.getPlaylist().isSameAs(Radio164297.this.playlist))) {
                    keepPlaying = true;
                }

                repeatMode = Radio164297.this.getRepeatMode();
                playbackOrder = Radio164297.this.getPlaybackOrder();
                // The manager hands over the list through its static current playlist; when that
                // is null, nothing changes.
                updatedPlaylist = Radio164297_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    Radio164297.this.playlist = updatedPlaylist;
                    Radio164297.this.playlist.repeatMode = repeatMode;
                    Radio164297.this.playlist.playbackOrder = playbackOrder;
                    Radio164297.this.syncServicePlaylist(Radio164297.this.playlist);
                    Radio164297.this.refreshTrackList();
                    // The loaded list is written straight back through the manager, which writes
                    // the applied modes along with it.
                    Radio164297.this.savePlaylistFile();
                    if (keepPlaying) {
                        Radio164297.this.audioService.setPlaylist(Radio164297.this.playlist);
                        Radio164297.this.audioService.playerType = 3;
                    }

                    Radio164297.this.updateNowPlaying();
                    if (Radio164297.this.audioService != null && Radio164297.this.isPlayingPlaylist() && Radio164297.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio164297.this.blinker != null) {
                        Radio164297.this.blinker.start();
                    }
                }
            } else if ("com.renmelin.maneledemanele.Radio164297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is built from the resource arrays.
                Radio164297.this.expandPlaylist();
            } else {
                // Same installation as LOADED, without the save, since the expansion request
                // already asked the manager to save.
                if ("com.renmelin.maneledemanele.Radio164297.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    keepPlaying = false;
                    if (Radio164297.this.audioService != null && (Radio164297.this.audioService.getPlaylist() == null || Radio164297.this.audioService.getPlaylist().isSameAs(Radio164297.this.playlist))) {
                        keepPlaying = true;
                    }

                    repeatMode = Radio164297.this.getRepeatMode();
                    playbackOrder = Radio164297.this.getPlaybackOrder();
                    updatedPlaylist = Radio164297_PlaylistManager.getCurrentPlaylist();
                    if (updatedPlaylist != null) {
                        Radio164297.this.playlist = updatedPlaylist;
                        Radio164297.this.playlist.repeatMode = repeatMode;
                        Radio164297.this.playlist.playbackOrder = playbackOrder;
                        Radio164297.this.syncServicePlaylist(Radio164297.this.playlist);
                        Radio164297.this.refreshTrackList();
                        if (keepPlaying) {
                            Radio164297.this.audioService.setPlaylist(Radio164297.this.playlist);
                            Radio164297.this.audioService.playerType = 3;
                        }
                    }

                    // The spinner is hidden even when no list arrived, so the refresh action never
                    // stays spinning.
                    Radio164297.this.hideRefreshAction();
                } else if (!"com.renmelin.maneledemanele.Radio164297.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    // The STATUS extra holds a PlaylistStatus name; valueOf throws on an unknown
                    // name.
                    if ("com.renmelin.maneledemanele.Radio164297.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String statusText = intent.getStringExtra("com.renmelin.maneledemanele.PlaylistManager.extra.STATUS");
                        if (statusText != null) {
                            // Saving and loading errors are ignored here; only an expanding error
                            // stops the spinner.
                            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                            switch (playlistStatus) {
                                case ERROR_SAVING:
                                case ERROR_LOADING:
                                default:
                                    break;
                                case ERROR_EXPANDING:
                                    Radio164297.this.hideRefreshAction();
                                    break;
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Mirrors the playback service's broadcasts in the UI. Every broadcast is ignored unless the
     * service is on this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's list never change this screen.
            if (!Radio164297.this.isPlayingPlaylist()) {
                return;
            }

            // The STATE extra must name a PlaybackState constant, because valueOf throws on null
            // or on an unknown name. After the state is handled, the rows are redrawn so that each
            // row shows the new state.
            if ("com.renmelin.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renmelin.maneledemanele.extra.STATE");
                intent.getIntExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 0);
                // The player-type extra is read but not used.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the upcoming title and the pause button, stops blinking and
                    // zeroes the time, before any position arrives.
                    case Preparing:
                        if (Radio164297.this.audioService != null) {
                            Radio164297.this.setTrackTitle(Radio164297.this.audioService.getNowPlayingText());
                        }

                        Radio164297.this.updateControlButtons(true);
                        if (Radio164297.this.blinker != null && Radio164297.this.timeText != null) {
                            Radio164297.this.blinker.stop();
                            Radio164297.this.timeText.setVisibility(View.VISIBLE);
                        }

                        if (Radio164297.this.seekBar != null) {
                            Radio164297.this.seekBar.setProgress(0);
                        }

                        Radio164297.this.setTimeText("0:00");
                        break;
                    // Playing lets updateNowPlaying start the progress ticker and then makes sure
                    // the label is steady.
                    case Playing:
                        Radio164297.this.updateNowPlaying();
                        Radio164297.this.updateControlButtons(true);
                        if (Radio164297.this.blinker != null && Radio164297.this.timeText != null) {
                            Radio164297.this.blinker.stop();
                            Radio164297.this.timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused swaps back to the play button and starts the flashing label.
                    case Paused:
                        Radio164297.this.updateControlButtons(false);
                        if (Radio164297.this.blinker != null) {
                            Radio164297.this.blinker.start();
                        }
                        break;
                    // Stopped resets the seek bar and the time, shows play, stops blinking, and
                    // blanks the title unless it already shows the no_track placeholder.
                    case Stopped:
                        if (Radio164297.this.seekBar == null) {
                            Radio164297.this.seekBar = (SeekBar) Radio164297.this.findViewById(R.id.seekbar);
                        }

                        if (Radio164297.this.seekBar != null) {
                            Radio164297.this.seekBar.setProgress(0);
                        }

                        Radio164297.this.setTimeText("0:00");
                        Radio164297.this.updateControlButtons(false);
                        if (Radio164297.this.blinker != null && Radio164297.this.timeText != null) {
                            Radio164297.this.blinker.stop();
                            Radio164297.this.timeText.setVisibility(View.VISIBLE);
                        }

                        // The placeholder is kept, so a stopped screen with nothing loaded still
                        // says no track.
                        if (Radio164297.this.statusText != null && !Radio164297.this.statusText.equals(Radio164297.this.getString(R.string.no_track))) {
                            Radio164297.this.setTrackTitle("");
                        }
                        break;
                    default:
                }

                // Requires recyclerView to be set, which onCreate does before any receiver is
                // registered.
                RecyclerView.Adapter adapter = Radio164297.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String text;
                // The SEEK_POSITION extra defaults to 0; the seek bar is updated only when it is
                // cached.
                if ("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;
                    if (Radio164297.this.seekBar != null) {
                        position = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
                        Radio164297.this.seekBar.setProgress(position);
                        Radio164297.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
                        Radio164297.this.setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no_track string.
                    text = intent.getStringExtra("com.renmelin.maneledemanele.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        // After a stop, real title text is blanked while a real title is shown.
                        // Example: stopped with "Song A" displayed, a new "Song B" text sets the
                        // title to "".
                        if (Radio164297.this.audioService != null && Radio164297.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio164297.this.statusText != null && !Radio164297.this.statusText.equals(Radio164297.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Radio164297.this.getString(R.string.no_track);
                    }

                    Radio164297.this.setTrackTitle(text);
                } else if ("com.renmelin.maneledemanele.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.renmelin.maneledemanele.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a null message leaves the title as it
                    // was.
                    text = intent.getStringExtra("com.renmelin.maneledemanele.extra.ERROR_MESSAGE");
                    if (text != null) {
                        Radio164297.this.setTrackTitle(text);
                    }

                }
            }
        }
    }
}
