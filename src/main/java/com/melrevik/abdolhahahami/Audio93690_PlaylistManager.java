package com.melrevik.abdolhahahami;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for managing {@link Playlist}s in a background
 * thread.
 */
public class Audio93690_PlaylistManager extends IntentService {
	
	/** 
	 * The currently loaded or expanded {@link Playlist}. 
	 */
	static private Playlist currentPlaylist;

	/**
	 * Return the currently loaded or expanded {@link Playlist}.
	 *
	 * @return The current {@link Playlist}, may be null.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives this service instance and is shared with any caller in
		// the same process; it is set only after a successful load or expand.
		return currentPlaylist;
	}
    	
    /** {@link Playlist.PlaylistLoader} instance for loading and saving a {@link Playlist}. */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/** {@link Playlist.PlaylistExpander} instance for expanding a {@link Playlist}. */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/** The current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** If true, cancel the current operation. */
	private volatile boolean cancelRequested;
	
	/**
	 * Load a {@link Playlist} of the specified name.
	 * 
	 * @param filename The name of the file.
	 * @param maxAgeMillisecs The maximum age of the file allowed before it's considered too old.
	 * 
	 * @return The {@link Playlist} instance, or {@code null} if it was not loaded.
	 *  
	 * @see Playlist.PlaylistLoader#load
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
		// The loader is kept in a field so that onStartCommand and onDestroy can set its cancel
		// mode while load runs on the worker thread.
		playlistLoader = new Playlist.PlaylistLoader();
				
		if (playlistLoader == null)
			return playlist;
		
		try	{
			
			boolean fileIsTooOld = false;
			
			// The time is taken before loading, so the time spent reading the file is not counted
			// in the age.
			long now = System.currentTimeMillis();
			
			playlistLoader.load(this, filename);
			
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				
				// Find age of file
				long age = now - playlistLoader.lastModified;
				
				// A non-positive maximum age turns the age check off. A negative age means the
				// file time is in the future, and that counts as too old. For example, a maximum
				// of 86400000 ms (one day) with an age of 90000000 ms gives STALE.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					fileIsTooOld = true;
						
				// A stale file is read but not returned, so the caller gets null along with a
				// STALE status.
				if (fileIsTooOld)                                                      
					setStatus(PlaylistStatus.STALE);
				else {                                                                
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			
			}
			else if (playlistLoader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
		
		}
		catch (FileNotFoundException fnfe) {
			// A missing file is expected and gets its own status with no stack trace. It must be
			// caught before IOException, which is its superclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)	{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		// Returns null when the file is stale, missing, failed, cancelled or unreadable. The
		// status set above tells these cases apart.
		return playlist;
	
	}
	
	/**
	 * Get the current status of the {@link Playlist} from the static shared preferences.
	 * <p>
	 * This method is so a calling context can call it to know what's happening with the playlist. 
	 * </p>
	 * 
	 * @param caller The caller requesting the status.
	 * 
	 * @return The {@link Playlist} status.
	 */
	static PlaylistStatus getStatus(ContextWrapper caller) {
		
		// Reads the status from shared preferences instead of the instance field, so any context
		// in the process can query it without a reference to the service.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
		SharedPreferences prefs = caller.getSharedPreferences(
				"com.melrevik.abdolhahahami.Audio93690.PlaylistManager", MODE_PRIVATE);
	
		// A stored name that is not a PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		if (prefs != null)
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	
		return status;
	
	}
	
	// ------------------------------------------------------------------------------------------
	
