package com.renmelin.maneledemanele;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper service to manage playlists in a separate thread from the UI thread.<br>
 * <br>
 * Provides several methods for performing various tasks with Playlist objects. The service can only
 * perform one task at a time, others can only be completed after the current one is finished. But it
 * is possible to cancel the current task.
 *
 */
public class Radio164309_PlaylistManager extends IntentService {
	
    /** @var Action to perform - to load an existing playlist. */
	private static final String ACTION_LOAD         = getActionPrefix() + "action.LOAD";
	
    /** @var Action to perform - to expand an existing playlist. */
	private static final String ACTION_EXPAND       = getActionPrefix() + "action.EXPAND";
	
    /** @var Parameter for a filename argument */
	private static final String EXTRA_FILENAME = "com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME";
	
    /** @var Parameter for a maximum file age - in milliseconds */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
    /** @var Parameter for a resource ID of the string array resource for the playlist files. */
	private static final String EXTRA_FILES_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID";
	
    /** @var Parameter for a resource ID of the string array resource for the playlist titles. */
	private static final String EXTRA_TITLES_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID";
	
    /** @var Parameter for a resource ID of the string array resource for the playlist descriptions. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
    /** @var Parameter for a resource ID of the string array resource for the playlist track types. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
    /** @var Parameter for the name of the manager's current status */
	private static final String EXTRA_STATUS = "com.renmelin.maneledemanele.PlaylistManager.extra.STATUS";
	
    /** @var Parameter for a playlist ID */
	private static final String EXTRA_PLAYLIST_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.PLAYLIST_ID";

    /** @var Parameter for a boolean flag indicating if a playlist needs saving after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** @var Action to perform - to save the currently active playlist. */
	private static final String ACTION_SAVE         = getActionPrefix() + "action.SAVE";
	
    /** @var Action to perform - to cancel the service (current task, if any). */
	private static final String ACTION_CANCEL       = getActionPrefix() + "action.CANCEL";
	
    /** @var Name of the shared preferences holding the manager's status. */
	private static final String PREFS_NAME = "com.renmelin.maneledemanele.Radio164309.PlaylistManager";
	
    /** @var Support-lib compatibility package Context-based broadcast manager. */
	private LocalBroadcastManager broadcastManager;
	
    /** @var Reference to a playlist object that was loaded and/or last expanded.*/
	private static Playlist currentPlaylist;
	
    /** @var Flag indicating that the service task was cancelled by user.*/
	private volatile boolean cancelled;
	
    /** @var Reference to a PlaylistLoader object that handles the loading and saving of the playlist. */
	private volatile Playlist.PlaylistLoader loader;
	
    /** @var Reference to a PlaylistExpander object that handles the expanding of the playlist. */
	private volatile Playlist.PlaylistExpander expander;
	
    /** @var Current service active status - {@link PlaylistStatus} */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /** @var Action prefix for various manager actions.*/
	public static String getActionPrefix() {
		return "com.renmelin.maneledemanele.Radio164309.PlaylistManager.";
	}
	
