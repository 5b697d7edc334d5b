/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a file through a
 * Playlist.PlaylistLoader, rejects it if it is older than the allowed age, and stores the result
 * in the static loadedPlaylist. An expand builds a new playlist from four resource string arrays
 * on top of that stored playlist, and a save writes a playlist to a file. Every step records a
 * PlaylistStatus in the volatile field and in private SharedPreferences, so other components can
 * ask readStatus and its helpers about progress without binding. A cancel intent is caught in
 * onStartCommand on the main thread, which flags the loader and expander that the worker checks.
 */
package com.renmelin.maneledemanele;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio164300_PlaylistManager extends IntentService
{
	/**
	 * Preferences file that holds only the latest status, under key STATUS; setStatus writes it
	 * and readStatus reads it.
	 */
	private static final String PREFS_NAME = "com.renmelin.maneledemanele.Radio164300.PlaylistManager"; 
	
	private static final String ACTION_PREFIX = "com.renmelin.maneledemanele.Radio164300.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Extras use a different prefix from actions, so senders must use these constants rather than
	 * build keys from ACTION_PREFIX.
	 */
	static final String EXTRA_PREFIX = "com.renmelin.maneledemanele.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Only createLoadIntent sets this; a value of 0 or less turns off the age check in
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; 
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; 
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; 
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; 
	/**
	 * Ignored when EXTRA_FILENAME is the empty string; a missing filename still reaches
	 * savePlaylist, which reports ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; 
	
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";	
	
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; 
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; 
	
	static final String STATUS = "STATUS";	
	
	/**
	 * Static, so it outlives each service instance and carries a loaded playlist to later expand
	 * and save intents; successful loads and expands replace it.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these in onHandleIntent and the main thread reads
	 * them in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel intent and stays true for the rest of this instance's life; load and
	 * expand check it before they report success.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
    public Radio164300_PlaylistManager() 
	{
        super("Radio164300_PlaylistManager");
    }
	
	
	/**
	 * Passes a max age of 0, so a load started this way accepts a cached playlist of any age.
	 */
	static Intent createLoadIntent( Context context, String fileName )
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio164300_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, fileName);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
	    
	    return intent;
	}
	
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
		// them.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(Radio164300_PlaylistManager.this);
	}
	
    
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{		
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy; the cancel intent is still queued and
		// onHandleIntent ignores it.
		if( intent != null && ACTION_CANCEL.equals(intent.getAction()) )
		{
			cancelled = true;
			
			if( loader != null )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if( expander != null )
				expander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	public void onDestroy()
	{
		// During a save the loader is the one writing the file, so it is left running; the
		// expander is cancelled in any status.
		if( status !=  PlaylistStatus.SAVING ) // Do not cancel the loader during a save
		{
			if( loader != null )
			{
				if( loader.isRunning() || loader.isPending() )
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if( expander != null )
		{
			if( expander.isRunning() || expander.isPending() )
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
    @Override
    protected void onHandleIntent( Intent intent )
    {	
    	long maxAgeMillis;
			    
        if( intent != null )
        {
        	final String action = intent.getAction();
        	
            if( ACTION_LOAD.equals(action) )
            {
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms (24 hour) default applies only when the extra is absent.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                
                if( filename != null && !"".equals(filename) )
                {
                	playlist = loadPlaylist(filename, maxAgeMillis);
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
    			
    			// Checked after the load returns; an expander left over from an earlier expand in
    			// this instance also counts.
    			if( cancelled || 
    				( loader != null && loader.isCancelled() ) || 
    				( expander != null && expander.isCancelled() ) )
    			{
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			
    			// The broadcast carries the status that loadPlaylist left, for example STALE or
    			// NOT_FOUND, so receivers can tell why the load failed.
    			if( playlist == null )
    			{
    				Intent intentBroadcast = new Intent();
        			intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        			broadcastManager.sendBroadcast(intentBroadcast);
    			}
    			else
    			{
    				if( playlist != null )
    				{
    					Intent intentBroadcast = new Intent();
            			intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);	    			
            			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			// Stored before broadcasting so a receiver that calls getLoadedPlaylist
            			// sees the new playlist.
            			loadedPlaylist = playlist;
            			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
            			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			broadcastManager.sendBroadcast(intentBroadcast);
    				}
    				return;
    			}
            }
            else if( ACTION_EXPAND.equals(action) )
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist;
            	Playlist newPlaylist = null;
            	
            	if( loadedPlaylist != null )
            	{
            		playlist = loadedPlaylist;
            		String playlistId = playlist.id;
            		
            		// All four ids must be supplied: the default 0 is never a valid resource id,
            		// and getStringArray throws Resources.NotFoundException for it.
            		final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    
                    if( cancelled )
                    {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlist.id);
	    				return;
                    }
                    
            		Resources resources = null;
                                		
                    if( playlist != null  )
                    {
                    	resources = getResources();
                    	
                    	if( resources != null )
                    	{
                    		// Assigned to the field before expand runs so that a cancel on the
                    		// main thread can reach it.
                    		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if( expander != null )
                            {
                                String[] files = resources.getStringArray(filesID);
                            	String[] titles = resources.getStringArray(titlesID);
                            	String[] descriptions = resources.getStringArray(descriptionsID);
                            	String[] trackTypes = resources.getStringArray(trackTypesID);
                            	
                            	// Ensure the expander has the same details as
                            	// the playlist that is currently loaded
                            	expander.description = playlist.description;
                            	expander.author = playlist.author;
                            	expander.imageUrl = playlist.imageUrl;
                            	expander.folder = playlist.folder;
                            
                            	newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                    	}
                    }
            		
                    // Checked after expand returns, because a cancel may arrive while it runs.
                    if( expander != null && expander.isCancelled() )
                    {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    				return;
                    }
                    
                    if( newPlaylist != null )
        			{
                    	setStatus(PlaylistStatus.EXPANDED);
                    	
                    	AudioService.onPlaylistExpanded(playlist);
                    	
        				if( newPlaylist != null )
        				{
        					Intent intentBroadcast = new Intent();
                			intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);	    			
                			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                			// Replaced before broadcasting, for the same reason as in the load
                			// branch.
                			loadedPlaylist = newPlaylist;
                			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                			broadcastManager.sendBroadcast(intentBroadcast);
        				}
        			}
                    else
                    {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlist.id);
	    				return;
                    }
                    
                    // Reached only after a successful expand, because every failure path above
                    // returns first.
                    if( saveAfterExpanding )
                    	savePlaylist( newPlaylist, filename );
            	}
            	else
            	{
            		// Null playlist could mean playlist hasn't been loaded yet
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		// Both extras are null, so this error broadcast carries only the status.
            		broadcastError(null, null);
            		return;
            	}
            }
            else if( ACTION_SAVE.equals(action) )
            {
            	// Saves whatever loadedPlaylist holds; a null playlist ends in ERROR_SAVING inside
            	// savePlaylist.
            	setStatus(PlaylistStatus.SAVING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist( loadedPlaylist, filename );
            }
            else if( ACTION_CANCEL.equals(action) )
            {
            	// If cancelled, it's handled in onStartCommand()
            }
        }
    }
	
	
	/**
	 * Returns a playlist, sets FRESH and informs AudioService only when the loader succeeds and
	 * the data is within maxAgeMillis. Every other outcome returns null. A stale file sets STALE,
	 * a missing file sets NOT_FOUND and another IOException sets ERROR_LOADING, while a cancelled
	 * or failed loader leaves the status unchanged.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis ) 
	{	
		loader = new Playlist.PlaylistLoader();	
		Playlist playlist = null;
		
		if( loader != null )
		{
			try
			{
				// Captured before the load, so the time spent reading does not count toward the
				// playlist's age.
				long start = System.currentTimeMillis();
				
				loader.load(Radio164300_PlaylistManager.this, filename);
				
				if( loader.isCancelled() || loader.isFailed() )
					return playlist;
				else
				{
					// With maxAgeMillis 86400000, start 100000000 and timestamp 10000000, the age
					// is 90000000, which exceeds the limit, so the result is STALE. A timestamp
					// later than start gives a negative age, which is also treated as stale.
					long age = start - loader.timestamp;					
					
					if( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) )
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
	
					playlist = loader.getPlaylist(Radio164300_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					
					// Set the loaded playlist in AudioService
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch( FileNotFoundException e )
			{
				// FileNotFoundException is a subclass of IOException, so Java requires it to be
				// caught first; it gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;		
			}
			catch( IOException e )
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}			
		}

		return playlist;
	}
	
	
	/**
	 * Rejects a null playlist or a missing filename, then wraps the playlist in a new loader and
	 * writes it. On success it sets SAVED and broadcasts PLAYLIST_SAVED; on an IOException it sets
	 * ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist( Playlist playlist, String fileName )
	{
		boolean saved = false;		
		
		if( playlist == null || fileName == null || "".equals(fileName)  )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field, which onDestroy then leaves alone because the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if( loader != null )
		{
			try
			{
				loader.save(this, fileName);
				
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				
				if( saved )
				{
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intentBroadcast);
				}
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
		
		// saved stays false only when save threw, since it is set right after save returns.
		if( !saved )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}


	/**
	 * commit writes synchronously on the worker thread, so a readStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus( PlaylistStatus playlistLoadStatus )
	{
		status  = playlistLoadStatus;
		
		SharedPreferences prefs = Radio164300_PlaylistManager.this.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
  	    if( prefs != null ) 
  	    { 
  	       	final SharedPreferences.Editor ed = prefs.edit();
  	       	if( ed != null )
  	       	{
  	       		ed.putString(STATUS, status.name());
  	       		ed.commit();
  	       	}
  	    } 
	}
	
	
	/**
	 * Sends the current status field, so callers must call setStatus before this, as every caller
	 * in this class does.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		if( filename != null) intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		if( playlistId != null ) intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intentBroadcast);
	}
	

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException on
	 * a name that is not a PlaylistStatus, and setStatus only ever writes enum names.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus playlistLoadStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if( prefs != null && prefs.contains(STATUS) )
			playlistLoadStatus = PlaylistStatus.valueOf( prefs.getString( STATUS, PlaylistStatus.UNKNOWN.name() ) );
		
		return playlistLoadStatus;
	}
	
	
	/**
	 * An expand in progress also counts as loading.
	 */
	static boolean isLoading( ContextWrapper context )
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}	
	
	
	/**
	 * Also true while the status is EXPANDING.
	 */
	static boolean isSaving( ContextWrapper context )
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	

	static boolean isExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Lets other code install a playlist, so expand and save have one to work on without a load.
	 */
	static void setLoadedPlaylist( Playlist playlist )
	{
		loadedPlaylist = playlist;
	}
	
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
}
