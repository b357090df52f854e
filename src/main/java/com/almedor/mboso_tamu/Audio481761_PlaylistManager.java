/*
 * Loads, expands, saves and cancels a playlist on an IntentService worker thread, reporting each
 * outcome through local broadcasts. It also keeps a status name in SharedPreferences, and
 * setStatus writes both the volatile field and that preference, so static helpers such as
 * getStatus can check progress from any component with a Context. The playlist that is loaded or
 * expanded lives in a static field shared through getCurrentPlaylist and setCurrentPlaylist, and
 * ACTION_SAVE writes whatever that field holds. Cancel intents are intercepted in onStartCommand
 * on the main thread, which sets a flag and cancels the running loader or expander.
 */
package com.almedor.mboso_tamu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio481761_PlaylistManager extends IntentService {

	// For broadcast messages
	private LocalBroadcastManager broadcastManager;
	
	// Current playlist being managed
	private static Playlist currentPlaylist;

	// Loader and expander tasks
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	// Operation state
	private volatile boolean cancelRequested;
	/**
	 * In-memory copy of the persisted status, which broadcastError and the not-loaded broadcast
	 * put into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * An IntentService must always have a constructor that calls the
	 * super constructor. The string is used to name the worker thread.
	 */
	public Audio481761_PlaylistManager() {
		super("Audio481761_PlaylistManager");
	}
	
	// Preferences file name and preference keys
	protected static final String PREFS_NAME = "com.almedor.mboso_tamu.Audio481761.PlaylistManager";
	/**
	 * Holds PlaylistStatus.name(), which getStatus turns back into the enum with valueOf.
	 */
	protected static final String PREFS_STATUS = "STATUS";
		
	/**
	 * getActionPrefix returns a literal, so calling it from these static initialisers does not
	 * depend on field order.
	 */
	private static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
		
	private static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	
	private static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";
	
	private static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";
	
	private static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	
	// Status included in error and not-loaded broadcasts
	private static final String EXTRA_STATUS =
		    "com.almedor.mboso_tamu.PlaylistManager.extra.STATUS";
	  
	private static final String EXTRA_FILENAME =
			"com.almedor.mboso_tamu.PlaylistManager.extra.FILENAME";
	
	/**
	 * When this extra is absent, onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_IN_MILLISECS =
			"com.almedor.mboso_tamu.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// For expand only
	private static final String EXTRA_FILES_RES_ID =
			"com.almedor.mboso_tamu.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
			"com.almedor.mboso_tamu.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.almedor.mboso_tamu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.almedor.mboso_tamu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.almedor.mboso_tamu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Identifies the playlist in broadcasts
	private static final String EXTRA_PLAYLIST_ID =
			"com.almedor.mboso_tamu.PlaylistManager.extra.PLAYLIST_ID";
		
	/**
	 * Builds an explicit ACTION_LOAD intent aimed at this service class.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, 
				null, 
				context, 
				Audio481761_PlaylistManager.class);
	    
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
		return intent;		
	}
	
	/**
	 * Returns null when the playlist is cancelled, failed, stale, missing or unreadable. On cancel
	 * the status is left as the caller set it, normally LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeInMillisecs) {
		Playlist returnPlaylist = null;
		// Kept in the field so that a cancel arriving on the main thread can mark this load as
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before loading, so the time spent loading does not count toward the
				// playlist's age.
				long loadingNow = System.currentTimeMillis();
				loader.load(this, filename);
				
				// If loading was cancelled or failed, bail out...
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						// Check whether the saved playlist is too old
						long savedMillisecsAgo = loadingNow - loader.savedTimeMillis;
						// A save time in the future counts as stale too. Example: with the one-day
						// default of one day, a playlist saved 25 hours ago is STALE.
						if (maxPlaylistAgeInMillisecs > 0 && 
						(savedMillisecsAgo < 0 || savedMillisecsAgo > maxPlaylistAgeInMillisecs)) {
							setStatus(PlaylistStatus.STALE); 
						} else {
							// AudioService is told here, but currentPlaylist is only replaced
							// later in onHandleIntent, after the cancel checks.
							returnPlaylist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(returnPlaylist);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}						
		}
		
		return returnPlaylist;
	}
	
	/**
	 * Reads the persisted value, so it works when no service instance is running, and returns
	 * UNKNOWN when nothing was ever stored. valueOf throws if the stored text is not a constant
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
				context.getSharedPreferences(Audio481761_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			retval = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return retval;
	}
	
	public static String getActionPrefix() {
		return "com.almedor.mboso_tamu.Audio481761.PlaylistManager.";
	}
	
	/**
	 * Replaces the playlist that ACTION_SAVE writes and ACTION_EXPAND starts from.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING with an
	 * error broadcast. Only success returns early with SAVED. The loader is replaced by one
	 * holding the playlist, and onDestroy does not cancel it while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(Audio481761_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status, so each caller calls setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These read the persisted status rather than the field, so other components can call them
	 * with only a Context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so the broadcast manager is set whenever a
		// broadcast is sent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel running tasks here so they don't hang around
		// (the loader is not cancelled while saving)
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED; 
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
	    super.onDestroy(); 
	}
	
	@Override
	protected void onHandleIntent(Intent intent) { 
		if (intent != null) {
			final String action = intent.getAction();
		
			if (ACTION_LOAD.equals(action)) {
				// Stored before the filename check so that isLoadingOrExpanding reports true for
				// the whole attempt.
				setStatus(PlaylistStatus.LOADING);
		    
				String filename = intent.getStringExtra(EXTRA_FILENAME);
		    
				// Defaults to one day
				long maxPlaylistAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DateUtils.DAY_IN_MILLIS);
		    
				// A missing or empty filename is reported as ERROR_LOADING without trying to load.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxPlaylistAgeInMillisecs);
				
					// Checked after the load returns: a cancel flag, a cancelled loader or an
					// expander left cancelled by an earlier expand all turn the result into
					// CANCELLED_LOADING.
					if (!cancelRequested && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
				    		  
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// This is the status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}			     
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
			
				Playlist playlist = null;
				// Works from a snapshot, so a setCurrentPlaylist call during the expansion does
				// not change what is expanded.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
								    
					// Each missing extra gives id 0, and getStringArray then throws
					// Resources.NotFoundException, since no resource has that id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
					boolean saveAfterExpanding = false;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so the save can still be requested and
					// then ends in ERROR_SAVING inside savePlaylist.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
				
					// In case user hits cancel while expand message is waiting in the queue
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
				    else {
				    	Resources resources = getResources();
				    	if (resources != null) {
				    		// Stored in the field so that cancels can reach it. The old playlist's
				    		// id, name and metadata are copied so that the expanded playlist keeps
				    		// them.
				    		expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
				    		if (expander != null) {
				    			String[] resFiles = resources.getStringArray(filesResId);
				    			String[] resTitles = resources.getStringArray(titlesResId);
				    			String[] resDescriptions = resources.getStringArray(descriptionsResId);
				    			String[] resTrackTypes = resources.getStringArray(trackTypesResId);  
				    		
				    			expander.dateCreated = oldPlaylist.dateCreated;
				    			expander.dateModified = oldPlaylist.dateModified;
				    			expander.description = oldPlaylist.description;
				    			expander.version = oldPlaylist.version;
				    			expander.ownerClassName = oldPlaylist.ownerClassName;
				    		
				    			playlist = expander.expand(resFiles, resTitles, resDescriptions, resTrackTypes).getPlaylist();
				    		}
				    	}
				    }
				
				    // If was cancelled after calling expand, but before returning,
				    // then stop here.
				    if (expander != null && expander.isCancelled()) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlistId);
				    }
				    else if (playlist != null) {
				    	// Order: the status is set and AudioService told, then the shared playlist
				    	// is replaced and broadcast, and then the optional save changes the status
				    	// to SAVED or ERROR_SAVING.
				    	setStatus(PlaylistStatus.EXPANDED);
				    
				    	AudioService.onPlaylistExpanded(playlist);
				    
				    	Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				    	currentPlaylist = playlist;

				    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    	broadcastManager.sendBroadcast(broadcastIntent);
				    
				    	if (saveAfterExpanding) {
				    		savePlaylist(playlist, filename);
				    	}
				  	}
				  	else {
				  		setStatus(PlaylistStatus.ERROR_EXPANDING);
				  		broadcastError(null, playlistId);
				  	}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, and with no current playlist it reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread, so a cancel can act while onHandleIntent is
			// busy on the worker thread, and the cancelRequested flag also stops an expand that is
			// still waiting in the queue.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelRequested = true;
			    	
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			    	
				if (expander != null) {
					expander.cancel();
				}
			    	    		    	
				stopSelf();
			}
		}
	  
	  	// The cancel intent is still passed to super, which queues it for onHandleIntent, where it
	  	// does nothing.
	  	return super.onStartCommand(intent, flags, startId);
	}
}
