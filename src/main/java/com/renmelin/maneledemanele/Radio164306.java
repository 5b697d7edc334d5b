/*
 * Shows one radio playlist, lets the user start, pause, stop and step through it by way of a bound
 * AudioService, and offers per-track context actions for sounds, sharing, track info and caching.
 * The playlist is either built at once from resource arrays or, when those arrays are expandable,
 * requested from Radio164306_PlaylistManager as load, expand and save requests whose results come
 * back as local broadcasts to PlaylistManagerReceiver. Playback changes reach the screen through
 * AudioServiceReceiver and the service connection, and when the service already holds the same
 * playlist the activity adopts that instance so both move one shared cursor. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters them, so
 * broadcasts reach the screen only between the two. Track info runs through a progress dialog, a
 * background fetch and a result dialog, and setting a sound runs through a write-settings step, a
 * storage-permission step and SetRingtoneService.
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
 * Acts as the click listener for the control buttons and, through refreshList, is passed as the
 * first three PlaylistAdapter arguments, so row clicks and row context menus come back to
 * onItemClick and onCreateItemContextMenu.
 */
public class Radio164306 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  public Radio164306() {
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isParentReachable() {
    // Delegates to the static themeHelper created in the static initializer at the end of the
    // class, passing the "material" key.
    return themeHelper.isReachable(this, "material");
  }

  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(com.renmelin.maneledemanele.R.array.activity_000_classes);
  }

  protected String getActivityTitleForAnalytics() {
    return this.getString(com.renmelin.maneledemanele.R.string.Radio164306_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Builds the share line for one item and wraps it in the listening_to string. With a title, any
   * artist, album and year follow in parentheses joined by ", ": title "Song", artist "A", year
   * "1999" and no album give "Song (A, 1999)", and a year alone gives "Song (1999)". Remote items
   * then get a space and their uri appended. Without a title the uri alone is used, if it is not
   * empty. A null item passes an empty string to the format.
   */
  private String buildShareText(AudioItem currentItem) {
    StringBuilder sb;
    String listenToText = "";
    if (currentItem != null) {

      String trackTitle = currentItem.title;
      if (trackTitle == null || trackTitle.length() <= 0) {
        String trackUri = currentItem.uri;
        if (trackUri != null && trackUri.length() > 0) {
          listenToText = currentItem.uri;
        }
      } else {
        String artist = currentItem.artist;
        String album = currentItem.album;
        String year = currentItem.year;
        boolean hasArtist;
        hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum;
        hasAlbum = album != null && album.length() > 0;
        boolean hasYear;
        hasYear = year != null && year.length() > 0;
        listenToText = trackTitle;
        if (hasArtist || hasAlbum || hasYear) {
          listenToText = trackTitle + " (";
          if (hasArtist) {
            listenToText += artist;
            if (hasAlbum) {
              listenToText += ", " + album;
            }
            if (hasYear) {
              // The StringBuilder steps only append ", " and the year; listenToText briefly holds
              // the separator and is then overwritten with the joined result.
              sb = new StringBuilder();
              sb.append(listenToText);
              listenToText = ", ";
              sb.append(listenToText);
              sb.append(year);
              listenToText = sb.toString();
            }
          } else if (hasAlbum) {
            listenToText += album;
            if (hasYear) {
              sb = new StringBuilder();
              sb.append(listenToText);
              listenToText = ", ";
              sb.append(listenToText);
              sb.append(year);
              listenToText = sb.toString();
            }
          } else if (hasYear) {
            // A year with no artist or album is appended right after the opening parenthesis, with
            // no separator.
            sb = new StringBuilder();
            sb.append(listenToText);

            sb.append(year);
            listenToText = sb.toString();
          }
          listenToText += ")";
        }

        // The uri is appended only in the titled branch; an item without a title already used its
        // uri as the whole text.
        if (currentItem.isRemote()) {

          if (listenToText.length() > 0) {
            listenToText += " ";
          }
          listenToText += currentItem.uri;
        }

      }

    }

    return this.getString(com.renmelin.maneledemanele.R.string.listening_to, listenToText);
  }

  private static boolean initialized;
  /**
   * Shared by every instance, created once in the static initializer and read by
   * isParentReachable.
   */
  private static AndromoActivity.AndromoThemeHelper themeHelper;
  /**
   * -1 means not yet resolved; onCreate fills it with the accent colour once, and it is passed to
   * AppUtils.getAppName when the share text falls back to the app name.
   */
  private int iconColor = -1;
  /**
   * Hold the menu group and row position of a sound request while a confirm dialog, the system
   * settings screen or the permission prompt is open; -1 in both means nothing is pending, and the
   * callbacks reset both to -1 when the request ends.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackIndex = -1;
  /**
   * Read again from PodcastPreferences in each onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  private LocalBroadcastManager broadcastManager;
  private AudioService audioService;
  /**
   * serviceStarted marks a bind as already requested, so onStart does not issue a second
   * bindService before onServiceConnected sets serviceBound; onStop clears both so the next
   * onStart binds again.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;
  /**
   * The three receivers are created and registered in onStart and unregistered and nulled in
   * onStop; the null checks keep a second onStart from registering them twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Flipped by each blinker run so the time view alternates between shown and hidden.
   */
  private boolean blinkVisible = false;
  /**
   * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
   * reads its scroll offset.
   */
  private View trackInfoView;
  private Toast toast = null;
  /**
   * Content of the track-info dialog, filled by showTrackInfo, written out in onSaveInstanceState
   * and read back in onCreate, so the dialog can be rebuilt with the same text after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; set before showDialog(3), saved across recreation, and
   * cleared when the result arrives, the fetch is cancelled or the activity is destroyed.
   */
  AudioItem pendingItem;
  /**
   * Background fetch for pendingItem; cancelled by the progress dialog's cancel listener and in
   * onDestroy.
   */
  TrackInfoTask pendingTask;
  /**
   * Uri of the last live stream whose page gave no info, so isNewUrl can skip fetching it again;
   * volatile so a write on one thread is seen by reads on others.
   */
  volatile String lastBadUrl;
  /**
   * True while dialog 2 is meant to be shown; its OK and cancel listeners clear it, and
   * onPrepareDialog fills the dialog only when it is set.
   */
  boolean showingTrackInfo;
  /**
   * True only for a fresh launch that did not come from a notification; the first auto-play check
   * that finds both a playlist and a service clears it, whether or not it played.
   */
  private boolean autoPlayPending;
  /**
   * Whether the track arrays need the playlist manager; it selects between building the playlist
   * in place and the load, expand and save requests.
   */
  private boolean playlistExpandable;
  /**
   * Keeps the refresh menu item in the menu; set when the playlist is expandable and restored
   * across recreation.
   */
  private boolean needRefreshAction;
  /**
   * Records a progress request made while refreshMenuItem did not exist yet, so
   * onCreateOptionsMenu can expand the action view once it does.
   */
  private boolean startProgressWhenReady;
  /**
   * Held so showProgressAction and hideProgressAction can expand and collapse its action view;
   * null when the item was removed from the menu.
   */
  private MenuItem refreshMenuItem;
  /**
   * Track index from the launching intent, -1 for none; read only on a fresh create so recreation
   * does not replay it, and reset to -1 after the first auto-play check.
   */
  private int autoPlayTrack = -1;
  /**
   * Gate the ringtone, notification, alarm and share context entries; onContextItemSelected checks
   * the same flags again before acting.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  /**
   * Decides in onCreateOptionsMenu whether the share item stays on the toolbar or is removed.
   */
  private boolean shareOptionVisible = true;
  /**
   * Set by cacheServiceConnection; while it is null, the cache actions start AudioCacheService
   * with an intent instead of calling it.
   */
  private AudioCacheService cacheService;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  private boolean cacheBound;
  /**
   * Set when the framework asks to retain a non-configuration instance and cleared again in
   * onPause.
   */
  private boolean retainingInstance;
  /**
   * Rotation of the default display, taken in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Either built here, received from the playlist manager, or replaced by the service's own
   * instance when both hold the same playlist.
   */
  private Playlist playlist;
  private PlaybackHelper cacheHelper;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private String statusText;
  /**
   * Created with the activity on the main thread, so its posts run there; used to show or remove
   * dialogs from fetch callbacks.
   */
  private final Handler handler = new Handler();

  /**
   * Returns the saved order, else the playlist's or the service's, else SEQUENTIAL.
   */
  private Playlist.PlaybackOrder getPlaylistMode() {
    Playlist.PlaybackOrder playbackOrder = null;
    SharedPreferences preferences = this.getAudioPreferences();
    if (preferences != null) {
      String mode = preferences.getString("PLAYLIST_MODE", null);
      if (mode != null) {
        // valueOf throws IllegalArgumentException for a stored name that is not a PlaybackOrder
        // constant, so only names written by setShuffleMode belong under this key.
        playbackOrder = Playlist.PlaybackOrder.valueOf(mode);
      }
    }
    // The playlist's own order wins over the service's; SEQUENTIAL is used only when neither
    // exists.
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
   * Unlike getPlaylistMode, only the saved preference is consulted; with nothing saved the result
   * is OFF even if the playlist or service holds another mode. valueOf throws for an unknown saved
   * name.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences preferences = this.getAudioPreferences();
    String savedMode = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
    return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
  }


  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private int toolbarColor;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The local broadcast manager must exist before onStart registers the receivers with it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(com.renmelin.maneledemanele.R.string.Radio164306_activity_title);
    // Fills the music_controls stub with the radio controls layout; an inflated id of -1 leaves
    // the inflated root with the id from its own layout.
    ViewStub controlStub = (ViewStub) this.findViewById(com.renmelin.maneledemanele.R.id.music_controls);
    if (controlStub != null) {
      controlStub.setLayoutResource(com.renmelin.maneledemanele.R.layout.radio_controls);
      controlStub.setInflatedId(-1);
      if (controlStub.inflate() == null) {
        controlStub.setVisibility(View.GONE);
      }
    }

    // Buttons are looked up only when not yet cached; all three send their clicks to onClick,
    // which dispatches on the view id.
    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(com.renmelin.maneledemanele.R.id.play);
    }

    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(com.renmelin.maneledemanele.R.id.pause);
    }

    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    if (this.stopButton == null) {
      this.stopButton = (ImageButton) this.findViewById(com.renmelin.maneledemanele.R.id.stop);
    }


    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }


    // The layout from setContentView must contain R.id.recycler, since it is dereferenced at once
    // and later by playTrack, the context actions and the receivers. A fixed size lets
    // RecyclerView skip re-measuring itself on adapter changes.
    this.recyclerView = (RecyclerView) this.findViewById(com.renmelin.maneledemanele.R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.iconColor == -1) {
      this.iconColor = AppUtils.getAccentColor(this);
    }

    boolean trackInfoPending = false;
    // Restores the track-info dialog state. A pending track-info item also counts as
    // trackInfoPending so the playlist load in this method uses max age 0.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;

      this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null) {
        trackInfoPending = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // A restored status text is put back into the title view at once, before the service
      // reconnects.
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    boolean fromNotification = false;
    Intent startingIntent = this.getIntent();
    if (startingIntent != null) {
      // The auto-play index is only taken on a fresh create; after recreation it stays -1 so the
      // same track is not started again.
      this.autoPlayTrack = savedInstanceState == null ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
    }

    // Launched from the app list with no saved state gives true; launched from a notification, or
    // recreated after rotation, gives false.
    this.autoPlayPending = savedInstanceState == null && !fromNotification ? true : false;
    // While the manager is idle, the arrays decide: expandable arrays load the saved json, others
    // build the playlist here at once. While it is busy nothing new is sent, and the pending
    // result arrives later as a broadcast.
    if (!Radio164306_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, com.renmelin.maneledemanele.R.array.Radio164306_track_types, com.renmelin.maneledemanele.R.array.Radio164306_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // 86400000 ms is 24 × 60 × 60 × 1000, one day; while the track-info dialog is showing or a
        // fetch was pending, the age passed is 0 instead.
        this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        // The folder, order, repeat OFF and class-name id are the same values expandPlaylist uses,
        // so both paths yield playlists with equal settings.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.folder = "Radio164306/radio_playlist_573129_389039_164306";
        playlistBuilder = playlistBuilder.addTracks(this, com.renmelin.maneledemanele.R.array.Radio164306_track_files,
          com.renmelin.maneledemanele.R.array.Radio164306_track_titles, com.renmelin.maneledemanele.R.array.Radio164306_track_descriptions, com.renmelin.maneledemanele.R.array.Radio164306_track_types);
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.playbackOrder = this.getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();
        this.playlist = playlistBuilder.build();
        // In a fresh create no service is connected yet, so refreshList sets the adapter and
        // scroll but leaves auto-play to onServiceConnected.
        this.refreshList();
      }
    } else {
      // The flags are recomputed only on a fresh create; after recreation the restored values
      // stay.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, com.renmelin.maneledemanele.R.array.Radio164306_track_types, com.renmelin.maneledemanele.R.array.Radio164306_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      // Only an expansion in progress shows progress; a load in progress does not.
      if (Radio164306_PlaylistManager.isExpanding(this)) {
        this.showProgressAction();
      }
    }

    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    this.setVolumeControlStream(3);
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(com.renmelin.maneledemanele.R.id.contentAdLayout));
    // "window" is Context.WINDOW_SERVICE.
    Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }

    // -1 is the no-swatch value, so colours come from the toolbar theme until onToolbarSwatchReady
    // supplies one.
    this.applyToolbarColors(-1);
  }

  protected void setContentView() {
    this.setContentView(com.renmelin.maneledemanele.R.layout.audio_main);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  protected void onResume() {
    super.onResume();
  }

  protected void onPause() {
    super.onPause();
    // Writes the scroll row, player state and current index before the screen may be stopped.
    this.savePlaybackState();
    this.retainingInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on return; a playlist built from the arrays is kept
    // as it is.
    if (this.playlistExpandable) {
      AdManager.reset();
      PlaylistStatus status = Radio164306_PlaylistManager.readStatus(this);
      // EXPANDED re-runs expansion and shows progress; SAVED loads the file with the one-day
      // limit; other statuses leave the playlist as it is.
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
        return;
      }

      if (status == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    this.playerMode = PodcastPreferences.getPlayerType(this);
    // Flag 1 is Context.BIND_AUTO_CREATE, so binding also creates the service; the intent carries
    // the START action and the player type 3 used elsewhere in this class.
    if (!this.serviceBound && !this.serviceStarted) {
      this.serviceStarted = true;
      Intent startIntent = new Intent("com.renmelin.maneledemanele.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
      this.bindService(startIntent, this.audioServiceConnection, 1);
    }

    if (this.audioServiceReceiver == null) {
      // Playback broadcasts: state, now-playing text, position, track change and error.
      IntentFilter filter = new IntentFilter("com.renmelin.maneledemanele.broadcast.STATE_CHANGED");
      filter.addAction("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED");
      filter.addAction("com.renmelin.maneledemanele.broadcast.TRACK_CHANGED");
      filter.addAction("com.renmelin.maneledemanele.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.renmelin.maneledemanele.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.renmelin.maneledemanele.Radio164306.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.renmelin.maneledemanele.Radio164306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.renmelin.maneledemanele.Radio164306.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.renmelin.maneledemanele.Radio164306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.renmelin.maneledemanele.Radio164306.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }

    // Does nothing until the service is connected; onServiceConnected calls it again.
    this.updateNowPlayingUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Skipped while the manager is already saving or expanding, since an expansion was itself
    // asked to save its result.
    if (this.playlistExpandable && !Radio164306_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    // Cancelling lets doInBackground stop at its next isCancelled check, and AsyncTask then skips
    // onPostExecute.
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // Both flags are cleared so the next onStart binds again; audioService keeps its reference
    // until the next connection or onDestroy.
    if (this.serviceBound) {
      this.unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceStarted = false;
    }

    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // Views are dropped so setTrackTitle and updateNowPlayingUi look them up again; a null
    // trackTitleView also makes updateNowPlayingUi set the title on the next start.
    this.trackTitleView = null;
    this.seekBar = null;
    // Collapses the refresh action and forgets any queued progress request.
    this.hideProgressAction();
  }

  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the content ad into the same layout used in onCreate when the superclass signals a
    // delayed load.
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(com.renmelin.maneledemanele.R.id.contentAdLayout));
  }

  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved only while a fetch is in flight, so onCreate can count it as pending.
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }

    outState.putString("LastBad7Html", this.lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is shown; otherwise the key is
    // absent and onCreate restores 0.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(com.renmelin.maneledemanele.R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    // Keys match those read back in onCreate.
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  protected void onDestroy() {
    // Cancels an in-flight info fetch and drops the pending item and the service reference before
    // the superclass tears down.
    if (this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }

    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
    // -1 means no vibrant swatch, so the controls keep their background.
    if (vibrantColor != -1) {
      this.toolbarColor = vibrantColor;
      LinearLayout layout = (LinearLayout) this.findViewById(com.renmelin.maneledemanele.R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyToolbarColors(textColor);
  }

  /**
   * textColor -1 means no swatch colour, so the primary colour comes from the toolbar theme. If
   * that theme also resolves to 0, the previous primaryColor is kept. The secondary colour falls
   * back to the primary when no theme is found.
   */
  private void applyToolbarColors(int textColor) {
    if (textColor == -1) {
      int themeId = ThemeUtils.getThemeResId(this, com.renmelin.maneledemanele.R.attr.toolbar_theme);
      if (themeId != 0) {
        Context themed = ThemeUtils.getThemedContext(this, themeId);
        textColor = ThemeUtils.getTextColor(themed);
        this.primaryColor = textColor;
      }
    } else {
      this.primaryColor = textColor;
    }

    // Starts equal to the primary colour; with a toolbar theme it becomes that theme's accent,
    // falling back to the primary colour.
    this.secondaryColor = this.primaryColor;
    int themeId = ThemeUtils.getThemeResId(this, com.renmelin.maneledemanele.R.attr.toolbar_theme);
    if (themeId != 0) {
      Context themed = ThemeUtils.getThemedContext(this, themeId);
      this.secondaryColor = ThemeUtils.getAccentColor(themed, this.primaryColor);
    }

    // SRC_IN keeps each icon's shape and paints it in the primary colour; the title and time text
    // use the same colour.
    ImageView view;
    view = (ImageView) this.findViewById(com.renmelin.maneledemanele.R.id.play);
    if (view != null) {
      view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) this.findViewById(com.renmelin.maneledemanele.R.id.pause);
    if (view != null) {
      view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView;
    textView = (TextView) this.findViewById(com.renmelin.maneledemanele.R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }
    textView = (TextView) this.findViewById(com.renmelin.maneledemanele.R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }

    view = (ImageView) this.findViewById(com.renmelin.maneledemanele.R.id.stop);
    if (view != null) {
      view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == com.renmelin.maneledemanele.R.id.play) {
        // Every button does nothing until the service is connected. Play hands the service this
        // playlist and starts the playlist's current index, or index 0 without a playlist.
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          int trackIndex = 0;
          if (this.playlist != null) {
            trackIndex = this.playlist.getCurrentIndex();
          }

          playIntent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
          this.startService(playIntent);
        }
      } else if (viewId == com.renmelin.maneledemanele.R.id.pause) {
        if (this.audioService != null) {
          Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          this.startService(pauseIntent);
        }
      } else if (viewId == com.renmelin.maneledemanele.R.id.stop) {
        if (this.audioService != null) {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(stopIntent);
        }
      } else if (viewId == com.renmelin.maneledemanele.R.id.prev) {
        if (this.isPlayingThisPlaylist()) {
          Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
          this.startService(prevIntent);
        } else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, com.renmelin.maneledemanele.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

      } else if (viewId == com.renmelin.maneledemanele.R.id.next)

      {
        if (this.isPlayingThisPlaylist()) {
          Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          this.startService(nextIntent);
        } else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, com.renmelin.maneledemanele.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

      } else if (viewId == com.renmelin.maneledemanele.R.id.indicator_shuffle)

      {
        // Toggles between sequential and shuffle order.
        if (this.getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
          this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(com.renmelin.maneledemanele.R.string.audio_shuffle_is_on));
        } else {
          // Any order other than SEQUENTIAL, not only SHUFFLE, lands here and returns to
          // SEQUENTIAL.
          this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(com.renmelin.maneledemanele.R.string.audio_shuffle_is_off));
        }

      } else {
        if (viewId == com.renmelin.maneledemanele.R.id.indicator_repeat) {
          // Steps on from the saved repeat mode.
          Playlist.RepeatMode repeatMode = this.getRepeatMode();
          // The cycle is OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its own
          // toast.
          switch (repeatMode) {


            case OFF:
              this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.renmelin.maneledemanele.R.string.repeating_current_song));
              break;
            case ALL_TRACKS:
              this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.renmelin.maneledemanele.R.string.repeat_is_off));
              break;
            // After ONE_TRACK the case runs on into default, whose return ends the method just as
            // a break would.
            case ONE_TRACK:
              this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.renmelin.maneledemanele.R.string.repeating_all_songs));
            default:
              return;
          }
        }

      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as -1 when no row is bound, are ignored.
    if (position < 0) {
      return;
    }

    this.playTrack(position);
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Each entry uses its group id as the action and its item id as the row position, which
    // onContextItemSelected reads back. An invalid position gives an empty menu.
    if (this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only for a non-null item; a null item still gets the sound and
        // share entries under a generic header.
        menu.add(6, position, 0, com.renmelin.maneledemanele.R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(com.renmelin.maneledemanele.R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs telephony, as judged by hasTelephony.
      if (this.ringtoneEnabled && this.hasTelephony()) {
        menu.add(1, position, 0, com.renmelin.maneledemanele.R.string.audio_context_menu_ringtone);
      }

      if (this.notificationEnabled) {
        menu.add(2, position, 0, com.renmelin.maneledemanele.R.string.audio_context_menu_notification_sound);
      }

      if (this.alarmEnabled) {
        menu.add(3, position, 0, com.renmelin.maneledemanele.R.string.audio_context_menu_alarm_sound);
      }

      if (this.shareEnabled) {
        menu.add(4, position, 0, com.renmelin.maneledemanele.R.string.audio_context_menu_share);
      }

    }
  }

  /**
   * The menu item id carries the playlist position, and the group id carries the action. Groups 1
   * to 3 set sounds, 4 shares, 6 shows track info and 11 to 19 act on cache and playback.
   */
  public boolean onContextItemSelected(MenuItem item) {
    // -1 is not a row, so it goes to the superclass.
    int position = item.getItemId();
    if (position != -1) {
      AudioItem selectedItem;
      switch (item.getGroupId()) {
        case 1:
          // Each sound group repeats its enabled check, then asks for write-settings access first
          // if the system does not grant it yet, otherwise goes straight to the storage-permission
          // step; the group number travels on as the request code.
          if (!this.ringtoneEnabled) {
            return true;
          }

          if (this.canWriteSettings()) {
            this.requestRingtonePermission(1, position);
          } else {
            this.requestWriteSettingsPermission(1, position);
          }
          return true;
        case 2:
          if (!this.notificationEnabled) {
            return true;
          }

          if (this.canWriteSettings()) {
            this.requestRingtonePermission(2, position);
          } else {
            this.requestWriteSettingsPermission(2, position);
          }
          return true;
        case 3:
          if (!this.alarmEnabled) {
            return true;
          }

          if (this.canWriteSettings()) {
            this.requestRingtonePermission(3, position);
          } else {
            this.requestWriteSettingsPermission(3, position);
          }
          return true;
        case 4:
          if (!this.shareEnabled) {
            return true;
          }

          Intent shareIntent = null;
          if (this.playlist != null) {
            selectedItem = this.playlist.getItem(position);
            if (selectedItem != null) {
              String textToSend = this.buildShareText(selectedItem);
              // Empty text falls back to listening_to with the app name.
              if (textToSend.length() == 0) {
                textToSend = this.getString(com.renmelin.maneledemanele.R.string.listening_to, AppUtils.getAppName(this, this.iconColor));
              }

              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", textToSend);
            } else {
              Toast.makeText(this, com.renmelin.maneledemanele.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, com.renmelin.maneledemanele.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            this.startActivity(shareIntent);
          }
          return true;
        default:
          return super.onContextItemSelected(item);
        case 6:
          if (this.playlist != null) {
            selectedItem = this.playlist.getItem(position);
            if (selectedItem != null) {
              selectedItem.source.isLiveStream();
              // onPrepareDialog for dialog 3 reads pendingItem to choose and start the matching
              // fetch.
              this.pendingItem = selectedItem;
              this.showDialog(3);
            }
          }
          return true;
        case 11:
          if (this.playlist != null) {
            selectedItem = this.playlist.getItem(position);
            // Only cacheable, non-live items are downloaded.
            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
              // Two request codes from NotificationIds.nextId keep the play and load
              // PendingIntents apart, since PendingIntents with equal intents and equal request
              // codes are shared.
              int requestCode = NotificationIds.nextId();
              Playlist itemPlaylist = this.playlist;
              String itemTitle = selectedItem.title;
              Intent contentIntent = new Intent("com.renmelin.maneledemanele.audio.action.PLAY", null, this, AudioService.class);
              contentIntent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", position);
              contentIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
              if (itemPlaylist != null) {
                contentIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_ID", itemPlaylist.id);
              }

              contentIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX", Radio164306_PlaylistManager.getActionPrefix());
              if (itemTitle != null && !itemTitle.isEmpty()) {
                contentIntent.putExtra("com.renmelin.maneledemanele.extra.TITLE", itemTitle);
              }

              // The PLAY intent carries a PendingIntent for loading this screen's playlist file,
              // next to the row position, playlist id, manager prefix and title.
              Intent loadPlaylistIntent = Radio164306_PlaylistManager.createLoadIntent(this, "Radio164306_playlist.json");
              contentIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadPlaylistIntent, 0));
              PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, contentIntent, 0);
              if (playPendingIntent != null) {
                // With the cache service bound the download starts directly with autoplay;
                // otherwise an AudioCacheService DOWNLOAD intent carries the same uri, autoplay
                // flag and play PendingIntent.
                if (this.cacheService != null) {
                  this.cacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                } else {
                  Intent intent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", selectedItem.uri);
                  intent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", true);
                  intent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY_INTENT", playPendingIntent);
                  this.startService(intent);
                }
              } else {
                Toast.makeText(this, com.renmelin.maneledemanele.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
              // The break leads to the shared return true after the switch.
              break;
            }
          }
          return true;
        case 12:
          if (this.playlist != null) {
            selectedItem = this.playlist.getItem(position);
            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
              Intent intent;
              if (this.cacheService != null) {
                // A plain download without autoplay, direct or by intent as in group 11.
                this.cacheService.download(selectedItem.uri);
              } else {
                intent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", selectedItem.uri);
                intent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", false);
                this.startService(intent);
              }
            }
          }
          return true;
        case 13:
          // Cancelling needs a bound cache service; without one nothing happens.
          if (this.playlist != null && this.cacheService != null) {
            selectedItem = this.playlist.getItem(position);
            if (selectedItem != null) {
              this.cacheService.cancelDownload(selectedItem.uri);
            }
          }
          return true;
        case 14:
        // Both groups start the row, then break to the shared return true.
        case 15:
          this.playTrack(position);
          break;
        case 16:
          if (this.audioService != null && this.playlist != null) {
            // Pause and stop act only when the row is the service's current track on this same
            // playlist; other rows do nothing. Auto start is turned off before the intent is sent.
            boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
            if (isCurrentTrack) {
              this.audioService.playerType = 3;
              this.audioService.setAutoStart(false);
              Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
              this.startService(pauseIntent);
            }
          }
          return true;
        case 17:
          if (this.audioService != null && this.playlist != null) {
            boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
            if (isCurrentTrack) {
              this.audioService.playerType = 3;
              this.audioService.setAutoStart(false);
              Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
              this.startService(stopIntent);
            }
          }
          return true;
        case 18:
          boolean progressReset;
          if (this.audioService != null && this.playlist != null) {
            // progressReset records whether anything changed, and the rows are redrawn only then.
            // The current track also has its service position reset; any other row only has its
            // cached progress set to 0, which needs a bound cache service.
            progressReset = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
            if (progressReset) {
              this.audioService.playerType = 3;
              this.audioService.setAutoStart(false);
              this.audioService.resetPosition();
              if (this.cacheService != null) {
                this.cacheService.setProgress(this.playlist.getTrackUri(position), 0);
              }
            } else if (this.cacheService != null) {
              this.cacheService.setProgress(this.playlist.getTrackUri(position), 0);
              progressReset = true;
            }
            if (progressReset) {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          return true;
        case 19:
          if (this.playlist != null) {
            selectedItem = this.playlist.getItem(position);
            if (selectedItem != null) {
              Intent intent;
              // Deletion runs directly or through a DELETE intent to AudioCacheService.
              if (this.cacheService != null) {
                this.cacheService.deleteCache(selectedItem.uri);
              } else {
                intent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", selectedItem.uri);
                this.startService(intent);
              }
            }
          }
          return true;
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }


  private SharedPreferences getAudioPreferences() {
    return this.getSharedPreferences("com.renmelin.maneledemanele.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Updates the activity's playlist and the service's, which may be the same object, then saves
   * the order name so getPlaylistMode returns it later; commit writes synchronously. A null or
   * empty message shows no toast.
   */
  private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String message) {
    if (this.playlist != null) {
      this.playlist.playbackOrder = playbackOrder;
    }

    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }

    if (servicePlaylist != null) {
      servicePlaylist.playbackOrder = playbackOrder;
    }

    SharedPreferences preferences = this.getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playbackOrder.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  /**
   * Same pattern as setShuffleMode: the service first, then the local playlist, then the
   * REPEAT_MODE preference read by getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    SharedPreferences preferences = this.getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  /**
   * False for null and for the uri in lastBadUrl: after a station page gave no info, the same uri
   * returns false and the fetch is skipped.
   */
  private boolean isNewUrl(String uri) {
    boolean isNew;
    if (uri != null && !uri.equals(this.lastBadUrl)) {
      isNew = true;
    } else {
      isNew = false;
    }

    return isNew;
  }

  /**
   * The result arrives as PLAYLIST_LOADED, which adopts the manager's playlist, or
   * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadPlaylistIntent = new Intent("com.renmelin.maneledemanele.Radio164306.PlaylistManager.action.LOAD", null, this, Radio164306_PlaylistManager.class);
    loadPlaylistIntent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", "Radio164306_playlist.json");
    loadPlaylistIntent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(loadPlaylistIntent);
  }

  private void expandPlaylist() {
    // A builder with no tracks but this screen's folder, order and id goes into the manager's
    // shared slot, and the intent names the four track arrays and asks for a save after expansion.
    // Progress stays shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    Intent expandPlaylistIntent = new Intent("com.renmelin.maneledemanele.Radio164306.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio164306_PlaylistManager.class);
    Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
    playlistBuilder.folder = "Radio164306/radio_playlist_573129_389039_164306";
    playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
    playlistBuilder.playbackOrder = this.getPlaylistMode();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.id = this.getClass().getName();

    Radio164306_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    expandPlaylistIntent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID", com.renmelin.maneledemanele.R.array.Radio164306_track_files);
    expandPlaylistIntent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", com.renmelin.maneledemanele.R.array.Radio164306_track_titles);
    expandPlaylistIntent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.renmelin.maneledemanele.R.array.Radio164306_track_descriptions);
    expandPlaylistIntent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.renmelin.maneledemanele.R.array.Radio164306_track_types);
    expandPlaylistIntent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", "Radio164306_playlist.json");
    expandPlaylistIntent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(expandPlaylistIntent);
    this.showProgressAction();
  }

  private void savePlaylist() {
    // The request carries only the file name, so the playlist is put into the manager's shared
    // slot before the service is started.
    Intent saveIntent = new Intent("com.renmelin.maneledemanele.Radio164306.PlaylistManager.action.SAVE", null, this, Radio164306_PlaylistManager.class);
    saveIntent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", "Radio164306_playlist.json");
    Radio164306_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(saveIntent);
  }

  private void refreshList() {
    // The adapter is created once and afterwards only given the new playlist, so the RecyclerView
    // keeps one adapter across reloads.
    if (this.recyclerView != null) {
      if (this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.renmelin.maneledemanele.R.layout.audio_list_row_radio164306));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }

      // Restores the row stored by savePlaybackState under listIndex.
      SharedPreferences sharedPreferences = this.getPreferences(0);
      if (sharedPreferences != null) {
        int listIndex = sharedPreferences.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }

      // Auto-play needs both a playlist and a service; without the service the flags stay for
      // onServiceConnected. An intent track wins over the launch default of row 0, for example
      // AutoPlayTrack 2 with a stopped service plays row 2. The flags are cleared either way, so
      // this happens at most once.
      if (this.playlist != null && this.audioService != null) {
        boolean isSamePlaylist;
        if (this.autoPlayTrack >= 0) {
          isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
          // Reads as isStopped() || (isPaused() && !isSamePlaylist): a service paused on this same
          // playlist keeps its place.
          if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
            this.playTrack(this.autoPlayTrack);
          }

          this.autoPlayTrack = -1;
          this.autoPlayPending = false;
        } else if (!this.autoPlayPending) {
          return;
        } else {
          isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
          if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
            this.playTrack(0);
          }

          this.autoPlayPending = false;
        }
      }
    }
  }

  private void savePlaybackState() {
    if (this.layoutManager != null) {
      // -1 means no row is fully visible, so 0 is stored.
      int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == -1) {
        pos = 0;
      }

      SharedPreferences sharedPreferences = this.getPreferences(0);
      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", pos);
          if (this.playlist != null) {
            // The state name and current index are saved with listIndex; commit writes
            // synchronously.
            editor.putString("playerState", this.playlist.state.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }

    }
  }

  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    // Clearing both first means a recreation from here on does not restart the fetch.
    this.pendingTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      // Posted to the main-thread handler, so the dialogs are swapped on the UI thread even when a
      // fetch callback calls this from elsewhere.
      this.handler.post(new Runnable() {
        public void run() {
          Radio164306.this.removeDialog(3);
          // Null, or the object returned by ShoutcastInfo.empty(), leaves only the item title and
          // an empty Shoutcast block, which onPrepareDialog then hides.
          if (info != null && info != ShoutcastInfo.empty()) {
            String sep = System.getProperty("line.separator");
            // A song title goes under the item title after an empty line: item "Radio X" and song
            // "Foo" give "Radio X", an empty line, then "Foo".
            if (info.getSongTitle().length() > 0) {
              Radio164306.this.trackInfoTitle = item.title + sep + sep + info.getSongTitle();
            } else {
              Radio164306.this.trackInfoTitle = item.title;
            }

            // Five lines: online or offline by whether status is non-zero, current and unique
            // listeners, peak, maximum and bitrate.
            Radio164306.this.trackInfoShoutcast = Radio164306.this.getString(info.status != 0 ? com.renmelin.maneledemanele.R.string.metadata_status_online : com.renmelin.maneledemanele.R.string.metadata_status_offline) + sep + Radio164306.this.getString(com.renmelin.maneledemanele.R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + sep + Radio164306.this.getString(com.renmelin.maneledemanele.R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + sep + Radio164306.this.getString(com.renmelin.maneledemanele.R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + sep + Radio164306.this.getString(com.renmelin.maneledemanele.R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
          } else {
            Radio164306.this.trackInfoTitle = item.title;
            Radio164306.this.trackInfoShoutcast = "";
          }

          // Artist, album and year are blank here, so onPrepareDialog hides those sections; the
          // scroll offset starts at the top.
          Radio164306.this.trackInfoArtist = "";
          Radio164306.this.trackInfoAlbum = "";
          Radio164306.this.trackInfoYear = "";
          Radio164306.this.trackInfoDescription = item.description;
          Radio164306.this.trackInfoScrollY = 0;
          Radio164306.this.showingTrackInfo = true;
          Radio164306.this.showDialog(2);
          Radio164306.this.isNewUrl(item.uri);
        }
      });
    }

  }

  /**
   * One Toast is reused, so a new message replaces the text of the last one instead of queueing
   * behind it.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (this.toast != null) {
        this.toast.setText(text);
        this.toast.show();
      }

    }
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(com.renmelin.maneledemanele.R.menu.radio_list_options_menu, menu);
    // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share stays on the toolbar with its own icon.
    if (this.shareOptionVisible) {
      MenuItem shareItem = menu.findItem(com.renmelin.maneledemanele.R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(com.renmelin.maneledemanele.R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(com.renmelin.maneledemanele.R.id.share);
    }

    // The refresh item is kept only for expandable playlists, and a progress request queued while
    // the menu did not exist starts now.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(com.renmelin.maneledemanele.R.id.refresh);
      if (this.startProgressWhenReady) {
        this.showProgressAction();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(com.renmelin.maneledemanele.R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      // This screen always answers that there is no current track.
      case com.renmelin.maneledemanele.R.id.goto_current_track:
        Toast.makeText(this, com.renmelin.maneledemanele.R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case com.renmelin.maneledemanele.R.id.refresh:
        // Saves the scroll row and state first, then asks the manager to rebuild the playlist from
        // the arrays.
        this.savePlaybackState();
        this.expandPlaylist();
        break;
      case com.renmelin.maneledemanele.R.id.repeat_mode_all:
        // The repeat items need a playlist; without one they go to the superclass.
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case com.renmelin.maneledemanele.R.id.repeat_mode_off:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case com.renmelin.maneledemanele.R.id.repeat_mode_single:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      case com.renmelin.maneledemanele.R.id.share:
        String textToSend = "";
        String stationLabel;
        // With a current track in the service, its now-playing text is shared unless it is the
        // no_track placeholder, and a remote item's uri is appended. Otherwise the playlist's
        // current item goes through buildShareText. Empty text falls back to the app name.
        if (this.audioService == null || !this.audioService.hasCurrentTrack()) {
          if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = this.playlist.getCurrentItem();
            textToSend = this.buildShareText(currentItem);
          }
        } else {
          stationLabel = this.audioService.getNowPlayingText();
          if (stationLabel != null && stationLabel.length() > 0 && !stationLabel.equals(this.getString(com.renmelin.maneledemanele.R.string.no_track))) {
            textToSend = this.getString(com.renmelin.maneledemanele.R.string.listening_to, stationLabel);
          }

          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (textToSend.length() > 0) {
              textToSend = textToSend + " ";
            }

            textToSend = textToSend + currentItem.uri;
          }
        }


        if (textToSend.length() == 0) {
          stationLabel = AppUtils.getAppName(this, this.iconColor);
          textToSend = this.getString(com.renmelin.maneledemanele.R.string.listening_to, stationLabel);
        }
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", textToSend);
        this.startActivity(shareIntent);
        break;
      case com.renmelin.maneledemanele.R.id.shuffle_mode_off:
        // handled is false after storing the order, so the item also reaches the superclass.
        this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        handled = false;
        break;
      case com.renmelin.maneledemanele.R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
        handled = false;
        break;
      case com.renmelin.maneledemanele.R.id.stop:
        if (this.audioService != null) {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(stopIntent);
        }
        break;
      default:
        handled = false;
    }
    // Unhandled items return whatever the superclass returns.
    if (!handled) {
      if (super.onOptionsItemSelected(item))
        return true;
      return false;
    }
    return handled;
  }

  /**
   * Dialog 2 is the track-info result and dialog 3 the progress shown while fetching; other ids go
   * to the superclass.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset.
        this.trackInfoView = LayoutInflater.from(this).inflate(com.renmelin.maneledemanele.R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.renmelin.maneledemanele.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            Radio164306.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            Radio164306.this.showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(com.renmelin.maneledemanele.R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the fetch and removes the dialog, so the next showDialog(3) builds a
        // fresh one; with no task nothing is cleared.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (Radio164306.this.pendingTask != null) {
              Radio164306.this.pendingTask.cancel(true);
              Radio164306.this.pendingTask = null;
              Radio164306.this.pendingItem = null;
              Radio164306.this.removeDialog(3);
            }

          }
        });
        dialog = progressDialog;
        break;
      default:
        return super.onCreateDialog(id);
    }

    return dialog;
  }

  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    TextView textView;
    View headingView;
    View lineView;
    // Each section, artist, album, year, Shoutcast and description, shows its heading, line view
    // and text only when its text is non-empty and hides all three otherwise. The title falls back
    // to track_has_no_title.
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        textView = (TextView) this.trackInfoView.findViewById(com.renmelin.maneledemanele.R.id.title_text);
        if (textView != null) {
          textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(com.renmelin.maneledemanele.R.string.track_has_no_title));
        }

        headingView = this.trackInfoView.findViewById(com.renmelin.maneledemanele.R.id.artist_heading);
        lineView = this.trackInfoView.findViewById(com.renmelin.maneledemanele.R.id.artist_line);
        textView = (TextView) this.trackInfoView.findViewById(com.renmelin.maneledemanele.R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }


          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }


          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = this.trackInfoView.findViewById(com.renmelin.maneledemanele.R.id.album_heading);
        lineView = this.trackInfoView.findViewById(com.renmelin.maneledemanele.R.id.album_line);
        textView = (TextView) this.trackInfoView.findViewById(com.renmelin.maneledemanele.R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }


          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }


          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = this.trackInfoView.findViewById(com.renmelin.maneledemanele.R.id.year_heading);
        lineView = this.trackInfoView.findViewById(com.renmelin.maneledemanele.R.id.year_line);
        textView = (TextView) this.trackInfoView.findViewById(com.renmelin.maneledemanele.R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }


          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }


          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = this.trackInfoView.findViewById(com.renmelin.maneledemanele.R.id.shoutcast_heading);
        lineView = this.trackInfoView.findViewById(com.renmelin.maneledemanele.R.id.shoutcast_line);
        textView = (TextView) this.trackInfoView.findViewById(com.renmelin.maneledemanele.R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }


          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }


          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = this.trackInfoView.findViewById(com.renmelin.maneledemanele.R.id.description_heading);
        lineView = this.trackInfoView.findViewById(com.renmelin.maneledemanele.R.id.description_line);
        textView = (TextView) this.trackInfoView.findViewById(com.renmelin.maneledemanele.R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }


          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // restore the scroll position the dialog had before it was recreated
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.renmelin.maneledemanele.R.id.scrollview);
            // Posted so the scroll runs after the text has been laid out; only the description
            // branch restores the offset.
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                public void run() {
                  scrollView.scrollTo(0, Radio164306.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }


          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // The progress dialog starts the fetch matching the item. Live streams parse Shoutcast
      // status from the page; the uri of an unparsable page is kept in lastBadUrl. Local assets
      // and other streams read file data. With no item the dialog is removed.
      final AudioItem item = this.pendingItem;
      if (item != null) {
        if (item.source.isLiveStream()) {
          // A live stream whose page already failed is not fetched again and shows the dialog at
          // once with empty info.
          if (this.isNewUrl(item.uri)) {
            this.pendingItem = item;
            TrackInfoHandler listener = new TrackInfoHandler() {
              void onResult(int code, ShoutcastInfo pageInfo) {
                ShoutcastInfo info = ShoutcastInfo.empty();
                // With code -2 the info stays empty and the uri is not stored; any other code uses
                // the page info, and a missing page info stores the uri in lastBadUrl.
                if (code != -2) {
                  info = pageInfo != null ? pageInfo : info;
                  if (info == ShoutcastInfo.empty()) {
                    Radio164306.this.lastBadUrl = item.uri;
                  }
                }

                // showTrackInfo clears the pending fields and swaps dialog 3 for dialog 2.
                Radio164306.this.showTrackInfo(item, info);
              }
            };
            MetadataFetchTask task = new MetadataFetchTask(listener);
            this.pendingTask = task;
            task.execute(new String[]{item.uri});
            return;
          }

          this.showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }

        this.pendingItem = item;
        final TrackInfoListener listener = new TrackInfoListener() {
          public void onTrackInfo(TrackInfo fileData) {
            // Non-live items always show empty Shoutcast info; the dialog takes its title and
            // description from the item.
            Radio164306.this.showTrackInfo(item, ShoutcastInfo.empty());
          }
        };
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          this.pendingTask = assetTask;

          try {
            String fileName = item.uri;
            // The asset path is folder/uri, using the playlist's folder or this screen's default
            // folder; an empty folder leaves the uri alone. Folder "F" and uri "a.mp3" give
            // "F/a.mp3".
            String folder = this.playlist != null ? this.playlist.folder : "Radio164306/radio_playlist_573129_389039_164306";
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);

            assetTask.execute(new AssetFileDescriptor[]{afd});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.pendingTask = null;
            this.pendingItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable() {
                public void run() {
                  Radio164306.this.removeDialog(3);
                }
              });
            }
            return;
          }
        }

        StreamInfoTask streamTask = new StreamInfoTask(listener);
        this.pendingTask = streamTask;
        streamTask.execute(new String[]{item.uri});
        return;
      }

      // The removal is posted so it runs after the current dialog preparation has returned.
      if (this.handler != null) {
        this.handler.post(new Runnable() {
          public void run() {
            Radio164306.this.removeDialog(3);
          }
        });
      }
    }

  }

  /**
   * Before API 23 there is no runtime write-settings grant, so the answer is always true.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * "phone" is Context.TELEPHONY_SERVICE and phone type 0 is PHONE_TYPE_NONE; a missing manager
   * counts as telephony being present.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * Needs WRITE_EXTERNAL_STORAGE before setting a sound. requestCode and trackIndex are stored in
   * fields because the permission answer arrives later in onRequestPermissionsResult, which reads
   * permissionTrackIndex.
   */
  private void requestRingtonePermission(int requestCode, int trackIndex) {
    this.permissionRequestCode = requestCode;
    this.permissionTrackIndex = trackIndex;
    int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
    if (permissionCheck == 0) {
      // Menu groups 1, 2 and 3 map to sound types 1, 2 and 4, the RingtoneManager values for
      // ringtone, notification and alarm. A check result of 0 is
      // PackageManager.PERMISSION_GRANTED.
      switch (requestCode) {
        case 1:
          this.setRingtoneOrSound(trackIndex, 1);
          break;
        case 2:
          this.setRingtoneOrSound(trackIndex, 2);
          break;
        case 3:
          this.setRingtoneOrSound(trackIndex, 4);
      }

      this.permissionRequestCode = -1;
      this.permissionTrackIndex = -1;
    } else {
      // When a rationale is due, OK (-1, the positive button) asks for the permission with the
      // stored code, and cancel (-2) or dismissing clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showConfirmDialog(this.getString(com.renmelin.maneledemanele.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case -2:
                Radio164306.this.permissionRequestCode = -1;
                Radio164306.this.permissionTrackIndex = -1;
                break;
              case -1:
                ActivityCompat.requestPermissions(Radio164306.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio164306.this.permissionRequestCode);
                break;
              default:
                Radio164306.this.permissionRequestCode = -1;
                Radio164306.this.permissionTrackIndex = -1;
            }

          }
        }, new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            Radio164306.this.permissionRequestCode = -1;
            Radio164306.this.permissionTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }

    }
  }

  /**
   * OK opens the system write-settings screen for this package with request code 50, which
   * onActivityResult handles; cancel or dismissing clears the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    this.permissionRequestCode = requestCode;
    this.permissionTrackIndex = trackIndex;
    this.showConfirmDialog(this.getString(com.renmelin.maneledemanele.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case -2:
            Radio164306.this.permissionRequestCode = -1;
            Radio164306.this.permissionTrackIndex = -1;
            break;
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:" + "com.renmelin.maneledemanele"));
            Radio164306.this.startActivityForResult(intent, 50);
            break;
          default:
            Radio164306.this.permissionRequestCode = -1;
            Radio164306.this.permissionTrackIndex = -1;
        }

      }
    }, new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        Radio164306.this.permissionRequestCode = -1;
        Radio164306.this.permissionTrackIndex = -1;
      }
    });

  }

  /**
   * The same listener serves both buttons, so callers tell them apart by the which value.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the write-settings screen: if access is now granted, the stored request goes on to
    // the storage-permission step; otherwise it is dropped.
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
          this.requestRingtonePermission(this.permissionRequestCode, this.permissionTrackIndex);
        }
      } else {
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Request codes 1, 2 and 3 are the menu groups and map to types 1, 2 and 4 as in
   * requestRingtonePermission. An empty result array, as when the prompt is interrupted, sets
   * nothing. The pending fields are cleared in every case.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setRingtoneOrSound(this.permissionTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setRingtoneOrSound(this.permissionTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setRingtoneOrSound(this.permissionTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.permissionRequestCode = -1;
    this.permissionTrackIndex = -1;
  }

  /**
   * With the menu item present its action view is expanded now; otherwise the request is
   * remembered for onCreateOptionsMenu.
   */
  private void showProgressAction() {
    boolean doAction = true;
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      doAction = false;
    }

    this.startProgressWhenReady = doAction;
  }

  private void hideProgressAction() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.startProgressWhenReady = false;
  }

  /**
   * Needs mounted external storage ("mounted" is Environment.MEDIA_MOUNTED), a playlist and a
   * valid index. Live streams are refused, and so is a ringtone on a device without telephony;
   * otherwise SetRingtoneService gets the item, the playlist folder and the type.
   */
  private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
    String stateStorage = Environment.getExternalStorageState();
    if ("mounted".equals(stateStorage)) {
      if (this.playlist != null) {
        AudioItem item = null;
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        }

        if (item != null) {
          boolean isLive = item.source.isLiveStream();
          Intent setRingtoneIntent;
          if (isLive) {
            Toast.makeText(this, this.getString(com.renmelin.maneledemanele.R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
          } else if (!this.hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, com.renmelin.maneledemanele.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            setRingtoneIntent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            this.startService(setRingtoneIntent);
          }
        } else {
          Toast.makeText(this, com.renmelin.maneledemanele.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, com.renmelin.maneledemanele.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, this.getString(com.renmelin.maneledemanele.R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Types 1, 2 and 4 have names; 3 and any other value throw IllegalArgumentException. Every
   * caller in this class passes only 1, 2 or 4.
   */
  private String getSoundTypeName(int ringtoneType) {
    int typeNameId;
    switch (ringtoneType) {
      case 1:
        typeNameId = com.renmelin.maneledemanele.R.string.ringtone;
        break;
      case 2:
        typeNameId = com.renmelin.maneledemanele.R.string.notification_sound;
        break;
      case 3:
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      case 4:
        typeNameId = com.renmelin.maneledemanele.R.string.alarm_sound;
    }

    return this.getString(typeNameId);
  }

  /**
   * False while unbound or without a playlist; the playback receiver and button state use it to
   * ignore other playlists.
   */
  private boolean isPlayingThisPlaylist() {
    boolean isPlaying = false;
    if (this.audioService != null && this.playlist != null) {
      isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    return isPlaying;
  }

  /**
   * Exactly one of play and pause ends up visible: pause when the player is active on this
   * playlist, play otherwise.
   */
  private void updatePlayPauseButtons(boolean playerActive) {
    boolean showAsActive;
    showAsActive = playerActive && this.isPlayingThisPlaylist();
    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(com.renmelin.maneledemanele.R.id.play);
    }

    if (this.playButton != null) {
      if (showAsActive) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(com.renmelin.maneledemanele.R.id.pause);
    }

    if (this.pauseButton != null) {
      if (showAsActive) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Acts only when the service plays this playlist. The title is taken from the service only when
   * trackTitleView was dropped, as onStop and playTrack do. A position of -1 shows "0:00". While
   * playing, progressRunnable is scheduled one second later and keeps itself going.
   */
  private void updateNowPlayingUi() {
    if (this.audioService != null && this.isPlayingThisPlaylist()) {
      int pos;
      if (this.audioService.hasCurrentTrack()) {
        if (this.trackTitleView == null) {
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }

        pos = this.audioService.getPosition();
        this.setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

        if (this.audioService.isPlaying() && this.currentTimeView != null) {
          this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
        }
      } else {
        this.setCurrentTimeText("0:00");
      }


      this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

  }

  /**
   * statusText is what onSaveInstanceState stores and onCreate puts back.
   */
  private void setTrackTitle(String text) {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) this.findViewById(com.renmelin.maneledemanele.R.id.track_title);
    }

    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }

  }

  private void setCurrentTimeText(String timeText) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) this.findViewById(com.renmelin.maneledemanele.R.id.time_current);
    }


    if (this.currentTimeView != null) {
      this.currentTimeView.setText(timeText);
    }

  }

  /**
   * Sets the playlist's current index first, then reads the row through the adapter, so a null
   * adapter or item starts nothing. The title view is dropped so the next UI update takes the new
   * now-playing text. If the service is not bound, the same play intent is used to bind, and
   * onServiceConnected then refreshes the UI.
   */
  private void playTrack(int index) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (item != null) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        this.audioService.setAutoStart(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", index);

        this.startService(intent);
        this.trackTitleView = null;
        if (!this.serviceBound) {
          this.serviceStarted = true;
          this.bindService(intent, this.audioServiceConnection, 1);
        } else {
          this.updateNowPlayingUi();
        }
      }
    }

  }

  /**
   * Brings a freshly loaded playlist into line with the service before handing it over.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // When the service's playlist matches the activity's current one, only the state is
        // copied. Otherwise the service must hold the same playlist as newPlaylist, or the method
        // returns and the service keeps its own.
        if (!servicePlaylist.matches(this.playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // The service's index is kept if it still points at the service's current item;
          // otherwise the current item is searched in newPlaylist, first as an item, then by uri.
          // A service index of -1 with its current item at row 6 of the new list gives 6. An index
          // not valid in newPlaylist leaves its cursor untouched.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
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

        // The service's playback state is copied so the new playlist carries it.
        newPlaylist.state = this.audioService.getState();
      }

      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * On bind, the service is adopted. If its playlist is null or empty it receives this one. If it
   * holds the same playlist, the activity switches to the service's instance so both share one
   * current index. After that, any auto-play queued from the intent or the first launch runs
   * exactly once, and only when the service is stopped, or paused on another playlist.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName serviceName, IBinder service) {
      // serviceRef is read with get, so audioService can come out null; each later step checks for
      // that.
      Radio164306.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      Radio164306.this.serviceBound = true;
      Radio164306.this.updateNowPlayingUi();
      // A service paused on this playlist starts the blinking time display right away.
      if (Radio164306.this.audioService != null && Radio164306.this.isPlayingThisPlaylist() && Radio164306.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        if (Radio164306.this.blinker != null) {
          Radio164306.this.blinker.start();
        }
      }

      if (Radio164306.this.playlist != null && Radio164306.this.audioService != null) {
        Playlist servicePlaylist = Radio164306.this.audioService.getPlaylist();
        // A null or empty service playlist is simply replaced by this one.
        boolean mustUpdateService = servicePlaylist == null || servicePlaylist.size() == 0;
        if (mustUpdateService) {
          Radio164306.this.audioService.setPlaylist(Radio164306.this.playlist);
          Radio164306.this.audioService.playerType = 3;
          Radio164306.this.audioService.setAutoStart(false);
        } else if (Radio164306.this.playlist.isSameAs(servicePlaylist)) {
          Radio164306.this.playlist = servicePlaylist;
          Radio164306.this.audioService.playerType = 3;
          Radio164306.this.audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter) Radio164306.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Same rule as refreshList: stopped, or paused on a different playlist.
        boolean canAutoPlay = Radio164306.this.audioService.isStopped() || Radio164306.this.audioService.isPaused() && !Radio164306.this.playlist.isSameAs(Radio164306.this.audioService.getPlaylist());
        if (Radio164306.this.autoPlayTrack >= 0) {
          if (canAutoPlay) {
            Radio164306.this.playTrack(Radio164306.this.autoPlayTrack);
          }
          Radio164306.this.autoPlayTrack = -1;
          Radio164306.this.autoPlayPending = false;
        } else if (Radio164306.this.autoPlayPending) {
          if (canAutoPlay) {
            Radio164306.this.playTrack(0);
          }
          Radio164306.this.autoPlayPending = false;
        }
      }

    }

    public void onServiceDisconnected(ComponentName serviceName) {
      // Only serviceBound is cleared; the next playTrack binds again.
      Radio164306.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName serviceName, IBinder service) {
      Radio164306.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      Radio164306.this.cacheBound = true;
      // switchTo is called before mergeAndDelete, which gets this screen's own cache file name.
      Radio164306.this.cacheService.switchTo("audio_cache.dat");
      Radio164306.this.cacheService.mergeAndDelete("Radio164306_cache.dat");
    }

    public void onServiceDisconnected(ComponentName serviceName) {
      // Disconnect clears cacheBound and cacheHelper; cacheService keeps its reference.
      Radio164306.this.cacheBound = false;
      Radio164306.this.cacheHelper = null;
    }
  };
  // toggles the current time view on and off while playback is paused
  private BlinkController blinker = new BlinkController(new Runnable() {
    public void run() {
      if (Radio164306.this.currentTimeView != null) {
        // Each run shows the view if it was hidden and hides it if shown, so repeated runs make it
        // blink.
        if (Radio164306.this.blinkVisible) {
          Radio164306.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Radio164306.this.currentTimeView.setVisibility(View.INVISIBLE);
        }

        Radio164306.this.blinkVisible = !Radio164306.this.blinkVisible;
      }
    }
  });
  private Runnable progressRunnable = new Runnable() {
    public void run() {
      // Reposts itself every 1000 ms only while playing, so it stops on its own at pause or stop.
      // With a seek bar both the bar and the time text update; without one only the time text.
      if (Radio164306.this.audioService != null) {
        if (Radio164306.this.seekBar != null) {
          int seekPosition = Radio164306.this.audioService.getPosition();
          if (seekPosition != -1) {
            Radio164306.this.seekBar.setProgress(seekPosition);
            Radio164306.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
          } else {
            Radio164306.this.seekBar.setProgress(seekPosition);
            Radio164306.this.setCurrentTimeText("0:00");
          }

          if (Radio164306.this.audioService.isPlaying()) {
            Radio164306.this.seekBar.postDelayed(Radio164306.this.progressRunnable, 1000L);
          }
        } else {
          int position = Radio164306.this.audioService.getPosition();
          if (position != -1) {
            Radio164306.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            Radio164306.this.setCurrentTimeText("0:00");
          }

          if (Radio164306.this.audioService.isPlaying()) {
            Radio164306.this.currentTimeView.postDelayed(Radio164306.this.progressRunnable, 1000L);
          }
        }

      }
    }
  };

  static {
    // Runs once when the class loads, before any instance uses themeHelper.
    initialized = true;
    themeHelper = new AndromoActivity.AndromoThemeHelper();
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.renmelin.maneledemanele.SetRingtoneService.ERROR".equals(action);
      }

    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean mustSetService = false;
      String statusName;
      // mustSetService is decided before this.playlist is replaced, so it compares the service's
      // playlist with the old one.
      if ("com.renmelin.maneledemanele.Radio164306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (Radio164306.this.audioService != null && (Radio164306.this.audioService.getPlaylist() == null || Radio164306.this.audioService.getPlaylist().isSameAs(Radio164306.this.playlist))) {
          mustSetService = true;
        }

        // The saved repeat mode and order override those in the loaded file.
        Playlist.RepeatMode repeatMode = Radio164306.this.getRepeatMode();
        Playlist.PlaybackOrder playbackOrder = Radio164306.this.getPlaylistMode();
        Playlist newPlaylist = Radio164306_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          Radio164306.this.playlist = newPlaylist;
          Radio164306.this.playlist.repeatMode = repeatMode;
          Radio164306.this.playlist.playbackOrder = playbackOrder;
          Radio164306.this.syncServicePlaylist(Radio164306.this.playlist);
          Radio164306.this.refreshList();
          // The loaded playlist, now with the saved modes, is written back under the same file
          // name.
          Radio164306.this.savePlaylist();
          if (mustSetService) {
            Radio164306.this.audioService.setPlaylist(Radio164306.this.playlist);
            Radio164306.this.audioService.playerType = 3;
          }

          Radio164306.this.updateNowPlayingUi();
          // A service paused on this playlist starts blinking, as in onServiceConnected.
          if (Radio164306.this.audioService != null && Radio164306.this.isPlayingThisPlaylist() && Radio164306.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            if (Radio164306.this.blinker != null) {
              Radio164306.this.blinker.start();
            }
          }
        }

      } else if ("com.renmelin.maneledemanele.Radio164306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing usable on disk, so the playlist is rebuilt from the arrays.
        Radio164306.this.expandPlaylist();
      } else if ("com.renmelin.maneledemanele.Radio164306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as PLAYLIST_LOADED but without saving here, since the expand request asked
        // the manager to save, and progress is hidden at the end even when no playlist came back.
        if (Radio164306.this.audioService != null && (Radio164306.this.audioService.getPlaylist() == null || Radio164306.this.audioService.getPlaylist().isSameAs(Radio164306.this.playlist))) {
          mustSetService = true;
        }

        Playlist.RepeatMode repeatMode = Radio164306.this.getRepeatMode();
        Playlist.PlaybackOrder playbackOrder = Radio164306.this.getPlaylistMode();
        Playlist newPlaylist = Radio164306_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          Radio164306.this.playlist = newPlaylist;
          Radio164306.this.playlist.repeatMode = repeatMode;
          Radio164306.this.playlist.playbackOrder = playbackOrder;
          Radio164306.this.syncServicePlaylist(Radio164306.this.playlist);
          Radio164306.this.refreshList();
          if (mustSetService) {
            Radio164306.this.audioService.setPlaylist(Radio164306.this.playlist);
            Radio164306.this.audioService.playerType = 3;
          }
        }

        Radio164306.this.hideProgressAction();
      } else if (!"com.renmelin.maneledemanele.Radio164306.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        if ("com.renmelin.maneledemanele.Radio164306.PlaylistManager.broadcast.ERROR".equals(action)) {
          // valueOf throws for a status name that is not a PlaylistStatus constant. Only
          // ERROR_EXPANDING hides progress; loading and saving errors change nothing.
          statusName = intent.getStringExtra("com.renmelin.maneledemanele.PlaylistManager.extra.STATUS");
          if (statusName != null) {
            PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusName);
            switch (errorStatus) {
              case ERROR_LOADING:
              case ERROR_SAVING:
              default:
                break;
              case ERROR_EXPANDING:
                Radio164306.this.hideProgressAction();
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts for another playlist, or arriving while unbound, are ignored.
      if (Radio164306.this.isPlayingThisPlaylist()) {
        AudioService.PlaybackState state;
        if ("com.renmelin.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.renmelin.maneledemanele.extra.STATE");
          intent.getIntExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 0);
          // The STATE extra must hold a PlaybackState name, since valueOf throws for null or
          // unknown names.
          state = AudioService.PlaybackState.valueOf(stateName);
          switch (state) {
            // Preparing shows the pause button, stops blinking and resets the time to "0:00".
            case Preparing:
              if (Radio164306.this.audioService != null) {
                Radio164306.this.setTrackTitle(Radio164306.this.audioService.getNowPlayingText());
              }

              Radio164306.this.updatePlayPauseButtons(true);
              if (Radio164306.this.blinker != null && Radio164306.this.currentTimeView != null) {
                Radio164306.this.blinker.stop();
                Radio164306.this.currentTimeView.setVisibility(View.VISIBLE);
              }

              if (Radio164306.this.seekBar != null) {
                Radio164306.this.seekBar.setProgress(0);
              }

              Radio164306.this.setCurrentTimeText("0:00");
              break;
            case Playing:
              Radio164306.this.updateNowPlayingUi();
              Radio164306.this.updatePlayPauseButtons(true);
              if (Radio164306.this.blinker != null && Radio164306.this.currentTimeView != null) {
                Radio164306.this.blinker.stop();
                Radio164306.this.currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            // Paused shows play and starts blinking; Playing and Stopped stop the blinker and
            // force the time view visible.
            case Paused:
              Radio164306.this.updatePlayPauseButtons(false);
              if (Radio164306.this.blinker != null) {
                Radio164306.this.blinker.start();
              }
              break;
            case Stopped:
              if (Radio164306.this.seekBar == null) {
                Radio164306.this.seekBar = (SeekBar) Radio164306.this.findViewById(com.renmelin.maneledemanele.R.id.seekbar);
              }

              if (Radio164306.this.seekBar != null) {
                Radio164306.this.seekBar.setProgress(0);
              }

              Radio164306.this.setCurrentTimeText("0:00");
              Radio164306.this.updatePlayPauseButtons(false);
              if (Radio164306.this.blinker != null && Radio164306.this.currentTimeView != null) {
                Radio164306.this.blinker.stop();
                Radio164306.this.currentTimeView.setVisibility(View.VISIBLE);
              }

              // Stopped clears the title unless it is already the no_track placeholder. After any
              // state the rows are redrawn.
              if (Radio164306.this.statusText != null && !Radio164306.this.statusText.equals(Radio164306.this.getString(com.renmelin.maneledemanele.R.string.no_track))) {
                Radio164306.this.setTrackTitle("");
              }
              break;
            default:
              break;
          }

          RecyclerView.Adapter adapter = Radio164306.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
          int position;
          if (Radio164306.this.seekBar != null) {
            // SEEK_POSITION defaults to 0; the value goes to the seek bar and through
            // TimeFormatter to the time text.
            position = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
            Radio164306.this.seekBar.setProgress(position);
            Radio164306.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            position = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
            Radio164306.this.setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.renmelin.maneledemanele.extra.NOW_PLAYING_TEXT");
          // Empty text becomes no_track. Non-empty text is blanked while the service is stopped
          // and the title is not already no_track, so a stopped player shows an empty title.
          if (text == null || text.length() == 0) {
            text = Radio164306.this.getString(com.renmelin.maneledemanele.R.string.no_track);
          } else if (Radio164306.this.audioService != null && Radio164306.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio164306.this.statusText != null && !Radio164306.this.statusText.equals(Radio164306.this.getString(com.renmelin.maneledemanele.R.string.no_track))) {
            text = "";
          }

          Radio164306.this.setTrackTitle(text);
        } else if (!"com.renmelin.maneledemanele.broadcast.TRACK_CHANGED".equals(action) && "com.renmelin.maneledemanele.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.renmelin.maneledemanele.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            Radio164306.this.setTrackTitle(errorMessage);
          }
        }

      }
    }
  }

  /**
   * Reconciles the cache service's records with the playlist and the files on disk off the main
   * thread, and redraws the rows in onPostExecute when anything changed. owner must be set before
   * execute, since every step reads through it.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio164306 owner;

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object result) {
      Boolean anyUpdates = (Boolean) result;
      // A cancelled task does not redraw; a result of false means nothing changed.
      if (!this.isCancelled() && anyUpdates) {
        if (this.owner.recyclerView != null) {
          RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }

    }

    protected final Object doInBackground(Object[] params) {
      boolean anyUpdates = false;
      if (this.owner.playlist != null && this.owner.cacheService != null) {
        // Both settings are read once per run.
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
        boolean isSamePlaylist;
        AudioItem currentItem;
        if (this.owner.audioService != null) {
          isSamePlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
          // With another playlist in the service, currentItem is AudioItem.empty(), and the
          // playing-state checks below treat every row as not current because they also test
          // isSamePlaylist.
          currentItem = isSamePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = this.owner.playlist.size();
          for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
            AudioItem item = this.owner.playlist.getItem(i);
            if (item != null) {
              String cacheKey = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (this.owner.cacheService.containsItem(cacheKey)) {
                CacheItem cache = this.owner.cacheService.getCacheItem(cacheKey);
                boolean isCached;
                // A downloaded flag stays only if caching is on and the named file exists;
                // otherwise it is cleared. A DOWNLOADED state without the flag becomes downloaded
                // when the file exists, or is reset to NONE.
                if (cache.downloaded) {
                  isCached = cacheEnabled && this.owner.cacheService != null && cache.fileName != null && cache.fileName.length() > 0 && new File(this.owner.cacheService.getFilePath(cache.fileName)).exists();

                  if (!isCached) {
                    this.owner.cacheService.setDownloaded(cacheKey, false);
                    anyUpdates = true;
                  }
                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                  isCached = cacheEnabled && this.owner.cacheService != null && cache.fileName != null && cache.fileName.length() > 0 && new File(this.owner.cacheService.getFilePath(cache.fileName)).exists();
                  if (isCached) {
                    this.owner.cacheService.setDownloaded(cacheKey, true);
                  } else {
                    this.owner.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                  }

                  anyUpdates = true;
                }

                CacheItem.CacheState status = cache.state;
                // With auto-download on, a QUEUED cacheable non-live item starts downloading. A
                // PLAYING or STREAMING mark on a row that is not the service's current track
                // becomes STOPPED.
                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.source.isLiveStream()) {
                    this.owner.cacheService.download(item.uri);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentItem)) {
                  this.owner.cacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                  anyUpdates = true;
                }
              }

              // The current track takes its mark from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused; in any other state the row is left as it is and the
              // loop continues without counting a change.
              if (isSamePlaylist && isCurrentItem) {
                if (this.owner.audioService.isPlaying()) {
                  if (this.owner.audioService.isStreaming()) {
                    this.owner.cacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
                  } else {
                    this.owner.cacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
                  }
                } else if (this.owner.audioService.isPaused()) {
                  this.owner.cacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
                } else {
                  continue;
                }

                anyUpdates = true;
              }
            }
          }
        } else {
          // Without a service only the file checks run; no playing marks are touched.
          int trackCount = this.owner.playlist.size();

          for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
            AudioItem item = this.owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;

              if (this.owner.cacheService.containsItem(uri)) {
                CacheItem cache = this.owner.cacheService.getCacheItem(uri);
                boolean isCached;
                if (cache.downloaded) {
                  isCached = cacheEnabled && this.owner.cacheService != null && cache.fileName != null && cache.fileName.length() > 0 && new File(this.owner.cacheService.getFilePath(cache.fileName)).exists();
                  if (!isCached) {
                    this.owner.cacheService.setDownloaded(uri, false);
                    anyUpdates = true;
                  }
                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                  isCached = cacheEnabled && this.owner.cacheService != null && cache.fileName != null && cache.fileName.length() > 0 && new File(this.owner.cacheService.getFilePath(cache.fileName)).exists();
                  if (isCached) {
                    this.owner.cacheService.setDownloaded(uri, true);
                  } else {
                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }

                  anyUpdates = true;
                }
              }
            }
          }
        }
      } else if (this.owner.playlist != null && this.owner.cacheService == null) {

      }

      // Boxed for the untyped AsyncTask; onPostExecute unboxes it.
      return new Boolean(anyUpdates);
    }
  }
}
