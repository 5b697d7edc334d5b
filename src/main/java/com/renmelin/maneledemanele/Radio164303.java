/*
 * Runs a screen that lists the tracks of one playlist in a RecyclerView and drives playback
 * through AudioService, sending play, pause, stop, previous and next requests as intents and
 * showing the service's state, which comes back through a bound reference and local broadcasts.
 * The playlist is either built in onCreate from resource arrays or delivered by
 * Radio164303_PlaylistManager, whose load, expand and save results reach PlaylistManagerReceiver
 * and replace the playlist field. onStart binds the service and registers the receivers, and
 * onStop undoes both. A per-track context menu starts ringtone setting behind permission steps,
 * sharing, cache downloads and a track info dialog filled by background tasks.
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
 * Implements the control-button click listener and both adapter callbacks, so it passes itself to
 * PlaylistAdapter three times in refreshTrackList.
 */
public class Radio164303 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * A single Toast that showToast creates on first use and reuses, replacing its text for each
	 * new message instead of building a new one.
	 */
	private Toast toast = null;
	/**
	 * Tint for the control icons and the title and time texts. applyToolbarTheme replaces it, with
	 * the toolbar theme's text color or with the color passed by onToolbarSwatchReady.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarAccentColor = -536870913;
	/**
	 * Last text given to setTrackTitle. It is saved under StatusText so the title survives
	 * recreation, and the Stopped and now-playing handlers compare it with the no_track string.
	 */
	private String statusText;
	/**
	 * serviceBound is set only in onServiceConnected and cleared on disconnect or in onStop.
	 * serviceBinding marks a bindService call in flight, so onStart does not bind a second time
	 * before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each flag decides whether onCreateItemContextMenu adds its entry and whether
	 * onContextItemSelected acts on that menu group.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu instead of
	 * pinning it to the toolbar.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * Blink phase: the blinker's runnable applies it to the elapsed-time view and then flips it.
	 */
	private boolean timeVisible = false;
	/**
	 * True on a fresh launch that did not come from the notification. Whichever of
	 * onServiceConnected and refreshTrackList first has both a playlist and the service may start
	 * track 0, then clears it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainedInstance;
	/**
	 * refreshAnimating means the refresh spinner should run but the menu item was not available
	 * yet. refreshNeeded means the playlist is expandable, so the refresh item stays in the menu.
	 * Both are saved with the instance state.
	 */
	private boolean refreshAnimating, refreshNeeded;
	/**
	 * Whether the track resources need expanding by the playlist manager. It decides whether
	 * onRestart reloads or re-expands and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;

	/**
	 * Track index from the AutoPlayTrack launch extra, or -1 for none. It is read only on fresh
	 * creation and consumed once, by the first of onServiceConnected and refreshTrackList that can
	 * act on it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The ringtone action waiting on a permission dialog or on the settings screen (1 ringtone, 2
	 * notification, 3 alarm) and its track index. -1 in either means nothing is pending, and
	 * onActivityResult needs both to be set before it continues the flow.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Background color last given by onToolbarSwatchReady and applied to the music controls.
	 */
	private int toolbarColor;
	/**
	 * -1 until onCreate fills it with the accent color. It is also passed to AppUtils.getAppName
	 * when share text falls back to the app name.
	 */
	int listColor = -1;
	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState saves it, and onPrepareDialog
	 * scrolls back to it after the description is laid out.
	 */
	int trackInfoScrollY;

	/**
	 * Created with no looper argument, so it posts to the thread that constructs the activity.
	 * Task callbacks use it to change dialogs on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Texts of the track info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
	 * they travel through the instance state so dialog 2 can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for dialog 3. It is saved as a Parcelable, and a restored
	 * non-null value makes onCreate treat track info as pending.
	 */
	AudioItem pendingItem;
	/**
	 * True while dialog 2 is shown; the dialog's OK button and its cancel listener clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Written by the metadata task's error callback and read by hasNewBadUrl; volatile makes a
	 * write from any thread visible to later reads.
	 */
	volatile String lastBadUrl;
	/**
	 * The running info task. It is cancelled when the waiting dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask loadTask;

	/**
	 * Views are looked up on first use and cached. onStop clears trackTitleView and seekBar so
	 * they are found again after restart.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private View trackInfoView;

	/**
	 * Both are set in onCreate. Many methods call recyclerView.getAdapter() directly, so they rely
	 * on the layout having an R.id.recycler view.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, or null before the options menu exists or when refresh was removed. start
	 * and stopRefreshAnimation expand and collapse its action view.
	 */
	private MenuItem refreshItem;

	/**
	 * Taken from serviceRef.get() in onServiceConnected and set to null in onDestroy. Callers test
	 * it for null before each use.
	 */
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Stores the service, refreshes the controls and resumes blinking if this playlist is
		// paused there. It then reconciles the local playlist with the service's copy and runs at
		// most one pending autoplay.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// The playlist is only handed to the service once the service is bound.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without tracks adopts this playlist without starting it;
				// setAutoStart(false) keeps it from playing on its own.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// Use the service's copy of the same playlist.
					playlist = servicePlaylist;

					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// Autoplay is allowed only when the service is stopped, or paused on a different
				// playlist, because && binds before ||. Example: service paused on this same
				// playlist gives false, so a pending autoplay is dropped rather than restarting
				// the paused track.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				// An explicit track takes precedence over autoPlayOnStart. Both flags are cleared,
				// so a later reconnect does not play again.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}

				if (autoPlayOnStart)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * On connect, passes the shared cache file name to switchTo and the per-screen cache file name
	 * to mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;

			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio164303_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;

			// trackInfoLoader is dropped together with the bound flag.
			trackInfoLoader = null;
		}
	};

	/**
	 * The playlist this screen shows. PlaylistManagerReceiver replaces it, and onServiceConnected
	 * may swap it for the service's own object when the two are the same list.
	 */
	private Playlist playlist;
	private TrackInfoTask trackInfoLoader;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private static boolean sFirstRun = true;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int rotation = -1;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Radio164303.CacheSyncTask cacheSyncTask;

	// Toggles the visibility of the elapsed time while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				// The current phase is applied before it is flipped, so successive runs alternate
				// between visible and invisible.
				int visibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
				timeCurrentView.setVisibility(visibility);

				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and the elapsed time from the service. It reposts itself every second
	 * only while the service is playing, so it stops by itself on pause or stop and
	 * refreshPlaybackUi starts it again.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int time = audioService.getPosition();

				// A position of -1 shows as 0:00.
				if (time != -1)
				{
					seekBar.setProgress(time);
					String text = TimeFormatter.format(time);
					setTimeText(text);
				}
				else
				{
					seekBar.setProgress(time);
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(positionUpdater, 1000L);
			}
			else
			{
				// Without a seek bar only the time text is updated, and the loop posts on
				// timeCurrentView instead.
				int time = audioService.getPosition();

				if (time != -1)
				{
					String text = TimeFormatter.format(time);
					setTimeText(text);
				}
				else
					setTimeText("0:00");

				if (audioService.isPlaying())
					timeCurrentView.postDelayed(positionUpdater, 1000L);
			}
		}
	};

	/**
	 * Static, so every instance shares one helper; isParentReachable uses it.
	 */
	private static AndromoActivity.AndromoThemeHelper themeHelper = new AndromoActivity.AndromoThemeHelper();
	/**
	 * Reread in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Builds the share text for a track. Title with album, artist and year gives "Title (Album,
	 * Artist, Year)"; title with only a year gives "Title (Year)". Without a title the URI is
	 * used, and with neither the text is the "listening to" string with an empty argument.
	 */
	private String describeItem(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					String info = title + " (";

					if (hasAlbum)
					{
						info += album;

						if (hasArtist)
							info += ", " + artist;

						if (hasYear)
							info += ", " + year;
					}
					else if (hasArtist)
					{
						info += artist;

						if (hasYear)
							info += ", " + year;
					}
					else if (hasYear)
						info += year;

					info += ")";

					title = info;
				}

				// For a remote item the URI follows after one space. Example: title Song, year
				// 2001, remote, gives Song (2001), a space, then the URI.
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";

					title += item.uri;
				}

				text = title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}

		// Every path ends here, so the returned text is always the listening_to resource formatted
		// with whatever was built.
		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * Storage step of the ringtone flow. It records the pending action, asks for
	 * WRITE_EXTERNAL_STORAGE when that is missing, first showing a confirmation when Android says
	 * a rationale is due, and performs the action at once when the permission is already granted.
	 * requestType also serves as the permission request code, so onRequestPermissionsResult maps
	 * 1, 2 and 3 back to the three sound types.
	 */
	private void requestRingtonePermission(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		int write = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (write != PackageManager.PERMISSION_GRANTED)
		{
			// The system request waits for the user's confirmation. OK reuses pendingRequestType
			// as the request code, and any other button or a cancel drops the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							{
								String[] permissions = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" };
								ActivityCompat.requestPermissions(Radio164303.this, permissions, pendingRequestType);
							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
							break;
						}
					}
				};

				DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, canceler);
				return;
			}

			String[] permissions = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" };
			// No rationale is due, so the system dialog opens directly and its answer arrives in
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, permissions, requestType);
		}
		else // granted
		{
			// Example: requestType 2 with trackIndex 5 sets track 5 as the notification sound; any
			// other type does nothing.
			switch (requestType)
			{
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			// The pending values are cleared only after the action ran, because setAsRingtone
			// receives trackIndex directly here.
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * the maximum age. onCreate and onRestart pass one day (24 × 60 × 60 × 1000 = 86400000), and
	 * onCreate passes 0 while track info is shown. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent i = new Intent("com.renmelin.maneledemanele.Radio164303.PlaylistManager.action.LOAD", null, this,
			Radio164303_PlaylistManager.class);
		String filename = "Radio164303_playlist.json";
		i.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(i);
	}

	/**
	 * Receives finished metadata from a task callback. It clears the task and pending item at
	 * once, then on the handler's thread removes the waiting dialog, fills the dialog texts and
	 * shows dialog 2. Artist, album and year are always emptied here, so onPrepareDialog hides
	 * those rows.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		loadTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The waiting dialog is removed so it can be rebuilt next time.
					removeDialog(3);

					// ShoutcastInfo.empty() is compared by identity and marks the absence of server
					// data, in which case only the item title is shown.
					if (info != null && info != ShoutcastInfo.empty())
					{
						// Example: item title Radio One and song title Track X give Radio One, two
						// line separators, then Track X.
						String sep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + sep + sep + info.getSongTitle();
						else
							trackInfoTitle = item.title;

						int id;
						// Any nonzero status reads as online.
						id = info.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline;
						String status = getString(id);

						id = R.string.metadata_current_listeners;
						String listeners = getString(id, info.currentListeners, info.uniqueListeners);

						id = R.string.metadata_peak_listeners;
						String peak = getString(id, info.peakListeners);

						id = R.string.metadata_max_listeners;
						String max = getString(id, info.maxListeners);

						id = R.string.metadata_bitrate;
						String bitrate = getString(id, info.bitrate);

						// Five lines: status, current and unique listeners, peak, maximum and
						// bitrate.
						trackInfoShoutcast =
							status + sep + listeners + sep + peak + sep + max + sep + bitrate;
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

					hasNewBadUrl(item.uri);
				}

			});
		}
	}

	/**
	 * Applies the order to the local playlist and to the service's playlist, which may be the same
	 * object, and saves it under PLAYLIST_MODE so getPlaylistOrder returns it later. The message
	 * is shown only when given, so the menu callers pass null and stay silent.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder order, String text)
	{
		if (playlist != null)
			playlist.playbackOrder = order;

		Playlist servicePlaylist = null;

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
			servicePlaylist.playbackOrder = order;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * Same pattern for repeat: the service is told through setRepeatMode, the local playlist
	 * directly, and REPEAT_MODE is saved so getRepeatMode can reapply it after a reload.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();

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
			showToast(message);
	}

	/**
	 * Both buttons share one listener that switches on which, and cancelling goes to canceler, so
	 * each way of leaving the dialog reaches one of the two.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener canceler)
	{
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(canceler)
			.create();

		dialog.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this playlist, so playback of another playlist leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only for a non-null value that differs from the last URL recorded as bad, so a source
	 * that failed once is not fetched again.
	 */
	private boolean hasNewBadUrl(String url)
	{
		boolean passed = false;

		if (url != null && !url.equals(lastBadUrl))
			passed = true;

		return passed;
	}

	/**
	 * Codes 1 to 3 are the ringtone request types. A grant runs setAsRingtone with the index saved
	 * in pendingTrackIndex, a denial does nothing, and other codes go to the superclass. The
	 * pending pair is cleared in every case, because the request is over.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		boolean handled = false;

		switch (requestCode)
		{
		case 1:
			handled = true;
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			handled = true;
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			handled = true;
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			break;
		}

		if (!handled)
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Write-settings step of the ringtone flow, used when canWriteSettings is false. After
	 * confirmation it opens the system screen for this package with request code 50, and
	 * onActivityResult rechecks the permission and continues with requestRingtonePermission.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri dataUri = Uri.parse("package:com.renmelin.maneledemanele");
						intent.setData(dataUri);

						startActivityForResult(intent, 50);
					}
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
					break;
				}
			}
		};

		DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, canceler);
	}

	/**
	 * Carries the service's playing position over to a newly loaded playlist before handing it to
	 * the service. Both callers have already stored newPlaylist in the playlist field, so the
	 * matches call compares the service copy with the new list.
	 */
	private void restorePosition(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();

				// When the service copy differs from the field but is the same list, the service
				// index is checked against its current item. If they disagree, the item is looked
				// up in the new list, then its URI. Example: service index 3 no longer holds the
				// playing item, the item is found at 5, so 5 becomes current.
				if (!servicePlaylist.matches(this.playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOf(item.uri);
						}
						else
							trackIndex = -1;
					}

					// An index of -1 or out of range leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}

				// The state is copied whenever the service has any playlist, even if no index was
				// moved.
				newPlaylist.state = audioService.getState();
			}

			// The service receives the new playlist whenever it is bound, even if it held none.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A textColor of -1 means use the toolbar theme's text color; with no theme the previous
	 * toolbarTextColor stays. The chosen color then tints the play, pause and stop icons and
	 * colors the title and time texts.
	 */
	private void applyToolbarTheme(int textColor)
	{
		if (textColor == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				toolbarTextColor = textColor;
			}
		}
		else
			toolbarTextColor = textColor;

		// The accent color starts equal to the text color and is replaced by the theme's
		// accent color when a toolbar theme exists.
		toolbarAccentColor = toolbarTextColor;

		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(toolbarTextColor);

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(toolbarTextColor);

		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null)
			stopImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * trackIndex is a playlist index; type is one of the RingtoneManager types and must be one
	 * getRingtoneTypeName accepts, or the error paths throw.
	 */
	private void setAsRingtone(int trackIndex, int type)
	{
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// telephony for the plain ringtone type. The first failure shows its own toast.
		String status = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(status))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (item != null)
				{
					if (!item.source.isLiveStream())
					{
						// A plain ringtone needs a phone radio; notification and alarm sounds do
						// not.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
						{
							// The copy and registration are done by SetRingtoneService, whose
							// RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
						else
						{
							int resId = R.string.unable_to_set_ringtone_on_wifi;
							Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						int resId = R.string.unable_to_set_live_stream;
						String text = getString(resId, getRingtoneTypeName(type));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					int resId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				int resId = R.string.error_no_playlist;
				Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			int resId = R.string.unable_to_set_no_external_storage;
			String text = getString(resId, getRingtoneTypeName(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * The text goes into statusText before the view is touched, so it is kept even when no title
	 * view is found.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Sets the current index, hands the playlist to the service and sends its play action with the
	 * index. If the service is not bound yet, the same intent is used to bind it and the controls
	 * are refreshed in onServiceConnected. Nothing happens without a service reference.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item comes from the adapter, so nothing plays when the list has no adapter or the
		// index has no item.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached title view makes refreshPlaybackUi set the title from the
			// service's now-playing text.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;

		switch (type)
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Stores an empty playlist description (folder, saved order, repeat off, this class name as
	 * id) as the manager's current playlist, then asks the manager to expand it from the track
	 * resource arrays and save the result. PLAYLIST_EXPANDED, or an ERROR broadcast with status
	 * ERROR_EXPANDING, stops the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.renmelin.maneledemanele.Radio164303.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Radio164303_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio164303/radio_playlist_573129_389039_164303";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playbackOrder = this.getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();

		Radio164303_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio164303_track_files);

		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio164303_track_titles);

		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio164303_track_descriptions);

		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio164303_track_types);

		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME",
			"Radio164303_playlist.json");

		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Binds the playlist to the adapter, creating the adapter on first use, scrolls to the row
	 * saved by savePlaybackState, then handles pending autoplay with the same readiness rule as
	 * onServiceConnected.
	 */
	private void refreshTrackList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio164303);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			String PREF_LIST_INDEX = "listIndex";
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Playback can only be started here once the service is bound.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());

				boolean ready =
					audioService.isStopped() ||
					(audioService.isPaused() && !sameAsService);
				if (ready)
					playTrack(autoPlayTrack);

				// Prevent the same track from running again.
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());

				boolean ready =
					audioService.isStopped() ||
					(audioService.isPaused() && !sameAsService);
				if (ready)
					playTrack(0);
			}

			// Cleared once both playlist and service exist, even when nothing played, so start-up
			// autoplay is tried at most once.
			autoPlayOnStart = false;
		}
	}

	/**
	 * Preferences file for playback order and repeat mode, separate from the activity-private
	 * preferences that hold the list position and player state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.renmelin.maneledemanele.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Preference first, then the local playlist, then the service, then SEQUENTIAL. A saved value
	 * that is not a PlaybackOrder name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.PlaybackOrder getPlaylistOrder()
	{
		Playlist.PlaybackOrder playbackOrder = null;
		String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedOrder != null)
			playbackOrder = Playlist.PlaybackOrder.valueOf(savedOrder);

		if (playbackOrder == null)
		{
			if (playlist != null)
				return playlist.playbackOrder;
			if (audioService != null)
				return audioService.getPlaybackOrder();
			playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
		}

		return playbackOrder;
	}

	/**
	 * Only the preference is consulted; a missing value means OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		String savedMode = getPrefs().getString("REPEAT_MODE", null);
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible) and, with a playlist, its
	 * state name and current index to the activity-private preferences. Nothing is saved before
	 * layoutManager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					String PREF_LIST_INDEX = "listIndex";
					editor.putInt(PREF_LIST_INDEX, index);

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
	 * Uses isSameAs rather than identity, so a reloaded copy of the same playlist still counts as
	 * current.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The time view is made visible after stopping, since the blinker may have stopped during a
	 * hidden phase.
	 */
	private void stopBlinking()
	{
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Settings.System.canWrite exists only from API 23 (M); older versions count as writable.
	 */
	private boolean canWriteSettings()
	{
		boolean writable = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			writable = Settings.System.canWrite(this);

		return writable;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; otherwise any phone type other than
	 * NONE does.
	 */
	private boolean hasTelephony()
	{
		boolean result = false;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null)
			result = true;
		else
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return result;
	}

	/**
	 * With the menu item present the spinner starts now; otherwise refreshAnimating stays true and
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private void startRefreshAnimation()
	{
		boolean waitUntilReady = true;

		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			waitUntilReady = false;
		}

		refreshAnimating = waitUntilReady;
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setTimeText("0:00");
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		refreshAnimating = false;
	}

	/**
	 * Acts only when the service holds this playlist. It sets the title when no title view is
	 * cached, shows the elapsed time, starts positionUpdater while playing, and updates the play
	 * and pause buttons.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService == null)
			return;

		if (isPlayingCurrentPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();

				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");

				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(positionUpdater, 1000L);
			}
			else
				setTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Publishes the playlist through setCurrentPlaylist, then asks the manager to save it under
	 * the JSON file name. The answer comes back as PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.renmelin.maneledemanele.Radio164303.PlaylistManager.action.SAVE",
			null, this, Radio164303_PlaylistManager.class);
		String filename = "Radio164303_playlist.json";
		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", filename);

		Radio164303_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public void onItemClick(int trackIndex)
	{
		if (trackIndex < 0)
			return;

		playTrack(trackIndex);

	}

	/**
	 * The menu group encodes the action and the item id carries the track index;
	 * onContextItemSelected decodes both. Track info needs a non-null item, the other entries need
	 * their allowed flags, and ringtone also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				// Group 6: track info.
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else // no item
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneAllowed && hasTelephony())
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);

			if (notificationAllowed)
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

			if (alarmAllowed)
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Fixed answers to the base activity's hooks: analytics title and type, window color handling,
	 * parent class names, detail flag, parent reachability and toolbar.
	 */
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio164303_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Request 50 returns from the write-settings screen. If writing is now allowed and an action
	 * is pending, the flow continues with the storage step; otherwise the pending action is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
		case 50:
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
					requestRingtonePermission(pendingRequestType, pendingTrackIndex);
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play sends this playlist to the service and starts its current index, or 0 without a
	 * playlist. Previous and next go through the service only when it holds this playlist;
	 * otherwise they move the local current index and redraw the list.
	 */
	@Override
	public void onClick(View clickedView)
	{
		if (clickedView == null)
			return;

		int id = clickedView.getId();

		switch (id)
		{
		case R.id.play:
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
				startService(intent);

			}
			break;

		case R.id.pause:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.prev:
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPrevAction(),
					null, this, audioService.getClass());

				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.next:
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.indicator_shuffle:
			{
				// A toggle: SEQUENTIAL becomes SHUFFLE, and any other order becomes SEQUENTIAL.
				boolean shuffle = getPlaylistOrder() == Playlist.PlaybackOrder.SEQUENTIAL;
				if (shuffle)
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the local
				// playlist's mode.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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

				default:
					break;
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * The group id selects the action and the item id is the track index. Groups 1 to 3 check
	 * write-settings and then storage permission; groups 11 to 19 cover cache and playback
	 * actions; unknown groups and id -1 go to the superclass. Handled items return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(menuItem);

		int groupId = menuItem.getGroupId();
		switch (groupId)
		{
		case 1: // set as ringtone
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
					requestRingtonePermission(1, trackIndex);
				else
					requestWriteSettingsPermission(1, trackIndex);
			}
			break;

		case 2: // set as notification sound
			if (notificationAllowed)
			{
				if (canWriteSettings())
					requestRingtonePermission(2, trackIndex);
				else
					requestWriteSettingsPermission(2, trackIndex);
			}
			break;

		case 3: // set as alarm sound
			if (alarmAllowed)
			{
				if (canWriteSettings())
					requestRingtonePermission(3, trackIndex);
				else
					requestWriteSettingsPermission(3, trackIndex);
			}
			break;

		case 4: // share
			if (shareAllowed)
			{
				Intent intent = null;

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						String text = describeItem(item);

						// An empty description falls back to the text built from the app name.
						if (text.length() == 0)
						{
							int resId = R.string.listening_to;
							String appName = AppUtils.getAppName(this, listColor);
							text = getString(resId, appName);
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
					{
						int resId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					int resId = R.string.error_no_playlist;
					Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
				}

				if (intent != null)
					startActivity(intent);
			}
			break;

		case 6: // track info
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						item.source.isLiveStream();

						pendingItem = item;
						showDialog(3);
					}
				}
			}
			break;

		case 11: // download, then play
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isCacheable() && !item.source.isLiveStream())
				{
					// Each PendingIntent gets its own request code from NotificationIds.nextId, so
					// one track's play intent does not replace another's.
					int requestCode = NotificationIds.nextId();
					Playlist currentPlaylist = this.playlist;
					String title = item.title;

					// Played by the cache service once the download completes.
					Intent playIntent = new Intent("com.renmelin.maneledemanele.audio.action.PLAY",
						null, this, AudioService.class);

					playIntent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);

					if (currentPlaylist != null)
						playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_ID", currentPlaylist.id);

					playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
						Radio164303_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.renmelin.maneledemanele.extra.TITLE", title);

					Intent loadIntent =
						Radio164303_PlaylistManager.createLoadIntent(this, "Radio164303_playlist.json");

					// The play intent also carries a pending load intent for the playlist file,
					// along with the playlist id and the manager prefix.
					playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

					PendingIntent pendingPlayIntent =
						PendingIntent.getService(this, requestCode, playIntent, 0);

					if (pendingPlayIntent == null)
					{
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// A bound cache service is called directly. Otherwise a DOWNLOAD intent with
					// AUTOPLAY and the pending play intent is sent to the cache service.
					if (audioCacheService != null)
					{
						audioCacheService.startDownload(item.uri, false, true, pendingPlayIntent);
					}
					else
					{
						Intent saveIntent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(), AudioCacheService.class);

						saveIntent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", item.uri);
						saveIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", true);
						saveIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY_INTENT", pendingPlayIntent);

						startService(saveIntent);
					}

				}
			}
			break;

		case 12: // download
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isCacheable() && !item.source.isLiveStream())
				{
					// Same split as above, but without autoplay.
					if (audioCacheService != null)
					{
						audioCacheService.download(item.uri);
					}
					else
					{
						Intent intent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", item.uri);
						intent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", false);

						startService(intent);
					}
				}
			}
			break;

		case 13: // cancel download
			if (playlist != null && audioCacheService != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
					audioCacheService.cancelDownload(item.uri);
			}
			break;

		case 14:
		// Groups 14 and 15 both play the track.
		case 15: // play
			playTrack(trackIndex);

			break;

		case 16: // pause
			// Pause and stop act only on the track the service is currently playing from this
			// playlist.
			if (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent serviceIntent =
					new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

				startService(serviceIntent);
			}
			break;

		case 17: // stop
			if (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent serviceIntent =
					new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(serviceIntent);
			}
			break;

		// For the active track the service position resets and, with a bound cache service, the
		// cached progress goes to 0. For any other track only the cached progress is reset, and
		// only with a bound cache service. The list redraws only after a change.
		case 18: // reset position
			if (audioService != null && playlist != null)
			{
				boolean changed = false;

				boolean active =
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

				if (active)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.resetPosition();

					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);

					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);

					changed = true;
				}

				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		case 19: // delete from cache
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					// A bound service deletes directly; otherwise a DELETE intent is sent.
					if (audioCacheService != null)
					{
						audioCacheService.deleteCache(item.uri);
						return true;
					}

					Intent intent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DELETE", null,
						this.getApplicationContext(), AudioCacheService.class);

					intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", item.uri);

					startService(intent);
				}
			}
			break;

		default:
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Sets up the controls and the list, restores dialog and refresh state from the bundle, reads
	 * the launch extras, then obtains a playlist. An expandable one is requested from the manager,
	 * unless the manager is already busy; otherwise it is built at once from the resource arrays
	 * and shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio164303_activity_title);

		// The controls layout is inflated into the stub. NO_ID keeps the inflated root's own id
		// instead of giving it a new one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			View inflatedView = stub.inflate();
			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (listColor == -1)
			listColor = AppUtils.getAccentColor(this);

		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means a fetch was running, so track info counts as pending and
			// forces a load below.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				trackInfoPending = true;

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
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// The launch extra is honoured only on fresh creation, so recreation does not replay
			// the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Playback starts automatically on a fresh launch, but not when
		// the activity is recreated or opened from the notification.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// While the manager is already loading or expanding, no new load starts; its broadcast
		// will deliver the playlist.
		if (!Radio164303_PlaylistManager.isLoadingOrExpanding(this))
		{
			boolean expandable = Playlist.isExpandable(this,
				R.array.Radio164303_track_types, R.array.Radio164303_track_files);
			playlistExpandable = expandable;

			if (expandable)
			{
				refreshNeeded = true;

				// Reload regardless of age while track info is being shown.
				long time = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				loadPlaylist(time);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio164303/radio_playlist_573129_389039_164303";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
					R.array.Radio164303_track_files,
					R.array.Radio164303_track_titles,
					R.array.Radio164303_track_descriptions,
					R.array.Radio164303_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.playbackOrder = getPlaylistOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();

				playlist = resourceExpander.build();

				refreshTrackList(); // show list before launching service
			}
		}
		else // loading or expanding
		{
			// Only on fresh creation are the flags recomputed; after recreation the restored
			// values stand.
			if (savedInstanceState == null)
			{
				refreshNeeded =
					playlistExpandable =
						Playlist.isExpandable(this,
							R.array.Radio164303_track_types, R.array.Radio164303_track_files);
			}

			if (Radio164303_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 shows track info from the text fields. Dialog 3 is an indeterminate progress dialog
	 * while info loads, and cancelling it cancels the task.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2: // track info
			{
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and its scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);

				builder.setView(trackInfoView);

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				};
				builder.setPositiveButton(android.R.string.ok, clickListener);

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};
				builder.setOnCancelListener(cancelListener);

				return builder.create();
			}

		case 3: // waiting for track info
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				int messageId = R.string.getting_track_info;
				String message = getString(messageId);

				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancel cleans up only when a task is running.
						if (loadTask != null)
						{
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				};

				progressDialog.setOnCancelListener(cancelListener);

				return progressDialog;
			}

		default:
			break;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The share item is pinned or removed by shareMenuVisible. The refresh item is kept only when
	 * refreshNeeded, and a spinner requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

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
		else // secondary sharing menu
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info task and drops the pending item and the service reference before the base
	 * class tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items handled here return true; the rest, including the shuffle items, also reach the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			// Always reports that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The list position is saved before expanding, so refreshTrackList can scroll back to
			// it when the expanded playlist arrives.
			savePlaybackState();
			expandPlaylist();


			handled = true;
			break;

		case R.id.share:
			String text = "";

			if (audioService != null && audioService.hasCurrentTrack())
			{
				String itemText = audioService.getNowPlayingText();

				// The service's no_track placeholder is not shared. Example: now-playing text Song
				// A becomes listening_to formatted with Song A.
				if (itemText != null && itemText.length() > 0 &&
					itemText.equals(getString(R.string.no_track)) == false)
					text = getString(R.string.listening_to, itemText);

				AudioItem currentItem = audioService.getCurrentItem();
				boolean showUri = currentItem != null && currentItem.isRemote();

				if (showUri)
				{
					if (text.length() > 0)
						text += " ";

					text += currentItem.uri;
				}
			}
			else
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					text = describeItem(currentItem);
				}
			}

			// With nothing to describe, the text falls back to the app name.
			if (text.length() == 0)
			{
				int resId = R.string.listening_to;
				String appName = AppUtils.getAppName(this, listColor);
				text = getString(resId, appName);
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			handled = true;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(
					audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			}
			break;

		case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		default:
			break;
		}

		if (handled == false)
			if (super.onOptionsItemSelected(item))
				handled = true;

		return handled;
	}

	/**
	 * List position and playback state are saved on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainedInstance = false;
	}

	/**
	 * For dialog 2, fills each row and hides heading, divider and text when a field is empty. For
	 * dialog 3, chooses how to fetch info for pendingItem: live streams use MetadataFetchTask
	 * unless the URL failed before, assets pass a file descriptor to AssetInfoTask, and other
	 * items use StreamInfoTask. Each path removes dialog 3 when it finishes or fails.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv;

				View heading;
				View line;

				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Posted so the scroll runs after layout, when the description's height is
						// known.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									// Restore the saved scroll position.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.source.isLiveStream())
				{
					// A source whose URL failed before is not fetched again, and the dialog shows
					// without server data.
					if (hasNewBadUrl(item.uri))
					{
						pendingItem = item;
						MetadataFetchTask fetchTask = new MetadataFetchTask(
							new MetadataFetchTask.ResultListener()
							{
								@Override
								public void onResult(final ShoutcastInfo info)
								{
									showTrackInfo(item, info);
								}

								public void onError(final String url, int code)
								{
									// The faulty URL is recorded so the next request for it skips
									// the fetch; a server that could not be reached (-2) is asked again.
									if (url != null && code != -2)
										lastBadUrl = url;

									loadTask = null;
									pendingItem = null;
									handler.post(
										new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(3);
											}
										});
								}
							}
						);
						loadTask = fetchTask;

						fetchTask.execute(new String[] { item.uri });
						return;
					}

					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				pendingItem = item;
				TrackInfoHandler result = new TrackInfoHandler()
				{
					@Override
					void onResult(int code, final ShoutcastInfo info)
					{
						showTrackInfo(item, info);
					}

					public void onError(final String url, int code)
					{
						loadTask = null;
						pendingItem = null;
						handler.post(
							new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
								}
							});
					}
				};

				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(result);
					loadTask = assetTask;

					try
					{
						String filename = item.uri;

						// The asset path is folder, slash, uri, or just the uri when the folder is
						// null or empty.
						String folder = playlist != null ? playlist.folder : "Radio164303/radio_playlist_573129_389039_164303";
						String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

						AssetFileDescriptor fd = getAssets().openFd(path);

						assetTask.execute(new AssetFileDescriptor[] { fd });
						return;
					}
					catch (IOException e)
					{
						// Opening the asset failed, so the task never runs; the pending state is
						// cleared and the waiting dialog removed.
						e.printStackTrace();

						loadTask = null;
						pendingItem = null;

						if (handler != null)
						{
							handler.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
						}
						return;
					}
				}

				StreamInfoTask streamTask = new StreamInfoTask(result);
				loadTask = streamTask;

				streamTask.execute(new String[] { item.uri });
				return;
			}

			// With no pending item the waiting dialog is removed at once.
			if (handler != null)
			{
				handler.post(
					new Runnable()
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable playlists, continues from the manager's last recorded status: re-expand after
	 * an expansion, or reload the saved file with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Radio164303_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// 24 hours in milliseconds, 86400000.
				long time = 24 * 60 * 60 * 1000;
				loadPlaylist(time);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending item, the last bad URL, the dialog texts and scroll offset, the refresh
	 * flags and the title text under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The live scroll offset is read only while dialog 2 is showing; otherwise the
				// last stored value is saved.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with player type 3 unless it is already bound or binding, and registers
	 * each of the three local receivers once. refreshPlaybackUi does nothing until the service has
	 * connected.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			this.serviceBinding = true;

			Intent binding = new Intent("com.renmelin.maneledemanele.audio.action.START",
				null, this, AudioService.class);

			binding.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);

			bindService(binding, audioConnection, Context.BIND_AUTO_CREATE);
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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			String action = "com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_SET";
			IntentFilter filter = new IntentFilter(action);

			filter.addAction("com.renmelin.maneledemanele.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			String action = "com.renmelin.maneledemanele.Radio164303.PlaylistManager.broadcast.PLAYLIST_LOADED";
			IntentFilter filter = new IntentFilter(action);

			filter.addAction("com.renmelin.maneledemanele.Radio164303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renmelin.maneledemanele.Radio164303.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renmelin.maneledemanele.Radio164303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renmelin.maneledemanele.Radio164303.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		refreshPlaybackUi();
	}

	/**
	 * Mirror of onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels cache sync, unbinds, unregisters every receiver and drops cached views so
	 * they are found again on restart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Radio164303_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A color of -1 leaves the controls' background alone. textColor goes to applyToolbarTheme,
	 * where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
	 * started.
	 */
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
	 * LOADED and EXPANDED replace the playlist with the manager's current one, reapply the saved
	 * repeat mode and order, restore the service position and redraw. LOADED also saves and
	 * refreshes the controls. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.renmelin.maneledemanele.Radio164303.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service copy
				// with the old playlist. The service takes the new list only if it had none or
				// held the old one.
				boolean serviceTakesPlaylist =
					audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				// Loaded playlists take the saved repeat mode and the current playback order.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getPlaylistOrder();

				Playlist newPlaylist = Radio164303_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					restorePosition(playlist);

					refreshTrackList();
					savePlaylist();

					if (serviceTakesPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.renmelin.maneledemanele.Radio164303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.renmelin.maneledemanele.Radio164303.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same rule as the LOADED branch, evaluated against the old playlist.
				boolean serviceTakesPlaylist =
					audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getPlaylistOrder();

				Playlist newPlaylist = Radio164303_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					restorePosition(playlist);

					refreshTrackList();

					if (serviceTakesPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.renmelin.maneledemanele.Radio164303.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.renmelin.maneledemanele.Radio164303.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.renmelin.maneledemanele.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws if the status string is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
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
	 * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED updates
	 * buttons, title, blinking and list; POSITION_CHANGED the time; NOW_PLAYING_TEXT_CHANGED the
	 * title; ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.renmelin.maneledemanele.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.renmelin.maneledemanele.extra.STATE");
				intent.getIntExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 0);

				// The state extra must be a PlaybackState name; null or any other text makes
				// valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;

				// Clears the title unless it already reads no_track.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Playing:
					refreshPlaybackUi();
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
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}

			if ("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}

				int position = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
				return;
			}

			if ("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.renmelin.maneledemanele.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					// While stopped, new text is blanked unless the title already reads no_track,
					// matching the Stopped handling above.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
					text = getString(R.string.no_track);

				setTrackTitle(text);
				return;
			}

			// TRACK_CHANGED takes no action here.
			if (!"com.renmelin.maneledemanele.broadcast.TRACK_CHANGED".equals(action)
				&& "com.renmelin.maneledemanele.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.renmelin.maneledemanele.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist on a background thread. Downloaded flags are
	 * cleared when caching is off or the file is gone, DOWNLOADED entries are promoted or reset,
	 * queued items start downloading when auto-download is on, and the playing item's status
	 * mirrors the service. The activity field must be set before execute, since doInBackground
	 * dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio164303 activity;

		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloads = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() stands in as the
					// playing item.
					AudioItem playingItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int n = activity.playlist.size();

					for (int i = 0; i < n; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						boolean playingEntry = item.isSameAs(playingItem);

						if (activity.audioCacheService.containsItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

							if (cacheItem.downloaded)
							{
								// Unpin if downloads are not kept or the file is gone.
								if (!(cacheEnabled && fileCached(cacheItem.fileName)))
								{
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && fileCached(cacheItem.fileName))
									activity.audioCacheService.setDownloaded(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							if (autoDownloads && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.source.isLiveStream())
									activity.audioCacheService.download(item.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!active || !playingEntry))
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The playing item's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (active && playingEntry)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setStatus(uri,
										CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setStatus(uri,
										CacheItem.CacheState.PLAYING);

								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(uri,
									CacheItem.CacheState.PAUSED);

								changed = true;
							}
						}
					}
				}
				else // audio service not ready
				{
					// Without the service only the downloaded flags are reconciled; playback
					// statuses are left alone.
					final int n = activity.playlist.size();

					for (int i = 0; i < n; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;

						if (activity.audioCacheService.containsItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

							if (cacheItem.downloaded)
							{
								if (cacheEnabled && fileCached(cacheItem.fileName))
									continue;

								activity.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && fileCached(cacheItem.fileName))
									activity.audioCacheService.setDownloaded(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		private boolean fileCached(String fileName)
		{
			// A null or empty file name, or no cache service, counts as not cached.
			return activity.audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(activity.audioCacheService.getFilePath(fileName)).exists();
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object resultObj)
		{
			// doInBackground always returns a Boolean, and onPostExecute redraws the list only
			// when something changed and the task was not cancelled.
			Boolean result = (Boolean) resultObj;

			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
