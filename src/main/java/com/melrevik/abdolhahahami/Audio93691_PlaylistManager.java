/*
 * Runs playlist load, expand, save and cancel requests for the app. Load, expand and save run one
 * intent at a time on the service's worker thread, while cancel is acted on at once in
 * onStartCommand on the main thread. Progress is kept as a PlaylistStatus in a field and in
 * SharedPreferences, so the static helpers can read it from any ContextWrapper, and each outcome
 * is announced by a broadcast. The static currentPlaylist links the requests: a load or
 * setCurrentPlaylist must supply it before an expand or save can use it, and an expand replaces
 * it.
 */
package com.melrevik.abdolhahahami;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 */
public class Audio93691_PlaylistManager extends IntentService {
	
	/**
	 * Shared with getStatus, which reads the persisted status from this file without needing a
	 * service instance.
	 */
	public static final String PREFS_FILENAME = "com.melrevik.abdolhahahami.Audio93691.PlaylistManager";

	// Prefs key for storing playlist status.
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Every broadcast action is sent with CATEGORY_DEFAULT; an ERROR broadcast carries
	 * EXTRA_STATUS, plus the filename or playlist ID when known.
	 */
	static final String BROADCAST_ERROR =
			"com.melrevik.abdolhahahami.Audio93691.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.melrevik.abdolhahahami.Audio93691.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Carries only EXTRA_FILENAME; receivers read the playlist itself through getCurrentPlaylist,
	 * which is assigned before this is sent.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.melrevik.abdolhahahami.Audio93691.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_STATUS so receivers can tell, for example, STALE from NOT_FOUND.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.melrevik.abdolhahahami.Audio93691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED =
			"com.melrevik.abdolhahahami.Audio93691.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Broadcast parameters.
	public static final String EXTRA_FILENAME =
			"com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME";
	/**
	 * Holds a PlaylistStatus constant name, as produced by name().
	 */
	public static final String EXTRA_STATUS =
			"com.melrevik.abdolhahahami.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID =
			"com.melrevik.abdolhahahami.PlaylistManager.extra.PLAYLIST_ID";
	// Expand parameters:
	public static final String EXTRA_FILES_RES_ID =
			"com.melrevik.abdolhahahami.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * These four extras are resource IDs of string arrays; an expand request needs all four,
	 * because a missing extra defaults to 0 and is passed to getStringArray.
	 */
	public static final String EXTRA_TITLES_RES_ID =
			"com.melrevik.abdolhahahami.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.melrevik.abdolhahahami.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.melrevik.abdolhahahami.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or less turns off the staleness check; when absent, onHandleIntent uses
	 * 86,400,000 ms.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.melrevik.abdolhahahami.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.melrevik.abdolhahahami.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
	// Task for loading a playlist.
	private volatile Playlist.PlaylistLoader playlistLoader;

	// The current playlist.
	private static Playlist currentPlaylist;
	
