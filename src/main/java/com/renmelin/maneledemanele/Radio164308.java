/*
 * Runs a screen that lists a playlist of audio tracks and controls playback through a bound
 * AudioService, which it drives with start-service intents for play, pause, stop, previous and
 * next. Loading, expanding from resource arrays and saving the playlist go to
 * Radio164308_PlaylistManager, whose answers arrive as local broadcasts to
 * PlaylistManagerReceiver, while AudioServiceReceiver turns playback broadcasts into button, title
 * and time updates. onStart binds the service and registers the receivers, and onStop unbinds
 * them, unregisters them and saves the playlist, so broadcast handling happens between those two
 * calls. Long-pressing a row offers track info, which a background task fetches behind a progress
 * dialog, sharing, cache actions, or setting the track as a ringtone, notification or alarm sound
 * once permissions are granted. Shuffle and repeat choices are kept in shared preferences and
 * reapplied to every playlist that is loaded or expanded.
 */
package com.renmelin.maneledemanele;

import android.annotation.TargetApi;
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
 * Serves as the click listener for the play, pause and stop buttons and as the row-click and
 * context-menu listener that PlaylistAdapter calls with a row position.
 */
public class Radio164308 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable is where it is
	 * used.
	 */
	private static AndromoActivity.AndromoThemeHelper themeHelper = new AndromoActivity.AndromoThemeHelper();

	/**
	 * -1 means not read yet; onCreate fills it from AppUtils.getAccentColor, and the share text
	 * passes it to AppUtils.getAppName.
	 */
	int appAccentColor = -1;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Holds the sound type (1 ringtone, 2 notification, 3 alarm) across a permission dialog or the
	 * system settings screen; -1 means no request is waiting.
	 */
	private int pendingSoundType = -1;
	/**
	 * The row whose track is waiting to become a sound; it is set and cleared together with
	 * pendingSoundType, and -1 means none.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * The last text given to setTrackTitle; it is saved in the instance bundle, and the Stopped
	 * handling compares it with the no_track string.
	 */
	private String statusText;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is created lazily and reused by showToast, which swaps its text for each new
	 * message.
	 */
	private Toast toast = null;

	/**
	 * Default icon and text tint used until applyToolbarColor works out a colour from the toolbar
	 * swatch or theme.
	 */
	private int tintColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * Filled from the binder in playbackConnection; nearly every control checks it for null first,
	 * because binding finishes after onStart returns.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is set once the connection callback runs, and serviceBinding as soon as
	 * bindService is called, so onStart and playTrack do not bind a second time while a bind is
	 * pending; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when cacheConnection connects; when it is null, the cache actions in the context menu
	 * send start-service intents to AudioCacheService instead.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop so a sync pass does not outlive the visible screen.
	 */
	private Radio164308.CacheSyncTask cacheSyncTask;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * These flags decide which sound entries the row context menu offers, and the handlers check
	 * them again; the ringtone entry also needs hasTelephony.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * Controls both the Share entry in the row context menu and the handler for it.
	 */
	private boolean canShare = true;
   /**
    * When false, onCreateOptionsMenu removes the Share action from the toolbar.
    */
   private boolean showShareAction = true;
	/**
	 * Flipped on each blinker tick to alternate the time label between shown and hidden.
	 */
	private boolean blinkOn = false;
	/**
	 * Main-thread handler; background task callbacks post through it so dialogs and views are
	 * touched only on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Screen rotation read from the display in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Row to start playing, taken from the launch intent extra "AutoPlayTrack" only on a fresh
	 * launch; -1 means none, and it is reset to -1 once used so it fires only once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The inflated track-info layout, created in onCreateDialog and filled in onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, saved in onSaveInstanceState and reapplied after the
	 * description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the track-info dialog sections; an empty or null value hides that section, and all
	 * of them survive recreation through the instance bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up; it is saved as
	 * "GettingTrackInfo", so a recreated screen knows a fetch was pending.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because task callbacks also write it; it holds the stream URL whose metadata fetch
	 * last failed, so isNewBadUrl can skip fetching that URL again.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the resource arrays describe a playlist that needs expanding; it decides whether
	 * the playlist goes through the manager's load, save and expand services.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True on a fresh launch that did not come from a notification; the first point that can
	 * autoplay, refreshPlaylistView or onServiceConnected, starts track 0 and clears it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The toolbar refresh item, or null when the menu is not built yet or the refresh action is
	 * removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers that a refresh animation was requested before the menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the toolbar keeps its refresh item; set for expandable playlists and saved across
	 * recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track-info dialog 2 is meant to be on screen; its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private PlaybackHelper playbackHelper;

	/**
	 * Background colour for the controls bar, taken from the toolbar swatch.
	 */
	private int controlsBackground;

	/**
	 * Stays null until the Stopped broadcast looks it up, so progress updates fall back to the
	 * time label alone; onStop clears it.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Toggles the time label on every tick, making it blink; it is started when playback is paused
	 * and stopped in the Preparing, Playing and Stopped states.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself 1000 ms later for as long as the service
	 * reports playing, so polling ends on its own once playback halts.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;

			if (seekBar != null) {
				// update bar and time
				int millisec = audioService.getPosition();
				// A position of -1 means the service has no position yet, so the label shows 0:00.
				if (millisec != -1) {
					seekBar.setProgress(millisec);
					setTimeText(TimeFormatter.format(millisec));
				} else {
					seekBar.setProgress(millisec);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				// update time only
				int millisec = audioService.getPosition();
				if (millisec != -1) {
					setTimeText(TimeFormatter.format(millisec));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share line for an item; for example, title "Song" with artist "Band" and year
	 * "1999" gives "Song (Band, 1999)", and adding album "LP" gives "Song (LP, Band, 1999)".
	 */
	private String nowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) { 
			// preference order for track-title: tags -> underlying file name
			String trackTitle = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasTrack = trackTitle != null && trackTitle.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0; 
			// Tags are added in brackets only when at least one of album, artist or year is
			// present; otherwise the bare title is used.
			if (hasTrack) {
				if (hasAlbum || hasArtist || hasYear) {
					StringBuilder sb = new StringBuilder();
					sb.append(trackTitle);
					sb.append(" (");
					if (hasAlbum) {
						sb.append(album);
						if (hasArtist) {
							sb.append(", ");
							sb.append(artist);
						}
						if (hasYear) {
							sb.append(", ");
							sb.append(year);
						}
					} else {
						if (hasArtist) {
							sb.append(artist);
							if (hasYear) {
								sb.append(", ");
								sb.append(year);
							}
						} else if (hasYear) {
							sb.append(year);
						}
					}
					sb.append(")");
					trackTitle = sb.toString();
				}
				// For remote items the URI is added after a space so the shared text carries the
				// link.
				if (item.isRemote()) {
					if (trackTitle.length() > 0)
						trackTitle += " ";
					trackTitle += item.uri;					
				}
				nowPlaying = trackTitle;
			} else {
				// Without a title the tags are ignored and only the URI is used, or nothing at all
				// when the URI is empty too.
				if (item != null && item.uri != null && item.uri.length() > 0)
					nowPlaying = item.uri;
			}
		}
		// The result is wrapped in the listening_to format string, even when nowPlaying is still
		// empty.
		return getString(R.string.listening_to, nowPlaying);
	}

	// ringtoneType is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound
	private void setSoundWithPermission(int ringtoneType, int trackIndex) {
		// Both values are stored before any prompt so the permission callbacks can finish the
		// request later.
		this.pendingSoundType = ringtoneType;
		this.pendingTrackIndex = trackIndex;

		// Without the storage permission, a permission request is made with the sound type as its
		// request code, and onRequestPermissionsResult maps that code back to a RingtoneManager
		// type.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// After the explanation, OK requests the permission again; Cancel and any other
				// button drop the pending request.
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
									// the user has seen the explanation, so request the permission again
									ActivityCompat.requestPermissions(
												Radio164308.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingSoundType);
									break;
								}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				};
				// The same listener handles both buttons of the confirm dialog and tells them
				// apart by the button id.
				showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
							this,
							new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
							ringtoneType);
			}
		} else {
			// With the permission already granted, the sound is applied at once; types other than
			// 1 to 3 fall through and do nothing.
			switch (ringtoneType) {
				case 1: {
						applySound(trackIndex, RingtoneManager.TYPE_RINGTONE);
						break;
					}

				case 2: {
						applySound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
						break;
					}

				case 3: {
						applySound(trackIndex, RingtoneManager.TYPE_ALARM);
						break;
					}
			}

			// Cleared here because nothing else is waiting for a callback on this path.
			this.pendingSoundType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist unless it is older than
	 * maxAgeMillisecs; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void requestPlaylistLoad(long maxAgeMillisecs) {
		Intent intent = new Intent("com.renmelin.maneledemanele.Radio164308.PlaylistManager.action.LOAD",
			null, this, Radio164308_PlaylistManager.class);
		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", "Radio164308_playlist.json");
		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Callbacks may run off the main thread, so the dialog swap is posted; the request fields are
	 * cleared first so a later save does not record a fetch that has finished.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Dialog 3 is the progress dialog; removing it rather than dismissing it
					// discards the cached instance, so onPrepareDialog starts a new fetch the next
					// time it is shown.
					removeDialog(3);
					setTrackInfo(item, info);
					// A new track opens its info at the top; only a recreated dialog uses a saved
					// scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Drops the finished track-info request, as showTrackInfo does before it shows the dialog.
	 */
	static void resetTrackInfo(Radio164308 activity) {
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
	}

	/**
	 * Fills the dialog fields from the item and optional stream metadata; artist, album and year
	 * are blanked, so onPrepareDialog hides those sections after this runs.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		// ShoutcastInfo.empty() is compared by reference, so only the shared empty instance counts
		// as no metadata.
		if (info != null && info != ShoutcastInfo.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
				? item.title + newline + newline + info.getSongTitle() : item.title;
			// Builds five lines: online or offline status, current and unique listeners, peak,
			// maximum and bitrate, joined by the platform line separator.
			shoutcastText = new StringBuilder()
				.append(getString(info.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(newline)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(newline)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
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
	 * Applies the order to this screen's playlist and to the service's playlist, which can be
	 * another object or another playlist, then saves it under PLAYLIST_MODE, which
	 * getPlaybackOrder reads first.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.playbackOrder = shuffleMode;
		}

		// Stays null when the service is not bound or holds no playlist.
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}

		if (audioPlaylist != null) {
			audioPlaylist.playbackOrder = shuffleMode;
		}

		// commit writes synchronously, so getPlaybackOrder reads the new value at once.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}					
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Same pattern as setShuffleMode: the service is updated through its setter, the local
	 * playlist through its field, and the choice is saved under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}					
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Builds a two-button dialog; back or touching outside goes to cancelListener, while either
	 * button goes to positiveListener, which checks the button id.
	 */
	private void showConfirmDialog(String message,
															 DialogInterface.OnClickListener positiveListener,
															 DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, positiveListener)
					.setNegativeButton(android.R.string.cancel, positiveListener);

		builder.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	/**
	 * The Pause button shows only when autoShowPause is true and the service is playing this
	 * screen's playlist; otherwise the Play button shows.
	 */
	private void updateControls(boolean autoShowPause) {
		boolean isPlaying = autoShowPause && isPlayingPlaylist();

		// show the Pause button while this playlist is playing, otherwise the Play button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for null or for the URL that failed last, so a stream whose metadata just failed skips
	 * another fetch and shows empty stream info.
	 */
	private boolean isNewBadUrl(String url) {
		if (url == null || url.equals(lastBadUrl)) {
			return false;
		}

		return true;
	}

	/**
	 * Asks the user to grant write-settings access, which setting a sound needs on API 23 and
	 * later; OK opens the system screen for this package with request code 50, which
	 * onActivityResult handles.
	 */
	private void requestWriteSettings(final int soundType, final int trackIndex) {
		this.pendingSoundType = soundType;
		this.pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@TargetApi(23)
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renmelin.maneledemanele"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
	}

	/**
	 * Gives the service the newly loaded or expanded playlist while keeping the service's current
	 * track selected in it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.checkState();
				// If the service's playlist does not match the screen's old one and is not the
				// same playlist as the new one either, the service is left alone, so another
				// playlist keeps playing.
				if (!current.matches(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// The service list's index is kept only when it still points at the service's
					// current item; otherwise the current item is looked up in the new list by
					// item and then by URI.
					int currentIndex = current.getCurrentIndex();
					// Example: service index -1 with current item X, and X at row 6 of the new
					// list, gives index 6; when X is not found, the index stays -1 and is not
					// applied.
					if (currentIndex == -1
							|| !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes over the service's playback state so row indicators show
				// the right state.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Empty or null text is ignored, so callers may pass a missing toast message.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A text colour of -1 means no swatch colour, so the text colour comes from the toolbar theme.
	 * If that theme attribute is missing, the default 0xdfffffff stays.
	 */
	private void applyToolbarColor(int textColor) {
		// -1 means the swatch gave no colour; with no toolbar theme attribute either, tintColor
		// keeps its previous value.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			tintColor = textColor;
		}

		// The accent falls back to the tint and is replaced by the themed accent when a toolbar
		// theme exists.
		accentColor = tintColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
		}

		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		iv = (ImageView)findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, the item exists, the item is not a live stream,
	 * and for ringtones the hasTelephony test. Only then does SetRingtoneService do the work in the
	 * background, and its answer comes back through SetRingtoneReceiver.
	 */
	private void applySound(int targetIndex, int soundType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)),
					Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem ai = null;
				// An invalid index leaves ai null, which leads to the could-not-get-item toast
				// below.
				if (playlist.isValidIndex(targetIndex)) {
					ai = playlist.getItem(targetIndex);
				}
				if (ai != null) {
					if (ai.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// we have an item, so attempt to set it as the sound
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_ITEM", ai);

						intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

						intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);	// set the sound in a background service
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Looks the label up on first use and afterwards reuses it; calls made before the layout
	 * exists are ignored.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Moves the local playlist's cursor, hands the playlist to the service and sends its play
	 * action with the row index; nothing plays when the service is not bound yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The item is read through the adapter, so the RecyclerView set up in onCreate must
		// already have one; a null adapter or item stops here.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem ai = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (ai != null) {
			if (audioService != null) {
				// Auto-start is switched off because the play intent below starts playback
				// explicitly.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", trackIndex);
				this.startService(intent);

				// Clearing the cached title view makes updatePlaybackUi, which sets the title only
				// when this view is null, pick up the new now-playing text.
				trackTitleView = null;
				// If the connection dropped, the play intent doubles as the bind intent;
				// updatePlaybackUi then runs from onServiceConnected instead of here.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * The text is recorded in statusText even when the view is missing, so it can be saved and
	 * restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts.
	 */
	private String getSoundName(int soundType) {
		int nameId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;

			// Only the three RingtoneManager types are passed in this class; any other value
			// throws.
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(nameId);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service; the reply is a
	 * PLAYLIST_EXPANDED or ERROR broadcast handled in PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.renmelin.maneledemanele.Radio164308.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio164308_PlaylistManager.class);

		// The expander holds only settings here; the manager reads it through setCurrentPlaylist
		// and fills the tracks from the array ids put in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.folder = "Radio164308/radio_playlist_573129_389039_164308";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playbackOrder = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The class name serves as the playlist id, matching the id used in onCreate for the
		// non-expandable path.
		expander.id = this.getClass().getName();

		// The static slot must be set before startService, because the manager reads it once the
		// intent arrives.
		Radio164308_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio164308_track_files);
		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio164308_track_titles);
		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio164308_track_descriptions);
		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio164308_track_types);

		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME",
			"Radio164308_playlist.json");

		// The expanded result is also written to the same JSON file that requestPlaylistLoad
		// reads.
		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The animation stops on the PLAYLIST_EXPANDED broadcast, on ERROR_EXPANDING, or in
		// onStop.
		startRefreshAnimation();
	}

	/**
	 * Binds the playlist to the list, restores the saved scroll position and, once per launch,
	 * autoplays when a track was requested.
	 */
	private void refreshPlaylistView() {
		boolean autoPlay = false;
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later loads only swap its playlist, which keeps the layout
		// manager state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio164308));
		} else {
			PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}

		// restore the cached list position
		int index;
		// Uses this activity's own preferences, where saveListIndex writes "listIndex"; 0 is used
		// when nothing was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Autoplay needs both a playlist and a bound service; until then the flags wait for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				autoPlay = true;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts if the service is stopped, or
				// paused on another playlist; a pause on this same playlist is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// The requested track is consumed even when playback did not start, so it never
				// fires twice.
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				autoPlay = true;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}

			// autoPlayOnStart is cleared whenever either autoplay path was taken.
			if (autoPlay) {
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, kept apart from the
	 * getPreferences store that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
			"com.renmelin.maneledemanele.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the saved "PLAYLIST_MODE"; when none is saved, falls back to the playlist's order,
	 * then the service's, then SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getPlaybackOrder() {
		String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
		// Enum valueOf throws IllegalArgumentException if the saved text is not a PlaybackOrder
		// name.
		Playlist.PlaybackOrder order = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;

		if (order == null) {
			if (playlist != null) {
				order = playlist.playbackOrder;
			} else if (audioService != null) {
				order = audioService.getPlaybackOrder();
			} else {
				order = Playlist.PlaybackOrder.SEQUENTIAL;				
			}
		}

		return order;
	}

	/**
	 * Returns the saved REPEAT_MODE, or OFF when none is saved; an unknown saved name makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		String savedMode = getPrefs().getString("REPEAT_MODE", null);
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Saves the first fully visible row plus the playlist's state and current index;
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
	 * stored as 0.
	 */
	private void saveListIndex() {
		// save list position
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			// save the position to cache
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					if (playlist != null) {
						ed.putString("playerState", playlist.state.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist is the same as this screen's; the
	 * broadcast handlers and control updates use it to ignore other playlists.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so the answer is true.
	 */
	@TargetApi(23)
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh action view if the menu exists; otherwise sets a flag that
	 * onCreateOptionsMenu replays.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared either way, so a menu built later does not start a finished animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Refreshes the title, the time and the buttons from the service; it does nothing when the
	 * service is not bound or plays another playlist.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || !isPlayingPlaylist()) {
			return;
		}

		// The title is set only when the cached view is null, as after playTrack or onStop cleared
		// it, so a title set by a broadcast is not overwritten.
		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				String title = audioService.getNowPlayingText();
				setTrackTitle(title);
			}

			int millisec = audioService.getPosition();
			if (millisec != -1) {
				setTimeText(TimeFormatter.format(millisec));
			} else {
				setTimeText("0:00");
			}
			// Starts the one-second polling in progressRunnable while the service plays.
			if (audioService.isPlaying() && timeCurrentView != null) {
				timeCurrentView.postDelayed(progressRunnable, 1000);
			}
		} else {
			setTimeText("0:00");
		}

		// Passing isPlaying makes Play show while paused or stopped, even on this playlist.
		updateControls(audioService.isPlaying());
	}

	/**
	 * Hands the playlist to the manager through its static slot and asks it to write the JSON file
	 * that requestPlaylistLoad reads back.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.renmelin.maneledemanele.Radio164308.PlaylistManager.action.SAVE",
			null, this, Radio164308_PlaylistManager.class);
		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", "Radio164308_playlist.json");
		Radio164308_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service, and get() may return null, which the
			// null checks below cover.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// A bind that finds this playlist paused restarts the blinking time label.
			if (audioService != null && isPlayingPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				switch (state) {
					case Paused:
						if (blinker != null) {
							blinker.start();
						}
						break;
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this screen's playlist, without
				// auto-starting.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(audioPlaylist)) {
					// When both describe the same playlist, the screen adopts the service's
					// instance, so cursor and state are shared and the adapter shows that object.
					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (plAdapter != null) {
						plAdapter.setPlaylist(audioPlaylist);
					}
				}

				// Same rule as refreshPlaylistView: start only if stopped, or paused on a
				// different playlist.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				// A requested row wins over autoPlayOnStart, and both flags are cleared whether or
				// not playback began.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}

				if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
					return;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the audio cache service; on connect it makes the cache switch to
	 * "audio_cache.dat" and merge in, then delete, this screen's "Radio164308_cache.dat".
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio164308_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// playbackHelper is dropped together with the cache link.
			cacheBound = false;
			playbackHelper = null;
		}
	};

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position;
	 * onContextItemSelected reads both back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem ai = playlist.getItem(position);
			if (ai != null) {
				menu.setHeaderTitle(ai.title);
				// Track info (group 6) is offered only when the row has an item; the sound and
				// share entries depend on the capability flags.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone needs telephony as well; notification and alarm sounds do not.
			if (canSetRingtone && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio164308_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is decided by the shared theme helper for the
		// "material" theme.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Return from the write-settings screen started by requestWriteSettings; if the grant
			// came through, the saved request is retried through the storage-permission check.
			case 50:
				if (canWriteSettings()) {
					if (pendingSoundType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingSoundType, pendingTrackIndex);
					}
				} else {
					// A refusal drops the pending request so a later permission result does not
					// apply it.
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// A null view maps to -1, which matches no case.
		switch (v == null ? -1 : v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes at the playlist's current index; with no playlist the index is
					// 0.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
					this.startService(intent);

				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				break;

			// When this playlist is not the one playing, previous and next only move the local
			// cursor and redraw the list; no playback starts.
			case R.id.prev:
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					this.startService(intent);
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

			case R.id.next:
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					this.startService(intent);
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

			case R.id.indicator_shuffle:
				// Shuffle toggles against the effective order from getPlaybackOrder, which prefers
				// the saved preference.
				if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
												 getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
												 getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				switch (getRepeatMode()){
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
													getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
													getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}

				break;
		}
	}

	/**
	 * Dispatches a row action by group id; the item id is the row index, and -1 goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row index comes from the item id set in onCreateItemContextMenu.
		int track = item.getItemId();
		if (track != -1) {
			switch (item.getGroupId()) {
				case 1:
					// ringtone
					if (canSetRingtone) {
						// On API 23 and later, write-settings access is checked first; the storage
						// permission check follows inside setSoundWithPermission.
						if (canWriteSettings()) {
							setSoundWithPermission(1, track);
						} else {
							requestWriteSettings(1, track);
						}
					}
					break;

				case 2:
					// notification sound
					if (canSetNotification) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, track);
						} else {
							requestWriteSettings(2, track);
						}
					}
					break;

				case 3:
					// alarm sound
					if (canSetAlarm) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, track);
						} else {
							requestWriteSettings(3, track);
						}
					}
					break;

				// Shares the row's now-playing text as plain text through the system chooser.
				case 4:
					if (canShare) {
						Intent intent = null;
						String nowPlaying;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(track);
							if (audioItem != null) {
								nowPlaying = nowPlayingText(audioItem);
								// The fallback names the app when the built text comes back empty.
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to,
												AppUtils.getAppName(this, appAccentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Both branches only record the item and open progress dialog 3; onPrepareDialog
				// picks the fetch type.
				case 6:
					// track info
					if (playlist != null){
						AudioItem ai = playlist.getItem(track);
						if (ai != null) {
							if (ai.source.isLiveStream()) {
								pendingTrackItem = ai;
								showDialog(3);
								return true;
							}

							pendingTrackItem = ai;
							showDialog(3);
							return true;
						}
					}
					break;

				// Download-then-play: a PLAY intent for the row is wrapped in a PendingIntent that
				// the cache service fires once the file is ready.
				case 11:
					// play
					if (playlist != null) {
						AudioItem ai = playlist.getItem(track);
						if (ai != null && ai.isCacheable() && !ai.source.isLiveStream()) {
							// Each PendingIntent gets its own request code from
							// NotificationIds.nextId, so matching intents do not reuse and
							// overwrite one another's extras.
							int requestCode = NotificationIds.nextId();
							String title = ai.title;
							Intent playIntent = new Intent("com.renmelin.maneledemanele.audio.action.PLAY",
										null, this, AudioService.class);
							playIntent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", track);
							playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_ID",
											playlist.id);
							}
							playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
										Radio164308_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.renmelin.maneledemanele.extra.TITLE", title);
							}
							// A PendingIntent that reloads the saved playlist travels with the
							// play request, so the service can get the playlist back if needed.
							Intent loadIntent = Radio164308_PlaylistManager.buildLoadIntent(this,
										"Radio164308_playlist.json");
							playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
							PendingIntent pendingSuccessIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingSuccessIntent != null) {
								// A bound cache service gets the request directly; otherwise a
								// DOWNLOAD start intent carries the same data.
								if (audioCacheService != null) {
									audioCacheService.startDownload(ai.uri, false, true, pendingSuccessIntent);
								} else {
									Intent intent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", ai.uri);
									intent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", true);
									intent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY_INTENT", pendingSuccessIntent);
									startService(intent);
								}
							} else {
								Toast.makeText(
													this,
													R.string.error_unable_to_start_audio_service,
													Toast.LENGTH_LONG).show();
							}
							return true;
						}
					}
					break;

				// Queues a download without autoplay, either through the bound cache service or
				// through a start intent.
				case 12:
					// download / queue
					if (playlist != null) {
						AudioItem ai = playlist.getItem(track);
						if (ai != null && ai.isCacheable() && !ai.source.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(ai.uri);
								return true;
							}

							Intent intent = new Intent(
										"com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
							intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", ai.uri);
							intent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					break;

				// Cancel needs the bound cache service; without it the action falls through to
				// return true.
				case 13:
					// cancel
					if (playlist != null && audioCacheService != null) {
						AudioItem ai = playlist.getItem(track);
						if (ai != null) {
							audioCacheService.cancelDownload(ai.uri);
							return true;
						}
					}
					break;

				// Both groups play the row through playTrack.
				case 14:
				case 15:
					// play
					playTrack(track);

					return true;

				// Pause and stop apply only when the row is the current track of the playlist the
				// service is playing.
				case 16:
					// pause
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						this.startService(intent);
						return true;
					}
					break;

				case 17:
					// stop
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						this.startService(intent);
						return true;
					}
					break;

				// Reset rewinds the service when the row is the current track and clears the
				// cached progress to 0; for other rows only the cache progress is cleared.
				case 18:
					// reset
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getTrackUri(track), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(track), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;

				// Deletes the cached file, directly or through a DELETE start intent.
				case 19:
					// delete
					if (playlist != null) {
						AudioItem ai = playlist.getItem(track);
						if (ai != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(ai.uri);
								return true;
							}

							Intent intent = new Intent(
										"com.renmelin.maneledemanele.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
							intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", ai.uri);
							startService(intent);
							return true;
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Groups that fall through with break still report the item as handled.
		return true;
	}

	/**
	 * Dialog 2 is the track-info dialog and dialog 3 the progress dialog shown while info loads;
	 * these managed dialogs are created once and then prepared on each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		switch (id) {
			// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
			// reach its children.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				d = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
				break;

			// Cancelling stops the fetch and removes the dialog, so the next showDialog(3) builds
			// a new one and starts another fetch.
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
				d = progress;
				break;

			default:
				d = super.onCreateDialog(id);
				break;
		}
		return d;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		switch (id) {
			case 2:
				// Each section's heading, divider and text appear only when its text is non-empty;
				// a missing title uses track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(
							trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View viewArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View viewArtistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (viewArtistHeading != null) {
							viewArtistHeading.setVisibility(View.GONE);
						}
						if (viewArtistLine != null) {
							viewArtistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (viewArtistHeading != null) {
							viewArtistHeading.setVisibility(View.VISIBLE);
						}
						if (viewArtistLine != null) {
							viewArtistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}

					View viewAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
					View viewAlbumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (viewAlbumHeading != null) {
							viewAlbumHeading.setVisibility(View.GONE);
						}
						if (viewAlbumLine != null) {
							viewAlbumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (viewAlbumHeading != null) {
							viewAlbumHeading.setVisibility(View.VISIBLE);
						}
						if (viewAlbumLine != null) {
							viewAlbumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}

					View viewYearHeading = trackInfoView.findViewById(R.id.year_heading);
					View viewYearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (viewYearHeading != null) {
							viewYearHeading.setVisibility(View.GONE);
						}
						if (viewYearLine != null) {
							viewYearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (viewYearHeading != null) {
							viewYearHeading.setVisibility(View.VISIBLE);
						}
						if (viewYearLine != null) {
							viewYearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}

					View viewShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View viewShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (viewShoutcastHeading != null) {
							viewShoutcastHeading.setVisibility(View.GONE);
						}
						if (viewShoutcastLine != null) {
							viewShoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (viewShoutcastHeading != null) {
							viewShoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (viewShoutcastLine != null) {
							viewShoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}

					View viewDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View viewDescriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (viewDescriptionHeading != null) {
							viewDescriptionHeading.setVisibility(View.GONE);
						}
						if (viewDescriptionLine != null) {
							viewDescriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (viewDescriptionHeading != null) {
							viewDescriptionHeading.setVisibility(View.VISIBLE);
						}
						if (viewDescriptionLine != null) {
							viewDescriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
										(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the description text has been
								// laid out; otherwise the saved offset could exceed the content
								// height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;

			// Every time the progress dialog is prepared, a fetch starts for pendingTrackItem,
			// with the task chosen by item kind.
			case 3:
				AudioItem ai = pendingTrackItem;
				if (ai != null) {
					if (ai.source.isLiveStream()) {
						// Live streams fetch stream metadata unless this URL failed last time, in
						// which case the dialog opens with empty stream info.
						if (isNewBadUrl(ai.uri)) {
							pendingTrackItem = ai;

							MetadataFetchTask.ResultListener callback = new MetadataCallback(this, ai);
							MetadataFetchTask task = new MetadataFetchTask(callback);
							trackInfoTask = task;
							task.execute(ai.uri);
						} else {
							showTrackInfo(ai, ShoutcastInfo.empty());
						}
					} else {
						// Files and assets share TrackInfoCallback, which shows the dialog when
						// the task finishes.
						pendingTrackItem = ai;
						TrackInfoCallback callback = new TrackInfoCallback(this, ai);

						if (ai.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String file = ai.uri;
								// The asset path is the playlist folder plus the file name; for
								// example folder "F" and URI "a.mp3" open "F/a.mp3", and an empty
								// folder leaves the name alone.
								String folder = playlist != null ? playlist.folder : "Radio164308/radio_playlist_573129_389039_164308";
								if (folder != null && !"".equals(folder)) {
									file = folder + "/" + file;
								}
								AssetFileDescriptor afd = getAssets().openFd(file);
								task.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (uiHandler != null) {
									uiHandler.post(new AssetErrorRunnable(this, ai));
								}
							}
						} else {
							// Any other item is read from its URI by StreamInfoTask.
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(ai.uri);
						}
					}
				} else if (uiHandler != null) {
					// With no pending item, as after recreation without a saved one, a no_track
					// toast is posted.
					uiHandler.post(new NoTrackRunnable(this));
				}
				break;
		}
	}

	/**
	 * Builds the controls and list, restores dialog and title state, chooses the autoplay mode and
	 * then gets the playlist through the manager or straight from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio164308_activity_title);
		// The controls bar is inflated from a ViewStub; setInflatedId(View.NO_ID) keeps the
		// inflated layout's own id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedStub = stub.inflate();
			if (inflatedStub == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		// The list must exist before any refreshPlaylistView or playTrack call, since both use its
		// adapter.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); // improves performance if changes in content don't change layout size
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appAccentColor == -1) {
			appAccentColor = AppUtils.getAccentColor(this);
		}

		// This local also turns true when a fetch was pending, which later shortens the playlist
		// load age.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			// restore pending track info state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			// Must match the key onSaveInstanceState writes.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means a fetch was cut off by recreation; onPrepareDialog
			// restarts it when the dialog returns.
			AudioItem ai = savedInstanceState.getParcelable("GettingTrackInfo");
			if (ai != null) {
				showingTrackInfo = true;
			}
			pendingTrackItem = ai;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The requested track is honoured only on a fresh launch, so rotation does not replay
			// it.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra(
						"fromNotification", false);
		}

		// A launch from a notification does not autoplay, leaving whatever is already playing.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// if we're loading or expanding, that's it
		if (Radio164308_PlaylistManager.isLoadingOrExpanding(this)) {
			// restore this playlist
			if (savedInstanceState == null) {
				// A load or expand is already running, so none is started; its broadcast will
				// deliver the playlist.
				playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Radio164308_track_types,
					R.array.Radio164308_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Radio164308_PlaylistManager.isExpanding(this)) {
				// show refresh progress
				startRefreshAnimation();
			}
		} else {
			// Not being managed, so the playlist is loaded now.
			playlistIsExpandable = Playlist.isExpandable(this,
				R.array.Radio164308_track_types,
				R.array.Radio164308_track_files);
			// playlist not currently being managed, so load it
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// The max age is 86400000 ms, one day, unless a track-info dialog was showing or
				// pending, in which case 0 is passed.
				requestPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo
					? 86400000L : 0L);
			} else {
				// Non-expandable playlists are built straight from the resource arrays and shown
				// without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio164308/radio_playlist_573129_389039_164308";
				Playlist.PlaylistExpander loaded = expander.addTracks(this,
					R.array.Radio164308_track_files,
					R.array.Radio164308_track_titles,
					R.array.Radio164308_track_descriptions,
					R.array.Radio164308_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.playbackOrder = getPlaybackOrder();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = this.getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adView);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Starts from the theme colour; onToolbarSwatchReady can apply swatch colours later.
		applyToolbarColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

      // The share action is either forced into the toolbar with its icon or removed.
      if (showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					   shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

		// refreshMenuItem is captured here so startRefreshAnimation can expand it, and a request
		// made before the menu existed is replayed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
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

		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adView);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the task keeps a late callback from showing a dialog on a destroyed screen.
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
		boolean handled = false;
		switch (item.getItemId()) {
			// This screen has no current-track jump, so the action only shows a toast.
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// save current list pos
				handled = true;
				// The list position is saved first so refreshPlaylistView can restore it after
				// expanding.
				saveListIndex();
				expandPlaylist();
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;

			// The shuffle cases leave handled false, so the superclass also receives the item and
			// its answer is returned.
			case R.id.shuffle_mode_off: {
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				}
				break;

			case R.id.shuffle_mode_on: {
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				}
				break;

			// Repeat changes count as handled only when a playlist exists.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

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

			// Builds the share text from the service's current track when it has one, otherwise
			// from the local current item, and otherwise from the app name.
			case R.id.share:
				String nowPlaying = "";
				// The service's title is skipped when it equals no_track; remote items still add
				// their URI.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += currentItem.uri;
						}
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem ai = playlist.getCurrentItem();
						nowPlaying = nowPlayingText(ai);
					}
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
						AppUtils.getAppName(this, appAccentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;

		}
		// Unhandled items go to the superclass; handled ones return true.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// save list index
		saveListIndex();

		// A pause not followed by a configuration-change retain leaves this false.
		retainingConfig = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the sound type passed to requestPermissions, so 1, 2 and 3 map to
		// ringtone, notification and alarm.
		switch (requestCode) {
			case 1: {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						applySound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}

			case 2: {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						applySound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}

			case 3: {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						applySound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, granted or not.
		this.pendingSoundType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			// For expandable playlists, returning to the screen refreshes them: EXPANDED status
			// expands again, SAVED reloads with the one-day limit, and other states do nothing.
			AdManager.reset();
			PlaylistStatus status = Radio164308_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// refresh the playlist
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// reload the saved playlist
				requestPlaylistLoad(86400000L);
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
		// Marks a configuration change; onPause clears the flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save pending track info state
		if (pendingTrackItem != null) {
			// Saved so a recreated screen restarts the fetch; see onCreate.
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// key is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView =
				trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service and registers the three local receivers; they stay registered until
	 * onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// get player type
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to the audio service
		if (!serviceBound && !serviceBinding) {
			// Marked before bindService so a second onStart or playTrack does not bind again while
			// the callback is pending.
			serviceBinding = true;
			Intent serviceIntent = new Intent(
				"com.renmelin.maneledemanele.audio.action.START",
				null,
				this,
				AudioService.class);
			serviceIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE",
				3);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if the field is null; onStop nulls them, so
		// each start registers a fresh set.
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
			IntentFilter filter = new IntentFilter(
				"com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renmelin.maneledemanele.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.renmelin.maneledemanele.Radio164308.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renmelin.maneledemanele.Radio164308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renmelin.maneledemanele.Radio164308.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renmelin.maneledemanele.Radio164308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renmelin.maneledemanele.Radio164308.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the bind completes this returns early; onServiceConnected calls it again.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved on stop, unless the manager is already saving or
		// expanding.
		if (playlistIsExpandable) {
			if (!Radio164308_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only after a completed bind; serviceBinding is reset too so the next onStart
		// binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Dropping the cached title view makes the next updatePlaybackUi re-read the now-playing
		// text.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int background, int text) {
		// A background of -1 means no swatch colour, so the controls keep their layout background.
		if (background != -1) {
			controlsBackground = background;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackground);
			}
		}
		applyToolbarColor(text);
	}

	/**
	 * Connects the file and stream info tasks to the activity; the item is stored so the result is
	 * shown for the row that asked.
	 */
	static class TrackInfoCallback implements TrackInfoListener {
		Radio164308 activity;
		AudioItem ai;

		TrackInfoCallback(Radio164308 activity, AudioItem ai) {
			this.activity = activity;
			this.ai = ai;
		}

		/**
		 * The task's answer; a file without tags (null) still opens the dialog with the track's
		 * own title and description.
		 */
		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
			onAssetInfoCompleted(trackInfo, ShoutcastInfo.empty(), null);
		}

		/**
		 * A failed fetch clears the request and removes the progress dialog on the UI thread; no
		 * info dialog appears.
		 */
		public void onFailed(final String reason) {
			if (activity.uiHandler != null) {
				activity.uiHandler.post(new Runnable() {
					@Override
					public void run() {
						activity.trackInfoTask = null;
						activity.pendingTrackItem = null;
						activity.removeDialog(3);
					}
				});
			}
		}

		/**
		 * Only the request fields are cleared; the cancel path in onCreateDialog already removed
		 * the dialog.
		 */
		public void onCancelled() {
			this.activity.trackInfoTask = null;
			this.activity.pendingTrackItem = null;
		}

		/**
		 * Both the asset info and the error are ignored; the dialog is built from the item and the
		 * given stream info.
		 */
		public void onAssetInfoCompleted(TrackInfo assetInfo, ShoutcastInfo shoutcastInfo, final String error) {
			activity.showTrackInfo(ai, shoutcastInfo);
		}
	}

	/**
	 * Receives stream metadata results; failures are remembered through lastBadUrl so the same
	 * stream is not fetched again right away.
	 */
	static class MetadataCallback implements MetadataFetchTask.ResultListener {
		Radio164308 activity;
		AudioItem ai;

		MetadataCallback(Radio164308 activity, AudioItem ai) {
			this.activity = activity;
			this.ai = ai;
		}

		@Override
		public void onResult(ShoutcastInfo info) {
			onMetadataCompleted(info);
		}

		@Override
		public void onError(String url, int code) {
			// The failed URL passed in is not used; onFailed records the item's own URI.
			onFailed(url);
		}

		public void onFailed(final String url) {
			final Radio164308 a = this.activity;
			if (a.uiHandler != null) {
				a.uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// The info dialog still opens, with empty stream info, after recording the
						// failing URI.
						a.lastBadUrl = ai.uri;
						a.showTrackInfo(ai, ShoutcastInfo.empty());
					}
				});
			}
		}

		public void onCancelled() {
			this.activity.trackInfoTask = null;
			this.activity.pendingTrackItem = null;
		}

		/**
		 * Only real metadata clears lastBadUrl; a null or empty result shows the dialog with empty
		 * stream info.
		 */
		public void onMetadataCompleted(ShoutcastInfo info) {
			if (info != null && info != ShoutcastInfo.empty()) {
				this.activity.showTrackInfo(ai, info);
				this.activity.lastBadUrl = null;
			} else {
				this.activity.showTrackInfo(ai, ShoutcastInfo.empty());
			}
		}
	}

	/**
	 * Posted when an asset cannot be opened; it only removes the progress dialog.
	 */
	static class AssetErrorRunnable implements Runnable {
		Radio164308 activity;
		AudioItem ai;

		AssetErrorRunnable(Radio164308 activity, AudioItem ai) {
			this.activity = activity;
			this.ai = ai;
		}

		@Override
		public void run() {
			this.activity.removeDialog(3);
		}
	}

	/**
	 * Posted when the progress dialog is prepared with no pending item.
	 */
	static class NoTrackRunnable implements Runnable {
		Radio164308 activity;

		NoTrackRunnable(Radio164308 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			Toast.makeText(this.activity, R.string.no_track, Toast.LENGTH_LONG).show();
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns audio service broadcasts into UI updates; all of them are ignored unless the service
	 * is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.renmelin.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.renmelin.maneledemanele.extra.STATE");
				// valueOf throws if the state extra is missing or not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Preparing shows Pause, stops blinking and resets the progress to 0:00
						// before playback begins.
						updateControls(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// Paused shows Play and starts blinking the time label.
					case Paused:
						updateControls(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					// Stopped looks up the seek bar, resets it and the time, and clears the title
					// unless it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updateControls(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Playing starts position polling through updatePlaybackUi.
					case Playing:
						updatePlaybackUi();
						updateControls(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					default:
						break;
				}

				// Redraws the rows so their play-state indicators follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
				// Pushed positions update the time label even when no seek bar has been found.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.renmelin.maneledemanele.extra.NOW_PLAYING_TEXT");
				// An empty title shows no_track; while stopped, a new title is blanked unless
				// no_track is already shown.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					// don't show the title of the current track if the mediaplayer is stopped
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.renmelin.maneledemanele.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.renmelin.maneledemanele.broadcast.ERROR".equals(action)) {
				// Errors are shown in place of the track title.
				String error = intent.getStringExtra("com.renmelin.maneledemanele.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's results; the load, expand and error actions come in as local
	 * broadcasts from the manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean serviceTakesPlaylist = false;

			if ("com.renmelin.maneledemanele.Radio164308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old playlist before it is replaced: the service takes the
				// new one if it has none or held the same playlist.
				serviceTakesPlaylist = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));
				// Saved shuffle and repeat choices override whatever the loaded file carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
				Playlist newPlaylist = Radio164308_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The playlist is saved again right after a load, with the saved modes
					// applied.
					savePlaylist();

					if (serviceTakesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						switch (state) {
							case Paused:
								if (blinker != null) {
									blinker.start();
								}
								break;
						}
					}
				}
			} else if ("com.renmelin.maneledemanele.Radio164308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// expand the list from resources
				expandPlaylist();
			} else if ("com.renmelin.maneledemanele.Radio164308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, without saving again, and the refresh animation stops
				// afterwards.
				serviceTakesPlaylist = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist) == true);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

				Playlist newPlaylist = Radio164308_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (serviceTakesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			} else if ("com.renmelin.maneledemanele.Radio164308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.renmelin.maneledemanele.Radio164308.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.renmelin.maneledemanele.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status is not a PlaylistStatus name; only
					// ERROR_EXPANDING needs handling, to stop the refresh animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

					}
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
	 * Reconciles cache records with files on disk and with the playing state for each playlist
	 * item, off the main thread, and reports whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio164308 activity;

		@Override
		protected Boolean doInBackground(Void... v) {
			boolean changed = false;
			AudioItem currentItem;
			// The loop checks isCancelled before each item so onStop can end a pass early.
			Playlist p = activity.playlist;
			if (p != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.isPlayingPlaylist();
					// When another playlist is playing, an empty item stands in, so no row counts
					// as current.
					currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String targetUri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							CacheItem ci = null;

							if (activity.audioCacheService.containsItem(targetUri)) {
								// get the cache item; is the file still there?
								ci = activity.audioCacheService.getCacheItem(targetUri);
								// A record marked downloaded whose file is gone, or whose cache is
								// disabled or which has no file name, is marked not downloaded.
								if (ci.downloaded) {
									// flagged as available, so check for file
									boolean fileExists = cacheEnabled
										&& activity.audioCacheService != null
										&& ci.fileName != null && ci.fileName.length() > 0;
									if (fileExists) {
										String itemFilePath = activity.audioCacheService.getFilePath(ci.fileName);
										File file = new File(itemFilePath);
										fileExists = file.exists();
									}
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(targetUri, false);
										changed = true;
									}
								} else {
									// State DOWNLOADED without the downloaded flag is repaired:
									// the flag is set if the file exists, otherwise the state
									// becomes NONE.
									if (ci.state == CacheItem.CacheState.DOWNLOADED) {
										// flagged as downloaded but not as available, so determine what to do
										boolean fileExists = cacheEnabled
											&& activity.audioCacheService != null
											&& ci.fileName != null && ci.fileName.length() > 0;
										if (fileExists) {
											String itemFilePath = activity.audioCacheService.getFilePath(ci.fileName);
											File file = new File(itemFilePath);
											fileExists = file.exists();
										}
										if (fileExists) {
											activity.audioCacheService.setDownloaded(targetUri, true);
										} else {
											activity.audioCacheService.setStatus(targetUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								// With auto-download on, QUEUED items that are cacheable and not
								// live streams start downloading.
								CacheItem.CacheState cacheState = ci.state;
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
									// A row still marked PLAYING or STREAMING that is not the
									// current track becomes STOPPED.
									if (!isPlayingPlaylist || !isCurrent) {
										// not playing any more, update the state...
										activity.audioCacheService.setStatus(targetUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's record follows the service: STREAMING while
							// buffering a stream, PLAYING otherwise, or PAUSED.
							if (isPlayingPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										// buffering stream
										activity.audioCacheService.setStatus(targetUri,
											CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										// simple streaming or playing cached file
										activity.audioCacheService.setStatus(targetUri,
											CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									// paused
									activity.audioCacheService.setStatus(targetUri,
										CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// no service, so there can't be any playing
					int count = activity.playlist.size();
					// Without a service nothing can be playing, so only the file checks run.
					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String targetUri = item.uri;

							CacheItem ci = null;

							if (activity.audioCacheService.containsItem(targetUri)) {
								// get the cache item; is the file still there?
								ci = activity.audioCacheService.getCacheItem(targetUri);
								if (ci.downloaded) {
									// flagged as available, so check for file
									boolean fileExists = cacheEnabled
										&& activity.audioCacheService != null
										&& ci.fileName != null && ci.fileName.length() > 0;
									if (fileExists) {
										String itemFilePath = activity.audioCacheService.getFilePath(ci.fileName);
										File file = new File(itemFilePath);
										fileExists = file.exists();
									}
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(targetUri, false);
										changed = true;
									}
								} else {
									if (ci.state == CacheItem.CacheState.DOWNLOADED) {
										// flagged as downloaded but not as available, so determine what to do
										boolean fileExists = cacheEnabled
											&& activity.audioCacheService != null
											&& ci.fileName != null && ci.fileName.length() > 0;
										if (fileExists) {
											String itemFilePath = activity.audioCacheService.getFilePath(ci.fileName);
											File file = new File(itemFilePath);
											fileExists = file.exists();
										}
										if (fileExists) {
											activity.audioCacheService.setDownloaded(targetUri, true);
										} else {
											activity.audioCacheService.setStatus(targetUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