	/**
	 * Creates an intent to perform a "load" action on the playlist manager.
	 * 
	 * @param context	The context to use - usually the calling activity.
	 * @param filename	The file name.
	 * 
	 * @return	The intent after filling all data for the "load" action. 
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio164309_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist, so a load started through this
		// intent never reports STALE.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}
	
	/**
	 * Get the manager's current status, as persisted through {@code SharedPreferences}.
	 * 
	 * @param context	Any context (provides access to the application's shared preferences).
	 * 
	 * @return	The current status.
	 * 
	 * @see #setStatus(PlaylistStatus)
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// A stored name that is not a PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	/**
	 * @return	{@code true} if the persisted status says a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return	{@code true} if the persisted status says a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return	{@code true} if the persisted status says a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Store the manager's current status in {@code SharedPreferences}.
	 * 
	 * @param newStatus	The status to save.
	 * 
	 * @see #readStatus(ContextWrapper)
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The in-memory field drives onDestroy and error broadcasts; the persisted copy lets other
		// components query status without a reference to this service.
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a reader calling readStatus right after sees the
				// new value; this runs on the worker thread.
				e.commit();
			}
		}
	}
	
	/**
	 * Set the current {@link Playlist} object as an "in-memory" object for
	 * later retrieval by the static {@link #getCurrentPlaylist()} method.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * @return	The playlist that was loaded and/or last expanded, or set by {@link #setCurrentPlaylist(Playlist)}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
  
	/**
	 * Broadcasts all of the available infos in a specific {@code Intent}.<br>
	 * <br>
	 * The current status is always broadcasted; any parameters that are {@code null} won't be.
	 * 
	 * @param filename	(optional) The playlist file name.
	 * @param playlistId (optional) The playlist ID.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Loads a previously persisted playlist.
	 * 
	 * @param filename	The filename to load.
	 * @param maxAgeMillis	The maximum allowed age of the file, in milliseconds ({@code 0} = no limit).
	 * 
	 * @return	The playlist that was loaded from the given file.<br>
	 * 			May be {@code null} if the file is missing or the playlist cannot be loaded - use
	 * 			the shared preferences' status value to determine the error cause, if any.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		try {
			// The clock is read before loading, so time spent reading the file does not count
			// toward its age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// On cancel or failure the status is left as set before, so onHandleIntent decides
			// what to broadcast from the cancel flags or the null result.
			if (loader.isCancelled() || loader.isFailed()) {
				return result;
			}
			
			// Check against the maximum age.
			long age = now - loader.timestamp;
			// A negative age means the file timestamp lies in the future, which is treated as
			// stale too. Example: maxAgeMillis 86,400,000 and a file 90,000,000 ms old gives
			// STALE.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			result = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// The audio service is notified before the caller broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Saves the given playlist under the given file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null or empty name falls through to ERROR_SAVING plus an error
		// broadcast. IOException takes the same path.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast that the playlist has been correctly saved.
				Intent i = new Intent();
				i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Default constructor, defers to IntentService for further initialization.
	 */
	public Radio164309_PlaylistManager() {
		super("Radio164309_PlaylistManager");
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// If the service is destroyed, cancel any running task other than saving.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only used when the caller sets no max age; 24 * 60 * 60 * 1000 = 86,400,000 ms. The
			// long literal is needed since the int product would not match getLongExtra's long
			// default otherwise but fits in int anyway.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);	// default = 1 day in msec
			
			if (filename != null && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation wins over a successful result: a playlist loaded just before cancel
				// is dropped and CANCELLED_LOADING is reported.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					// Broadcast to anyone interested that the playlist has been loaded.
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The static current playlist is replaced only on success, so failed loads
						// keep the previous one for later EXPAND or SAVE.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					// Broadcast that the playlist could not be loaded.
					Intent i = new Intent();
					i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is the one loadPlaylist stored, e.g. STALE or NOT_FOUND, so
					// receivers can tell why loading failed.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
				return;
			}
			
			// If we get here, something went wrong.
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the playlist from a previous LOAD or setCurrentPlaylist; with none
			// it fails at once.
			final Playlist sourcePlaylist = currentPlaylist;
			String playlistId = null;
			Playlist playlist = null;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else {
				playlistId = sourcePlaylist.id;
			}
			
			// A missing resource ID extra defaults to 0, and getStringArray then throws
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check; savePlaylist later rejects it and reports
			// ERROR_SAVING.
			final boolean saveAfterExpanding = 	!"".equals(filename) && 
												intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				// If the task has been cancelled synchronously, don't even start.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (sourcePlaylist != null) {
				final Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (expander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						// The local copy keeps using this expander even if the field is replaced
						// while building.
						final Playlist.PlaylistExpander currentExpander = expander;
						currentExpander.description = sourcePlaylist.description;
						currentExpander.folder = sourcePlaylist.folder;
						currentExpander.author = sourcePlaylist.author;
						currentExpander.imageUrl = sourcePlaylist.imageUrl;
						playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The listener receives the source playlist, while broadcasts and currentPlaylist
				// get the expanded one.
				AudioService.onPlaylistExpanded(sourcePlaylist);
				
				// Broadcast to anyone interested that the playlist has been expanded.
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
				
				// If needed, save the new playlist.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}

		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);	
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		
		// The real work for CANCEL happens in onStartCommand; this queued copy only drains the
		// queue.
		if (ACTION_CANCEL.equals(action)) {
			// Nothing needs to be done here for this action.
			return;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent runs on the worker,
				// so CANCEL takes effect here at once instead of waiting behind the queued task;
				// the flag and loader state are read by the worker.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping destroys the service once the current task returns; later queued
				// intents are dropped.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
} // End class Radio164309_PlaylistManager
