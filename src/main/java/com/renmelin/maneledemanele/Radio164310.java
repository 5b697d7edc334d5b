/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService.
 * Commands go to the service as start-service intents, and its state comes back as local
 * broadcasts. The service binding and the receivers are set up in onStart and torn down in onStop.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Radio164310_PlaylistManager to load or expand it; those results arrive by broadcast and are
 * handed over through the manager's static last-playlist holder. Row context menus lead to track
 * info dialogs, permission-gated ringtone setting, sharing and cache actions, while shuffle,
 * repeat, scroll position and dialog contents are kept across restarts.
 */
package com.renmelin.maneledemanele;

import android.Manifest;
import android.app.Activity;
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

// Class that displays the radio playlist
// and controls radio playback.
public class Radio164310 extends AndromoActivity
                          implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	@Override
	protected void setContentView()
	{
		// Uses the audio_main layout; its music_controls ViewStub is filled with the radio
		// controls in onCreate.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio164310_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Fixed type label reported to analytics alongside the localized title.
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent navigation classes come from a shared resource array rather than being computed
		// here.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void onToolbarSwatchReady(int darkMuted, int titleBodyEmphasis)
	{
		// A darkMuted of -1 means no swatch color was found, so the controls bar keeps its color
		// and only the text color is reapplied; otherwise the color is kept in toolbarColor and
		// painted onto the controls bar.
		if(darkMuted != -1)
		{
			toolbarColor = darkMuted;
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyTheme(titleBodyEmphasis);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Builds a description of the item and wraps it in the listening_to format. For example, title
	 * "Song", artist "A", no album and year "1999" give "Song (A, 1999)", followed by the URI when
	 * the item is remote.
	 */
	private String nowPlayingText(AudioItem item)
	{
	    String s = "";
	    
	    if(item != null)
	    {
	        String artist, album, year, title = item.title;
	        if(title != null && title.length() > 0)
	        {
	            artist = item.artist;
	            album = item.album;
	            year = item.year;
	            
	            boolean hasArtist = artist != null && artist.length() > 0;
	            boolean hasAlbum = album != null && album.length() > 0;
	            boolean hasYear = year != null && year.length() > 0;
	            
	            // The parenthesis opens only when at least one detail exists, so a bare title gets
	            // no empty "()".
	            if(hasArtist || hasAlbum || hasYear)
	            {
	                
	                title += " (";
	                // Details are joined with ", " in artist, album, year order, skipping missing
	                // ones; with no artist, album "B" and year "2001" the result is "(B, 2001)".
	                if(hasArtist)
	                {
	                    title += artist;
	                    if(hasAlbum)
	                        title += ", " + album;
	                    if(hasYear)
	                        title += ", " + year;
	                }
                    else
                    {
                        if(hasAlbum)
                        {
                            title += album;
                            if(hasYear)
                                title += ", " + year;
                        }
                        else if(hasYear)
                            title += year;
                    }
	                title += ")";
	            }
	            
	            // Remote items get their URI appended after a space, even when no details were
	            // added.
	            if(item.isRemote())
	            {
	                if(title.length() > 0)
	                    title += " ";
	                
	                title += item.uri;
	            }
	            
	            s = title;
	        }
	        else
	        {
	            // With no title the URI alone is used; with neither, s stays empty and the
	            // listening_to format receives an empty argument.
	            String url = item.uri;
	            if(url != null && url.length() > 0)
	            {
	                s = item.uri;
	            }
	        }
	    }
	    
	    // The same formatter serves the options-menu share fallback and the context-menu share.
	    return getString(R.string.listening_to, s);
	}

	/**
	 * Handles the transport, shuffle and repeat controls; unknown view ids fall through without
	 * effect.
	 */
	public void onClick(View view)
	{
		if(view != null)
		{
			int viewId = view.getId();
			if(viewId == R.id.play)
			{
				// Play, pause and stop do nothing until onServiceConnected has set audioService.
				if(audioService != null)
				{
					// The service gets this activity's playlist before the play intent, so
					// TRACK_INDEX refers to it; with no playlist, index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
					startService(i);
				}
			}
			else if(viewId == R.id.pause)
			{
				if(audioService != null)
				{
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if(viewId == R.id.stop)
			{
				if(audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if(viewId == R.id.prev)
			{
				// When the service is playing this same playlist, previous and next are delegated
				// to it. Otherwise only the local cursor moves, and the list is redrawn so the
				// rows reflect the new current index.
				if(isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(viewId == R.id.next)
			{
				if(isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(viewId == R.id.indicator_shuffle)
			{
				// Shuffle toggles between two orders; any mode other than SEQUENTIAL switches
				// shuffle off.
				Playlist.PlaybackOrder mode = getShuffleMode();
				String msg;
				if(mode == Playlist.PlaybackOrder.SEQUENTIAL)
				{
					mode = Playlist.PlaybackOrder.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					mode = Playlist.PlaybackOrder.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(mode, msg);
			}
			else if(viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; an unexpected mode
				// returns without changing anything.
				Playlist.RepeatMode mode = getRepeatMode();
				String msg;
				switch(mode)
				{
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					msg = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					msg = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					msg = getString(R.string.repeat_is_off);
					break;
				default:
					return;
				}
				setRepeatMode(mode, msg);
			}
		}
	}
	
	/**
	 * One Toast instance is reused with its text replaced, so rapid taps update the visible
	 * message instead of queueing several; null or empty text shows nothing.
	 */
	private void showToast(String msg)
	{
		if(msg != null && msg.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * Builds the UI, restores saved state and starts getting a playlist; binding to the audio
	 * service waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The broadcast manager must exist before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio164310_activity_title);
		
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if(controls != null)
		{
			// setInflatedId(-1), which equals View.NO_ID, leaves the inflated layout's own id in
			// place; if inflation yields nothing, the stub is hidden.
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(-1);
			View inflated = controls.inflate();
			if(inflated == null)
				controls.setVisibility(View.GONE);
		}
		
		// Buttons are looked up lazily here and in updatePlayPauseButtons; the null checks keep a
		// layout that lacks a button working.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		if(stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);

		// Tell RecyclerView to position items vertically in a list.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(listLayoutManager);
		
		// accentColor starts at -1, meaning not yet resolved; it feeds the app-name fallback in
		// share messages.
		if(accentColor == -1)
			accentColor = AppUtils.getAccentColor(this);
		
		// Set when a track info fetch was in progress before recreation; it makes the playlist
		// load below pass a max age of 0.
		boolean gettingTrackInfo = false;
		
		// See if we need to restore any state.
		if(savedInstanceState != null)
		{
			// Keys read here must match those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			// lastBadUrl is kept under the key LastBad7Html, the same key onSaveInstanceState
			// writes.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null)
				gettingTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text without waiting for a service broadcast.
			if(statusText != null)
				setTrackTitle(statusText);
			
			// progressVisible records a refresh spinner that was requested before the menu
			// existed; onCreateOptionsMenu replays it.
			progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// See if there's some additional information in the intent.
		boolean fromNotification = false;
		Intent intent = this.getIntent();
		if(intent != null)
		{
			// The AutoPlayTrack extra is honoured only on a fresh creation, so a rotation does not
			// restart playback; -1 means no track was requested.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		// Automatic start at track 0 applies only to a fresh launch that did not come from the
		// notification.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// Create a playlist and populate the RecyclerView with it.
		if(!Radio164310_PlaylistManager.isLoadingOrExpanding(this))
		{
			// If the manager is already loading or expanding, its broadcast will supply the
			// playlist and no new request is made. Otherwise, expandable playlists go through the
			// manager service and arrive via PlaylistManagerReceiver, while others are built
			// synchronously from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio164310_track_types, R.array.Radio164310_track_files);
			if(playlistExpandable)
			{
				// Start a service to load the playlist.
				needRefresh = true;
				// 24 * 3600 * 1000 = 86,400,000 ms, a one-day limit on the saved file's age; 0 is
				// passed instead while track info is shown or pending.
				long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 24 * 3600 * 1000;
				loadPlaylist(maxAge);
			}
			else
			{
				// Build the playlist directly from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This folder prefixes asset paths; onPrepareDialog falls back to the same literal
				// when there is no playlist.
				expander.folder = "Radio164310/radio_playlist_573129_389039_164310";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio164310_track_files, R.array.Radio164310_track_titles, R.array.Radio164310_track_descriptions, R.array.Radio164310_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Playback order comes from saved preferences while repeat starts OFF here;
				// PlaylistManagerReceiver applies the saved repeat mode to lists it receives.
				tracks.playbackOrder = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				// The class name serves as the playlist id, which is also sent as PLAYLIST_ID with
				// download-and-play.
				tracks.id = getClass().getName();
				playlist = tracks.build();
				// The service is normally not bound yet at this point, so autoplay usually waits
				// for onServiceConnected.
				refreshTrackList();
			}
		}
		else
		{
			// On a fresh creation the expandable flag is recomputed; after recreation it was
			// restored from the bundle.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio164310_track_types, R.array.Radio164310_track_files);
				needRefresh = playlistExpandable;
			}
			// While expansion runs, the refresh spinner is shown, or deferred until the menu
			// exists.
			if(Radio164310_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// The current display rotation is recorded in displayRotation.
		WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();
		
		// -1 makes applyTheme take its colors from the toolbar theme until a swatch arrives in
		// onToolbarSwatchReady.
		applyTheme(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Share is pinned to the action bar with its icon when enabled and removed otherwise; the
	 * refresh item is kept only while needRefresh is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if(shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		if(needRefresh)
		{
			// refreshItem is cached so showRefreshProgress and hideRefreshProgress can expand or
			// collapse its action view; a spinner requested earlier is shown now.
			refreshItem = menu.findItem(R.id.refresh);
			if(progressVisible)
				showRefreshProgress();
		}
		else
		{
			// Clearing refreshItem makes showRefreshProgress fall back to recording the request in
			// progressVisible.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		switch(itemId)
		{
		case R.id.share:
		{
			String msg = "";
			// The service's now-playing text is preferred when it has a track, but the no_track
			// placeholder is not shared; remote items also get their URI.
			if(audioService != null && audioService.hasCurrentTrack())
			{
				String title = audioService.getNowPlayingText();
				if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					msg = getString(R.string.listening_to, title);
				}
				
				AudioItem currentItem = audioService.getCurrentItem();
				if(currentItem != null && currentItem.isRemote())
				{
					if(msg.length() > 0)
						msg += " ";
					msg += currentItem.uri;
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Without a service track, the local playlist's current item is described instead.
				AudioItem currentItem = playlist.getCurrentItem();
				msg = nowPlayingText(currentItem);
			}
			// Falls back to the app name when nothing else produced text.
			if(msg.length() == 0)
				msg = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
			
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(sendIntent);
			
			handled = true;
			break;
		}
		// This item only reports that there is no current track; it does not scroll the list.
		case R.id.goto_current_track:
			// No current track, just report it.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Saving the scroll position first lets refreshTrackList restore it once the expanded
		// playlist arrives.
		case R.id.refresh:
			// Note position in list for later.
			savePlaybackState();
			
			// Expand the playlist.
			expandPlaylist();
			
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat changes from the menu need a playlist; without one the item is passed on to
			// the superclass.
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		// Stop is consumed even when the service is not connected.
		case R.id.stop:
			if(audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		}
		if(!handled)
		{
			if(super.onOptionsItemSelected(item))
				return true;
			
			return false;
		}
		return true;
	}

	/**
	 * On return from the system write-settings screen, a ringtone request saved by
	 * showWriteSettingsPermissionDialog is retried if permission is now granted, and dropped
	 * otherwise.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case REQUEST_CODE_WRITE_SETTINGS:
			{
				if(canWriteSettings())
				{
					// Both pending values must be set; -1 in either means no request is
					// outstanding.
					if(pendingType != -1 && pendingTrackIndex != -1)
						setRingtoneWithPermission(pendingType, pendingTrackIndex);
				}
				else
				{
					pendingType = -1;
					pendingTrackIndex = -1;
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes equal the type passed to setRingtoneWithPermission, so each maps to its
	 * ringtone type. The pending values are cleared afterwards for every request code, granted or
	 * not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
		case Radio164310.REQUEST_CODE_SET_RINGTONE:
			// An empty results array means the request was interrupted, which is treated like a
			// denial.
			if(grantResults.length > 0 
			   && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
			break;
		case Radio164310.REQUEST_CODE_SET_NOTIFICATION_SOUND:
			if(grantResults.length > 0 
			   && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
			break;
		case Radio164310.REQUEST_CODE_SET_ALARM_SOUND:
			if(grantResults.length > 0 
			   && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// streamSource is refreshed from the player preferences on every start.
		streamSource = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service if we're not already connected to it.
		if(!serviceBound && !serviceStarted)
		{
			// serviceStarted is set before bindService because onServiceConnected arrives later;
			// together with serviceBound it stops a repeated onStart from binding again in that
			// window.
			serviceStarted = true;
			Intent i = new Intent("com.renmelin.maneledemanele.audio.action.START", null, this, AudioService.class);
			// PLAYER_TYPE 3 matches the playerType this activity assigns to the service elsewhere.
			i.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, keeping registrations paired.
		if(audioStateReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renmelin.maneledemanele.broadcast.STATE_CHANGED");
			filter.addAction("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED");
			filter.addAction("com.renmelin.maneledemanele.broadcast.TRACK_CHANGED");
			filter.addAction("com.renmelin.maneledemanele.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioStateReceiver = new AudioServiceReceiver();
			if(audioStateReceiver != null)
				broadcastManager.registerReceiver(audioStateReceiver, filter);
		}
		
		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renmelin.maneledemanele.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if(playlistReceiver == null)
		{
			// These actions carry the results of the loadPlaylist, savePlaylist and expandPlaylist
			// requests.
			IntentFilter filter = new IntentFilter("com.renmelin.maneledemanele.Radio164310.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renmelin.maneledemanele.Radio164310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renmelin.maneledemanele.Radio164310.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renmelin.maneledemanele.Radio164310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renmelin.maneledemanele.Radio164310.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		// Has no effect until the service is connected; onServiceConnected calls it again.
		syncPlaybackUI();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks retainedInstance; onPause clears it again.
		retainedInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Saves the list scroll position and playlist state each time the screen is paused.
		savePlaybackState();
		
		retainedInstance = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		if(playlistExpandable)
		{
			// An expandable playlist is saved unless the manager is already saving or expanding.
			if(!Radio164310_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		
		// A running cache sync is cancelled; its loops check isCancelled between items.
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags are reset so the next onStart binds again.
		if(serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if(audioStateReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioStateReceiver);
			audioStateReceiver = null;
		}
		
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Dropping these cached views makes the next lookups find them again; a null trackTitle
		// also makes the next syncPlaybackUI rewrite the title from the service.
		trackTitle = null;
		seekBar = null;
		
		// The spinner is collapsed because the expansion broadcast cannot arrive while the
		// receivers are unregistered.
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		// An outstanding track info fetch is cancelled and the pending item dropped before
		// teardown.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putBoolean("StartProgressWhenActionReady", progressVisible);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		
		// The pending item is written only when set, and onCreate treats its presence as a fetch
		// in progress.
		if(pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		
        outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is captured only while the info dialog is showing; otherwise no
		// TrackInfoScrollY entry is written.
		if(showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if(v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// For expandable playlists, the manager's saved status decides the action. EXPANDED
		// re-expands, SAVED reloads the file with the one-day age limit, and any other status does
		// nothing.
		if(playlistExpandable)
		{
	        AdManager.reset();
			
			PlaylistStatus status = Radio164310_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 3600 * 1000);
		}
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Below Android 6.0 (API 23) there is no runtime check, so writing settings is assumed
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean allowed = true;
		
		// See what permissions we have.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			allowed = Settings.System.canWrite(this);
		
		return allowed;
	}
	
	/**
	 * A missing telephony service counts as a phone; only PHONE_TYPE_NONE counts as a device
	 * without telephony.
	 */
	private boolean isPhoneDevice()
	{
	    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Moves the local cursor and starts the track. This happens only when the adapter yields an
	 * item for the index and the service is connected.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
			playlist.setCurrentIndex(index);
		
		AudioItem item = null;
		PlaylistAdapter adapter;
		adapter = (PlaylistAdapter)trackList.getAdapter();
		if(adapter != null)
			item = (AudioItem)adapter.getItem(index);

		if(item != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				// Autostart is switched off before the play intent; the intent's TRACK_INDEX
				// selects the track.
				audioService.setAutoStart(false);
				
				// Notify the service that we're starting
				// in case it's not running.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing trackTitle makes the next syncPlaybackUI fetch the now-playing text
				// again.
				trackTitle = null;

				// When not bound, the same play intent is used to bind and onServiceConnected
				// syncs the UI; when bound, the UI is synced now.
				if(!serviceBound)
				{
					serviceStarted = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					syncPlaybackUI();
				}
			}
		}
	}
	
	/**
	 * Reached from the info task callbacks, so the dialog work is posted to uiHandler, which runs
	 * on the activity's thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// These are cleared first so onSaveInstanceState no longer records a fetch that has
		// completed.
		trackInfoTask = null;
		pendingTrackItem = null;
		
		if(uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The managed progress dialog is removed, so it is dismissed and discarded
					// before the info dialog opens.
					removeDialog(Radio164310.PROGRESS_DIALOG_ID);
					
					// With no station info, only the item title is shown and the station section
					// stays hidden because its text is empty.
					if(info == null || info == ShoutcastInfo.empty())
					{
						trackInfoShoutcast = "";
						trackInfoTitle = item.title;
					}
					else
					{
						String endl = System.getProperty("line.separator");
						// A non-empty song title is appended after a blank line: item "Station"
						// and song "Tune" give "Station", two line separators, then "Tune".
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + endl + endl + info.getSongTitle() : item.title;
						// A status of 0 counts as offline and any other value as online; the
						// listener and bitrate lines follow, one per line.
						String statusLine = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast = statusLine + endl +
							    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl +
							    getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
							    getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
							    getString(R.string.metadata_bitrate, info.bitrate);
					}
					
					// Artist, album and year are never filled from fetched info, so
					// onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					trackInfoDescription = item.description;
					
					// Each new result starts scrolled to the top.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(Radio164310.TRACK_INFO_DIALOG_ID);
					
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}
	
	/**
	 * The same listener handles both buttons, and callers tell them apart by the which argument;
	 * dismissing the dialog by back or an outside tap goes to cancelListener.
	 */
	private void showConfirmDialog(final String content, final DialogInterface.OnClickListener cb, final DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(content)
		.setPositiveButton(android.R.string.ok, cb)
		.setNegativeButton(android.R.string.cancel, cb)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	
    /**
     * A null URL returns false, so onPrepareDialog shows empty info for it instead of fetching.
     */
    private boolean isDifferentFromLastBad(final String url)
    {
        boolean different = false;
        if(url != null && !url.equals(lastBadUrl))
            different = true;
        return different;
    }
    
    // Checks whether a cache file with the given name exists.
    private boolean isCachedFile(String filename)
    {
    	// Needs the bound cache service to turn the name into a path; without it, every name
    	// counts as not cached.
    	return cacheService != null && filename != null && filename.length() > 0
    			&& new File(cacheService.getFilePath(filename)).exists();
    }

	// Shows the information fetched for a live stream.
	final class MetadataCallback extends TrackInfoHandler
	{
		final Context context;
		
		final AudioItem item;
		
		MetadataCallback(Context context, AudioItem item)
		{
			this.context = context;
			this.item = item;
		}
		
		/**
		 * The result code is not examined; null or empty info is handled in showTrackInfo.
		 */
		@Override
		public void onResult(int code, ShoutcastInfo info)
		{
			showTrackInfo(item, info);
		}
	}

	// Shows the information fetched for a file or a stream.
	final class AssetCallback extends TrackInfoHandler
	{
		final Context context;
		
		final AudioItem item;
		
		AssetCallback(Context context, AudioItem item)
		{
			this.context = context;
			this.item = item;
		}
		
		@Override
		public void onResult(int code, ShoutcastInfo info)
		{
			showTrackInfo(item, info);
		}
	}
	
	/**
	 * Menu items carry the row position as their item id and the action as their group id, as
	 * added in onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		// An item id of -1 has no row, so the superclass handles it.
		if(position == -1)
			return super.onContextItemSelected(item);
		
		int group = item.getGroupId();
		switch(group)
		{
		case Radio164310.GROUP_GET_TRACK_INFO:
		{
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null)
                {
                	// Both kinds only record the item and show the progress dialog; the fetch
                	// starts in onPrepareDialog, which picks the task by item kind.
                	if(audioItem.source.isLiveStream())
                	{
                	    // Get the station info (metadata) and display in a dialog.
                	    pendingTrackItem = audioItem;
                	    showDialog(Radio164310.PROGRESS_DIALOG_ID);
                	}
                	else
                	{
                		pendingTrackItem = audioItem;
                		showDialog(Radio164310.PROGRESS_DIALOG_ID);
                	}
                }
            }
			return true;
		}
		case Radio164310.GROUP_RINGTONE:
			// Each sound option does nothing unless its allowed flag is set. The settings-write
			// permission is checked first, then storage inside setRingtoneWithPermission.
			if(ringtoneAllowed)
			{
				// Set ringtone.
				if(canWriteSettings())
					setRingtoneWithPermission(REQUEST_CODE_SET_RINGTONE, position);
				else
					showWriteSettingsPermissionDialog(REQUEST_CODE_SET_RINGTONE, position);
			}
			return true;
		case Radio164310.GROUP_NOTIFICATION_SOUND:
			if(notificationAllowed)
			{
				// Set notification sound.
				if(canWriteSettings())
					setRingtoneWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
				else
					showWriteSettingsPermissionDialog(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
			}
			return true;
		case Radio164310.GROUP_ALARM_SOUND:
			if(alarmAllowed)
			{
				// Set alarm sound.
				if(canWriteSettings())
					setRingtoneWithPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
				else
					showWriteSettingsPermissionDialog(REQUEST_CODE_SET_ALARM_SOUND, position);
			}
			return true;
		case Radio164310.GROUP_SHARE:
		{
			if(shareAllowed)
			{
				// Share.
				Intent intent = null;
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						// Uses the same message format as the share entry in the options menu.
						String msg = nowPlayingText(audioItem);
						if(msg.length() == 0)
							msg = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
						
						intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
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
				
				if(intent != null)
					startActivity(intent);
			}
			return true;
		}
		case Radio164310.GROUP_DOWNLOAD_AND_PLAY:
		{
			// Start downloading the track and play it when finished.
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				// Only cacheable, non-live items can be downloaded; other items are ignored
				// without a message.
				if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
				{
					// Fresh ids from NotificationIds give each PendingIntent its own request code,
					// so an earlier download's intent is not matched and reused.
					int requestCode = NotificationIds.nextId();
					Playlist list = playlist;
					String title = audioItem.title;
					
	                // Auto-play this track when it's done downloading.
	                Intent i = new Intent("com.renmelin.maneledemanele.audio.action.PLAY", null, this, AudioService.class);
	                // The play intent names the track index, player type, playlist id, manager
	                // prefix and title, plus a pending load intent for the saved playlist file; it
	                // fires when the download finishes.
	                i.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", position);
	                i.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
	                if(list != null)
	                	i.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_ID", list.id);
	                i.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX", Radio164310_PlaylistManager.getPrefix());
	                if(title != null && !title.isEmpty())
	                	i.putExtra("com.renmelin.maneledemanele.extra.TITLE", title);
	                
	                Intent loadIntent = Radio164310_PlaylistManager.createLoadIntent(this, "Radio164310_playlist.json");
	                i.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
	                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, i, 0);
	                // If no PendingIntent could be made, the download is not started.
	                if(pendingIntent == null)
	                {
	                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                    return true;
	                }
	                
    				// A bound cache service is called directly; otherwise AudioCacheService is
    				// started with the download action and the autoplay intent as extras.
    				if(cacheService != null)
    				{
    					cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
    				}
    				else
    				{
    					// Start the cache service to download the file
    					// and have the AudioService autoplay it.
    					Intent intent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    					intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", audioItem.uri);
    					intent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", true);
    					intent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY_INTENT", pendingIntent);
    					startService(intent);
    				}
				}
			}
			return true;
		}
		case Radio164310.GROUP_DOWNLOAD:
		{
			// Download the track to the cache.
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
				{
					if(cacheService != null)
					{
						// Plain download to the cache, with AUTOPLAY false in the intent fallback.
						cacheService.download(audioItem.uri);
					}
					else
					{
						Intent intent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
		}
		// Aborting needs the bound cache service; there is no start-service fallback.
		case Radio164310.GROUP_ABORT:
		{
			// Stop download of the track.
			if(playlist != null && cacheService != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if(audioItem != null)
					cacheService.cancelDownload(audioItem.uri);
			}
			return true;
		}
		// Both play groups start the row's track through playTrack.
		case Radio164310.GROUP_PLAY_TRACK:
		case Radio164310.GROUP_PLAY:
		{
			playTrack(position);
			return true;
		}
		case Radio164310.GROUP_PAUSE:
			// Pause and stop act only when the service plays this playlist and the row is its
			// current track.
			if(audioService != null && playlist != null)
			{
				boolean indexMatches = playlist.isSameAs(audioService.getPlaylist());
				indexMatches = indexMatches && playlist.isCurrentIndex(position);
				if(indexMatches)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			return true;
		case Radio164310.GROUP_STOP_PLAYBACK:
			if(audioService != null && playlist != null)
			{
				boolean indexMatches = playlist.isSameAs(audioService.getPlaylist());
				indexMatches = indexMatches && playlist.isCurrentIndex(position);
				if(indexMatches)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			return true;
		// For the current track the service position is also reset; other rows only have their
		// cache progress set to 0. The list is redrawn only when one of these ran.
		case Radio164310.GROUP_DISCARD_PLAYED_TRACK:
			if(audioService != null && playlist != null)
			{
				boolean handled = false;
				boolean indexMatches = playlist.isSameAs(audioService.getPlaylist());
				indexMatches = indexMatches && playlist.isCurrentIndex(position);
				if(indexMatches)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.resetPosition();
					
					if(cacheService != null)
						cacheService.setProgress(playlist.getTrackUri(position), 0);
					handled = true;
				}
				else if(cacheService != null)
				{
					cacheService.setProgress(playlist.getTrackUri(position), 0);
					handled = true;
				}
				
				if(handled)
				{
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			return true;
		case Radio164310.GROUP_DELETE:
		{
			// Delete a cached track.
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if(audioItem != null)
				{
					if(cacheService != null)
					{
						cacheService.deleteCache(audioItem.uri);
					}
					else
					{
						Intent intent = new Intent("com.renmelin.maneledemanele.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Negative indices, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if(index < 0)
			return;
		
		playTrack(index);
	}
	
	/**
	 * Each entry uses the row index as its item id and GROUP_NO_GROUP (0) as its order, which
	 * onContextItemSelected reads back; an invalid index yields an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int contextItemIndex)
	{
		if(playlist != null && playlist.isValidIndex(contextItemIndex))
		{
			AudioItem item = playlist.getItem(contextItemIndex);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists; for a null item the header
				// falls back to a generic title.
				menu.add(GROUP_GET_TRACK_INFO, contextItemIndex, GROUP_NO_GROUP, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also needs a device with telephony.
			if(ringtoneAllowed && isPhoneDevice())
				menu.add(GROUP_RINGTONE, contextItemIndex, GROUP_NO_GROUP, R.string.audio_context_menu_ringtone);
			if(notificationAllowed)
				menu.add(GROUP_NOTIFICATION_SOUND, contextItemIndex, GROUP_NO_GROUP, R.string.audio_context_menu_notification_sound);
			if(alarmAllowed)
				menu.add(GROUP_ALARM_SOUND, contextItemIndex, GROUP_NO_GROUP, R.string.audio_context_menu_alarm_sound);
			if(shareAllowed)
				menu.add(GROUP_SHARE, contextItemIndex, GROUP_NO_GROUP, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Runs every time a managed dialog is shown, so the info dialog is refilled from the trackInfo
	 * fields and each display of the progress dialog starts a new fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch(id)
		{
		case Radio164310.TRACK_INFO_DIALOG_ID:
		    // Filled only while showingTrackInfo is set; trackInfoView comes from onCreateDialog.
		    if(showingTrackInfo)
		    {
		        if(trackInfoView != null)
		        {
		            TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
		            if(text != null)
		            {
		                String value = trackInfoTitle;
		                // A missing title shows the track_has_no_title text rather than an empty
		                // line.
		                if(value == null || value.length() == 0)
		                    value = getString(R.string.track_has_no_title);
		                text.setText(value);
		            }
		            
		            View heading;
		            View line;
		            
		            heading = trackInfoView.findViewById(R.id.artist_heading);
		            line = trackInfoView.findViewById(R.id.artist_line);
		            text = (TextView)trackInfoView.findViewById(R.id.artist_text);
		            // Each section's heading, divider and text are shown together when its value
		            // is non-empty and set to GONE otherwise, so empty sections take no space.
		            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
		            {
		                if(heading != null)
		                    heading.setVisibility(View.VISIBLE);
		                if(line != null)
		                    line.setVisibility(View.VISIBLE);
		                if(text != null)
		                {
		                    text.setText(trackInfoArtist);
		                    text.setVisibility(View.VISIBLE);
		                }
		            }
		            else
		            {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
		                if(text != null)
		                    text.setVisibility(View.GONE);
		            }
		            
		            heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
		            text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(text != null)
                            text.setVisibility(View.GONE);
                    }
		            
		            heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
		            text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(text != null)
                            text.setVisibility(View.GONE);
                    }

		            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
		            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(text != null)
                            text.setVisibility(View.GONE);
                    }
                    
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                // The scroll is posted so it runs after the text has been laid
                                // out; the offset was saved in onSaveInstanceState or reset to 0
                                // by showTrackInfo.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(text != null)
                            text.setVisibility(View.GONE);
                    }
		        }
            }
		    break;
		// Picks the fetch for the pending item by kind and keeps the task so cancellation can
		// reach it.
		case Radio164310.PROGRESS_DIALOG_ID:
		{
	        // Get the station info (metadata) and display in a dialog.
	        AudioItem item = pendingTrackItem;
	        if(item != null)
	        {
	        	// A live stream whose URL equals lastBadUrl is not fetched again; empty info is
	        	// shown at once.
	        	if(item.source.isLiveStream())
	        	{
	        		// See if this is the same as a previous station we fetched metadata for
	        		// and got nothing back.
	        		if(isDifferentFromLastBad(item.uri))
	        		{
		        		pendingTrackItem = item;
		        		
	                    MetadataCallback cb = new MetadataCallback(this, item);
	                    // trackInfoTask is kept so the dialog's cancel listener and onDestroy can
	                    // cancel it.
	                    MetadataFetchTask task = new MetadataFetchTask(cb);
	                    trackInfoTask = task;
	                    task.execute(item.uri);
	        		}
	        		else
	        			showTrackInfo(item, ShoutcastInfo.empty());
	        	}
	        	else
	        	{
               		pendingTrackItem = item;
		        	
	                AssetCallback cb = new AssetCallback(this, item);
	        		
	        		// Bundled assets are opened with the playlist folder as path prefix: URI
	        		// "a.mp3" and folder "F" give "F/a.mp3"; an empty folder leaves the URI
	        		// unchanged.
	        		if(item.isAsset())
	        		{
	        			AssetInfoTask task = new AssetInfoTask(cb);
	        			trackInfoTask = task;
	                
	        			try
	        			{
        					String path = item.uri;
        					String folder = playlist != null ? playlist.folder : "Radio164310/radio_playlist_573129_389039_164310";
        					if(folder != null && !"".equals(folder))
        						path = folder + "/" + path;
	        				AssetFileDescriptor afd = getAssets().openFd(path);
	        				task.execute(afd);
	        			}
	        			catch(IOException e)
	        			{
	        				// On failure the pending state is cleared, and the dialog removal and
	        				// file_not_found toast are posted to uiHandler.
	        				e.printStackTrace();
	        				trackInfoTask = null;
	        				pendingTrackItem = null;
	        			
	        				if(uiHandler != null)
	        					uiHandler.post(new AssetFailureRunnable(this, item));
	        			}
	        		}
	        		else
	        		{
	        			// Non-asset files and streams are probed by URI.
	        			StreamInfoTask task = new StreamInfoTask(cb);
	        			trackInfoTask = task;
	        			task.execute(item.uri);
	        		}
	        	}
	        }
	        else
	        {
	        	// With nothing pending, the dialog is removed and an error toast shown.
	        	if(uiHandler != null)
	        		uiHandler.post(new NoPendingTrackRunnable(this));
	        }
			break;
		}
		}
	}

	/**
	 * Creates each managed dialog once; its content is filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		ProgressDialog dialog;
		AlertDialog.Builder builder;
		
		switch(id)
		{
		case Radio164310.TRACK_INFO_DIALOG_ID:
			// trackInfoView is kept for onPrepareDialog and for reading the scroll offset in
			// onSaveInstanceState.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int button)
					{
						// Closing the dialog clears showingTrackInfo, so saved state no longer
						// records it as showing.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
			result = builder.create();
			break;
		case Radio164310.PROGRESS_DIALOG_ID:
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling aborts the running task and removes the dialog; when no task is set, the
			// dialog is just cancelled.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					if(trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						
						pendingTrackItem = null;
						
						removeDialog(Radio164310.PROGRESS_DIALOG_ID);
					}
				}
			});
			result = dialog;
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}
	
	private void showWriteSettingsPermissionDialog(int type, int trackIndex)
	{
		// The pending values survive the trip to system settings and are read back in
		// onActivityResult.
		pendingType = type;
		pendingTrackIndex = trackIndex;
		
		String content = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    // Have the user change settings.
                    Intent thisIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The settings screen opens for this app's package, and its result returns
                    // with REQUEST_CODE_WRITE_SETTINGS (50).
                    thisIntent.setData(Uri.parse("package:com.renmelin.maneledemanele"));
                    startActivityForResult(thisIntent, REQUEST_CODE_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingTrackIndex = -1;
                    break;
                default:
                    pendingType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface di)
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };

    	showConfirmDialog(content, cb, cancelListener);
	}
	
	/**
	 * The type doubles as the storage permission request code (1, 2 or 3), which
	 * onRequestPermissionsResult maps back to a ringtone type.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex)
	{
		pendingType = type;
		pendingTrackIndex = trackIndex;
		
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, a confirm dialog comes first and only OK
			// requests the permission; otherwise the request is made at once.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String content = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The listener runs later, so it reads pendingType, which was set
								// above to the same type.
								ActivityCompat.requestPermissions(Radio164310.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(content, cb, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// With storage granted, the request code maps to a ringtone type: ringtone 1 to 1,
			// notification 2 to 2, alarm 3 to 4. Any other type starts nothing, and the pending
			// values are cleared either way.
			switch(type)
			{
			case REQUEST_CODE_SET_RINGTONE:
				startSetRingtoneService(trackIndex, RINGTONE_TYPE_RINGTONE);
				break;
			case REQUEST_CODE_SET_NOTIFICATION_SOUND:
				startSetRingtoneService(trackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
				break;
			case REQUEST_CODE_SET_ALARM_SOUND:
				startSetRingtoneService(trackIndex, RINGTONE_TYPE_ALARM_SOUND);
				break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Throws for any value other than the three RINGTONE_TYPE constants; the callers pass only
	 * those.
	 */
	private String ringtoneTypeName(int type)
	{
		String s;
		switch(type)
		{
		case RINGTONE_TYPE_RINGTONE:
			s = getString(R.string.ringtone);
			break;
		case RINGTONE_TYPE_NOTIFICATION_SOUND:
			s = getString(R.string.notification_sound);
			break;
		case RINGTONE_TYPE_ALARM_SOUND:
			s = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return s;
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid item, a non-live item
	 * and, for ringtones, a phone device; each failure shows its own toast.
	 */
	private void startSetRingtoneService(int index, int type)
	{
		if(android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item = null;
				if(playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if(item != null)
				{
					if(item.source.isLiveStream())
						Toast.makeText(Radio164310.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					else
					{
						if(!isPhoneDevice() && type == RINGTONE_TYPE_RINGTONE)
							Toast.makeText(Radio164310.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						else
						{
							// The service receives the item, the asset folder and the type; its
							// outcome is broadcast as RINGTONE_SET or ERROR.
							Intent intent = new Intent(Radio164310.this, SetRingtoneService.class);
							intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(Radio164310.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Radio164310.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
			Toast.makeText(Radio164310.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * statusText keeps the text for saving and restoring across recreation, even when the view is
	 * not found.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if(trackTitle == null)
			trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null)
			trackTitle.setText(title);
	}
	
	private void setCurrentTimeText(String s)
	{
		if(timeCurrent == null)
			timeCurrent = (TextView)findViewById(R.id.time_current);
		if(timeCurrent != null)
			timeCurrent.setText(s);
	}
	
	private void resetProgress()
	{
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	private void startBlinking()
	{
		if(blinker != null)
			blinker.start();
	}
	
	/**
	 * Forces the time visible because blinking may have left it INVISIBLE; does nothing until
	 * timeCurrent has been looked up.
	 */
	private void stopBlinking()
	{
		if(blinker != null && timeCurrent != null)
		{
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays and shows the
	 * refresh spinner; the result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		// Ask the background service to reexpand the playlist.
        // Indicate the progress by showing the progress indicator.
        
        final Intent intent = new Intent("com.renmelin.maneledemanele.Radio164310.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio164310_PlaylistManager.class);
        
        // Build an initial playlist for the service to work with.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The seed carries folder, load mode, order, repeat OFF and id, but unlike onCreate it
        // makes no addTracks call; the track arrays travel as resource-id extras instead.
        expander.folder = "Radio164310/radio_playlist_573129_389039_164310";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The seed goes through the static holder because the intent carries only ids and names.
        Radio164310_PlaylistManager.setLastPlaylist(expander.build());
        
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID", R.array.Radio164310_track_files);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio164310_track_titles);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio164310_track_descriptions);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio164310_track_types);

        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", "Radio164310_playlist.json");
        // The manager saves the file after expanding, so the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        
        showRefreshProgress();
	}
	
	/**
	 * The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion;
	 * maxAgeMillis is passed through unchanged.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// Ask the playlist manager to load the playlist from its save file.
        Intent intent = new Intent("com.renmelin.maneledemanele.Radio164310.PlaylistManager.action.LOAD", null, this, Radio164310_PlaylistManager.class);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", "Radio164310_playlist.json");
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
	}
	
	/**
	 * Installs or updates the adapter, restores the saved scroll position and carries out any
	 * pending autoplay once.
	 */
	private void refreshTrackList()
	{
		if(trackList == null)
			return;
		
		int layoutId = R.layout.audio_list_row_radio164310;
		
		// Setup callbacks for the Adapter.
		if(trackList.getAdapter() == null)
		{
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, layoutId));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			// listIndex is written by savePlaybackState; 0 scrolls to the top when nothing was
			// saved.
			int index = prefs.getInt("listIndex", 0);
			if(listLayoutManager != null)
				listLayoutManager.scrollToPosition(index);
		}
		
		// Without a connected service the autoplay flags stay set, so onServiceConnected can act
		// on them.
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist, so playback of this list is left alone.
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if(autoPlayOnStart)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			// autoPlayOnStart is cleared even when autoPlayTrack was used, so at most one autoplay
			// happens here.
			autoPlayOnStart = false;
		}
	}
	
	private SharedPreferences getPlaylistPreferences()
	{
		return getSharedPreferences(PLAYLIST_PREFERENCES_NAME, MODE_PRIVATE);
	}
	
	/**
	 * A saved preference wins, and valueOf throws if the stored name is not a PlaybackOrder.
	 * Without one, the order falls back to the playlist's, then the service's, then SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getShuffleMode()
	{
		String savedOrder = getPlaylistPreferences().getString("PLAYLIST_MODE", null);
		Playlist.PlaybackOrder order = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;
		
		if(order == null)
		{
			if(playlist != null)
				order = playlist.playbackOrder;
			else if(audioService != null)
				order = audioService.getPlaybackOrder();
			else
				order = Playlist.PlaybackOrder.SEQUENTIAL;
		}
		
		return order;
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		String savedMode = getPlaylistPreferences().getString("REPEAT_MODE", null);
		// A missing preference means OFF; an unknown name makes valueOf throw.
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Applies the mode to the service and the local playlist and persists it with a synchronous
	 * commit; a null msg shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getPlaylistPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if(msg != null && msg.length() > 0)
			showToast(msg);
	}

	private void setShuffleMode(Playlist.PlaybackOrder mode, String msg)
	{
		if(playlist != null)
			playlist.playbackOrder = mode;
		
		// The service's playlist object is updated as well, since it may be a different instance
		// from the local one.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null)
			servicePlaylist.playbackOrder = mode;
		
		SharedPreferences prefs = getPlaylistPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if(msg != null && msg.length() > 0)
			showToast(msg);
	}
	
	/**
	 * When no row is fully visible, NO_POSITION (-1) is stored as 0; the player state and current
	 * index are stored only when there is a playlist.
	 */
	private void savePlaybackState()
	{
		if(listLayoutManager != null)
		{
			int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION)
				index = 0;
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
        		SharedPreferences.Editor edit = prefs.edit();
        		if(edit != null)
        		{
        			edit.putInt("listIndex", index);
        			if(playlist != null)
        			{
        				edit.putString("playerState", playlist.state.name());
        				edit.putInt("currentTrack", playlist.getCurrentIndex());
        			}
        			edit.commit();
        		}
			}
		}
	}
	
	private void savePlaylist()
	{
        // Save the playlist to a file.
        
        // Just ask the background service to save it.
        
        Intent intent = new Intent("com.renmelin.maneledemanele.Radio164310.PlaylistManager.action.SAVE", null, this, Radio164310_PlaylistManager.class);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", "Radio164310_playlist.json");
        // The playlist itself goes through the static holder; the intent names only the file.
        Radio164310_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
	}
	
	// Hands the given playlist to the audio service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newList)
	{
		// Nothing happens without a service or a new list. If the service's playlist matches the
		// local one, only the state is copied before the handover; if it is a different playlist
		// altogether, the service is left untouched.
		if(audioService != null && newList != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.checkState();
				if(!servicePlaylist.matches(playlist))
				{
					if(!servicePlaylist.isSameAs(newList))
						return;
					
					// If the service's index is -1 or does not point at its current item, that
					// item is searched in the new list by item, then by URI. For example, an item
					// at 5 in the new list gives 5; a consistent old index of 3 is reused as 3.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if(item != null)
						{
							index = newList.indexOf(item);
							if(index == -1)
								index = newList.indexOf(item.uri);
						}
						else
							index = -1;
					}
					
					// An index that is -1 or out of range leaves the new list's current index as
					// it was.
					if(newList.isValidIndex(index))
						newList.setCurrentIndex(index);
				}
				// The new list takes the service's playback state before being handed over.
				newList.state = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}
	
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Without the menu item, the request is kept in progressVisible for onCreateOptionsMenu to
	 * replay; once shown, the flag is cleared.
	 */
	private void showRefreshProgress()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressVisible = false;
		}
		else
			progressVisible = true;
	}
	
	private void hideRefreshProgress()
	{
		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressVisible = false;
	}
	
	/**
	 * Touches the UI only when the service plays this playlist; the title is refreshed only if
	 * trackTitle was cleared.
	 */
	private void syncPlaybackUI()
	{
		if(audioService != null && isPlayingCurrentPlaylist())
		{
			if(audioService.hasCurrentTrack())
			{
				if(trackTitle == null)
					setTrackTitle(audioService.getNowPlayingText());
				
				int currentTime = audioService.getPosition();
				// A position of -1 means none and shows "0:00".
				String timeStr = currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00";
				setCurrentTimeText(timeStr);
				// Starts progressUpdater after one second; it keeps rescheduling itself while
				// playing.
				if(audioService.isPlaying() && timeCurrent != null)
					timeCurrent.postDelayed(progressUpdater, 1000);
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Pause replaces play only while this playlist is playing; in every other case play is shown.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if(playing && isPlayingCurrentPlaylist())
		{
			if(playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);
			if(playButton != null)
				playButton.setVisibility(View.GONE);
			if(pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if(pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			if(playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);
			if(playButton != null)
				playButton.setVisibility(View.VISIBLE);
			if(pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if(pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A customColor of -1 takes the text color from the toolbar theme, keeping the previous color
	 * if no theme is set; any other value is used directly. secondaryColor is then derived as the
	 * theme's accent for that color.
	 */
	private void applyTheme(int customColor)
	{
		if(customColor == -1)
		{
			// No custom primary color set yet.
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(theme != 0)
			{
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
			this.themeColor = customColor;
		
		this.secondaryColor = themeColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(theme != 0)
		{
			this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
		}
		
		// Play, pause and stop icons are tinted with SRC_IN, so only their shapes take the color.
		ImageView v = (ImageView)findViewById(R.id.play);
		if(v != null)
			v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		
        v = (ImageView)findViewById(R.id.pause);
        if(v != null)
            v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView view = (TextView)findViewById(R.id.track_title);
        if(view != null)
            view.setTextColor(themeColor);
        
        view = (TextView)findViewById(R.id.time_current);
        if(view != null)
            view.setTextColor(themeColor);
        
        v = (ImageView)findViewById(R.id.stop);
        if(v != null)
            v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	// Receiver for AudioService state change broadcasts.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Only update the UI if the service is playing the current playlist.
			if(!isPlayingCurrentPlaylist())
				return;
			
			if("com.renmelin.maneledemanele.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.renmelin.maneledemanele.extra.STATE");
				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch(state)
				{
					// Preparing already counts as playing for the buttons, and the time resets to
					// 0:00.
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						
						updatePlayPauseButtons(true);
						stopBlinking();
					
						if(seekBar != null)
							seekBar.setProgress(0);
						
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopping blanks the title unless it shows the no_track placeholder.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						syncPlaybackUI();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused makes the current time blink; the other handled states stop the
						// blinking.
						startBlinking();
						break;
					default:
						break;
				}
				
				// Update the track list.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek position is read the same way in both branches; only the bar update
				// depends on seekBar having been looked up.
				if(seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.renmelin.maneledemanele.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While stopped, other new text is
				// blanked unless the placeholder is what is currently showing.
				if(title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					title = "";
				
				setTrackTitle(title);
			}
			else if("com.renmelin.maneledemanele.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.renmelin.maneledemanele.broadcast.ERROR".equals(action))
			{
				// Error messages replace the title; a null message changes nothing.
				String msg = intent.getStringExtra("com.renmelin.maneledemanele.extra.ERROR_MESSAGE");
				if(msg != null)
					setTrackTitle(msg);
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
	
	// Receiver for set ringtone service broadcasts.
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.renmelin.maneledemanele.SetRingtoneService.ERROR".equals(action);
		}
	}
	
	// Receiver for playlist manager service broadcasts.
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.renmelin.maneledemanele.Radio164310.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds this one, false when there is no service.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Repeat and order from preferences override whatever the received list carries.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaybackOrder order = getShuffleMode();
				Playlist newPlaylist = Radio164310_PlaylistManager.getLastPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.playbackOrder = order;
					
					syncServicePlaylist(playlist);
					
					refreshTrackList();
					// The loaded list is saved back right away.
					savePlaylist();
					
					// When the service held this playlist or none, it is switched to the new
					// instance.
					if(samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					syncPlaybackUI();
					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if("com.renmelin.maneledemanele.Radio164310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When nothing could be loaded, the playlist is expanded instead.
				expandPlaylist();
			}
			else if("com.renmelin.maneledemanele.Radio164310.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaybackOrder order = getShuffleMode();
				Playlist newPlaylist = Radio164310_PlaylistManager.getLastPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.playbackOrder = order;
					
					syncServicePlaylist(playlist);
					
					refreshTrackList();
					
					if(samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// The spinner is hidden even when no playlist was delivered.
				hideRefreshProgress();
			}
			else if("com.renmelin.maneledemanele.Radio164310.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.renmelin.maneledemanele.Radio164310.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String stateStr = intent.getStringExtra("com.renmelin.maneledemanele.PlaylistManager.extra.STATUS");
				if(stateStr != null)
				{
					// valueOf throws if the extra is not a PlaylistStatus name.
					PlaylistStatus state = PlaylistStatus.valueOf(stateStr);
					switch(state)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Of the error statuses, only expansion errors affect the UI, by hiding
						// the spinner.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Posted when the progress dialog opens with no pending item; it removes the dialog and
	 * reports the error.
	 */
	final class NoPendingTrackRunnable implements Runnable
	{
	    final Activity activity;
	    
	    NoPendingTrackRunnable(Activity activity)
	    {
	        this.activity = activity;
	    }
	    
	    @Override
	    public void run()
	    {
            activity.removeDialog(Radio164310.PROGRESS_DIALOG_ID);
            
            Toast.makeText(activity, R.string.error_no_track_to_get_info_for, Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * Posted when an asset cannot be opened; it removes the progress dialog and shows
	 * file_not_found.
	 */
	final class AssetFailureRunnable implements Runnable
	{
	    final Activity activity;
	    
	    final AudioItem item;
	    
	    AssetFailureRunnable(Activity activity, AudioItem item)
	    {
	        this.activity = activity;
	        this.item = item;
	    }
	    
	    @Override
	    public void run()
	    {
	        activity.removeDialog(Radio164310.PROGRESS_DIALOG_ID);
	        Toast.makeText(activity, R.string.file_not_found, Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * Last text given to setTrackTitle; it is saved across recreation and compared against the
	 * no_track placeholder.
	 */
	private String statusText;
	
	/**
	 * True for expandable playlists; it keeps the refresh item in the options menu.
	 */
	private boolean needRefresh;

	/**
	 * Feature switches for the row context menu; of these, only share is on by default.
	 */
	private boolean shareAllowed = true;
	
	private boolean shareMenuVisible = true;
	
	private boolean alarmAllowed = false;

	private boolean notificationAllowed = false;

	private boolean ringtoneAllowed = false;
	
	private boolean serviceStarted = false;
	
	private static boolean featureEnabled = true;
	
	/**
	 * The REQUEST_CODE_SET_* values serve as both the setRingtoneWithPermission type and the
	 * permission request code. REQUEST_CODE_WRITE_SETTINGS is the activity result code for the
	 * system settings screen.
	 */
	public static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	public static final int REQUEST_CODE_SET_RINGTONE = 1;
	public static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	public static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
	
	/**
	 * Ringtone types sent to SetRingtoneService. Alarm is 4 rather than 3, so these cannot be used
	 * in place of the REQUEST_CODE values.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
	private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;
	
	/**
	 * Context menu group ids: the group carries the action and the item id carries the row,
	 * decoded in onContextItemSelected; GROUP_NO_GROUP is also passed as the order.
	 */
	private static final int GROUP_NO_GROUP = 0;
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_GET_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_ABORT = 13;
	private static final int GROUP_PLAY_TRACK = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP_PLAYBACK = 17;
    private static final int GROUP_DISCARD_PLAYED_TRACK = 18;
    private static final int GROUP_DELETE = 19;
	
	/**
	 * Shared preferences file for shuffle and repeat; the scroll position uses getPreferences
	 * instead.
	 */
	private static final String PLAYLIST_PREFERENCES_NAME =
			         "com.renmelin.maneledemanele.AudioActivity";
	
	private static AndromoActivity.AndromoThemeHelper themeHelper = new AndromoActivity.AndromoThemeHelper();
	
	private int toolbarColor;
	/**
	 * -1 until onCreate resolves the accent color.
	 */
	int accentColor = -1;
	
	/**
	 * Cached views and menu item, looked up lazily; onStop clears trackTitle and seekBar.
	 */
	private MenuItem refreshItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitle;
	private TextView timeCurrent;
	private SeekBar seekBar;
	
	private int themeColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	
	private AudioServiceReceiver audioStateReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Ringtone request waiting on a permission or settings result; -1 in either means none.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects.
	 */
	private boolean serviceBound = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private PlaybackHelper.StatusCallback progressTracker;
	
	private Playlist playlist;
	
	/**
	 * On connection, seeds or adopts the service's playlist and carries out any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// A null from serviceRef.get() leaves audioService null, and the blocks below that
			// check it are skipped.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			
			syncPlaybackUI();
			
			if(audioService != null)
			{
				if(isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					startBlinking();
			}
			
			if(playlist != null && audioService != null)
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				// An absent or empty service playlist is replaced by this activity's list, with
				// autostart off.
				if(svcPlaylist == null || svcPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else
				{
					if(playlist.isSameAs(svcPlaylist))
					{
						// When both describe the same playlist, the activity adopts the service's
						// instance, so the list and the service work on one current index.
						playlist = svcPlaylist;
						
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(svcPlaylist);
					}
				}
				
				// Play what we're supposed to play.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so autoplay is allowed when the service is stopped, or
				// paused on a different playlist. An explicit autoPlayTrack wins over
				// autoPlayOnStart, and both are cleared after one use.
				if(autoPlayTrack >= 0)
				{
					if(canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if(autoPlayOnStart)
				{
					if(canAutoPlay)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * -1 means the launching intent requested no track.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Whether the track list comes through the playlist manager rather than straight from
	 * resources.
	 */
	private boolean playlistExpandable;
	
	/**
	 * On connection, switches the cache service to audio_cache.dat and merges this screen's own
	 * cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			
			cacheService.switchTo("audio_cache.dat");
			cacheService.mergeAndDelete("Radio164310_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			
			// progressTracker is dropped together with the connection.
			progressTracker = null;
		}
	};
	private boolean cacheBound;
	
	/**
	 * Set only for a fresh launch that did not come from the notification; cleared after the first
	 * autoplay decision.
	 */
	private boolean autoPlayOnStart;
	private CacheSyncTask cacheTask;
	private boolean retainedInstance;
						
	protected RecyclerView trackList;
	protected LinearLayoutManager listLayoutManager;
	
	/**
	 * Next visibility for the blinking time; flipped on every blink tick.
	 */
	private boolean blinkVisible = false;
	
	// Toggles the current time between visible and invisible.
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick applies blinkVisible and then flips it; stopBlinking forces the view
			// visible, so stopping mid-cycle does not leave it hidden.
			if(timeCurrent != null)
			{
				if(blinkVisible)
					timeCurrent.setVisibility(View.VISIBLE);
				else
					timeCurrent.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Created while the activity is constructed, on its thread, so posted runnables run there.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Snapshot of the track info dialog contents: filled by showTrackInfo, saved and restored with
	 * the instance state, and shown by onPrepareDialog.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose info is being fetched; non-null while a fetch is requested or running.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL compared in isDifferentFromLastBad and restored across recreation; volatile makes writes
     * visible to reads on other threads.
     */
    volatile String lastBadUrl;

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with the service's
	 * playback state off the main thread, then redraws the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be assigned before execute, since every step reads state through it.
		 */
		Radio164310 activity;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean dataSetChanged = false;
			
			// Synchronize the playlist's cache status with the actual cache files.
			Playlist p = activity.playlist;
			// Needs both a playlist and a bound cache service; without them it reports no change.
			if(p != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autodownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if(activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					
					// For another playlist, AudioItem.empty() is compared against, so no row
					// counts as playing.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					// The loop stops early once the task is cancelled, as onStop does.
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String url = item.uri;
							boolean playingItem = item.isSameAs(currentItem);
							if(activity.cacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// An unfinished download with no file on disk, or with caching
								// off, is marked not downloaded.
								if(cacheItem.downloaded)
								{
									// A downloaded flag is cleared when caching is off or the file
									// is gone. An entry in DOWNLOADED state without the flag gets
									// the flag if its file exists, or drops back to NONE.
									if(!(cacheEnabled && activity.isCachedFile(cacheItem.fileName)))
									{
										activity.cacheService.setDownloaded(url, false);
										dataSetChanged = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded entry is kept only if its file exists and caching
									// is on; otherwise its status goes back to NONE.
									if(cacheEnabled && activity.isCachedFile(cacheItem.fileName))
										activity.cacheService.setDownloaded(url, true);
									else
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									dataSetChanged = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when auto-download is on; entries
								// marked playing or streaming that are not the service's current
								// item become STOPPED.
								if(autodownloadEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if(item.isCacheable() && !item.source.isLiveStream())
										activity.cacheService.download(item.uri);
								}
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !playingItem))
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									dataSetChanged = true;
								}
							}
							// The service's current item is set to PLAYING, STREAMING or PAUSED;
							// when the service is stopped, continue skips it without reporting a
							// change.
							if(isCurrentPlaylist && playingItem)
							{
								CacheItem.CacheState status;
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
										status = CacheItem.CacheState.STREAMING;
									else
										status = CacheItem.CacheState.PLAYING;
								}
								else
								{
									// Not playing.
									if(!activity.audioService.isPaused())
										continue;
									status = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(url, status);
								dataSetChanged = true;
							}
						}
					}
				}
				else
				{
					// Without the service, only the download reconciliation runs, and continue
					// skips consistent items so they do not count as a change.
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String url = item.uri;
							if(activity.cacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if(cacheItem.downloaded)
								{
									if(cacheEnabled && activity.isCachedFile(cacheItem.fileName))
										continue;
									activity.cacheService.setDownloaded(url, false);
								}
								else
								{
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if(cacheEnabled && activity.isCachedFile(cacheItem.fileName))
										activity.cacheService.setDownloaded(url, true);
									else
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								dataSetChanged = true;
							}
						}
					}
				}
			}
			
			return new Boolean(dataSetChanged);
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(Boolean dataSetChanged)
		{
			// A cancelled task leaves the list alone; otherwise the adapter is refreshed only when
			// something changed.
			if(!isCancelled())
			{
				if(dataSetChanged)
				{
					if(activity.trackList != null)
					{
						RecyclerView.Adapter adapter = activity.trackList.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Updates the position once a second while playing and reschedules itself on the seek bar, or
	 * on the time view when the seek bar has not been looked up; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int currentTime = audioService.getPosition();
					if(currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					}
					else
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
				else
				{
					int currentTime = audioService.getPosition();
					if(currentTime != -1)
						setCurrentTimeText(TimeFormatter.format(currentTime));
					else
						setCurrentTimeText("0:00");
					if(audioService.isPlaying())
						timeCurrent.postDelayed(this, 1000);
				}
			}
		}
	};
	
	private Toast toast = null;
	
	private boolean progressVisible;
	
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;
	/**
	 * Defaults to STREAM; onStart replaces it with the saved player type.
	 */
	private PlayerType streamSource = PlayerType.STREAM;
}
