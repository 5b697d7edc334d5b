/*
 * Shows a list of radio tracks defined by resource arrays and plays them through a bound
 * AudioService. On first creation the list is either built straight from the arrays or, when it
 * needs expanding, requested from Radio164304_PlaylistManager, which loads or expands a JSON file
 * and answers by local broadcast to PlaylistManagerReceiver. That receiver installs the list,
 * reconciles it with the service's own list and redraws the RecyclerView. Buttons and context-menu
 * entries send action intents to the service, and AudioServiceReceiver mirrors the service's state
 * back into the buttons, title, time text and blinker. onStart must bind and register the
 * receivers, and onStop undoes that and saves the list; the pending permission fields carry a
 * ringtone request across dialogs, the permission callback and the settings screen.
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

public class Radio164304 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy; it stays null
     * until the first connection, so every use is guarded against null.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, unregistered and set back to null in onStop; the null
     * check in onStart is what keeps it from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set by cacheConnection. Every cache action in the context menu falls back to sending an
     * intent to AudioCacheService when cacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private Radio164304.CacheSyncTask cacheSyncTask;

    /**
     * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track-info dialog, so onPrepareDialog can refill
     * it and the values survive recreation through the saved-state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is set before showDialog(3), cleared as soon as a fetch
     * ends or fails, and its presence in the saved bundle is what onCreate treats as a fetch still
     * in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose metadata fetch last failed, written from the fetch's error callback and
     * saved under LastBad7Html; isNewBadUrl uses it so that URL is not fetched again.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a list that the manager must expand; it chooses
     * between loading and building directly, and gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; it is cleared after the
     * first auto-play attempt, so later reconnections do not start playback again.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view acts as a progress indicator; it is null until the
     * options menu exists or when the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh started before the menu existed, so onCreateOptionsMenu can expand
     * the action view once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu; it is true only for expandable lists.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is open; the OK and cancel listeners reset it, and onCreate uses it to
     * ask for a fresh playlist load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaybackHelper playbackHelper;

    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate replaces it with the app accent colour, which is later
     * passed to AppUtils.getAppName for the share text.
     */
    int defaultColor = -1;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.AndromoThemeHelper themeHelper = new AndromoActivity.AndromoThemeHelper();

    /**
     * -1 means no request is pending. Otherwise 1, 2 or 3 selects ringtone, notification or alarm,
     * the same numbers used as context-menu group ids and as permission request codes.
     */
    private int pendingPermissionCode = -1;
    /**
     * List position the pending sound request applies to; it is reset to -1 together with
     * pendingPermissionCode.
     */
    private int pendingTrackPosition = -1;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Last text given to setTrackTitle; it is saved and restored so the title survives recreation,
     * and the receiver compares it with the no_track string.
     */
    private String statusText;
    /**
     * A single Toast is reused, so a new message replaces the text of the one already showing
     * instead of queueing another.
     */
    private android.widget.Toast toast = null;
    /**
     * Colours used to tint the controls; applyToolbarColor replaces them once the toolbar theme or
     * swatch is known.
     */
    private int controlColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBound flips on connect; serviceBinding is set as soon as bindService is called and
     * stays set until onStop. Together they keep onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Toggled on each blinker tick to alternate the time text between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so runnables posted to it from fetch callbacks run
     * on the main thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Index from the AutoPlayTrack extra, read only when there is no saved state; -1 means none,
     * and it is reset after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it adopts the service's list when it is the same as
     * this screen's, otherwise offers this list when the service has none, and then runs the
     * one-time auto-play decision.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder's reference can yield null, which is why the code after this line checks
            // audioService again.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Refresh the controls first, so they reflect whatever the service was already doing
            // before any list is swapped.
            updatePlaybackUi();

            // Reconnecting to a player paused on this list restarts the blinking time text,
            // matching what the Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service holding a non-empty list that is the same as this one wins: the
                // activity adopts the service's instance, so both share one current index and
                // state. A different non-empty list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no list or an empty one, so it receives this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // && binds tighter than ||, so this reads "stopped, or paused on some other list".
                // Example: if the service is paused on this very list, the result is false and
                // reconnecting does not restart playback.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // An explicit track from the launch intent takes priority over the plain
                // start-of-list auto-play. Both flags are cleared after one attempt, whether or
                // not playback started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Connection to AudioCacheService; once connected the service is pointed at the shared
            // cache file and this screen's own cache file is handed to mergeAndDelete.
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Radio164304_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // playbackHelper is dropped together with the cache service.
            playbackHelper = null;
        }
    };

    /**
     * Runs while playback is paused; every tick flips the time text's visibility. Other playback
     * states stop it and force the text visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((blinkOn ? android.view.View.VISIBLE : android.view.View.INVISIBLE));
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself every 1000 ms only while the service
     * reports playing, so the loop ends by itself on pause or stop. A position of -1 means unknown
     * and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000L);
                } else {
                    // Without a seek bar only the time text is updated, and the loop is kept alive
                    // by posting to timeCurrentView instead.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one track: the title, then the artist, album and year in
     * parentheses with empty parts left out, then the URI for remote items. Example: title "Song",
     * empty artist, album "Best", year "1999" gives "Song (Best, 1999)". A track without a title
     * falls back to its URI alone, and a null track gives empty text. The result is always wrapped
     * in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String trackText = "";

        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of artist, album or year is
                // present, so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum)
                            title += ", " + album;

                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;

                    title += ")";
                }

                if (track.isRemote()) {
                    if (title.length() > 0)
                        title += " ";

                    title += track.uri;
                }

                trackText = title;
            } else {
                String url = track.uri;

                if (url != null && url.length() > 0)
                    trackText = track.uri;
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage-write permission is held.
     * The type and position are stored first, so onRequestPermissionsResult can resume with the
     * same track after the system prompt. Types other than 1 to 3 only clear the pending values.
     */
    private void setRingtoneWithPermission(final int type, final int trackPosition) {
        pendingPermissionCode = type;
        pendingTrackPosition = trackPosition;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the permission is requested only after the
            // user confirms in the app's own dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the sound type, so case 1, 2 or 3 in
                                // onRequestPermissionsResult picks the matching RingtoneManager
                                // type.
                                ActivityCompat.requestPermissions(Radio164304.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            }
                            // Declining clears the pending request, so a later permission or
                            // settings result cannot replay it.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                            default: {
                                pendingPermissionCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
        } else {
            // Maps the menu group numbers 1, 2 and 3 to the RingtoneManager sound types.
            switch (type) {
                case 1:
                    setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Permission was already held and the request ran, so nothing is left pending.
            pendingPermissionCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the manager service to read the saved JSON list, passing the maximum age it should
     * accept. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
     * makes the receiver expand the list from the resource arrays. Callers pass either 0 or
     * 86400000 ms (24 hours).
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.renmelin.maneledemanele.Radio164304.PlaylistManager.action.LOAD", null, this, Radio164304_PlaylistManager.class);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", "Radio164304_playlist.json");
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Receives the result of a track-info fetch, possibly from a callback. The fetch state is
     * cleared at once, and the rest is posted to the handler, which closes progress dialog 3,
     * fills the dialog fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");

                    // Identity comparison with ShoutcastInfo.empty(): the sentinel from a failed
                    // fetch gives the same plain dialog as a missing result.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        // With no Shoutcast data only the item title is set; the empty artist,
                        // album, year and Shoutcast strings make onPrepareDialog hide those
                        // sections.
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title is appended under the station title after a blank
                        // line.
                        if (shoutcastInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        // A nonzero status picks the online text; the listener counts and bitrate
                        // each go on their own line below it.
                        trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    trackInfoDescription = item.description;
                    // A newly shown dialog starts at the top; onSaveInstanceState records any
                    // later scroll.
                    Radio164304.this.trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the order to the activity's list and separately to the service's list, which can be
     * a different object, then saves its name under PLAYLIST_MODE, where getPlaylistShuffleMode
     * reads it back. commit writes synchronously. A null or empty message, as the options menu
     * passes, shows no toast.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder newPlaybackOrder, String message) {
        if (playlist != null)
            playlist.playbackOrder = newPlaybackOrder;

        Playlist servicePlaylist;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
            servicePlaylist.playbackOrder = newPlaybackOrder;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newPlaybackOrder.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setPlaybackOrder for repeat mode: the service gets it through its setter,
     * the activity's list directly, and the name is saved under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one listener, so callers tell them apart by the which argument;
     * dismissing with back or outside the dialog reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,
                listener).setNegativeButton(android.R.string.cancel,
                listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when the service is playing and its list is this screen's list. When
     * another list is playing, this screen shows play, and play is visible whenever pause is
     * hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty; otherwise it checks
     * whether the service's path for that name exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URL other than the last one whose metadata fetch failed; a null URL
     * gives false.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Drops the finished track-info request, as showTrackInfo does before it shows the dialog.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Used on API 23 and above when the app may not write system settings. OK opens the system
     * screen for this package with request code 50; onActivityResult then checks again and resumes
     * the stored request through setRingtoneWithPermission, which still handles storage
     * permission.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionCode = type;
        pendingTrackPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renmelin.maneledemanele"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionCode = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                    default: {
                        pendingPermissionCode = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected when both lists match.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // When the service's list already matches, the loaded list just takes over its
                // state. Otherwise it continues only if the loaded list is the same list as the
                // service's, and a different list leaves the service untouched. The playlist field
                // has already been replaced by the loaded list when the receiver calls this
                // method.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                        return;

                    // The service's own index is used only when it still points at the item the
                    // service reports as current.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            // Otherwise the current item is searched for in the loaded list, first
                            // as an item and then by its URI. Example: the service is on index 4,
                            // but that track is at index 2 in the reloaded list, so indexOf
                            // returns 2.
                            index = loadedPlaylist.indexOf(currentTrack);

                            if (index == -1)
                                index = loadedPlaylist.indexOf(currentTrack.uri);
                        } else
                            index = -1;
                    }

                    // An index not found (-1) leaves the loaded list's current index unchanged.
                    if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }

                // The loaded list takes over the service's playback state, so its rows show the
                // same play or pause state.
                loadedPlaylist.state = audioService.getState();
            }

            // Also reached when the service has no list, in which case the loaded list is handed
            // over with its own state.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks the colour for the playback controls and tints play, pause and stop and the title and
     * time text. -1 means "resolve it from the toolbar theme"; if that theme cannot be found,
     * controlColor keeps its previous value. The accent colour is then resolved from the same
     * theme, with controlColor as its default.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                Context themed = ThemeUtils.getThemedContext(this, themeId);
                textColor = ThemeUtils.getTextColor(themed);
                controlColor = textColor;
            }
        } else
            controlColor = textColor;

        // Falls back to the control colour if the theme attribute does not resolve.
        accentColor = controlColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            Context themed = ThemeUtils.getThemedContext(this, themeId);
            accentColor = ThemeUtils.getAccentColor(themed, controlColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
            imageView.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
            imageView.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(controlColor);

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(controlColor);

        imageView = (ImageView)findViewById(R.id.stop);

        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks the preconditions in order: mounted external storage, a list, a valid index, not a
     * live stream, and telephony when the type is ringtone. It then passes the item, the list's
     * folder and the type to SetRingtoneService, whose outcome comes back as a broadcast to
     * SetRingtoneReceiver. An out-of-range position leaves item null and shows the
     * could-not-get-item error.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily and kept, because onCreate may run before the controls stub is
     * inflated.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Moves the list's current index to the position before handing the list to the service, so
     * the service's list already points at the requested track. Nothing is sent until the service
     * is connected and the adapter has an item there.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = (AudioItem)adapter.getItem(position);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi read the service's now-playing
            // text again, because it sets the title only while this reference is null.
            trackTitleView = null;

            // A play request made before binding finishes also binds, so the connection callback
            // can refresh the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else
                updatePlaybackUi();
        }
    }

    /**
     * Stores the text in statusText before showing it, so the title can be saved and restored even
     * when the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Returns the display name for a RingtoneManager type, used in error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resource;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resource);
    }

    /**
     * Asks the manager service to rebuild the list from the resource arrays and save it to the
     * JSON file afterwards. The list's settings (folder, load mode, saved shuffle order, repeat
     * OFF and the class name as id) are set on the manager before the service starts, so the
     * service can read them. The refresh indicator stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renmelin.maneledemanele.Radio164304.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio164304_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio164304/radio_playlist_573129_389039_164304";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getPlaylistShuffleMode();
        // Repeat starts OFF here; the receiver then overwrites it with the saved mode from
        // getRepeatMode.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio164304_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID", R.array.Radio164304_track_files);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio164304_track_titles);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio164304_track_descriptions);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio164304_track_types);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", "Radio164304_playlist.json");
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current list, then scrolls back
     * to the row saved by savePlaylistState. It repeats the auto-play decision of the service
     * connection, for the case where the list arrives after the service is already connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio164304));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences(0) is this activity's private preference file, separate from the shared
        // file returned by getPrefs.
        SharedPreferences prefs = getPreferences(0);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Plays only when the service is stopped, or paused on another list; a paused
                // service on this same list is not disturbed.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsCurrentPlaylist)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            } else {
                // Nothing to auto-play; the early return leaves autoPlayOnStart unchanged.
                if (!autoPlayOnStart)
                    return;

                boolean sameAsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !sameAsCurrentPlaylist)
                    playTrack(0);
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, written by setPlaybackOrder and
     * setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renmelin.maneledemanele.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved order, else the playlist's, the service's or SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistShuffleMode() {
        String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        // A stored name that is not an enum constant makes valueOf throw IllegalArgumentException
        // rather than fall back.
        Playlist.PlaybackOrder playbackOrder = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;

        if (playbackOrder == null) {
            if (playlist != null)
                return playlist.playbackOrder;

            if (audioService != null)
                return audioService.getPlaybackOrder();

            playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }

        return playbackOrder;
    }

    /**
     * Returns the saved repeat mode, or OFF when none has been saved; a stored name that is not a
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Saves the first fully visible row, storing 0 when none is fully visible (-1), and the list's
     * state and current index, in the activity-private preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == -1)
                firstVisiblePosition = 0;

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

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
     * True only when the service is connected, this screen has a list, and the service's list is
     * the same list; most UI updates and the service receiver depend on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so this always returns
     * true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false,
     * which hides the ringtone entry and makes setAsSound refuse a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        boolean startWhenReady;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else
            startWhenReady = true;

        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the indicator and also cancels any deferred start.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Refreshes the controls only when the service plays this screen's list. The title is set only
     * when the cached title view is null, the time text is always set, and progressUpdater is
     * scheduled while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            } else
                setTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current list on the manager before starting the save, so the service saves
     * this list to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renmelin.maneledemanele.Radio164304.PlaylistManager.action.SAVE", null, this, Radio164304_PlaylistManager.class);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", "Radio164304_playlist.json");
        Radio164304_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other row click starts that track.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
    }

    /**
     * Each entry's item id is the row position and its group id is the action, so
     * onContextItemSelected can recover both. Track info is offered only for a non-null item, and
     * ringtone needs telephony as well as permission.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio164304_activity_title);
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used by requestWriteSettingsPermission. The stored request
        // resumes only when the permission is now held and both pending values are set; otherwise
        // the pending values are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackPosition != -1)
                    setRingtoneWithPermission(pendingPermissionCode, pendingTrackPosition);
            } else {
                pendingPermissionCode = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the service this screen's list and starts its current index, or 0 when
            // there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this list; otherwise only
                // the list's selection moves and the rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the effective order, meaning the saved value first, so it flips
                // between SHUFFLE and SEQUENTIAL and toasts the new state.
                if (getPlaylistShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting
                // from the saved mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position set in onCreateItemContextMenu, and -1 goes to the
        // superclass.
        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1: {
                    if (ringtoneAllowed) {
                        // Writing settings is checked first; without it the user is sent to the
                        // system screen, and the request resumes through onActivityResult.
                        if (canWriteSettings())
                            setRingtoneWithPermission(groupId, position);
                        else
                            requestWriteSettingsPermission(groupId, position);
                    }

                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(groupId, position);
                        else
                            requestWriteSettingsPermission(groupId, position);
                    }

                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(groupId, position);
                        else
                            requestWriteSettingsPermission(groupId, position);
                    }

                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        Intent intent = null;

                        // Sharing a row uses describeTrack and falls back to the app name when the
                        // text is empty; the chooser is started only when an intent was built.
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(position);

                            if (selectedItem != null) {
                                String trackText = describeTrack(selectedItem);

                                if (trackText.length() == 0)
                                    trackText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }

                    break;
                }
                case 6: {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            selectedItem.source.isLiveStream();
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog for dialog 3 reads pendingTrackItem to start the
                            // fetch.
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }

                    break;
                }
                // Group 11 downloads a cacheable, non-live track and plays it afterwards. It
                // builds a PendingIntent that plays the row from this list, and attaches a second
                // one that reloads the list file. Either the bound cache service receives it, or
                // an AUTOPLAY download intent is sent to the cache service.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // NotificationIds.nextId, so the system does not match it to an
                            // earlier one with equal extras.
                            int requestCode = NotificationIds.nextId();
                            String trackTitle = selectedItem.title;
                            Intent intent = new Intent("com.renmelin.maneledemanele.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", position);
                            intent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);

                            if (playlist != null)
                                intent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_ID", playlist.id);

                            intent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX", Radio164304_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty())
                                intent.putExtra("com.renmelin.maneledemanele.extra.TITLE", trackTitle);

                            Intent loadPlaylistIntent = Radio164304_PlaylistManager.createLoadIntent(this, "Radio164304_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, NotificationIds.nextId(), loadPlaylistIntent, 0);
                            intent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (pendingPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(selectedItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(cacheIntent);
                                }

                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }
                // Group 12 downloads without playing, through the bound service or a DOWNLOAD
                // intent with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null)
                            cacheService.cancelDownload(selectedItem.uri);
                    }

                    break;
                }
                case 14:
                case 15: {
                    playTrack(position);
                    break;
                }
                case 16: {
                    // Pause (16) and stop (17) act only when the row is the current track of the
                    // list the service is playing.
                    if (audioService != null && playlist != null) {
                        boolean sameAsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean positionValid = sameAsCurrentPlaylist && playlist.isCurrentIndex(position);

                        if (positionValid) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean sameAsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean positionValid = sameAsCurrentPlaylist && playlist.isCurrentIndex(position);

                        if (positionValid) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }
                case 18: {
                    // Group 18 restarts a track from the beginning: for the current track of the
                    // service's list it resets the service position, and for any row it zeroes the
                    // cached progress when a cache service is bound. The rows are redrawn only
                    // when something changed.
                    boolean refreshPlaylist = false;

                    if (audioService != null && playlist != null) {
                        boolean sameAsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean positionValid = sameAsCurrentPlaylist && playlist.isCurrentIndex(position);

                        if (positionValid) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                            refreshPlaylist = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(position), 0);
                            refreshPlaylist = true;
                        }

                        if (refreshPlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            // Deleting a cached file goes to the bound service, or else is sent as
                            // a DELETE intent.
                            if (cacheService != null) {
                                cacheService.deleteCache(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            // Any handled group returns true, including when a permission or availability check
            // kept the action from running.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean fetchingTrackInfo = false;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio164304_activity_title);
        // The music controls are inflated into the stub from radio_controls; NO_ID means the
        // inflated view keeps its own id.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            View inflatedView = stub.inflate();

            if (inflatedView == null)
                stub.setVisibility(android.view.View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain the recycler, which is used without a null check here and
        // elsewhere.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
            defaultColor = AppUtils.getAccentColor(this);

        // Restores the dialog texts, the status line and the refresh flags; a saved
        // pendingTrackItem marks a track-info fetch in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            fetchingTrackInfo = (pendingTrackItem != null ? true : false);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        boolean startedFromNotification = false;

        if (startingIntent != null) {
            // The auto-play extras are honoured only on a fresh start, so recreating the activity
            // does not start a track again.
            autoPlayTrack = savedInstanceState == null ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = (savedInstanceState == null && !startedFromNotification);

        // If the manager is not already loading, an expandable list is loaded from its file and a
        // plain list is built at once from the arrays. If a load is under way, the activity waits
        // for its broadcast, recomputes the flags only on a fresh start, and shows the indicator
        // when an expansion is running.
        if (!Radio164304_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio164304_track_types,
                    R.array.Radio164304_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The dialog being open or a fetch being in progress selects max age 0; otherwise
                // 86400000 ms (24 hours) is accepted.
                long maxAgeMillisecs = (showingTrackInfo || fetchingTrackInfo ? 0L : 86400000L);
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio164304/radio_playlist_573129_389039_164304";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Radio164304_track_files, R.array.Radio164304_track_titles,
                        R.array.Radio164304_track_descriptions, R.array.Radio164304_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.playbackOrder = getPlaylistShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                // The list built here needs no broadcast, so the view is filled at once.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio164304_track_types, R.array.Radio164304_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio164304_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display;
        display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 resolves the control colour from the toolbar theme; onToolbarSwatchReady can override
        // it later.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track-info sheet; its OK and cancel both clear showingTrackInfo. Dialog 3 is
     * the indeterminate progress shown while info is fetched; cancelling it cancels a running
     * fetch, clears pendingTrackItem and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Share is forced to always show as an action with its icon. The refresh entry is kept only
     * when needRefresh is set, and a refresh that started before the menu existed expands its
     * indicator here, now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes false to the superclass's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A fetch still running when the activity is destroyed is cancelled, and the service
        // reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch(id) {
            case R.id.share: {
                String trackText = "";

                // Sharing prefers the service's now-playing text, ignoring the no_track
                // placeholder, and appends the URI of a remote current item. Without a current
                // service track it describes the list's current item, and with nothing at all it
                // shares the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        trackText = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackText.length() > 0)
                            trackText += " ";

                        trackText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    trackText = describeTrack(playlist.getCurrentItem());

                if (trackText.length() == 0)
                    trackText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                return true;
            }
            case R.id.shuffle_mode_on: {
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries count as handled only when a list exists; otherwise they go on to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshPlaylistView returns to
                // the same row once the new list arrives.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This entry only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        } else
            return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and list state each time the screen goes into the background.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Dialog 2: every section (artist, album, year, Shoutcast, description) shows its heading,
     * underline and text only when its string is non-empty, and is hidden with GONE otherwise.
     * Dialog 3: starts the fetch for pendingTrackItem, using metadata for live streams and tag
     * reading for assets and other sources; a null item only closes the dialog with an error
     * toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && this.trackInfoView != null) {
                    TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null)
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View underlineView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(android.view.View.VISIBLE);

                        if (underlineView != null)
                            underlineView.setVisibility(android.view.View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(android.view.View.GONE);

                        if (underlineView != null)
                            underlineView.setVisibility(android.view.View.GONE);

                        if (textView != null)
                            textView.setVisibility(android.view.View.GONE);
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    underlineView = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(android.view.View.VISIBLE);

                        if (underlineView != null)
                            underlineView.setVisibility(android.view.View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(android.view.View.GONE);

                        if (underlineView != null)
                            underlineView.setVisibility(android.view.View.GONE);

                        if (textView != null)
                            textView.setVisibility(android.view.View.GONE);
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    underlineView = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(android.view.View.VISIBLE);

                        if (underlineView != null)
                            underlineView.setVisibility(android.view.View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(android.view.View.GONE);

                        if (underlineView != null)
                            underlineView.setVisibility(android.view.View.GONE);

                        if (textView != null)
                            textView.setVisibility(android.view.View.GONE);
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    underlineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(android.view.View.VISIBLE);

                        if (underlineView != null)
                            underlineView.setVisibility(android.view.View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(android.view.View.GONE);

                        if (underlineView != null)
                            underlineView.setVisibility(android.view.View.GONE);

                        if (textView != null)
                            textView.setVisibility(android.view.View.GONE);
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    underlineView = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(android.view.View.VISIBLE);

                        if (underlineView != null)
                            underlineView.setVisibility(android.view.View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(android.view.View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                            // The scroll is restored in a post, after the new text is laid out;
                            // scrolling before layout would have no height to scroll into.
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(android.view.View.GONE);

                        if (underlineView != null)
                            underlineView.setVisibility(android.view.View.GONE);

                        if (textView != null)
                            textView.setVisibility(android.view.View.GONE);
                    }
                }

                break;
            }
            case 3: {
                final AudioItem trackItem = pendingTrackItem;

                if (trackItem != null) {
                    boolean isLiveStream = trackItem.source.isLiveStream();

                    if (isLiveStream) {
                        // A live stream whose URL already failed skips the network fetch and shows
                        // the plain dialog directly.
                        if (isNewBadUrl(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                                @Override
                                public void onError(String url, int error) {
                                    // The failed URL is remembered, so the next request for this
                                    // station skips the fetch.
                                    lastBadUrl = trackItem.uri;
                                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                                }

                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    showTrackInfo(trackItem, info);
                                }
                            };

                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A file without tags (null) still shows the dialog, with empty
                                // artist, album and year.
                                onMediaItemInfoObtained(info != null ? info : new TrackInfo());
                            }

                            // Clears the fetch state right away, then posts the UI work, because
                            // dialogs may only be touched from the main thread.
                            public void onMediaItemInfoFailed() {
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio164304.this, R.string.error_locating_track_information, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            public void onMediaItemInfoObtained(final TrackInfo info) {
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // A file's info shows its tag artist, album and year
                                            // with the playlist title and description, and no
                                            // Shoutcast section.
                                            trackInfoTitle = trackItem.title;
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String source = trackItem.uri;
                                // The asset path is the item URI prefixed with the playlist
                                // folder, or with the default folder when there is no list; an
                                // empty folder leaves the URI as it is.
                                String root  = (playlist != null ? playlist.folder : "Radio164304/radio_playlist_573129_389039_164304");

                                if (root != null && !"".equals(root))
                                    source = root + "/" + source;

                                AssetFileDescriptor fileDescriptor = getAssets().openFd(source);
                                task.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio164304.this, R.string.error_locating_track_information, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset sources are read by URI in StreamInfoTask, with the same
                            // listener.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] {trackItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio164304.this, R.string.error_locating_track_information, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }

            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type from setRingtoneWithPermission. On a grant the stored
     * position is set as that sound. The pending values are cleared afterwards in every case,
     * including denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);

                break;
            }
            case 2: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }
            case 3: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists the manager's saved status decides: EXPANDED triggers another
        // expansion, SAVED reloads the file with 86400000 ms (24 hours) as the maximum age, and
        // any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Radio164304_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
        // Set here during a configuration change and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while info is still being fetched; onCreate reads its presence as a fetch to
        // restore.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        // The last failed URL and the dialog flag are always saved, so recreation neither
        // refetches a failed station nor loses an open dialog.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // The scroll offset is read from the live dialog view, so the restored dialog
                // opens where the user left it.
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

        // The refresh flags are saved so that recreation during an expansion keeps the indicator
        // and the menu entry.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again at every start, so a preference change made elsewhere is
        // picked up.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding; BIND_AUTO_CREATE creates the service
        // if needed. The START action and player type ride on the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.renmelin.maneledemanele.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Listens for the service's state, now-playing text, position, track and error
            // broadcasts, sent through LocalBroadcastManager.
            IntentFilter broadcastIntentFilter = new IntentFilter("com.renmelin.maneledemanele.broadcast.STATE_CHANGED");
            broadcastIntentFilter.addAction("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastIntentFilter.addAction("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED");
            broadcastIntentFilter.addAction("com.renmelin.maneledemanele.broadcast.TRACK_CHANGED");
            broadcastIntentFilter.addAction("com.renmelin.maneledemanele.broadcast.ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, broadcastIntentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renmelin.maneledemanele.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // The manager's loaded, not-loaded, saved, expanded and error broadcasts feed
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.renmelin.maneledemanele.Radio164304.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.renmelin.maneledemanele.Radio164304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.renmelin.maneledemanele.Radio164304.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.renmelin.maneledemanele.Radio164304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.renmelin.maneledemanele.Radio164304.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Refreshes the controls at once in case the service is already connected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable list on leaving, unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio164304_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also clears serviceBinding, so the next onStart binds again.
        if (serviceBound) {
            this.unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title and seek-bar references are dropped, so the next start looks them up
        // again and updatePlaybackUi rewrites the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A colour of -1 means the swatch brought no background, so only the control colour is
        // applied.
        boolean backgroundChanged = (color != -1);

        if (backgroundChanged) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls. All broadcasts are ignored while the
     * service plays a different list, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.renmelin.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.renmelin.maneledemanele.extra.STATE");
                intent.getIntExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 0);

                // A missing or unknown state string makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(status)) {
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(android.view.View.VISIBLE);
                        }

                        // On stop the title is cleared, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Preparing already shows pause and a reset time at 0:00, before any audio
                        // plays.
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(android.view.View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing reuses updatePlaybackUi, which also restarts the one-second
                        // progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(android.view.View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);

                        // Paused starts the blinker, which the other states stop.
                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                }

                // Every state change redraws the rows, so per-row playback indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                if (seekBar != null) {
                    // The seek position extra defaults to 0, which is shown as 0:00.
                    position = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String title = intent.getStringExtra("com.renmelin.maneledemanele.extra.NOW_PLAYING_TEXT");
                String text;

                // Empty text shows the no_track placeholder. While the service is stopped, an
                // incoming title is blanked unless the current status is the placeholder, which
                // keeps a stopped player from showing a stale track.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                    else
                        text = title;
                } else
                    text = getString(R.string.no_track);

                setTrackTitle(text);
            } else if ("com.renmelin.maneledemanele.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renmelin.maneledemanele.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.renmelin.maneledemanele.extra.ERROR_MESSAGE");

                // An error message replaces the title; a broadcast without a message leaves the
                // title as it is.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Validate and cache cached tracks, and synchronize UI.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * The owning activity must be assigned before execute, because doInBackground reads its
         * list and services without a null check.
         */
        Radio164304 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item, so no row of this list is treated as current.
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();

                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A row marked downloaded keeps that mark only if caching is
                                // enabled and its file still exists; otherwise it is unmarked.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheState downloadState = cacheItem.state;

                                // Queued rows start downloading when auto-download is on, provided
                                // they are cacheable and not live.
                                if (autoDownload && downloadState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream())
                                        activity.cacheService.download(item.uri);
                                } else if ((downloadState == CacheItem.CacheState.PLAYING || downloadState == CacheItem.CacheState.STREAMING) && (!playingCurrent || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's row takes the service's live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the existence of cached files can be verified.
                    int length = activity.playlist.size();

                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // The same downloaded-flag checks as above, without any playback
                                // states; continue skips rows that need no change, so changed
                                // stays false for them.
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                        continue;

                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The rows are redrawn only when the pass finished uncancelled and changed some cache
            // entry.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renmelin.maneledemanele.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's answers. A loaded or expanded list replaces the activity's list and
     * takes the saved repeat and shuffle settings, which override the values stored with the list.
     * It is then reconciled with the service and redrawn. A not-loaded answer falls back to
     * expansion, and an expansion error hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renmelin.maneledemanele.Radio164304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so isSameAs compares the service's list
                // with the previous list: the service is updated only if it had no list or was
                // already on this screen's list.
                boolean setPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaylistShuffleMode();
                Playlist loadedPlaylist = Radio164304_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A freshly loaded list is saved again through the manager.
                    savePlaylist();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.renmelin.maneledemanele.Radio164304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.renmelin.maneledemanele.Radio164304.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaylistShuffleMode();
                Playlist loadedPlaylist = Radio164304_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    // No save here: expandPlaylist already asked the manager to save after
                    // expanding.
                    refreshPlaylistView();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh indicator is hidden even when the manager returned no list.
                hideRefreshAction();
            } else if ("com.renmelin.maneledemanele.Radio164304.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renmelin.maneledemanele.Radio164304.PlaylistManager.broadcast.ERROR".equals(action)) {
                String textStatus = intent.getStringExtra("com.renmelin.maneledemanele.PlaylistManager.extra.STATUS");

                if (textStatus != null) {
                    // A status string that is not a PlaylistStatus constant makes valueOf throw;
                    // only ERROR_EXPANDING triggers an action.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(textStatus);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }
}
