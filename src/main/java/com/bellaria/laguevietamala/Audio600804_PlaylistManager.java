/*
 * Loads, expands and saves one shared playlist on an IntentService worker thread, reporting each
 * outcome through local broadcasts. Intents are handled one at a time in onHandleIntent; every
 * step records a PlaylistStatus both in a field and in SharedPreferences, so getStatus and the is…
 * helpers can read progress from any context. The current playlist lives in a static field that
 * expand and save read, so those actions need an earlier successful load or expand, or a call to
 * setCurrentPlaylist. onStartCommand runs on the main thread, setting the cancelled flag and
 * cancelling the current Store or PlaylistBuilder, and the running action then checks these and
 * broadcasts BROADCAST_ERROR.
 */
package com.bellaria.laguevietamala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600804_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.bellaria.laguevietamala.Audio600804.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.bellaria.laguevietamala.PlaylistManager.extra.";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Static, so within the process it outlives any one service instance; load and expand results
     * replace it, and expand and save read it.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never cleared in this class; load and expand check it, save
     * does not.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so cancellation and onDestroy can reach the Store in use; both loadPlaylist
     * and savePlaylist replace it.
     */
    private volatile Playlist.Store loader;
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcaster;

	static void setCurrentPlaylist(Playlist aPlaylist)
	{
		sharedPlaylist = aPlaylist;
	}

	static Playlist getCurrentPlaylist()
	{
		return sharedPlaylist;
	}

	public Audio600804_PlaylistManager()
	{
		super("Audio600804_PlaylistManager");
	}  

	@Override
	public void onCreate()
    {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
    }
	@Override
    public void onDestroy()
    {
		// While the service status is SAVING, the store is left alone even though a save sets it
		// to FINISHING; otherwise a load still in progress is marked cancelled.
		if (!(status == PlaylistStatus.SAVING)
        		&& loader != null
        		&& ((loader.status == Playlist.Store.Status.LOADING) || (loader.status == Playlist.Store.Status.FINISHING)))
		{
			loader.status = Playlist.Store.Status.CANCELLED;
        }
		if (expander != null
				&& ((expander.status == Playlist.PlaylistBuilder.Status.PREPARING)
						|| (expander.status == Playlist.PlaylistBuilder.Status.BUILDING)))
		{
			expander.cancel();
		}			
		super.onDestroy();
	}

    // If ACTION_CANCEL is sent to the service, all other
    // pending actions are ignored, they are not performed at all.
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Because this runs before the intent is queued, cancellation reaches the work in progress
        // at once; the intent is still passed to super and queued, and onHandleIntent does nothing
        // with it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
        	cancelled = true;
        	if (loader != null)
        	{
        		loader.status = Playlist.Store.Status.CANCELLED;
        	}
        	if (expander != null)
        	{
        		expander.cancel();
        	}
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day. createLoadIntent passes 0, which turns off
                // the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist result = null;
                // A null or empty filename fails with ERROR_LOADING without any load being
                // attempted.
                if (filename != null && !("".equals(filename)))
                {
                	result = loadPlaylist(filename, maxAge);
                	// Cancellation is checked only after the load returns, from any of three
                	// sources, including an expander left from an earlier expand.
                	if (cancelled == true
                			|| (loader != null && loader.isCancelled())
                			|| (expander != null && expander.isCancelled()))
                	{
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                		return;
            		}
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                // On a null result the status is STALE, NOT_FOUND or ERROR_LOADING. Receivers get
                // that name in EXTRA_STATUS.
                if (result != null)
                {
            		if (result != null)
            		{
            			final Intent broadcast = new Intent();
	    	    		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	    	    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    	    		// The shared playlist is replaced before the broadcast, so receivers
	    	    		// calling getCurrentPlaylist see the new one.
	    	    		sharedPlaylist = result;
	    	    		broadcast.putExtra(EXTRA_FILENAME, filename);
	    	    		broadcast.putExtra(EXTRA_PLAYLIST_ID, result.saveLoadId);
	    	    		broadcaster.sendBroadcast(broadcast);
            		}
                }
        		else
        		{
        			final Intent broadcast = new Intent();
        			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    	    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    	    	broadcast.putExtra(EXTRA_STATUS, status.name());
	    	    	broadcast.putExtra(EXTRA_FILENAME, filename);
            		broadcaster.sendBroadcast(broadcast);
            	}
            }

            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
                Playlist startingPlaylist = sharedPlaylist;
                if (startingPlaylist != null)
                {
                	// Captured for the error broadcasts further down.
                	String playlistId = startingPlaylist.saveLoadId;
                	// All four resource ids must be supplied: a missing extra leaves 0, and
                	// getStringArray with id 0 throws Resources.NotFoundException.
                	final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Saving needs both a true EXTRA_SAVE_AFTER_EXPANDING and a non-empty
                	// filename; a null filename gets through here and savePlaylist then reports
                	// ERROR_SAVING.
                	boolean saveResults = true;
                	if ("".equals(filename))
                	{
                		saveResults = false;
                	}
                	saveResults = saveResults && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                	Playlist result = null;
                	if (cancelled == true)
                	{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, startingPlaylist.saveLoadId);
                		return;
                	}
                	else if (startingPlaylist != null )
                	{
                		final Resources resources = getResources();
                		if (resources != null)
                		{
                			// The builder takes the starting playlist's id and version, then
                			// copies its four ids before adding tracks from the four parallel
                			// arrays.
                			expander = new Playlist.PlaylistBuilder(startingPlaylist.saveLoadId, startingPlaylist.version);
                			if (expander != null)
                			{
                				final String[] files = resources.getStringArray(filesId);
                				final String[] titles = resources.getStringArray(titlesId);
                				final String[] descriptions = resources.getStringArray(descriptionsId);
                				final String[] trackTypes = resources.getStringArray(trackTypesId);
                				final Playlist.PlaylistBuilder builder = expander;
                				builder.playlistId = startingPlaylist.playlistId;
                				builder.masterId = startingPlaylist.masterId;
                				builder.folderId = startingPlaylist.folderId;
                				builder.intervalId = startingPlaylist.intervalId;
                				result = builder.addTracks(files, titles, descriptions, trackTypes).build();
                			}
                		}
                	}

                	// Cancellation is checked before the result, so a cancel during building wins
                	// even when a playlist was built.
                	if ((expander != null) && (expander.isCancelled()))
                	{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                		return;
                	}
                	else if (result != null)
                	{
                		setStatus(PlaylistStatus.EXPANDED);
                		// AudioService receives the starting playlist, before sharedPlaylist is
                		// replaced by the result.
                		AudioService.onPlaylistExpanded(startingPlaylist);

                		if (result != null)
                		{
                			final Intent broadcast = new Intent();
                			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                			sharedPlaylist = result;
                			broadcast.putExtra(EXTRA_PLAYLIST_ID, result.saveLoadId);
                			broadcaster.sendBroadcast(broadcast);
                		}

                		if (saveResults)
                		{
                			// The save runs in this same handler call, moving the status on from
                			// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                			savePlaylist(result, filename);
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
                	broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the shared playlist holds at this moment; a null playlist or a
                // null or empty filename ends in ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action))
            {
            	/* Whichever action is currently running is responsible for 
            	 * handling the cancel action as appropriate, by checking
            	 * the cancelled flag or the loader's and expander's
            	 * cancelled state and broadcasting an error if a requested
            	 * operation was cancelled before it finished.
            	 */ 
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge)
    {
		Playlist result = null;

		// A new Store on each call, so a cancel reaches only the latest load.
		loader = new Playlist.Store();
		if (loader != null)
		{
			try
			{
				// Time is taken before loading, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled())
				{
					if (loader.status != Playlist.Store.Status.ERROR)
					{
						long age = now - loader.fileModTime;
						// A maxAge of zero or less turns the check off, and a modification time in
						// the future counts as stale; for example a one-day limit of 86400000 ms
						// and a file 90000000 ms old give STALE and a null result.
						if (maxAge > 0 && (age < 0 || age > maxAge))
						{
							setStatus(PlaylistStatus.STALE);
						}
						else
						{
							// Only a fresh load builds a Playlist and notifies AudioService.
							result = new Playlist(loader, this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(result);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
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
		return result;
	}

    private void savePlaylist(Playlist playlist, String filename)
    {
    	// Bad input is rejected before the store field is touched, so a running load's store is
    	// not replaced.
    	if (playlist == null || filename == null || ("".equals(filename)))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	loader = new Playlist.Store(playlist);
    	if (loader == null)
    	{
    		return;
    	}

    	try
    	{
    		// FINISHING marks this store as in progress for the checks in onStartCommand and
    		// onDestroy.
    		loader.status = Playlist.Store.Status.FINISHING;
    		DataOutputStream dos = null;
    		try
    		{
    			// MODE_PRIVATE replaces any existing file of that name in the app's internal
    			// storage.
    			dos = new DataOutputStream(new BufferedOutputStream(
    					openFileOutput(filename, Context.MODE_PRIVATE)));
    			loader.save(dos);
    			loader.status = Playlist.Store.Status.SAVED;
    		}
    		catch (IOException e)
    		{
    			// Records the failure on the store, then rethrows so the outer catch sets
    			// ERROR_SAVING and broadcasts.
    			loader.status = Playlist.Store.Status.ERROR;
    			throw e;
    		}
    		finally
    		{
    			if (dos != null)
    			{
    				// The nested finally makes close run even when flush throws.
    				try
    				{
    					dos.flush();
    				}
    				finally
    				{
    					dos.close();
    				}
    			}
    		}
    		// Reached only when writing, flushing and closing all succeeded.
    		setStatus(PlaylistStatus.SAVED);
    		final Intent broadcast = new Intent();
    		broadcast.setAction(Audio600804_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    		broadcast.putExtra(Audio600804_PlaylistManager.EXTRA_FILENAME, filename);
    		broadcaster.sendBroadcast(broadcast);
    	}
    	catch (IOException e)
    	{
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }

    /**
     * The field feeds the EXTRA_STATUS of later broadcasts; the preference under "STATUS" is
     * written with commit, which is synchronous, so a reader sees it once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
    	status = playlistStatus;
    	final SharedPreferences playlistManagerPrefs =
	        getSharedPreferences("com.bellaria.laguevietamala.Audio600804.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistManagerPrefs != null)
		{
			SharedPreferences.Editor playlistManagerPrefsEditor = 
				playlistManagerPrefs.edit();
			if (playlistManagerPrefsEditor != null)
			{
				playlistManagerPrefsEditor.putString("STATUS",playlistStatus.name());
				playlistManagerPrefsEditor.commit();
			}
		}
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException for a
     * stored name that is not a PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper aContextWrapper)
    {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    	final SharedPreferences playlistManagerPrefs =
	        aContextWrapper.getSharedPreferences("com.bellaria.laguevietamala.Audio600804.PlaylistManager", Context.MODE_PRIVATE);
    	if (playlistManagerPrefs != null)
    	{
			if (playlistManagerPrefs.contains("STATUS"))
			{
				playlistStatus = PlaylistStatus.valueOf(
					playlistManagerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
    	}
    	return playlistStatus;
    }
    
    static boolean isExpanding(ContextWrapper aContextWrapper)
    {
    	return (getStatus(aContextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper aContextWrapper)
    {
    	PlaylistStatus playlistStatus = getStatus(aContextWrapper);
    	return ( (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING) );
    }
    
    static boolean isSavingOrExpanding(ContextWrapper aContextWrapper)
    {
    	PlaylistStatus playlistStatus = getStatus(aContextWrapper);
    	return ( (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING) );
    }

    static Intent createLoadIntent(Context context, String filename)
    {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio600804_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);//no age limit

		return intent;
    }

	/**
	 * Status is always included; filename and playlist id only when non-null, so receivers must
	 * allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
