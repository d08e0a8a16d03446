/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the loaded playlist with tracks taken from string-array resources, and SAVE
 * writes it back, each outcome going out as a broadcast. A successful LOAD or EXPAND stores its
 * result in the static currentPlaylist, which later EXPAND and SAVE jobs read, so they depend on
 * an earlier load. Every status change goes through setStatus, which also commits the status name
 * to private shared preferences so the static readStatus helpers can report progress from any
 * context. CANCEL is caught in onStartCommand, which sets flags that the worker checks when a job
 * step ends.
 */
package com.melrevik.abdolhahahami;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.melrevik.abdolhahahami.Playlist.PlaylistExpander;
import com.melrevik.abdolhahahami.Playlist.PlaylistLoader;
import com.melrevik.abdolhahahami.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93692_PlaylistManager extends IntentService {
  /**
   * Static so the playlist outlives each service instance; only a successful LOAD or EXPAND
   * replaces it, so failures keep the previous one.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL in onStartCommand; the worker checks it after loading and before
   * expanding.
   */
  private volatile boolean cancelled;
  
  /**
   * Replaced by each load and save, and kept so onStartCommand and onDestroy can cancel whichever
   * one is current.
   */
  private volatile PlaylistLoader playlistLoader;
  private volatile PlaylistExpander playlistExpander;

  public Audio93692_PlaylistManager() {
    // The name given here labels the worker thread.
    super("Audio93692_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Returns the playlist only when the loader was neither cancelled nor failed and the file is
   * young enough; otherwise null, with the status set to STALE, NOT_FOUND or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistLoader = new PlaylistLoader();
    if(playlistLoader != null) try {
      // The age is measured from before the load. With the default one-day limit (86,400,000 ms),
      // a file modified 2 hours earlier has age 7,200,000 and is FRESH, while one modified 25
      // hours earlier is STALE; a modification time later than now gives a negative age, which is
      // STALE unless the limit is zero or less.
      long now = System.currentTimeMillis();

      playlistLoader.load(this, playlistFilename);

      // A cancelled loader yields null without touching the status; a failed one gives
      // ERROR_LOADING.
      if(playlistLoader.isCancelled()) ;
      else if(playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
      else {
        long age = now - playlistLoader.lastModified;
        // A non-positive max age accepts a playlist of any age
        if(maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
          playlist = playlistLoader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
        else setStatus(PlaylistStatus.STALE);
      }
      
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    
    return playlist;
  }
  
  /**
   * Falls back to UNKNOWN when no status was ever committed; valueOf throws
   * IllegalArgumentException for a stored string that names no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = context.getSharedPreferences("com.melrevik.abdolhahahami.Audio93692.PlaylistManager", Context.MODE_PRIVATE);
    if(prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING, as does an
   * IOException from the save; only a completed save sends PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist playlist, String playlistFilename) {
    boolean saved = false;
    
    if(playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
      setStatus(PlaylistStatus.SAVING);
      // Storing this loader in the field is what onDestroy relies on to leave a save running while
      // the status is SAVING.
      playlistLoader = new PlaylistLoader(playlist);
      if(playlistLoader != null) try {
        playlistLoader.save(this, playlistFilename);
        setStatus(PlaylistStatus.SAVED);
        Intent saved_intent = new Intent();
        saved_intent.setAction("com.melrevik.abdolhahahami.Audio93692.PlaylistManager.broadcast.PLAYLIST_SAVED");
        saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
        saved_intent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME", playlistFilename);
        sendBroadcast(saved_intent);
        saved = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
    if(!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFilename, null);
    }
  }
  
  /**
   * The field is set first so code on this thread sees the new status at once; commit writes
   * synchronously, so readStatus sees the value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = this.getSharedPreferences("com.melrevik.abdolhahahami.Audio93692.PlaylistManager", Context.MODE_PRIVATE);
    if(prefs != null) {
      Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the current status as the error kind, so callers must call setStatus before this; the
   * filename and playlist id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent error_intent = new Intent();
    error_intent.setAction("com.melrevik.abdolhahahami.Audio93692.PlaylistManager.broadcast.ERROR");
    error_intent.addCategory(Intent.CATEGORY_DEFAULT);
    error_intent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.STATUS", status.name());
    if(filename != null) {
      error_intent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME", filename);
    }
    if(playlistId != null) {
      error_intent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(error_intent);
  }
  
  /**
   * These helpers read the committed status rather than the field, so they answer without a
   * reference to the running service.
   */
  static boolean isExpanding(ContextWrapper context) {
    return(readStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING the loader is not marked cancelled, so a save in progress is let
    // finish; an expander is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if(playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
        playlistLoader.cancelMode = LoaderState.CANCELLED;
    }
    if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
      playlistExpander.cancel();
    super.onDestroy();
  }

  // This method is executed on a background worker thread.
  @Override
  protected void onHandleIntent(Intent intent) {
    // Intents arrive here one at a time, so a LOAD, EXPAND and SAVE never run at once within the
    // service.
    if(intent != null) {
      final String action = intent.getAction();
      if ("com.melrevik.abdolhahahami.Audio93692.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String playlistFilename = intent.getStringExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME");
        // A missing max age defaults to one day; zero or less turns the age check off in
        // loadPlaylist.
        final long maxAgeMillisecs = intent.getLongExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        
        // A null or empty filename fails at once with ERROR_LOADING, and the error broadcast then
        // carries no filename.
        if(playlistFilename != null && !"".equals(playlistFilename)) {
          Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
          
          // A loader or expander cancelled at this point is reported as cancelled, even if a
          // playlist came back.
          if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFilename, null);
          }
          else if(playlist == null) {
            Intent failedIntent = new Intent();
            failedIntent.setAction("com.melrevik.abdolhahahami.Audio93692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sends whichever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            failedIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.STATUS", status.name());
            failedIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME", playlistFilename);
            sendBroadcast(failedIntent);
          }
          else if(playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.melrevik.abdolhahahami.Audio93692.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            loadedIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME", playlistFilename);
            sendBroadcast(loadedIntent);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
        }
      } 
      else if ("com.melrevik.abdolhahahami.Audio93692.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        Playlist playlist = null;
        // Taken once so the whole expansion works on one playlist even if setCurrentPlaylist is
        // called meanwhile.
        Playlist loadedPlaylist = currentPlaylist;
        String playlistId = null;
        
        if(loadedPlaylist != null) {
          playlistId = loadedPlaylist.id;
          
          // All four ids are required: a missing one stays 0, and getStringArray throws
          // Resources.NotFoundException for that id.
          final int filesResId = intent.getIntExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          
          String playlistFilename = intent.getStringExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME");
          // Only an empty filename disables saving here; a null filename still reads the flag, and
          // savePlaylist then ends in ERROR_SAVING.
          boolean saveAfterExpanding = "".equals(playlistFilename) ? 
              false : intent.getBooleanExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          
          // A CANCEL that arrived before this point skips building and reports the loaded
          // playlist's id.
          if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
          } else 
          if(loadedPlaylist != null) {
            Resources res = getResources();
            if(res != null) {
              playlistExpander = new PlaylistExpander(this, loadedPlaylist.id, loadedPlaylist.title);
              if(playlistExpander != null) {
                String[] fileNames = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                // The metadata of the loaded playlist is passed on so the rebuilt playlist keeps
                // it alongside the new tracks.
                playlistExpander.modified = loadedPlaylist.modified;
                playlistExpander.url = loadedPlaylist.url;
                playlistExpander.type = loadedPlaylist.type;
                playlistExpander.extraInfo = loadedPlaylist.extraInfo;
                playlist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // An expander found cancelled after building is reported as cancelled and discards the
          // built playlist. A cancel already reported above is not reported again.
          if(status != PlaylistStatus.CANCELLED_EXPANDING && playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if(playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if(playlist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.melrevik.abdolhahahami.Audio93692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              expandedIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(expandedIntent);
            }
            
            // The save runs after the EXPANDED broadcast, so listeners get PLAYLIST_EXPANDED
            // before PLAYLIST_SAVED or the saving error.
            if(saveAfterExpanding) savePlaylist(playlist, playlistFilename);
          } 
          else if(status != PlaylistStatus.CANCELLED_EXPANDING) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          // EXPAND with no loaded playlist fails with neither a filename nor a playlist id in the
          // broadcast.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.melrevik.abdolhahahami.Audio93692.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.melrevik.abdolhahahami.Audio93692.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches the
    // job already running instead of waiting behind it; the queued CANCEL then does nothing in
    // onHandleIntent.
    if(intent != null && "com.melrevik.abdolhahahami.Audio93692.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if(playlistLoader != null) playlistLoader.cancelMode = LoaderState.CANCELLED;
      if(playlistExpander != null) playlistExpander.cancel();
      // stopSelf without a start id stops the service even while other requests are still queued.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
