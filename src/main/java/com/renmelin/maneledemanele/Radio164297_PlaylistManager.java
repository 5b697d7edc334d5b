/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent
 * action. A load puts its result in the static currentPlaylist; an expand builds a new playlist
 * from four string-array resources and replaces currentPlaylist; a save writes currentPlaylist to
 * a file. Each stage records a PlaylistStatus both in a field and in private shared preferences,
 * so the static readStatus helpers can report progress to other components. Cancellation arrives
 * through onStartCommand on the main thread, which sets flags that the worker checks after each
 * stage.
 */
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
 * Helper service to handle loading/saving/expanding the playlist
 */
public class Radio164297_PlaylistManager extends IntentService {
	
	// Actions PlaylistManager responds to:
	public static final String ACTION_PREFIX = getActionPrefix();
	/**
	 * ACTION_PREFIX comes from a method call, so it is not a compile-time constant; these
	 * concatenations depend on it being declared above them, because static fields initialise in
	 * text order.
	 */
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	
	// Actions (broadcasts) this manager creates:
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX+"broadcast.ERROR";

	// Extras for Actions:
	public static final String EXTRA_PREFIX = "com.renmelin.maneledemanele.PlaylistManager.extra.";	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	/**
	 * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";	
	
	/**
	 * Static, so it outlives each service instance while the process lives; loads, expands and
	 * setCurrentPlaylist write it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError sends whatever value it holds.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Both helpers are kept in fields so that onStartCommand and onDestroy can cancel them from
	 * the main thread; each new operation replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so it affects every later load or expand
	 * handled by this instance.
	 */
	private volatile boolean cancelled;

	public Radio164297_PlaylistManager() {

		super("Radio164297_PlaylistManager");
		
	}
	
