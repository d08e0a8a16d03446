/*
 * Runs playlist jobs (load a file, expand the in-memory playlist from resource string arrays, save
 * to a file) one at a time on the IntentService worker thread, and reports each outcome as a
 * broadcast. The current playlist lives in a static field: a successful load or expand writes it,
 * and expand and save read it, so a load or a call to setCurrentPlaylist must come first. Progress
 * is kept both in an instance field and in SharedPreferences, so the static status queries work
 * from any component with a context. Cancel requests arrive through onStartCommand on the main
 * thread, while a job runs on the worker thread, so the shared fields are volatile.
 */
package com.melrevik.abdolhahahami;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that performs certain tasks, such as loading, saving and expanding [playlist] files.
 */
public class Audio93693_PlaylistManager extends IntentService
{
    // define action constants.
    public static final String ACTION_SAVE = "com.melrevik.abdolhahahami.Audio93693.PlaylistManager.action.SAVE";
    public static final String ACTION_LOAD = "com.melrevik.abdolhahahami.Audio93693.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.melrevik.abdolhahahami.Audio93693.PlaylistManager.action.EXPAND";
    /**
     * This action is acted on in onStartCommand before it is queued, so it can reach a running
     * job. It is still passed on to super.onStartCommand, and onHandleIntent then does nothing
     * with it.
     */
    public static final String ACTION_CANCEL = "com.melrevik.abdolhahahami.Audio93693.PlaylistManager.action.CANCEL";

    // define broadcast constants.
    public static final String BROADCAST_PLAYLIST_LOADED = "com.melrevik.abdolhahahami.Audio93693.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finishes without a playlist. Its EXTRA_STATUS holds the status loadPlaylist
     * set, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melrevik.abdolhahahami.Audio93693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.melrevik.abdolhahahami.Audio93693.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.melrevik.abdolhahahami.Audio93693.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * The error broadcast always carries EXTRA_STATUS. The filename and playlist id extras are
     * added only when they are non-null.
     */
    public static final String BROADCAST_ERROR = "com.melrevik.abdolhahahami.Audio93693.PlaylistManager.broadcast.ERROR";