	// Task for expanding the playlist from resources.
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL request on the main thread and read by the worker; no code here clears it,
	 * so it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the NOT_LOADED broadcast
	 * read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Constructor with name.
	 */
	public Audio93691_PlaylistManager() {
		super("Audio93691_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*
	 * Attempts to load the playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns a playlist only when the load ends neither cancelled nor failed and is not
		// stale; every other outcome returns null, with status saying why, except a plain cancel,
		// which leaves status at LOADING for the caller to detect.
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return null;
		
		try {
			// Taken before loading, so the age is measured from the start of the request.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			
			// Check if loading was successful.
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				// Example: maxAgeMillis 86,400,000 and a file modified 30 hours ago give an age of
				// 108,000,000, so the result is STALE and null; a negative age (modified in the
				// future) also counts as stale.
				long ageMillis = now - playlistLoader.lastModified;
				// Check if stale.
				if (maxAgeMillis > 0
						&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					p = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} else if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// Must precede the IOException catch, since FileNotFoundException is its subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	/**
	 * Returns UNKNOWN when the key has never been written; valueOf works because setStatus stores
	 * only constant names.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs == null)
			return result;
		if (prefs.contains(PREFS_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(
					prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		} else {
			result = PlaylistStatus.UNKNOWN;
		}
		return result;
	}
	
	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE request works on.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends in ERROR_SAVING; a null filename is
		// simply left out of the error broadcast.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
	
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		try {
			playlistLoader.save(this, filename);
			// Reached only if save returned without an IOException.
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast a result.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously on the calling thread, so getStatus sees the new value as
		// soon as setStatus returns.
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers must call setStatus before broadcastError for the broadcast
		// to carry the new status.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * An expand can end in a save when EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The loader is flagged cancelled unless status is SAVING, so a save in progress runs to
	 * completion; an expander still pending or running is cancelled.
	 */
	@Override
	public void onDestroy() {
		// Ensure not in the middle of saving.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			// Cancel operation, if applicable.
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles load, expand and save requests on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 24 h, i.e. 86,400,000 ms.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400*1000); // Default = 24 hrs.
			if (filename != null && !"".equals(filename)) {
				Playlist p = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a cancelled load never replaces
				// currentPlaylist even if it produced a playlist.
				if (cancelled
						|| playlistLoader != null && playlistLoader.isCancelled()
						|| playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (p != null) {
					// Broadcast result.
					if (p != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending, so a receiver calling getCurrentPlaylist gets
						// the new playlist.
						currentPlaylist = p;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// Broadcast result.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			} else {
				// Reached when the filename extra is missing or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Snapshot of the playlist to expand; its id is kept for the error broadcasts below.
			final Playlist pOld = currentPlaylist;
			Playlist pNew = null;
			if (pOld != null) {
				String playlistID = pOld.id;
				int filesResID =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResID =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test because "".equals(null) is false; savePlaylist
				// then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding =
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pOld.id);
				} else if (pOld != null) {
					Resources r = getResources();
					if (r != null) {
						// The expander takes the old playlist's id and title, and the lines below
						// copy its remaining metadata, so only the tracks differ.
						playlistExpander =
								new Playlist.PlaylistExpander(this, pOld.id, pOld.title);
						if (playlistExpander != null) {
							String[] files =
									r.getStringArray(filesResID);
							String[] titles =
									r.getStringArray(titlesResID);
							String[] descriptions =
									r.getStringArray(descriptionsResID);
							String[] types =
									r.getStringArray(typesResID);
							// Initialize other properties.
							playlistExpander.description = pOld.description;
							playlistExpander.creator = pOld.creator;
							playlistExpander.category = pOld.category;
							playlistExpander.language = pOld.language;
							// Each string array is handed to the expander, and build() yields the
							// new playlist.
							pNew = playlistExpander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				
				// A task whose expander was cancelled during expand() is reported as cancelled
				// rather than as a result. A cancel already reported above is not reported again.
				if (status != PlaylistStatus.CANCELLED_EXPANDING && playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (pNew != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Broadcast result and let interested parties perform UI update.
					if (pNew != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers read the expanded playlist.
						currentPlaylist = pNew;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pNew.id);
						sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, so status then moves on to SAVING and
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(pNew, filename);
				} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else {
				// Reached when nothing was loaded or set beforehand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A save request writes the current playlist; the intent supplies only the filename.
			final Playlist playlist = currentPlaylist;
			final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
	    }
	}

	private static final String ACTION_LOAD =
			"com.melrevik.abdolhahahami.Audio93691.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.melrevik.abdolhahahami.Audio93691.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.melrevik.abdolhahahami.Audio93691.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.melrevik.abdolhahahami.Audio93691.PlaylistManager.action.CANCEL";
	
	/**
	 * In case of cancellation, flags the running tasks as cancelled right away,
	 * before the intent reaches {@link #onHandleIntent(Intent)} on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so the flags are set while the worker may still be busy
		// with an earlier intent.
		if (intent != null) {
			String action = intent.getAction();
			if (Audio93691_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Finish up
				stopSelf();
			}
		}
		// The super call still queues the intent, but onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