	/**
	 * Set the current {@link Playlist}.
	 *
	 * @param playlist The new current {@link Playlist} to be set.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the specified {@link Playlist} to a file of the specified name.
	 * 
	 * @param playlist The {@link Playlist} to be saved.
	 * @param filename The name of the file to be saved.
	 *
	 * @see Playlist.PlaylistLoader#save
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Null or empty input is reported through the same status and broadcast as a failed write,
		// so receivers handle both alike.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
		else {
		
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so a later cancel or onDestroy acts on this save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
						
			if (playlistLoader == null)
				return;
				
			try {
				playlistLoader.save(this, filename);
				// The SAVED status is stored before the broadcast, so a receiver calling getStatus
				// already sees it.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();						
	        	intent.setAction("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        	intent.addCategory(Intent.CATEGORY_DEFAULT);
	        	intent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME", filename);
	        	sendBroadcast(intent);	    		
			}			
			catch (IOException ioe) {
				
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);
				
				broadcastError(filename, null);

			}
		
		}
	
	}
	
	/**
	 * Set the current status of the {@link Playlist}.
	 * 
	 * @param status The new status of the {@link Playlist}.
	 */
	private void setStatus(PlaylistStatus status) {
		
		// The status is kept in two places. The field is used for broadcast extras and in
		// onDestroy, and the preference is read by other contexts through getStatus.
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.melrevik.abdolhahahami.Audio93690.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the new status is on disk before any broadcast
				// that follows it. This service runs on its worker thread, so blocking here is
				// acceptable.
				editor.commit();
			}
			
		}			
		
	}
	
	/**
	 * Broadcast an error message.
	 * 
	 * @param filename The name of the file involved in the error.
	 * @param playlistId The ID of the playlist involved in the error.
	 */
    private void broadcastError(String filename, String playlistId) {
    	
		Intent intent = new Intent();                                
		intent.setAction("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.broadcast.ERROR");                           
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status current at call time, so callers set the error status before calling
		// this.
		intent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent); 	    										                                                		               
	
    }
	
	/** 
	 * Get whether a {@link Playlist} is presently expanding.
	 * 
	 * @param caller The caller requesting the status.
	 * 
	 * @return True if so. 
	 */
	static boolean isExpanding(ContextWrapper caller) {		
		return getStatus(caller) == PlaylistStatus.EXPANDING;	
	}
	
	/** 
	 * Get whether a {@link Playlist} is presently loading or expanding.
	 * 
	 * @param caller The caller requesting the status.
	 * 
	 * @return True if so. 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}
	
	/** 
	 * Get whether a {@link Playlist} is presently saving or expanding.
	 * 
	 * @param caller The caller requesting the status.
	 * 
	 * @return True if so. 
	 */
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}
	
    /**
     * Constructor.
     */
    public Audio93690_PlaylistManager() {    	
        super("Audio93690_PlaylistManager");        
    }    
  
	@Override
	public void onCreate() {	
		
		super.onCreate();
		
	}
	
	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish on destroy, so a partly written file is less
		// likely. Loads are cancelled.
		if (status != PlaylistStatus.SAVING)
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
				playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderState.CANCELLED;		
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Playlist playlist = null;
				
		if (intent != null) {
							
			final String action = intent.getAction();
						
			if ("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.action.LOAD".equals(action)) {
				
				// LOADING is set before the filename is checked, so a bad request still moves
				// through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(
						"com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME");
				// When no maximum age is supplied, the file may be at most 86400000 ms (24 hours)
				// old.
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.melrevik.abdolhahahami.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
								
				if (filename == null || "".equals(filename)) {					
											
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				
				}
				
				else {
				
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// The cancelRequested flag is set from onStartCommand on the main thread. It
					// stays true for the life of this instance, so every later request is reported
					// as cancelled.
					if (!cancelRequested
							&& (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						
						if (playlist != null) {
							if (playlist != null) {
								
								Intent broadcast = new Intent();
					        	broadcast.setAction("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        	currentPlaylist = playlist;
					        	broadcast.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME", filename);
					        	sendBroadcast(broadcast);
					        	
							}
						}
						else {
							
							final Intent broadcast = new Intent();
				        	broadcast.setAction("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        	// The status extra tells receivers why nothing loaded, such as STALE,
				        	// NOT_FOUND or ERROR_LOADING.
				        	broadcast.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.STATUS", status.name());
				        	broadcast.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME", filename);
				        	sendBroadcast(broadcast);
				        	
						}
					
					}
					else {                                      
						setStatus(PlaylistStatus.CANCELLED_LOADING);			
						broadcastError(filename, null);                    
					}
					
				}
								
			}
			else if ("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copies the static field to a local, so a concurrent setCurrentPlaylist cannot
				// change the playlist partway through the expand.
				Playlist currentPlaylist = Audio93690_PlaylistManager.currentPlaylist;
				
				if (currentPlaylist != null) {
				
					final String playlistId = currentPlaylist.id;
					
					// A missing resource id defaults to 0, and Resources.getStringArray throws
					// NotFoundException for that id.
					final int filesResId = intent.getIntExtra(
							"com.melrevik.abdolhahahami.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.melrevik.abdolhahahami.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.melrevik.abdolhahahami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.melrevik.abdolhahahami.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							"com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME");
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
								&& intent.getBooleanExtra(
										"com.melrevik.abdolhahahami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
									
					playlist = null;
					
					if (cancelRequested) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);			
						
						broadcastError(null, currentPlaylist.id);
						
					}
					else if (currentPlaylist != null) {
						
						final Resources resources = getResources();
						
						if (resources != null) {

							playlistExpander = new Playlist.PlaylistExpander(this, currentPlaylist.id, 
									currentPlaylist.title);

							if (playlistExpander != null) {
								
								String[] fileIds = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistExpander.baseUrl = currentPlaylist.baseUrl;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.trackType = currentPlaylist.trackType;
								
								playlist = playlistExpander.addTracks(fileIds, titles,
										descriptions, trackTypes).build();
															
							}
							
						}
						
					}
								
					// Cancellation is checked after build, so a cancel that arrives during
					// expansion keeps the result out of currentPlaylist. A cancel already reported
					// above is not reported again.
					if (status != PlaylistStatus.CANCELLED_EXPANDING && playlistExpander != null && playlistExpander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);			
						broadcastError(null, playlistId);
						
					}
					else if (playlist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
												
						if (playlist != null) {
							
							Intent broadcast = new Intent();
				        	broadcast.setAction("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        	// The expanded playlist replaces the shared one before the broadcast,
				        	// so receivers reading getCurrentPlaylist see it.
				        	Audio93690_PlaylistManager.currentPlaylist = playlist;
				        	broadcast.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.PLAYLIST_ID", playlist.id);				        	
				        	sendBroadcast(broadcast);
				        
						}
						
						// Optionally save a copy of the expanded playlist...
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast, so the status moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
						
					}
					
					else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
						
					}
				
				}
				
				else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);					
				
				}
				
			}
			else if ("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.action.SAVE".equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
									
				final String filename = intent.getStringExtra(
						"com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME");				
				
				// Saves whatever playlist is current. If there is none, the request is reported as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);				
				
			}
			else if ("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
			
		}

	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			String action = intent.getAction();
			
			// onStartCommand runs on the main thread, while onHandleIntent is busy with an earlier
			// intent on the worker thread. Handling cancel here lets it reach the running
			// operation instead of waiting in the queue.
			if ("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.action.CANCEL".equals(action)) {
				
				cancelRequested = true;
									
				if (playlistLoader != null)
					playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				stopSelf();
			
			}
			
		}
		
		// The cancel intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	
	}

}