    // define intent extra constants.
    public static final String EXTRA_STATUS = "com.melrevik.abdolhahahami.PlaylistManager.extra.STATUS";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.melrevik.abdolhahahami.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME";
    /**
     * onHandleIntent forces this to false when the filename extra is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrevik.abdolhahahami.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.melrevik.abdolhahahami.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.melrevik.abdolhahahami.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.melrevik.abdolhahahami.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrevik.abdolhahahami.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrevik.abdolhahahami.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // define SharedPreferences constants.
    public static final String SHARED_PREFS_KEY = "com.melrevik.abdolhahahami.Audio93693.PlaylistManager";
    /**
     * The status is stored as the enum constant's name() string and parsed back by readStatus.
     */
    public static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    // the default maximum age of a loaded playlist, in milliseconds.
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static, so it outlives a single service instance within the process. It is replaced only
     * after a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * This in-memory copy is what broadcastError reports. The copy in SharedPreferences is what
     * the static status queries read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by ACTION_CANCEL on the main thread and read on the worker thread. Nothing in this class
     * clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled; // false.
    /**
     * Holds the loader of the latest load or save so that onStartCommand and onDestroy can mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader; // null.
    private volatile Playlist.PlaylistExpander expander; // null.

    // constructor.
    public Audio93693_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio93693_PlaylistManager");
    }

    /**
     * Update the status of this service to the specified status.
     *
     * @param status A value from the {@link PlaylistStatus} enum.
     */
    private void updateStatus(PlaylistStatus status)
    {
        // The field is written before SharedPreferences, so broadcastError reports the new status
        // even if the preferences write is skipped.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
                // commit() writes synchronously, so a component that receives a broadcast sent
                // after this call reads the updated status.
                editor.commit();
            }
        }
    }

    /**
     * Read the current status of this service.
     *
     * @param ctx a context.
     *
     * @return a value from the {@link PlaylistStatus} enum.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        // UNKNOWN is returned when there are no preferences or the key has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(SHARED_PREFS_KEY_STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Load a playlist into memory, using the filename
     * specified by {@code filename}.
     *
     * @param filename A filename.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Stays null for every outcome except a fresh load, so the caller tells outcomes apart by
        // the status.
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before load runs, so the time spent reading the file is not
                // counted as age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled load sets no status here. onHandleIntent detects it through
                // isCancelled and records CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // For example, with the default max age of 86,400,000 and a file modified
                    // 90,000,000 ms before now, dt exceeds the limit and the status becomes STALE.
                    // A negative dt, meaning a modification time in the future, is also STALE
                    // unless the age check is off.
                    long dt = now - playlistLoader.lastModified;

                    if ((maxAgeMillisecs <= 0) || (dt >= 0 && dt <= maxAgeMillisecs))
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Save the given playlist to the file specified by {@code filename}.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename falls straight through to the
        // ERROR_SAVING path at the end.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            updateStatus(PlaylistStatus.SAVING);
            // Replacing the field with a loader that wraps the playlist lets a cancel or onDestroy
            // reach this save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(intent);
                    // Returning here keeps the success path from falling into the error status and
                    // broadcast below.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Reached on invalid arguments or when save throws an IOException.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the playlist that is currently held in memory.
     *
     * @return the playlist that is currently held in memory.
     */
    static Playlist getCurrentPlaylist()
    {
        // Null until a load or expand succeeds, or until setCurrentPlaylist is called.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * The broadcast status comes from the in-memory field, so every caller updates the status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast an error message.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra( EXTRA_FILENAME, filename );
        }
        if(playlistId != null)
        {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }

        sendBroadcast(intent);
    }

    /**
     * Returns true if the playlist is currently being expanded
     *
     * @param ctx A context.
     *
     * @return true if the playlist is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        // Reads the persisted status, so this answers correctly even when called outside the
        // running service instance.
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist is currently being loaded or expanded
     *
     * @param ctx A context.
     *
     * @return true if the playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return  status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently being saved or expanded
     *
     * @param ctx A context.
     *
     * @return true if the playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return  status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		if (intent != null)
        {
            final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
            {
                // The worker thread checks this flag after loadPlaylist returns and before an
                // expand starts.
                cancelled = true;

                if(playlistLoader != null)
                {
                    // The loader is cancelled by setting its mode field directly. Its isCancelled
                    // is then checked in onHandleIntent.
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
		}

        // The intent is queued for onHandleIntent in every case, including ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public void onDestroy()
    {
        // check if it could have been flushing a write or something to file.
        if(status != PlaylistStatus.SAVING)
        {
            // When the status is not SAVING, a loader that is still loading or saving is marked
            // cancelled so its work stops with the service.
            if(playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
            {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expand builder that is running or pending is cancelled regardless of the status.
        if(expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // LOADING is recorded before the filename is checked, and every branch below then
                // overwrites it.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if(filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // if cancelled while in loadPlaylist,
                    // then cancel update the status and return.
                    if( cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled() )
                    )
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // A null playlist here means loadPlaylist left STALE, NOT_FOUND or
                        // ERROR_LOADING. On success the status stays FRESH.
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                // Broadcast that the playlist has loaded.
                                Intent intentLoaded = new Intent();
                                intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new playlist.
                                Audio93693_PlaylistManager.setCurrentPlaylist(playlist);
                                intentLoaded.putExtra(EXTRA_FILENAME, filename);

                                sendBroadcast(intentLoaded);
                            }
                        }
                        else
                        {
                            // Broadcast that the playlist was not loaded.
                            Intent intentNotLoaded = new Intent();
                            intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                            intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            intentNotLoaded.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(intentNotLoaded);
                        }
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                // update status
                updateStatus(PlaylistStatus.EXPANDING);

                // Get essential information from the playlist. Watch out for null pointers.
                Playlist firstpassPlaylist = getCurrentPlaylist();

                // These defaults cover the branch in which no playlist is in memory.
                String firstpassPlaylistId = null;
                Playlist secondpassPlaylist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                if(firstpassPlaylist != null)
                {
                    // Get essential information from the intent. Watch out for null pointers.
                    firstpassPlaylistId = firstpassPlaylist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A null filename passes this check. If saving is requested, savePlaylist then
                    // reports ERROR_SAVING.
                    if("".equals(filename))
                    {
                        saveAfterExpanding = false;
                    }

                    // The flag may have been set by a cancel that arrived while an earlier intent
                    // of this instance was being handled.
                    if (cancelled)
                    {
                        // cancelled while expanding and before expand was called.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, firstpassPlaylistId);
                    }
                    else if (firstpassPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The builder starts from the first-pass playlist's id and title and
                            // receives its description, artwork, category and metadata before the
                            // tracks are added.
                            expander = new Playlist.PlaylistExpander(this, firstpassPlaylist.id, firstpassPlaylist.title);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = firstpassPlaylist.description;
                                expander.artwork = firstpassPlaylist.artwork;
                                expander.category = firstpassPlaylist.category;
                                expander.metadata = firstpassPlaylist.metadata;
                                // addTracks returns the builder, so build() chains on it. A
                                // builder cancelled during these calls is caught by the check
                                // below.
                                secondpassPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // This second check covers a cancel delivered to the builder during addTracks
                    // or build. It takes precedence over any playlist that was produced. A
                    // cancel already reported above is not reported again.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled())
                    {
                        // cancelled while expanding.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, firstpassPlaylistId);
                    }
                    else if(secondpassPlaylist != null)
                    {
                        // EXPANDED is recorded before the broadcast and before any save, so the
                        // status may then move on to SAVING and SAVED or to ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);
                        if(secondpassPlaylist != null)
                        {
                            // Broadcast that the playlist has been expanded.
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one before receivers are
                            // told, so a later ACTION_SAVE writes the expanded version.
                            Audio93693_PlaylistManager.setCurrentPlaylist(secondpassPlaylist);
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID, secondpassPlaylist.id);

                            sendBroadcast(intentExpanded);
                        }

                        // The save runs on this same worker thread, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED.
                        if(saveAfterExpanding)
                        {
                            savePlaylist(secondpassPlaylist, filename);
                        }
                    }
                    else if (status != PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // expand failed somehow.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached when no playlist was built and no cancel was reported earlier.
                        // The status check keeps a cancel from also being reported as
                        // ERROR_EXPANDING.
                        broadcastError(null, firstpassPlaylistId);
                    }
                }
                else
                {
                    // there is no playlist in memory to expand.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no playlist there is no id, so the error broadcast carries only the
                    // status.
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // SAVING is recorded here and again inside savePlaylist when the arguments are
                // valid.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand.
            }
        }
    }

}