	/** Call to create an intent that will cause the PlaylistManager to load the given playlist.
	 * 
	 * @param ctx The context from which the intent is to be fired. Should not be <em>null</em>
	 * @param filename The filename of the playlist to be loaded. 
	 * <p>If <em>null</em> or invalid, will be treated as an error.</p>
	 * 
	 * @return The created intent
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Radio164297_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, which needs maxAgeMillis > 0, so
		// any saved copy is accepted; the one-day default in onHandleIntent applies only when this
		// extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return intent;
		
	}
	
	/**
	 * Returns null when the loader is cancelled or fails, in which case the caller's LOADING
	 * status is left unchanged; a stale copy, a missing file or an I/O error also return null,
	 * each with its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist p = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return p;
		try {
			final long startTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || 
				loader.isFailed())
				return p;
			// The age is measured from the moment loading started. Example: with a one-day maximum
			// of 86,400,000 and a timestamp 90,000,000 earlier, the playlist is STALE. A negative
			// age, meaning a timestamp later than the start, is also STALE.
			final long playlistAge = startTime - loader.timestamp;
			if (maxAgeMillis > 0 &&
				(playlistAge < 0 || playlistAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return p;
			}
			p = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(p);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return p;
		
	}
	
	/**
	 * Reads from preferences rather than from a service instance, so any context can call it. It
	 * returns UNKNOWN if no status was ever written. valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The file name must match the one in setStatus, or the two will read and write different
		// stores.
		SharedPreferences prefs = c.getSharedPreferences("com.renmelin.maneledemanele.Radio164297.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) 
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
		
	}

	/**
	 * @return The prefix of the actions this manager responds to and broadcasts
	 */
	public static String getActionPrefix() {
		return "com.renmelin.maneledemanele.Radio164297.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist p, String filename) {
		
		if (p == null || filename == null || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
			
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the loader field lets an ACTION_CANCEL reach this save, whereas onDestroy
		// skips the loader while the status is SAVING.
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) return;
		
		try {
			
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
		
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		
		status = s;
		
		SharedPreferences prefs = getSharedPreferences("com.renmelin.maneledemanele.Radio164297.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) return;
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		
		editor.putString("STATUS", s.name());
		editor.commit();
		
	}
	
	/**
	 * Every caller sets the status first, because the broadcast carries the current status field.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
		
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}
	
	static boolean isExpanding(ContextWrapper c) {
		
		return (readStatus(c) == PlaylistStatus.EXPANDING);
		
	}

	/**
	 * These helpers read the persisted status, so a status such as LOADING stays after the process
	 * dies until the next setStatus call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		
		final PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.LOADING ||
				s == PlaylistStatus.EXPANDING);
		
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		
		final PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.SAVING ||
				s == PlaylistStatus.EXPANDING);
		
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// onCreate runs before any onHandleIntent, so the broadcast calls below never find this
		// field unset.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}

	@Override
	public void onDestroy() {
		
		// While saving, the loader is not marked cancelled, so a write already in progress is not
		// flagged; the expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			
			if (loader != null &&
				(loader.isRunning() || loader.isPending())) 					
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
		}
		if (expander != null &&
			(expander.isRunning() || 
			 expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
			
		if (intent == null) return;
			
		final String action = intent.getAction();

		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			// Get the filename:
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Try to load the playlist:
			final long DEFAULT_MAX_AGE = 60*60*24*1000L;
			// The default is 60*60*24*1000 = 86,400,000 ms, one day.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
			
			// LOADING has just been stored, and this overwrites it with ERROR_LOADING.
			if (filename == null || "".equals(filename)) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
				return;
				
			}
			
			Playlist p = loadPlaylist(filename, maxAgeMillis);
			
			// Any cancellation flag seen here discards the result, even when a playlist was
			// loaded.
			if (cancelled ||
				(loader != null && loader.isCancelled()) ||
				 expander != null && expander.isCancelled()) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
				return;
				
			}
			
			// The status sent here tells the reasons apart: STALE, NOT_FOUND, ERROR_LOADING, or
			// LOADING when the loader itself failed or was cancelled.
			if (p == null) {
				
				Intent notLoadedIntent = new Intent();
				
				notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(notLoadedIntent);
				
				return;
				
			} 

			// Playlist loaded OK ...
			if (p == null) return;
			
			// ... so set it as the current one:
			Intent loadedIntent = new Intent();
			
			loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is assigned before the broadcast, so a receiver that calls
			// getCurrentPlaylist gets the new playlist.
			currentPlaylist = p;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

			broadcastManager.sendBroadcast(loadedIntent);
			
			return;
			
		}
		
		if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
		
			// Get the playlist to expand:
			final Playlist p = currentPlaylist;
			// Expanding needs a playlist already set by an earlier load or by setCurrentPlaylist.
			if (p == null) {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				
				return;
				
			}
				
			final String playlistId = p.id;

			// This is to find out which resources to use to expand the playlist:
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			// Optionally will save the expanded playlist:
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean savePlaylistAfterExpanding =
				(!"".equals(filename) &&
				 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));			
			
			// Expand the playlist, unless cancelled:
			Playlist expandedPlaylist = null;
			if (cancelled) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				
			} else if (p != null) {

				Resources resources = getResources();
				if (resources != null) {

					// The expander is stored in the field before the long-running expand call, so
					// ACTION_CANCEL can stop it partway; fields the constructor does not take are
					// copied from the source playlist.
					expander = new Playlist.PlaylistExpander(p.id, p.name);
					if (expander != null) {	
						
						String files[] = resources.getStringArray(filesResId);
						String titles[] = resources.getStringArray(titlesResId);
						String descriptions[] = resources.getStringArray(descriptionsResId);
						String trackTypes[] = resources.getStringArray(trackTypesResId);

						expander.description = p.description;
						expander.imageUrl = p.imageUrl;
						expander.author = p.author;
						expander.folder = p.folder;

						expandedPlaylist = expander.expand(
							files,
							titles,
							descriptions,
							trackTypes).build();

					} 

				}

			} 
			
			// Cancellation is checked before the result is used, so a partly built playlist is
			// never published.
			if (expander != null && expander.isCancelled()) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);

				return;

			}

			// On success the status becomes EXPANDED, AudioService is told, currentPlaylist is
			// replaced and the new id is broadcast. An optional save then moves the status on to
			// SAVING and then SAVED or ERROR_SAVING.
			if (expandedPlaylist != null) {

				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(p);

				if (expandedPlaylist != null) {

					Intent expandedIntent = new Intent();

					expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

					broadcastManager.sendBroadcast(expandedIntent);

				} 

				// Optionally save the expanded playlist:
				if (savePlaylistAfterExpanding)
					savePlaylist(expandedPlaylist, filename);

			} else {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				
			}
			
			return;
			
		}

		if (ACTION_SAVE_PLAYLIST.equals(action)) {
			
			// Get the playlist:
			setStatus(PlaylistStatus.SAVING);
			// If no playlist has been loaded this is null, and savePlaylist reports ERROR_SAVING.
			final Playlist p = currentPlaylist;
			
			// and the filename:
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// then save it:
			savePlaylist(p, filename);
			
			return;
			
		}

		// The cancel intent is still queued and reaches this point, where it does nothing.
		if (ACTION_CANCEL.equals(action)) {
			
			// Cancelling is handled in onStartCommand
			
		}
		
	}

	/**
	 * Runs on the main thread for each startService call before the intent is queued, so a cancel
	 * takes effect while the worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		
		if (i != null) {
			
			final String action = i.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				
				// If loading playlist, cancel that:
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				// If expanding playlist, cancel that:
				if (expander != null) 
					expander.cancel();
				
				// Stop the service:
				stopSelf();
				
			}
			
		}
		
		// The super call queues the intent for onHandleIntent, so it must run for every action.
		return super.onStartCommand(i, flags, startId);
		
	}
	
}
