/*
 * Shows a fixed radio playlist in a list, drives an audio playback service from its buttons and
 * track context menu, and keeps the now-playing bar in step with that service's local broadcasts.
 * The playlist is either built directly from resource arrays or loaded, expanded and saved through
 * a playlist manager service, whose results arrive as broadcasts and replace the playlist field.
 * The playlist field, the bound audio service and the adapter are shared by every path: the
 * service connection and the load or expand broadcasts can both hand the playlist to the service
 * and trigger one-time auto-play. onStart binds the service and registers the receivers; onStop
 * saves, unbinds and unregisters them, so broadcast-driven updates only happen between those two
 * calls. Two request chains carry state across asynchronous callbacks: the pending request type
 * and track index for the ringtone permission flow, and the pending track and task for the
 * track-info dialogs.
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

public class Radio164302 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * One helper shared by every instance; isParentReachable asks it whether the parent screen can
	 * be reached with the "material" check.
	 */
	private static AndromoActivity.AndromoThemeHelper parentChecker = new AndromoActivity.AndromoThemeHelper();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private AudioCacheService audioCacheService;
	/**
	 * Together with pendingTrackIndex, this holds the ringtone action waiting on a permission
	 * answer; -1 means nothing is pending. Both are set before any dialog or permission request
	 * and reset to -1 once that request is answered, refused or cancelled.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Replaced in onStart from the stored podcast preferences; the value assigned here only holds
	 * until then.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The list the adapter shows. It may be swapped for the manager's loaded list or, in
	 * onServiceConnected, for the service's own instance when both describe the same playlist, so
	 * that both sides then share one object.
	 */
	private Playlist playlist;
	/**
	 * True while the track-info dialog (id 2) is open; saved across recreation so the dialog's
	 * fields can be rebuilt and so onCreate loads the playlist file with a zero max age.
	 */
	boolean trackInfoShowing;
	/**
	 * The track whose info is being fetched for the progress dialog (id 3); pendingTask is the
	 * running fetch. Both are cleared when a result arrives, on cancel, on error and in onDestroy.
	 */
	AudioItem pendingTrack;
	TrackInfoTask pendingTask;
	/**
	 * Volatile because it is read from isNewUrl, which runs inside a posted Runnable as well as on
	 * the dialog path; it is also saved and restored with the instance state.
	 */
	volatile String lastUrl;
	private AudioCacheSyncTask cacheSyncTask;
	private final static String RADIO_NAME = "Radio";
	private final static String PLAYLIST_URI = "Radio164302/radio_playlist_573129_389039_164302";
	private final static String PLAYLIST_FILENAME = "Radio164302_playlist.json";
	/**
	 * -1 marks the accent colour as not yet read; onCreate fills it from AppUtils only while it
	 * still holds -1.
	 */
	int appAccentColor = -1;
	/**
	 * Mirror of the now-playing bar text, kept even when the view is not found, so it can be saved
	 * and re-applied after recreation and compared against the no-track string.
	 */
	private String statusText;
	private PlaybackHelper cacheHelper;
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;
	private boolean retainingConfig;

	/**
	 * True only when both the service and the local playlist exist and the service's playlist
	 * isSameAs this one. Broadcast handlers, button visibility and prev/next routing all use it,
	 * so another screen's playback never changes this screen's controls.
	 */
	private boolean isPlaylistActive() {
		if (audioService != null && playlist != null)
			if (playlist.isSameAs(audioService.getPlaylist()))
				return true;
		return false;
	}

	/**
	 * Reuses a single Toast so quick mode toggles replace the shown text instead of queueing
	 * several toasts; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Stores the text in statusText before touching the view, so the value survives when the view
	 * has not been inflated yet; the view is looked up lazily and cached.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Reconciles each playlist track's cache record with the files on disk and with the service's
	 * playback state, off the main thread, and reports whether any record changed. The radio field
	 * must be set before execute, because doInBackground dereferences it without a check.
	 */
	final class AudioCacheSyncTask extends AsyncTask {
		Radio164302 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true when any cache record is altered, which is what onPostExecute uses to
			// decide whether to redraw the list.
			boolean sync = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				// With a bound service the loop also corrects play and pause marks; the else
				// branch only checks downloaded files against the disk.
				if (radio.audioService != null) {
					boolean active = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When this playlist is not the one the service plays, a placeholder item
					// stands in for the current item, so the active-track branch below is not
					// taken because active is false.
					AudioItem activeItem = active ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = radio.playlist.size();
					// isCancelled is checked before each track, so cancel(true) from onStop stops
					// the walk between items rather than after the whole list.
					for (int i = 0; i < listSize && !this.isCancelled(); ++i) {
						AudioItem track = radio.playlist.getItem(i);
						if (track == null)
							continue;
						String uri = track.uri;
						boolean isActiveItem = track.isSameAs(activeItem);
						if (radio.audioCacheService.containsItem(uri)) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
							// A record flagged downloaded loses that flag when caching is off or
							// its file is gone, for example after the cache folder was cleared.
							if (cacheItem.downloaded) {
								if (!(cachingEnabled && radio.isCachedFileAvailable(cacheItem.fileName))) {
									radio.audioCacheService.setDownloaded(uri, false);
									sync = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cachingEnabled && radio.isCachedFileAvailable(cacheItem.fileName))
									radio.audioCacheService.setDownloaded(uri, true);
								else
									radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								sync = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items start downloading only when auto-download is allowed,
							// and only for cacheable tracks that are not live streams. A PLAYING
							// or STREAMING mark left on a track that is no longer the service's
							// current item is changed to STOPPED.
							if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
								if (track.isCacheable() && !track.source.isLiveStream())
									radio.audioCacheService.download(track.uri);
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!active || !isActiveItem)) {
								radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								sync = true;
							}
						}
						// The current track of the active playlist takes its mark from the
						// service: STREAMING or PLAYING while playing, PAUSED while paused. If the
						// service is neither playing nor paused the track is skipped and sync is
						// left as it was.
						if (active && isActiveItem) {
							CacheItem.CacheState newState;
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming())
									newState = CacheItem.CacheState.STREAMING;
								else
									newState = CacheItem.CacheState.PLAYING;
							} else {
								if (!radio.audioService.isPaused())
									continue;
								newState = CacheItem.CacheState.PAUSED;
							}
							radio.audioCacheService.setStatus(uri, newState);
							sync = true;
						}
					}
				} else {
					int listSize = radio.playlist.size();
					for (int i = 0; i < listSize && !this.isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						if (!radio.audioCacheService.containsItem(uri))
							continue;
						CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
						if (cacheItem.downloaded) {
							if (cachingEnabled && radio.isCachedFileAvailable(cacheItem.fileName))
								continue;
							radio.audioCacheService.setDownloaded(uri, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								continue;
							if (cachingEnabled && radio.isCachedFileAvailable(cacheItem.fileName))
								radio.audioCacheService.setDownloaded(uri, true);
							else
								radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
						}
						sync = true;
					}
				}
			}
			// The result is boxed as Object because the task is declared without type parameters;
			// onPostExecute casts it back to Boolean.
			return new Boolean(sync);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object object) {
			Boolean changed = (Boolean) object;
			if (!this.isCancelled() && changed.booleanValue()) {
				RecyclerView.Adapter adapter;
				if (radio.recyclerView != null && (adapter = radio.recyclerView.getAdapter()) != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Needs a bound cache service and a non-empty file name; the full path comes from the service
	 * and must exist on disk, otherwise the result is false.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null url is never new. While lastUrl is null, any non-null url counts as new, so the first
	 * live-stream info request always fetches.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(this.lastUrl);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * The dialog view and its field strings are kept on the activity so onPrepareDialog can refill
	 * dialog 2 and onSaveInstanceState can save them. The scroll offset puts the description back
	 * where it was.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private int toolbarColor;
	private boolean refreshAnimating;

	/**
	 * Builds the share or status line for a track. Example: title "Song", artist "A", no album,
	 * year "2000" gives "Song (A, 2000)"; a remote item then gets " " plus its uri appended. With
	 * no title the uri alone is used, and a null item formats listening_to with an empty argument.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		boolean hasArtist = false;
		boolean hasAlbum = false;
		boolean hasYear = false;
		String nowPlaying = "";
		if (audioItem != null &&
				audioItem.title != null && audioItem.title.length() > 0) {
			String title = audioItem.title;
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;
			hasArtist = artist != null && artist.length() > 0;
			hasAlbum = album != null && album.length() > 0;
			hasYear = year != null && year.length() > 0;
			// The bracket lists artist, album and year in that order, each separated by ", ", and
			// is added only when at least one of them is non-empty.
			if (hasArtist || hasAlbum || hasYear) {
				String details = title + " (";
				if (hasArtist) {
					details += artist;
					if (hasAlbum)
						details = details + ", " + album;
					if (hasYear)
						details = details + ", " + year;
				} else if (hasAlbum) {
					details += album;
					if (hasYear)
						details = details + ", " + year;
				} else if (hasYear)
					details += year;
				title = details + ")";
			}
			if (audioItem.isRemote())
				nowPlaying = (title.length() > 0 ? title + " " : title) + audioItem.uri;
			else
				nowPlaying = title;
		} else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
			nowPlaying = audioItem.uri;
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Entry point for setting a track as ringtone (1), notification (2) or alarm (3). The pending
	 * pair is stored first so the permission callbacks can find the track. Without storage
	 * permission it either shows a rationale dialog or requests at once, using the type as the
	 * request code that onRequestPermissionsResult switches on.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {
		this.pendingRequestType = type;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								// -1 and -2 are DialogInterface's positive and negative button
								// ids. OK requests the permission with the stored type as request
								// code; Cancel and any other button clear the pending pair.
								switch (which) {
									case -1:
										ActivityCompat.requestPermissions(Radio164302.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												Radio164302.this.pendingRequestType);
										return;
									case -2:
										Radio164302.this.pendingRequestType = -1;
										Radio164302.this.pendingTrackIndex = -1;
										return;
									default:
										Radio164302.this.pendingRequestType = -1;
										Radio164302.this.pendingTrackIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								Radio164302.this.pendingRequestType = -1;
								Radio164302.this.pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		// Permission is already held, so the action runs now. Type 3 maps to
		// RingtoneManager.TYPE_ALARM (4), which is the value getRingtoneTypeName expects for
		// alarms.
		switch (type) {
			case 1:
				this.setMediaAsType(trackIndex, 1);
				break;
			case 2:
				this.setMediaAsType(trackIndex, 2);
				break;
			case 3:
				this.setMediaAsType(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the manager service to load the saved playlist JSON if it is not older than
	 * maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver, and the second answer triggers an expansion.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("com.renmelin.maneledemanele.Radio164302.PlaylistManager.action.LOAD", null,
				this, Radio164302_PlaylistManager.class);
		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Result sink for all three info tasks. Pending state is cleared at once so the progress
	 * dialog's cancel listener no longer cancels a finished task. The dialog work is posted to the
	 * handler, which was created on the activity's thread, and there the progress dialog 3 is
	 * removed and dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio164302.this.removeDialog(3);
					String lineSep = System.getProperty("line.separator");
					// empty() is a shared sentinel compared by identity; only real stream data
					// fills the listener lines.
					if (info != null && info != ShoutcastInfo.empty()) {
						// When stream info has a song title, the item title and the song title are
						// shown separated by a blank line; otherwise only the item title is used.
						Radio164302.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;
						StringBuilder sb = new StringBuilder();
						// A non-zero status is shown as online. The listener, peak, max and
						// bitrate lines follow, each on its own line.
						sb.append(Radio164302.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(lineSep).append(Radio164302.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(lineSep).append(Radio164302.this.getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(lineSep).append(Radio164302.this.getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(lineSep).append(Radio164302.this.getString(R.string.metadata_bitrate, info.bitrate));
						Radio164302.this.trackInfoShoutcast = sb.toString();
					} else {
						Radio164302.this.trackInfoTitle = item.title;
						Radio164302.this.trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those rows for every dialog shown through this path.
					Radio164302.this.trackInfoArtist = "";
					Radio164302.this.trackInfoAlbum = "";
					Radio164302.this.trackInfoYear = "";
					Radio164302.this.trackInfoDescription = item.description;
					// A new info dialog starts at the top of its description; only a restored
					// dialog keeps a saved scroll offset.
					Radio164302.this.trackInfoScrollY = 0;
					Radio164302.this.trackInfoShowing = true;
					Radio164302.this.showDialog(2);
					Radio164302.this.isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the order to the local playlist and to the service's playlist, which can be a
	 * different object, then stores the enum name under PLAYLIST_MODE so getPlaylistMode returns
	 * it later. commit writes synchronously before the toast.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder mode, String toastText) {
		if (playlist != null)
			playlist.playbackOrder = mode;
		Playlist audioServicePlaylist = null;
		if (audioService != null)
			audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null)
			audioServicePlaylist.playbackOrder = mode;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Same pattern for repeat: the service is told first, then the local list, and the name is
	 * stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * The same click listener serves both buttons, so every caller switches on the button id it
	 * receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Pause is shown only while the service plays this screen's playlist; in every other case,
	 * including playback of another playlist, play is shown. Both buttons are looked up lazily and
	 * cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlaylistPlaying = false;
		if (isPlaying && isPlaylistActive())
			isPlaylistPlaying = true;
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (isPlaylistPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (isPlaylistPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean cacheBound;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Set only when the menu keeps its refresh item; stays null while the playlist is not
	 * expandable, and the spinner calls then do nothing.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the refresh action belongs in the menu, that is, whether the playlist is expandable;
	 * saved across recreation.
	 */
	private boolean needRefresh;

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the check returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	/**
	 * Only a manager that reports PHONE_TYPE_NONE means no phone; a missing telephony manager is
	 * treated as having one.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		if (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;
		return false;
	}

	/**
	 * Stores the pending pair, then asks the user. OK opens the system write-settings screen for
	 * this package with request code 50, and onActivityResult retries setRingtoneWithPermission
	 * when the grant is present.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		this.pendingRequestType = type;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case -2:
								Radio164302.this.pendingRequestType = -1;
								Radio164302.this.pendingTrackIndex = -1;
								return;
							case -1:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.renmelin.maneledemanele"));
								Radio164302.this.startActivityForResult(intent, 50);
								return;
							default:
								Radio164302.this.pendingRequestType = -1;
								Radio164302.this.pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Radio164302.this.pendingRequestType = -1;
						Radio164302.this.pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Expands the refresh item's action view, which shows the spinner. If the menu has not been
	 * created yet, the flag records the request so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else
			refreshAnimating = true;
	}

	/**
	 * Always clears the pending flag, even without a menu item, so a later menu creation does not
	 * restart the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshAnimating = false;
	}

	/**
	 * Starts a full rebuild: an expander with the folder and saved playback order (repeat OFF) is
	 * built and placed as the manager's current playlist, then the manager receives the resource
	 * array ids and is told to save after expanding. The spinner started here stops on
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.renmelin.maneledemanele.Radio164302.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio164302_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.folder = PLAYLIST_URI;
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playbackOrder = this.getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Radio164302_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID", R.array.Radio164302_track_files);
		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio164302_track_titles);
		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio164302_track_descriptions);
		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio164302_track_types);
		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Negative positions, such as a row no longer bound to the adapter, are ignored.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * Each entry stores the row position as its item id and the action as its group id, which
	 * onContextItemSelected reads back. Invalid positions add nothing; a null item only gets a
	 * generic header. Ringtone also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
		AudioItem audioItem;
		if (this.playlist == null || !this.playlist.isValidIndex(position))
			return;
		audioItem = this.playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (this.ringtoneEnabled && this.hasCellularPhone()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (this.alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (this.shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio164302_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return RADIO_NAME;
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
		// Delegates to the shared helper with the "material" argument; the result decides whether
		// up navigation to a parent is offered.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 is the write-settings screen from requestWriteSettingsPermission. If the grant
	 * now holds and a request is pending, the ringtone flow continues with the storage check;
	 * otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
					this.setRingtoneWithPermission(this.pendingRequestType, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int vid = v.getId();
		if (vid == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
				startService(playIntent);
			}
		} else if (vid == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
		} else if (vid == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		} else if (vid == R.id.prev) {
			// While the service plays this playlist, prev and next are forwarded to it. Otherwise
			// only the local selection moves and the list is redrawn, so nothing starts playing.
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (vid == R.id.next) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (vid == R.id.indicator_shuffle) {
			// The toggle reads the stored mode rather than the playlist field, so it flips
			// whatever was last persisted.
			if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (vid == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step stored and announced
			// with a toast.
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
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			// Rewinds a track. If it is the service's current track, the service's position is
			// reset without auto-start and its cached progress is cleared; for any other track
			// only the cached progress is set to 0. The list is redrawn only when something
			// changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Shares one track's line from buildNowPlayingText as plain text; the app name is the
			// fallback text. No intent is started when the playlist or the item is missing.
			case 4:
				if (this.shareEnabled) {
					Intent intent = null;
					AudioItem audioItem = null;
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String shareTrack = this.buildNowPlayingText(audioItem);
							if (shareTrack.length() == 0) {
								shareTrack = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appAccentColor));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareTrack);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			// Ringtone, notification and alarm entries each obey their enabled flag. When system
			// settings cannot be written, the write-settings request comes first and the storage
			// step follows after its result.
			case 1: {
				if (!this.ringtoneEnabled) {
					break;
				}
				if (this.canWriteSettings()) {
					this.setRingtoneWithPermission(1, trackIndex);
				} else {
					this.requestWriteSettingsPermission(1, trackIndex);
				}
				break;
			}
			case 2: {
				if (!this.notificationEnabled) {
					break;
				}
				if (this.canWriteSettings()) {
					this.setRingtoneWithPermission(2, trackIndex);
				} else {
					this.requestWriteSettingsPermission(2, trackIndex);
				}
				break;
			}
			case 3: {
				if (!this.alarmEnabled) {
					break;
				}
				if (this.canWriteSettings()) {
					this.setRingtoneWithPermission(3, trackIndex);
				} else {
					this.requestWriteSettingsPermission(3, trackIndex);
				}
				break;
			}
			// Only records the track and shows the progress dialog; onPrepareDialog for id 3
			// starts the matching info task.
			case 6: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						this.pendingTrack = audioItem;
						this.showDialog(3);
					}
				}
				break;
			}
			case 13: {
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Download-then-play. A play intent for this track is wrapped in a PendingIntent,
			// along with a PendingIntent that reloads this playlist file, so the service can play
			// after the download. Each PendingIntent gets its own request code from
			// NotificationIds, which keeps them from replacing each other. Without a bound cache
			// service the request is sent as a DOWNLOAD intent.
			case 11: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
						int requestCode = NotificationIds.nextId();
						String title = audioItem.title;
						Intent playIntent = new Intent("com.renmelin.maneledemanele.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
						if (this.playlist != null) {
							playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_ID", this.playlist.id);
						}
						playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX", Radio164302_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.renmelin.maneledemanele.extra.TITLE", title);
						}
						Intent loadIntent = Radio164302_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						PendingIntent loadPending = PendingIntent.getService(this,
								NotificationIds.nextId(), loadIntent, 0);
						playIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_LOAD_INTENT", loadPending);
						PendingIntent playPending = PendingIntent.getService(this,
								requestCode, playIntent, 0);
						if (playPending != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(audioItem.uri, false, true, playPending);
							} else {
								Intent downloadIntent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY_INTENT", playPending);
								this.startService(downloadIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			}
			// Plain download of a cacheable, non-live track: a direct call when the cache service
			// is bound, otherwise an intent with AUTOPLAY false.
			case 12: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.uri);
							return true;
						}
						Intent intent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", false);
						this.startService(intent);
					}
				}
				return true;
			}
			// Stop and pause act only when the row is the service's current track in this
			// playlist; auto-start is turned off first.
			case 17: {
				if (this.audioService != null && this.playlist != null) {
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
				}
				return true;
			}
			case 16: {
				if (this.audioService != null && this.playlist != null) {
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
				}
				return true;
			}
			case 14:
			case 15: {
				this.playTrack(trackIndex);
				return true;
			}
			// Deletes the cached file for the track, directly or through a DELETE intent when the
			// cache service is not bound.
			case 19: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCache(audioItem.uri);
							return true;
						}
						Intent intent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", audioItem.uri);
						this.startService(intent);
					}
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
	 * and layout manager exist before refreshTrackList can run, and saved state is read before the
	 * playlist path chooses a max age or restores the spinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean fetchingTrackInfo = false;
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio164302_activity_title);
		ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID as inflated id lets the inflated controls keep the id from their own
			// layout.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}
		if (playButton == null)
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appAccentColor == -1) {
			this.appAccentColor = AppUtils.getAccentColor(this);
		}
		// Restores dialog fields, the bar text and the refresh flags. A saved pending track means
		// an info fetch was under way, which forces a fresh playlist load below.
		if (savedInstanceState != null) {
			this.trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null) {
				fetchingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = this.getIntent();
		boolean launchToNowPlaying = false;
		if (intent != null) {
			// The auto-play track from the launch intent applies only on a fresh start, not on
			// recreation.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			launchToNowPlaying = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play from the first track happens only on a fresh launch that did not come from the
		// notification.
		this.autoPlayOnStart = savedInstanceState == null && !launchToNowPlaying;
		// If the manager is idle, an expandable playlist is loaded from its saved file (max age 0
		// while info is showing or being fetched, otherwise 86400000 ms, 24 hours); a fixed one is
		// built now from the resource arrays and shown. If the manager is busy, its broadcast
		// delivers the list later.
		if (!Radio164302_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio164302_track_types, R.array.Radio164302_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				this.loadPlaylistFile(trackInfoShowing || fetchingTrackInfo ? 0L : 86400000L);
			} else {

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = PLAYLIST_URI;
				Playlist.PlaylistExpander customTitles = expander.addTracks(this,
						R.array.Radio164302_track_files,
						R.array.Radio164302_track_titles,
						R.array.Radio164302_track_descriptions,
						R.array.Radio164302_track_types);
				customTitles.loadMode = Playlist.LoadMode.AUTOMATIC;
				customTitles.playbackOrder = getPlaylistMode();
				customTitles.repeatMode = Playlist.RepeatMode.OFF;
				customTitles.id = getClass().getName();
				this.playlist = customTitles.build();
				this.refreshTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio164302_track_types, R.array.Radio164302_track_files);
			}
			// An expansion already running only needs its spinner back; its result arrives through
			// PlaylistManagerReceiver.
			if (Radio164302_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// Makes the volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) this.getSystemService("window");
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Radio164302.this.trackInfoShowing = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Radio164302.this.trackInfoShowing = false;
					}
				}).create();
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// The dialog is removed only when a task exists; with no task the cancel
						// just closes it.
						if (Radio164302.this.pendingTask != null) {
							Radio164302.this.pendingTask.cancel(true);
							Radio164302.this.pendingTask = null;
							Radio164302.this.pendingTrack = null;
							Radio164302.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(2);
				menuItem.setShowAsAction(2);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimating) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingTrack = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
			// The list position is saved before the rebuild so refreshTrackList can scroll back
			// once the expanded list arrives.
			case R.id.refresh:
				this.savePlaybackState();
				this.expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				String shareString = "";
				AudioItem currentItem = null;
				// The service's now-playing text wins unless it is empty or the no-track string; a
				// remote current item gets its uri appended. Without a service track, the
				// playlist's current item is used, and the app name is the last fallback.
				if (this.audioService != null && this.audioService.hasCurrentTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(this.getString(R.string.no_track)))
						shareString = this.getString(R.string.listening_to, title);
					currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareString.length() > 0)
							shareString += " ";
						shareString += currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					currentItem = this.playlist.getCurrentItem();
					shareString = this.buildNowPlayingText(currentItem);
				}
				if (shareString.length() == 0)
					shareString = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appAccentColor));
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareString);
				this.startActivity(intent);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				this.setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				this.setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			default:
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.trackInfoShowing && this.trackInfoView != null) {
				View headingView;
				View lineView;
				TextView valueView;
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
							this.trackInfoTitle :
							this.getString(R.string.track_has_no_title));
				}
				headingView = this.trackInfoView.findViewById(R.id.artist_heading);
				lineView = this.trackInfoView.findViewById(R.id.artist_line);
				valueView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(this.trackInfoArtist);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				headingView = this.trackInfoView.findViewById(R.id.album_heading);
				lineView = this.trackInfoView.findViewById(R.id.album_line);
				valueView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(this.trackInfoAlbum);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				headingView = this.trackInfoView.findViewById(R.id.year_heading);
				lineView = this.trackInfoView.findViewById(R.id.year_line);
				valueView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(this.trackInfoYear);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				valueView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(this.trackInfoShoutcast);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				headingView = this.trackInfoView.findViewById(R.id.description_heading);
				lineView = this.trackInfoView.findViewById(R.id.description_line);
				valueView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(this.trackInfoDescription);
						valueView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Radio164302.this.trackInfoScrollY);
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
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the matching fetch for pendingTrack; every task reports to
			// showTrackInfo. A live stream uses MetadataFetchTask, an asset uses AssetInfoTask on
			// its file, and any other track uses StreamInfoTask.
			final AudioItem track = this.pendingTrack;
			if (track != null) {
				if (track.source.isLiveStream()) {
					// A live stream is fetched again only when its uri differs from lastUrl;
					// otherwise the dialog opens without stream details.
					if (this.isNewUrl(track.uri)) {
						this.pendingTrack = track;
						TrackInfoHandler listener = new TrackInfoHandler() {
							@Override
							public void onResult(int code, ShoutcastInfo info) {
								Radio164302.this.showTrackInfo(track, info);
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(listener);
						this.pendingTask = task;
						task.execute(new String[]{track.uri});
					} else {
						this.showTrackInfo(track, ShoutcastInfo.empty());
					}
				} else {
					this.pendingTrack = track;
					TrackInfoHandler listener = new TrackInfoHandler() {
						@Override
						public void onResult(int code, ShoutcastInfo info) {
							Radio164302.this.showTrackInfo(track, info);
						}
					};
					// Assets are opened under the playlist folder, or under the fixed folder when
					// there is no playlist. Example: folder "F" and uri "t.mp3" give "F/t.mp3"; an
					// empty folder leaves the uri unchanged.
					if (track.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						this.pendingTask = assetInfoTask;
						try {
							String trackFilename = track.uri;
							String dirName = this.playlist != null ? this.playlist.folder : PLAYLIST_URI;
							if (dirName != null && !"".equals(dirName)) {
								trackFilename = dirName + "/" + trackFilename;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(trackFilename)});
						}
						catch (IOException e) {
							e.printStackTrace();
							this.pendingTask = null;
							this.pendingTrack = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										String message = Radio164302.this.getString(R.string.metadata_no_track_info, track.title);
										Toast.makeText(Radio164302.this, message, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						this.pendingTask = streamInfoTask;
						streamInfoTask.execute(new String[]{track.uri});
					}
				}
				return;
			}
			// With no pending track, as after recreation without one, the user only gets a toast.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						String message = Radio164302.this.getString(R.string.metadata_no_pending_track);
						Toast.makeText(Radio164302.this, message, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int trackIndex = -1;
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					trackIndex = this.pendingTrackIndex;
					setMediaAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					trackIndex = this.pendingTrackIndex;
					setMediaAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					trackIndex = this.pendingTrackIndex;
					setMediaAsType(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio164302_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistFile(86400000L);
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
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		outState.putString("LastBad7Html", this.lastUrl);
		outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
		if (this.trackInfoShowing && this.trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent serviceIntent = new Intent("com.renmelin.maneledemanele.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
			this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renmelin.maneledemanele.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.renmelin.maneledemanele.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.renmelin.maneledemanele.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.renmelin.maneledemanele.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renmelin.maneledemanele.Radio164302.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.renmelin.maneledemanele.Radio164302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.renmelin.maneledemanele.Radio164302.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.renmelin.maneledemanele.Radio164302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.renmelin.maneledemanele.Radio164302.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}
		// Fills the bar right away from a service that is already bound; for a new bind,
		// onServiceConnected repeats this.
		this.updateNowPlayingUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Radio164302_PlaylistManager.isSavingOrExpanding(this))
			this.savePlaylist();
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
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
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 keeps the controls' background; the text colour is applied either way.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(textColor);
	}

	private int rotation = -1;

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Repeat and playback order are kept in one named preferences file, while list position and
	 * player state use this activity's own preferences.
	 */
	private SharedPreferences getAppPreferences() {
		return this.getSharedPreferences("com.renmelin.maneledemanele.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF; valueOf throws if the stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		String saved = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Stored value first, then the local playlist's order, then the service's, then SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getPlaylistMode() {
		Playlist.PlaybackOrder playbackOrder = null;
		SharedPreferences prefs = getAppPreferences();
		String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (saved != null)
			playbackOrder = Playlist.PlaybackOrder.valueOf(saved);
		if (playbackOrder == null) {
			if (this.playlist != null) {
				playbackOrder = this.playlist.playbackOrder;
			} else if (this.audioService != null) {
				playbackOrder = this.audioService.getPlaybackOrder();
			} else {
				playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}

	/**
	 * Stores the first fully visible row (0 when none is, reported as -1) plus the playlist's
	 * state name and current index; nothing is written before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int topPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topPosition == -1) {
				topPosition = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topPosition);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.state.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist is passed through the manager's static slot before the SAVE intent, so the
	 * service saves this exact instance.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.renmelin.maneledemanele.Radio164302.PlaylistManager.action.SAVE", null, this, Radio164302_PlaylistManager.class);
		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio164302_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * The adapter is created once and afterwards only gets the new playlist, then the saved row is
	 * scrolled into view. Auto-play needs a bound service; otherwise onServiceConnected runs the
	 * same rule.
	 */
	private void refreshTrackList() {
		if (this.recyclerView != null) {
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter == null) {
				adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio164302);
				this.recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			if (this.playlist != null && this.audioService != null) {
				// A launch track wins over auto-play at start. Play starts only if the service is
				// stopped, or paused on a different playlist; both flags are cleared after this
				// one attempt so later refreshes never replay.
				if (this.autoPlayTrack >= 0) {
					boolean activeServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() && !activeServicePlaylist) {
						this.playTrack(this.autoPlayTrack);
					}
					this.autoPlayTrack = -1;
					this.autoPlayOnStart = false;
				} else if (this.autoPlayOnStart) {
					boolean activeServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() && !activeServicePlaylist) {
						this.playTrack(0);
					}
					this.autoPlayOnStart = false;
				}
			}
		}
	}

	/**
	 * -1 means the text colour comes from the toolbar theme attribute; any other value is used as
	 * the colour itself.
	 */
	private void applyThemeColors(int textColor) {
		// The text colour comes from the toolbar theme attribute or from the given colour. The
		// accent colour is derived from it when the theme is found. The play, pause and stop icons
		// and both bar texts are tinted with it.
		if (textColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			this.themeColor = textColor;
		}
		this.accentColor = this.themeColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
		}
		ImageView imageViewToTint = (ImageView) this.findViewById(R.id.play);
		if (imageViewToTint != null) {
			imageViewToTint.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageViewToTint = (ImageView) this.findViewById(R.id.pause);
		if (imageViewToTint != null) {
			imageViewToTint.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textViewInFormControls = (TextView) this.findViewById(R.id.track_title);
		if (textViewInFormControls != null) {
			textViewInFormControls.setTextColor(this.themeColor);
		}
		textViewInFormControls = (TextView) this.findViewById(R.id.time_current);
		if (textViewInFormControls != null) {
			textViewInFormControls.setTextColor(this.themeColor);
		}
		imageViewToTint = (ImageView) this.findViewById(R.id.stop);
		if (imageViewToTint != null) {
			imageViewToTint.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * External storage must be mounted. Live streams and, without a phone radio, ringtones are
	 * refused with a toast. Otherwise SetRingtoneService gets the item, the playlist folder and
	 * the RingtoneManager type, and its answer comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setMediaAsType(int index, int type) {

		if ("mounted".equals(Environment.getExternalStorageState()) != true) {

			String typeString = getRingtoneTypeName(type);
			Toast
					.makeText(this,
							getString(R.string.unable_to_set_no_external_storage, typeString),
							Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (this.playlist != null) {
			AudioItem item = null;
			if (this.playlist.isValidIndex(index)) {
				item = this.playlist.getItem(index);
			}
			if (item != null) {
				if (item.source.isLiveStream()) {
					String typeString = getRingtoneTypeName(type);
					Toast
							.makeText(this,
									getString(R.string.unable_to_set_live_stream, typeString),
									Toast.LENGTH_LONG)
							.show();
				} else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast
							.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG)
							.show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
				}
			} else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Accepts only the RingtoneManager values 1, 2 and 4; any other value, 3 included, throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = 0;
		switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return this.getString(resId);
	}

	private int themeColor = -536870913;
	private int accentColor = -536870913;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Track index from the launch intent to play once; -1 means none. It is consumed by
	 * refreshTrackList or onServiceConnected, whichever runs with a bound service first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Does nothing unless the service plays this playlist. The title is written only while the
	 * view is not yet cached, as after onStop or playTrack. Position -1 shows 0:00, and the
	 * progress ticker is started one second ahead while playing.
	 */
	private void updateNowPlayingUi() {
		if (this.audioService == null || !this.isPlaylistActive()) {
			return;
		}
		if (this.audioService.hasCurrentTrack()) {
			if (this.trackTitleView == null) {
				this.setTrackTitle(this.audioService.getNowPlayingText());
			}
			int position = this.audioService.getPosition();
			if (position != -1) {
				this.setCurrentTimeText(TimeFormatter.format(position));
			} else {
				this.setCurrentTimeText("0:00");
			}
			if (this.audioService.isPlaying() && this.currentTimeView != null) {
				this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
			}
		} else {
			this.setCurrentTimeText("0:00");
		}
		this.updatePlayPauseButtons(this.audioService.isPlaying());
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Visibility is restored only when the time view exists, since a blink may have left it
	 * invisible.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes the seek bar, looked up lazily, and the time text when playback stops.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Returns early, without handing anything over, when the service's list matches neither
		// the old local list nor the new one. Otherwise the service's current item is carried
		// over: its old index is kept if it still points to that item, else the new list is
		// searched by item and then by uri. An invalid index leaves the selection alone.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before being handed over.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Toggled by each blink tick; it picks the time view's visibility for the next tick.
	 */
	private boolean timeVisible = false;
	/**
	 * Created when the activity is constructed, on its main thread, so Runnables posted to it run
	 * there.
	 */
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioReceiver;
	private AudioService audioService;
	private Toast toast = null;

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
	 * Handles the manager's broadcasts. LOADED and EXPANDED replace the playlist, apply the stored
	 * modes, hand it to the service and redraw the list. NOT_LOADED starts an expansion; an ERROR
	 * with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean serviceTakesPlaylist = false;
			if ("com.renmelin.maneledemanele.Radio164302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is decided before the playlist field is replaced, so it compares the
				// service against the previous list. A service with no playlist also takes the
				// new list.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					serviceTakesPlaylist = true;
				}
				Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
				Playlist.PlaybackOrder loadedOrder = getPlaylistMode();
				// The loaded list is read from the manager's static slot; a null slot leaves the
				// current playlist and the UI as they are.
				Playlist loadedPlaylist = Radio164302_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.playbackOrder = loadedOrder;
					syncServicePlaylist(playlist);
					refreshTrackList();
					savePlaylist();
					if (serviceTakesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					// The time text blinks when the reloaded playlist turns out to be paused in
					// the service.
					if (audioService != null &&
							isPlaylistActive() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.renmelin.maneledemanele.Radio164302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.renmelin.maneledemanele.Radio164302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					serviceTakesPlaylist = true;
				}
				Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
				Playlist.PlaybackOrder loadedOrder = getPlaylistMode();
				Playlist loadedPlaylist = Radio164302_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.playbackOrder = loadedOrder;
					syncServicePlaylist(playlist);
					refreshTrackList();
					if (serviceTakesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when no playlist came back, so a finished expansion always ends the
				// spinner.
				stopRefreshAnimation();
			} else if (!"com.renmelin.maneledemanele.Radio164302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.renmelin.maneledemanele.Radio164302.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.renmelin.maneledemanele.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status extra is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Radio164302.this.stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Polls the service once a second while it plays, rescheduling itself through the seek bar or,
	 * without one, the time view. Position -1 shows 0:00; when playback stops the chain ends with
	 * the last run.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				int position;
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					position = audioService.getPosition();
					if (position != -1)
						setCurrentTimeText(TimeFormatter.format(position));
					else
						setCurrentTimeText("0:00");
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * On connect, the bar is refreshed and starts blinking if this playlist is paused. An empty
	 * service gets this playlist; a service already holding the same playlist lends its instance,
	 * so both sides then share one object. The auto-play rule from refreshTrackList then runs
	 * once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the bound flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * On connect, the cache service switches to the shared cache file and merges in this screen's
	 * own cache file; disconnect drops the helper along with the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio164302_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible, producing the paused blink;
	 * stopBlinking leaves it visible.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Every broadcast is ignored unless the service plays this playlist. STATE_CHANGED updates
	 * buttons, blink and progress per state and then redraws the list. POSITION_CHANGED moves the
	 * seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message in
	 * the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AudioService.PlaybackState playbackState;
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.renmelin.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.renmelin.maneledemanele.extra.STATE");
				intent.getIntExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState, because valueOf throws on a missing
				// or unknown name.
				playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState) {
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clears the bar text on stop unless it already shows the no-track string.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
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
				if (seekBar != null) {
					int position = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else {
				if ("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.renmelin.maneledemanele.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string. Non-empty text is blanked while the
					// service is stopped and the bar does not already say no track, so a stopped
					// player does not show a stale title.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
					return;
				}
				if (!"com.renmelin.maneledemanele.broadcast.TRACK_CHANGED".equals(action) &&
						"com.renmelin.maneledemanele.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.renmelin.maneledemanele.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * The local selection moves first, then the item is taken from the adapter, so an index the
	 * adapter cannot resolve starts nothing. The title view is dropped so updateNowPlayingUi
	 * rewrites it. If the service is not bound, the play intent is also used to bind, and
	 * onServiceConnected then updates the bar.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = null;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (playlistAdapter != null) {
			audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
		}
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
			} else {
				this.updateNowPlayingUi();
			}
		}
	}
}
