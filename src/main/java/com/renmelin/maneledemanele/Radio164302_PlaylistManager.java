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
 * IntentService that loads, expands and saves the shared playlist on a worker thread, reporting
 * each outcome as a local broadcast and persisting its status to preferences so other components
 * can query it.
 */
public class Radio164302_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives each service instance; EXPAND and SAVE act on whatever was
	 * last loaded, expanded or set here.
	 */
	private static Playlist lastPlaylist;

	public Radio164302_PlaylistManager()
	{
		super("Radio164302_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish when the service is destroyed; only a read or write
		// outside SAVING is cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null))
		{
			boolean playlistLoaderActive = (playlistLoader.isRunning() || playlistLoader.isPending());
			
			if (playlistLoaderActive)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null)
		{
			boolean playlistExpanderActive = (playlistExpander.isRunning() || playlistExpander.isPending());
			
			if (playlistExpanderActive)
				playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Creates an intent for a 'load' action.
	 * @param context the context in which to load the playlist.
	 * @param fileName the filename of the playlist to load.
	 * @return the load intent.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		// The load intent passes a max age of 0, which turns off the staleness check in
		// loadPlaylist; intents without this extra default to one day.
		Intent intent = new Intent(String.format("%saction.LOAD", getPrefix()), null, context,
			Radio164302_PlaylistManager.class);

		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Gets the name prefix of this PlaylistManager class.
	 * @return the prefix of the name of this Service class.
	 */
	public static String getPrefix()
	{
		return "com.renmelin.maneledemanele.Radio164302.PlaylistManager.";
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Actions are compared against the prefix plus a suffix, so senders must build the
			// action string the same way.
			if (String.format("%saction.LOAD", getPrefix()).equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra(
					"com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
	
				Playlist playlist = null;
	
				// Null and empty file names are both reported as ERROR_LOADING with no FILENAME
				// extra when null.
				if ((fileName != null) && (!"".equals(fileName)))
					playlist = loadPlaylist(fileName, maxAgeMillis);
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// Cancellation is checked after loading, so a playlist that loaded fully is still
				// discarded if a cancel arrived meanwhile.
				boolean loadCancelled = (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
					((playlistExpander != null) && playlistExpander.isCancelled()));
				
				if (loadCancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
					
				if (playlist != null)
					broadcastPlaylistLoaded(playlist, fileName);
				else
				{
					// Reached for NOT_FOUND, STALE, ERROR_LOADING or a loader failure; the status
					// extra tells receivers which.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(String.format("%sbroadcast.PLAYLIST_NOT_LOADED", getPrefix()));
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", fileName);					
					broadcastManager.sendBroadcast(notLoadedIntent);					
				}
			}
			else if (String.format("%saction.EXPAND", getPrefix()).equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist originalPlaylist = lastPlaylist; 

				// Expansion needs a prior load or setCurrentPlaylist; without one there is no
				// playlist id to report.
				if (originalPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist expandedPlaylist = null;
				String originalPlaylistId = originalPlaylist.id;
				Resources resources = getResources();
				// Missing extras default to resource id 0, which getStringArray cannot resolve.
				final int filesArrayId = intent.getIntExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesArrayId = intent.getIntExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsArrayId = intent.getIntExtra(
					"com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesArrayId = intent.getIntExtra(
						"com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileName = intent.getStringExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME");
				// A null file name passes this check, but savePlaylist then rejects it and
				// broadcasts ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(fileName)) && 
					intent.getBooleanExtra("com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id); 
				}
				else if (resources != null)
				{
					playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

					// Expand the playlist with the tracks listed in the resource arrays
					if (playlistExpander != null)
					{
						final String[] files = resources.getStringArray(filesArrayId); 
						final String[] titles = resources.getStringArray(titlesArrayId); 
						final String[] descriptions = resources.getStringArray(descriptionsArrayId);
						final String[] trackTypes = resources.getStringArray(trackTypesArrayId);

						playlistExpander.imageUrl = originalPlaylist.imageUrl;							
						playlistExpander.author = originalPlaylist.author;
						playlistExpander.description = originalPlaylist.description;
						playlistExpander.folder = originalPlaylist.folder;

						expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
							trackTypes).build();
					}
				}
				
				boolean expandCancelled = ((playlistExpander != null) && playlistExpander.isCancelled());
				
				if (expandCancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId); 
					return;
				}
				
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// The service is told about the original playlist, before lastPlaylist is
					// replaced by the expanded one in the broadcast below.
					AudioService.onPlaylistExpanded(originalPlaylist);

					broadcastPlaylistExpanded(expandedPlaylist);
					
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, fileName);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId); 
				}
			}
			else if (String.format("%saction.SAVE", getPrefix()).equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME");
				
				// Saves whatever lastPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(lastPlaylist, fileName);
			}
			else if(String.format("%saction.CANCEL", getPrefix()).equals(action))
			{
				// Do nothing (See onStartCommand)
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Runs on the main thread before the intent is queued, so cancellation reaches a load
			// or expand already running on the worker.
			if(String.format("%saction.CANCEL", getPrefix()).equals(action))
			{
				// Once set, this flag is never cleared for the life of this service instance, so
				// later intents in the same instance also count as cancelled.
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();
						
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// Any failed precondition or IOException falls through to ERROR_SAVING; only a completed
		// write returns early.
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, fileName);
				
					setStatus(PlaylistStatus.SAVED);

					Intent savedIntent = new Intent();
					savedIntent.setAction(String.format("%sbroadcast.PLAYLIST_SAVED", getPrefix()));
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", fileName);					
					broadcastManager.sendBroadcast(savedIntent);	
					
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Gets the current playlist.
	 * @return the current playlist, or null if none has been set.
	 */
	static Playlist getCurrentPlaylist()
	{
		return lastPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * @param playlist the playlist to use as current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	/**
	 * Loads a playlist from a file.
	 * @param fileName the filename of the playlist to load.
	 * @param maxAgeMillis the maximum age of the playlist file, in milliseconds.
	 * @return the loaded playlist, or null if the playlist could not be loaded.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// Captured before reading so the age measures from the start of this load.
				final long now = System.currentTimeMillis();
				
				playlistLoader.load(this, fileName);
				
				// Returns null without setting a status, so the status stays LOADING in that case.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
					return playlist;
				
				final long age = (now - playlistLoader.timestamp);
				
				// A negative age means the file timestamp is in the future and is treated as stale
				// too. Example: maxAge 86400000 and age 90000000 gives STALE.
				if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = playlistLoader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Broadcasts an ERROR event, containing the status, filename, and playlist Id (if any).
	 * @param fileName the filename for the event data (if any).
	 * @param playlistId the playlist Id (if any).
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent errorIntent = new Intent();
		
		errorIntent.setAction(String.format("%sbroadcast.ERROR", getPrefix()));
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null)
			errorIntent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", fileName);
		
		if (playlistId != null)
			errorIntent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(errorIntent);			
	}

	/**
	 * Broadcasts a PLAYLIST_LOADED event, containing filename and Id of the loaded playlist
	 * @param playlist the playlist that was loaded (may be null).
	 * @param fileName the filename of the file that was loaded.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName)
	{
		if (playlist != null)
		{
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(String.format("%sbroadcast.PLAYLIST_LOADED", getPrefix()));
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// The loaded playlist becomes current before receivers are notified, so they can fetch
			// it via getCurrentPlaylist.
			lastPlaylist = playlist;

			loadedIntent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", fileName);
			loadedIntent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);					
		}		
	}
	
	/**
	 * Broadcasts a PLAYLIST_EXPANDED event, containing the Id of the expanded playlist.
	 * @param expandedPlaylist the expanded playlist.
	 */
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(String.format("%sbroadcast.PLAYLIST_EXPANDED", getPrefix()));
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			lastPlaylist = expandedPlaylist;
			
			expandedIntent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			broadcastManager.sendBroadcast(expandedIntent);
		}		
	}

	/**
	 * Sets the state of this PlaylistManager class.
	 * @param newStatus the new status.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		// commit is synchronous so the status is visible to getStatus callers in the same process
		// as soon as this returns.
		SharedPreferences prefs = getSharedPreferences("com.renmelin.maneledemanele.Radio164302.PlaylistManager",
			Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the current state of this PlaylistManager class.
	 * @param contextWrapper a context wrapper for retrieving preferences.
	 * @return the current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			"com.renmelin.maneledemanele.Radio164302.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return currentStatus;
	}

	/**
	 * Checks if the playlist is currently being expanded.
	 * @return true if the playlist is currently being expanded, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus currentStatus = getStatus(contextWrapper);
		
		return (currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Checks if the playlist is currently being loaded or expanded.
	 * @return true if the playlist is currently being loaded or expanded, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus currentStatus = getStatus(contextWrapper);
		
		return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Checks if the playlist is currently being saved or expanded.
	 * @param contextWrapper a context wrapper needed to fetch preferences.
	 * @return true if the playlist is currently being saved or expanded, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus currentStatus = getStatus(contextWrapper);
		
		return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
	}
}
