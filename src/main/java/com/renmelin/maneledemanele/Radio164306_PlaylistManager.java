/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts named under ACTION_PREFIX. Each step records a
 * PlaylistStatus in the status field and in private SharedPreferences, so readStatus and the
 * isExpanding-style helpers can check progress from any ContextWrapper without a service instance.
 * LOAD stores its result in the static currentPlaylist, EXPAND reads and replaces it, and SAVE
 * writes it out, so EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist. A CANCEL
 * arrives through onStartCommand on the main thread and flags the running loader and expander,
 * which onHandleIntent checks once their work returns.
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

public class Radio164306_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.renmelin.maneledemanele.Radio164306.PlaylistManager.";

	/**
	 * Static, so it outlives each service instance: IntentService stops itself when its queue
	 * empties, and a later request on a new instance still sees the playlist.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileHandler = null;
	private volatile Playlist.PlaylistExpander expander = null;

	// Set from onStartCommand when a cancel request arrives, read on the worker thread
	private volatile boolean cancelled = false;

	/**
	 * The max age is set to 0, which turns off the staleness check in loadPlaylist, so a saved
	 * copy is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent i = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio164306_PlaylistManager.class);
		i.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", fileName);
		i.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return i;
	}

	/**
	 * Keeps the new loader in fileHandler so onStartCommand and onDestroy can cancel it. Returns
	 * null when loading is cancelled or fails, when the file is missing or unreadable, or when the
	 * copy is stale. Only a fresh result is passed to AudioService. On the cancelled or failed
	 * path the status is not changed here.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;

		fileHandler = new Playlist.PlaylistLoader();

		if (fileHandler != null)
		{
			try
			{
				// The clock is read before load runs, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				fileHandler.load(this, fileName);

				if (!fileHandler.isCancelled() && !fileHandler.isFailed())
				{
					long age = now - fileHandler.timestamp;

					// A maxAgeMillis of 0 or less skips the check. Otherwise a timestamp in the
					// future (negative age) or one older than the limit is stale. With the one-day
					// default, a file saved 25 hours earlier has an age of 90000000, which exceeds
					// 86400000, so the result is STALE and no playlist.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = fileHandler.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file gets NOT_FOUND rather than ERROR_LOADING.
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
	 * Reads the status written by setStatus from the same preferences file, whose name is
	 * ACTION_PREFIX without its trailing dot. Returns UNKNOWN when nothing has been stored. A
	 * stored string that is not a PlaylistStatus name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException sets ERROR_SAVING and
	 * broadcasts an error. Success sets SAVED and broadcasts PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlist);

			if (fileHandler != null)
			{
				try
				{
					fileHandler.save(this, fileName);

					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();

					intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", fileName);

					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Updates the in-memory value that the broadcasts report and persists it with commit, which
	 * writes synchronously, so readStatus in another component sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers set the failure status before calling this. The
	 * file name and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio164306_PlaylistManager()
	{
		super("Radio164306_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast in this class goes through this instance, and onCreate runs before any
		// onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left running while a save is in progress, so destroying the service does
		// not cut the write short. A running or pending expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if (fileHandler != null && (fileHandler.isRunning() || fileHandler.isPending()))
			{
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		if (intent != null)
		{
			String action = intent.getAction();
			Playlist playlist;

			if ((ACTION_PREFIX + "action.LOAD").equals(action))
			{
				// LOADING is recorded before the file name is validated, so isLoadingOrExpanding
				// returns true for the whole request.
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra("com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					playlist = loadPlaylist(fileName, maxAgeMillis);

					// Cancellation is tested before the result. A playlist that finished loading
					// while a CANCEL arrived is therefore reported as CANCELLED_LOADING and is not
					// stored in currentPlaylist.
					if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent bcast = new Intent();

							bcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcast.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", fileName);
							bcast.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(bcast);
						}
					}
					else
					{
						// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						Intent bcast = new Intent();
						bcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.STATUS", status.name());
						bcast.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(bcast);
					}
				}
			}
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action))
			{
				// Expands the current playlist from four parallel string-array resources whose ids
				// come from the intent, then may save it. Without a current playlist the request
				// ends with ERROR_EXPANDING and no playlist id.
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				playlist = currentPlaylist;

				if (playlist != null)
				{
					playlistId = playlist.id;

					int filesResId = intent.getIntExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME");
					// An empty file name turns saving off. A null name does not, and savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra("com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// Kept in the expander field so a CANCEL can reach it. The metadata
							// copied below carries the original playlist's fields into the built
							// result.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (expander != null)
							{
								String[] baseUrls = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);

								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.folder = playlist.folder;

								playlist = expander.expand(baseUrls, titles, descriptions, types).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}

					// Checked before the result, so an expansion cancelled partway reports
					// CANCELLED_EXPANDING. The return also skips any save.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);

						if (playlist != null)
						{
							Intent bcast = new Intent();

							bcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcast.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(bcast);
						}

						// The save runs in this same worker call, after the EXPANDED broadcast, so
						// SAVING and then SAVED or ERROR_SAVING replace EXPANDED as the stored
						// status.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ((ACTION_PREFIX + "action.SAVE").equals(action))
			{
				// The playlist saved is whatever currentPlaylist holds when the request is
				// handled, not when the intent was sent.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME"));
			}
			else if ((ACTION_PREFIX + "action.CANCEL").equals(action))
			{
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a request that is
	 * still running on the worker. The CANCEL intent itself is still queued by super and does
	 * nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ((ACTION_PREFIX + "action.CANCEL").equals(action))
			{
				cancelled = true;

				if (fileHandler != null)
				{
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
