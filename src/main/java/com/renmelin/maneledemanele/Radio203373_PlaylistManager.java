/*
 * Runs playlist jobs on the IntentService worker thread, chosen by the intent action: LOAD reads a
 * cached playlist file, SAVE writes the shared current playlist, and EXPAND rebuilds the current
 * playlist from four string-array resources and can save it afterwards. Each step records a
 * PlaylistStatus in the volatile field and in private SharedPreferences. Other components can
 * therefore poll the status through readStatus and the is... helpers without binding. Results go
 * out as local broadcasts named under actionPrefix, and errors use the broadcast.ERROR action
 * carrying the status name. CANCEL is caught in onStartCommand on the main thread, because queued
 * intents reach onHandleIntent one at a time, so a cancel must act on the loader or expander
 * already running.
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

///////////////////////////////////////////////////////////////////////////////////////////////////
public class Radio203373_PlaylistManager extends IntentService 
{
	/**
	 * Loader of the current LOAD or SAVE job; volatile because onStartCommand and onDestroy mark
	 * it cancelled from the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader      loader;

	/**
	 * Expander of the current EXPAND job, cancelled from the main thread in the same way as the
	 * loader.
	 */
	private
	volatile
	Playlist.PlaylistExpander     expander;

	/**
	 * Set only by a CANCEL intent and stays set for the life of this service instance; LOAD and
	 * EXPAND check it after their work and then report a cancelled status instead of a result.
	 */
	private
	volatile
	boolean              cancelled;

	/**
	 * Latest status written by updateStatus; broadcastError and the not-loaded broadcast send its
	 * name.
	 */
	private
	volatile
	PlaylistStatus       status = PlaylistStatus.UNKNOWN;

	private
	LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared by every instance and caller: LOAD replaces it, SAVE writes it, and
	 * EXPAND reads it as input and replaces it with the expanded result.
	 */
	private static
	Playlist             currentPlaylist;

	///////////////////////////////////////////////////////////////////////////////////////////////////
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		// Returns the loaded playlist, or null when the loader was cancelled or failed (status
		// left unchanged), when the file is older than maxAge (STALE), when the file is missing
		// (NOT_FOUND) or when reading throws another IOException (ERROR_LOADING).
		Playlist           p;
		PlaylistStatus	failedStatus;

		p          = null;

		loader     = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		try
		{
			long	now;

			// Taken before loading, so the age is measured from the moment the load began.
			now = System.currentTimeMillis();

			loader.load(this, fileName);

			if      (loader.isCancelled()) { return p; }
			else if (loader.isFailed())  { return p; }

			long	loadedAge = now - loader.timestamp;

			// Example: maxAge 86400000 with a file stamped 90000000 ms before now gives loadedAge
			// 90000000, which exceeds maxAge, so the result is STALE; a timestamp later than now
			// gives a negative age and is also STALE; maxAge 0 skips this check entirely.
			if ( (maxAge > 0) && ( (loadedAge < 0) || (loadedAge > maxAge) ) )
			{
				updateStatus(PlaylistStatus.STALE);
				return null;
			}

			p = loader.getPlaylist(this);

			updateStatus(PlaylistStatus.FRESH);

			// AudioService is told of the new playlist here, before onHandleIntent stores it as
			// currentPlaylist and broadcasts it.
			AudioService.onPlaylistLoaded(p);

			return p;
		}
		catch (FileNotFoundException e)			{	failedStatus = PlaylistStatus.NOT_FOUND;     }
		catch (IOException         e)			{	failedStatus = PlaylistStatus.ERROR_LOADING;
			e.printStackTrace();                    }

		// Reached only through the catch blocks, because every path in the try returns, so
		// failedStatus is always assigned here.
		updateStatus(failedStatus);

		return p;
	}

	//////////////////////////////////////////////////////
	static
	PlaylistStatus readStatus(ContextWrapper ctx)
	{
		// Reads the status persisted by updateStatus from the same preferences file and defaults
		// to UNKNOWN when none was stored; the stored string must be a PlaylistStatus name, since
		// valueOf throws IllegalArgumentException for any other string.
		PlaylistStatus status;
		SharedPreferences prefs;

		status = PlaylistStatus.UNKNOWN;
		prefs  = ctx.getSharedPreferences(
				"com.renmelin.maneledemanele.Radio203373.PlaylistManager",
				Context.MODE_PRIVATE);

		if ( ( prefs != null ) && prefs.contains("STATUS") )
			status = PlaylistStatus.valueOf(prefs.getString
							("STATUS", PlaylistStatus.UNKNOWN.name()) );
		return status;
	}

	/**
	 * Common prefix of every action and broadcast name this service uses; receivers build their
	 * filter actions from getActionPrefix().
	 */
	static
	private final String actionPrefix =	"com.renmelin.maneledemanele.Radio203373.PlaylistManager.";

	public static
	String getActionPrefix() { return actionPrefix; }

	///////////////////////////////////////////////////////////////////////////////////////////////////
	public              Radio203373_PlaylistManager()
	{
		super("Radio203373_PlaylistManager");
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	static
	Intent              createLoadIntent(Context context, String fileName)
	{
		Intent i;

		// The explicit component class makes the system deliver this LOAD intent to this service.
		i  = new Intent(actionPrefix+"action.LOAD", null, context, Radio203373_PlaylistManager.class);

		i.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", fileName);

		// A maximum age of 0 accepts a cached playlist of any age
		i.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

		return i;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	static
	Playlist            getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	static
	void                setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	static
	boolean             isExpanding(ContextWrapper ctx)
	{
		// Uses the persisted status rather than the field, so it works from any component and
		// reflects the last status written, even after the service has stopped.
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	static
	boolean             isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus  st;

		st = readStatus(ctx);

		// LOADING and EXPANDING are the statuses written when those jobs start.
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	static
	boolean             isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus  st;

		st = readStatus(ctx);

		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	private void        savePlaylist(Playlist p, String fileName)
	{
		// A null playlist or a null or empty name is reported as ERROR_SAVING, with the name
		// (possibly null), before any loader is created.
		if (p == null || fileName == null || "".equals(fileName) )
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);

		// Kept in the field so that onStartCommand can mark it cancelled; onDestroy leaves it
		// alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null)
			return;

		try
		{
			// Success returns early after the PLAYLIST_SAVED broadcast; an IOException drops to
			// the ERROR_SAVING report below.
			loader.save(this, fileName);

			updateStatus(PlaylistStatus.SAVED);

			// Here we broadcast that the playlist file was saved
			//
			Intent  broadcast;

			broadcast = new Intent();
			broadcast.setAction(actionPrefix+"broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", fileName);
			broadcastManager.sendBroadcast(broadcast);

			return;
		}
		catch (IOException e) {	e.printStackTrace();	}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	private void        updateStatus(PlaylistStatus st)
	{
		SharedPreferences      prefs;
		SharedPreferences.Editor editor;

		// The field is set first, so broadcasts sent right afterwards carry the new status even
		// when the preferences cannot be written.
		status = st;

		prefs    = getSharedPreferences(
				"com.renmelin.maneledemanele.Radio203373.PlaylistManager",
				MODE_PRIVATE);

		if (prefs == null)
			return;

		editor   = prefs.edit();

		if (editor == null)
			return;

		editor.putString("STATUS", st.name());

		// commit() writes synchronously, so a readStatus call from another component immediately
		// afterwards already sees this status.
		editor.commit();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	private void        broadcastError(String fileName, String playlistID)
	{
		Intent  broadcast;

		// All errors share one action; receivers tell them apart by the STATUS extra, and FILENAME
		// and PLAYLIST_ID are added only when they are known.
		broadcast = new Intent();
		broadcast.setAction(actionPrefix+"broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
		{
			broadcast.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistID != null)
		{
			broadcast.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", playlistID);

		}
		broadcastManager.sendBroadcast(broadcast);

	}

	///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void       onCreate()
	{
		super.onCreate();

		// Created here because every broadcast sent while handling intents goes through it.
		broadcastManager =  LocalBroadcastManager.getInstance(this);
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void       onDestroy()
	{
		// A running save is not cancelled, so the file write can finish; a pending or running load
		// is marked CANCELLED through its state field.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if ( loader.isRunning() || loader.isPending() )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)			return;

		final String ACTION_L = actionPrefix + "action.LOAD";
		final String ACTION_S = actionPrefix + "action.SAVE";
		final String ACTION_E = actionPrefix + "action.EXPAND";
		final String ACTION_C = actionPrefix + "action.CANCEL";

		String action = intent.getAction();

		if      ( ACTION_L.equals(action) )
		{
			// LOADING is stored before the name is checked, so pollers see the job as started; a
			// missing name then replaces it with ERROR_LOADING.
			updateStatus(PlaylistStatus.LOADING);

			final           String EXTRA_MAX_AGE_MILLISECS = "com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS";

			final 			String EXTRA_FILE_NAME         = "com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME";

			String                 fileName;        // playlist file name
			long                   maxAgeMillisecs; // maximum age of the cached playlist, 0 for any age

			fileName = intent.getStringExtra(EXTRA_FILE_NAME);

			// createLoadIntent always puts 0, meaning any age; only intents built without this
			// extra get the default of 86400000 ms, which is 24 hours.
			maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (fileName == null || "".equals(fileName) )
			{
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist p;

			p = loadPlaylist(fileName, maxAgeMillisecs);

			// Checked after loading, so a cancel that arrived during the load turns any outcome,
			// even a loaded playlist, into CANCELLED_LOADING instead of PLAYLIST_LOADED.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
			{
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Intent  broadcast;

			if (p != null)
			{
				broadcast = new Intent();
				broadcast.setAction(actionPrefix+"broadcast.PLAYLIST_LOADED");
			}
			else // On playlist load failure, broadcast the status
			{
				broadcast = new Intent();
				broadcast.setAction(actionPrefix+"broadcast.PLAYLIST_NOT_LOADED");
			}

			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			if (p != null)
			{
				// Stored before the broadcast, so receivers of PLAYLIST_LOADED can read it through
				// getCurrentPlaylist.
				Radio203373_PlaylistManager.currentPlaylist = p;

				// Here we broadcast that a playlist is loaded
				//
				broadcast.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", fileName);
				broadcast.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", p.id);

				broadcastManager.sendBroadcast(broadcast);
			}
			else // On playlist load failure, broadcast the status
			{
				// The status sent here is whatever loadPlaylist left, for example STALE or
				// NOT_FOUND.
				broadcast.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", fileName);

				broadcastManager.sendBroadcast(broadcast);
			}

			return;
		}
		else if ( ACTION_S.equals(action) )
		{
			// SAVE writes the shared currentPlaylist, not a playlist carried in the intent.
			updateStatus(PlaylistStatus.SAVING);

			final 			String EXTRA_FILE_NAME         = "com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME";

			savePlaylist(Radio203373_PlaylistManager.currentPlaylist,
					intent.getStringExtra(EXTRA_FILE_NAME));
			return;
		}
		else if ( ACTION_E.equals(action) )
		{
			final       String EXTRA_FILES_RES_ID   = "com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID";
			final       String EXTRA_TITLES_RES_ID  = "com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID";
			final       String EXTRA_DESCRIPTIONS_RES_ID = "com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
			final       String EXTRA_TRACK_TYPES_RES_ID  = "com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID";

			final       String EXTRA_FILE_NAME           = "com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME";
			final       String EXTRA_SAVE_AFTER_EXPANDING= "com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

			updateStatus(PlaylistStatus.EXPANDING);

			// EXPAND works on the playlist left by an earlier LOAD; without one it fails at once
			// with ERROR_EXPANDING and an error broadcast without extras.
			Playlist p = Radio203373_PlaylistManager.currentPlaylist;

			int filesResID;
			int titlesResID;
			int descriptionsResID;
			int trackTypesResID;

			String sourceFileName;
			String          playlistID;
			boolean         saveAfterExpanding;

			if (p == null)
			{
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The id is kept before p is replaced, so cancel and error broadcasts can still name
			// the original playlist.
			playlistID         = p.id;

			// Each resource ID defaults to 0, which getStringArray rejects with
			// Resources.NotFoundException, so the caller must supply all four.
			filesResID         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResID        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResID  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResID    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			sourceFileName     = intent.getStringExtra(EXTRA_FILE_NAME);

			// Saving is requested only when the extra is true and the source name is not the empty
			// string.
			saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(sourceFileName);

			// A cancel received before this point skips the expansion.
			if (cancelled)
			{
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);

				p = null;
			}
			else
			{
				if (p != null)
				{
					Resources	r;

					r = this.getResources();

					if (r == null)
					{
						p = null;
					}
					else // res != null
					{
						expander = new Playlist.PlaylistExpander(p.id, p.name);
						if (expander != null)
						{
							String[] files;
							String[] titles;
							String[] descriptions;
							String[] trackTypes;

							files        = r.getStringArray(filesResID);
							titles       = r.getStringArray(titlesResID);
							descriptions = r.getStringArray(descriptionsResID);
							trackTypes   = r.getStringArray(trackTypesResID);

							// Details come from the current playlist; only
							// the tracks come from the resource arrays.
							expander.description  = p.description;

							expander.author        = p.author;
							expander.imageUrl      = p.imageUrl;
							expander.folder        = p.folder;

							// expand takes the four resource arrays and build() returns the new
							// Playlist that replaces p.
							p = expander.expand(files, titles, descriptions, trackTypes).build();
						}
						else // expander == null
						{
							p = null;
						}
					}
				}
			}

			// Checked after expand returns, so a cancel that arrived while expanding discards the
			// result and leaves currentPlaylist as it was.
			if (expander != null && expander.isCancelled())
			{
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}

			if (p != null)
			{
				updateStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(Radio203373_PlaylistManager.currentPlaylist);
			}
			else
			{
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}

			Intent  broadcast;
			if (p != null)
			{
				broadcast = new Intent();
				broadcast.setAction(actionPrefix+"broadcast.PLAYLIST_EXPANDED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				// The expanded playlist replaces the shared one before the broadcast, so receivers
				// and the following save both see it.
				Radio203373_PlaylistManager.currentPlaylist = p;

				broadcast.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", p.id);

				broadcastManager.sendBroadcast(broadcast);
			}
			// playlist is expanded

			if (saveAfterExpanding)
			{
				// Saves the expanded playlist under the source name; its PLAYLIST_SAVED or ERROR
				// broadcast follows PLAYLIST_EXPANDED.
				savePlaylist(p, sourceFileName);
			}
		}
		else if ( ACTION_C.equals(action) )
		{
			// Cancellation is handled in onStartCommand()
		}
	}

	/////////////////////////////////////////
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String  action;

		// Runs on the main thread for every start, before super queues the intent, so a cancel
		// reaches the loader and expander of the job the worker thread is running now.
		if (intent != null)
		{
			action = intent.getAction();
			if ( ( actionPrefix+"action.CANCEL" ).equals(action) )
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf destroys the service, so onDestroy runs and intents still queued behind
				// the running job are not handled.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
