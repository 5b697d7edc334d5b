/*
 * An IntentService that loads a playlist from a file, builds an expanded playlist from
 * string-array resources, and saves a playlist, handling one request at a time on its worker
 * thread and reporting each outcome as a local broadcast. Each step records a PlaylistStatus in a
 * volatile field and in shared preferences, so other components can read progress through
 * getStatus and the is* helpers. The loaded or expanded playlist is kept in a static field:
 * ACTION_EXPAND and ACTION_SAVE both work on it, so a load or setCurrentPlaylist must come first.
 * A cancel request is caught in onStartCommand on the main thread, so it can stop work that the
 * worker thread is already doing.
 */
package com.renmelin.maneledemanele;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio164305_PlaylistManager extends IntentService
{
	/**
	 * Holds the last value passed to setStatus. It is volatile because the worker thread writes it
	 * and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander are kept in fields so that the main thread, in onDestroy and
	 * onStartCommand, can cancel the work the worker thread is doing.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ACTION_CANCEL sets this, and nothing here clears it, so every later request to this
	 * service instance sees a cancel.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and can be reached anywhere in the
	 * process through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	// Constants
	public static String getNamePrefix() { return "com.renmelin.maneledemanele.Radio164305.PlaylistManager."; }
	/**
	 * Preferences file and key that hold the status name written by setStatus and read by
	 * getStatus.
	 */
	private static final String SHARED_PREFS = "com.renmelin.maneledemanele.Radio164305.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";

	public static final String EXTRA_FILENAME = "com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.renmelin.maneledemanele.PlaylistManager.extra.STATUS";

	public static final String ACTION_LOAD = getNamePrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getNamePrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getNamePrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getNamePrefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = getNamePrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getNamePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getNamePrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getNamePrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getNamePrefix() + "broadcast.ERROR";

	// Helper methods
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// A max age of 0 makes validMaxAge false in loadPlaylist, so any readable file loads
		// whatever its timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio164305_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static PlaylistStatus getStatus(final android.content.ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		android.content.SharedPreferences settings = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if(settings != null)
		{
			if(settings.contains(SHARED_PREF_STATUS))
			{
				// The stored string must be the name of a PlaylistStatus constant, because valueOf
				// throws on any other string. A missing key leaves UNKNOWN.
				status = PlaylistStatus.valueOf(settings.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}
	static boolean isLoading(final android.content.ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here, and it also counts as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(final android.content.ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(final android.content.ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	// Constructors and overriden methods
	public Radio164305_PlaylistManager()
	{
		super("Radio164305_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class goes through this manager, so only receivers in this
		// process get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy()
	{
		// If still saving, give it a chance to finish.
		if(status != PlaylistStatus.SAVING)
		{
			// While saving, playlistLoader is the one made by savePlaylist, so leaving it alone
			// lets the file write finish. The expander is cancelled whatever the status.
			if(playlistLoader != null)
			{
				if(playlistLoader.isRunning() || playlistLoader.isPending())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(playlistExpander != null)
		{
			if(playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in the order they arrived.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is 86400000 ms, which is 24 hours. Any value
				// of 0 or less turns the age check off.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if((filename != null) && !"".equals(filename))
				{
					// Start by attempting to load the playlist immediately.
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// A cancel from any source throws the result away, even a playlist that did
					// load, and ends in CANCELLED_LOADING.
					if(!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled()))
					{
						// A null playlist means the status set in loadPlaylist tells why:
						// NOT_FOUND, STALE or ERROR_LOADING, or still LOADING if the loader failed
						// without throwing.
						if(playlist != null)
						{
							// Store a static reference to the newly loaded playlist for use within the same process.
							if(playlist != null)
							{
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist; // Keep reference
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						}
						else
						{
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status lets a receiver tell a stale file from a missing one.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Without a prior load or setCurrentPlaylist this is null, and the request ends in
				// ERROR_EXPANDING with no filename or id in the broadcast.
				Playlist playlistToExpand = currentPlaylist;
				if(playlistToExpand != null)
				{
					String playlistToExpandId = playlistToExpand.id;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if(!cancelled)
					{
						if(playlistToExpand != null)
						{
							Resources resources = getResources();
							if(resources != null)
							{
								// The new expander starts from the current playlist's id and name.
								// The lines after it copy over the author, image, description and
								// folder.
								this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
								if(playlistExpander != null)
								{
									// Each of the four extras must name a string-array resource.
									// The arrays go to expand in this order.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypesStr = resources.getStringArray(trackTypesResId);
									playlistExpander.author = playlistToExpand.author;
									playlistExpander.imageUrl = playlistToExpand.imageUrl;
									playlistExpander.description = playlistToExpand.description;
									playlistExpander.folder = playlistToExpand.folder;
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypesStr).build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					
					// A cancel seen after expanding wins over any result, so no playlist is stored
					// or saved.
					if((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlistToExpand);

						if(playlist != null)
						{
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; // Keep reference
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						
						// The save runs on this same worker thread before the next queued intent,
						// so the status goes from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						if(saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds. If it is null, or the filename is null
				// or empty, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is busy. The super call still queues the intent, which then reaches the empty
	 * ACTION_CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Private instance methods
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;

		this.playlistLoader = new Playlist.PlaylistLoader();
		if(this.playlistLoader != null)
		{
			PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
			try
			{
				boolean load = true;
				long nowMilliseconds = System.currentTimeMillis();
				final boolean validMaxAge = (maxAge > 0);
				playlistLoader.load(this, filename); // Read the last modified date before loading the rest of the file.
				if(playlistLoader.isCancelled())
				{
					load = false;
				}
				else if(playlistLoader.isFailed())
				{
					load = false;
				}
				else
				{
					if(validMaxAge)
					{
						// Example: with maxAge 86400000 and a file written 25 hours ago, age is
						// 90000000, which is more than maxAge, so the status is STALE and no
						// playlist is built. A timestamp in the future makes age negative and is
						// treated as stale too.
						long age = nowMilliseconds - playlistLoader.timestamp;
						if((age < 0) || (age > maxAge))
						{
							load = false;
							setStatus(PlaylistStatus.STALE);
						}
					}
				}

				if(load)
				{
					playlist = this.playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH); // Loaded from file.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// errorStatus stays UNKNOWN unless an exception was caught, so a success or STALE
			// status set above is kept.
			if(!errorStatus.equals(PlaylistStatus.UNKNOWN))
			{
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		Playlist playlistToSave = playlist;
		boolean saved = false;
		if((playlistToSave != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// This replaces the field with a loader that wraps the playlist, which is the one
			// onDestroy leaves running while the status is SAVING.
			this.playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if(playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);

					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistSavedIntent);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		// A null playlist, an empty filename or an IOException all end here with ERROR_SAVING and
		// an error broadcast.
		if(!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		// commit() writes to disk before it returns, so a getStatus call made right after this
		// sees the new value.
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString(SHARED_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status most recently set, which tells the receiver which step failed or was
		// cancelled.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
