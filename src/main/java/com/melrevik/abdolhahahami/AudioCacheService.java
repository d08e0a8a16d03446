/*
 * Keeps an audio download cache, keyed by URL, inside an Android service and drives three helper
 * services through intents: FileDownloader for downloads, AudioCacheSaver for writing the cache to
 * a file, and AudioCacheLoader for reading it back. Each helper reports its outcome by broadcast
 * to one of three inner receivers registered in onCreate. Those receivers update the map and send
 * app-level AudioCache broadcasts. Store queries and setters are passed to the current map. A
 * listener installed on each map turns its status changes into a STATUS_CHANGE broadcast and then
 * forwards them to an optional external listener. requestLoad saves the current cache before
 * loading another, so save and load state is tracked by pending file names.
 */
package com.melrevik.abdolhahahami;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by delegating to the cache field. Every delegating method checks for
 * a null map, which is the state after onDestroy, and then returns a neutral value: false,
 * CacheState.NONE, an empty string or CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * A non-null receiver field means that receiver is registered; onDestroy unregisters each one
     * and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * External listener set through setListener; it is called after the STATUS_CHANGE broadcast
     * for every status change of the current map.
     */
    private StatusListener listener;

    private boolean isSaving;
    private boolean isLoading;
    /**
     * Name of the save in flight, empty when idle; saver results for any other name are ignored,
     * and a second request for the same name is dropped while it is pending.
     */
    private String pendingSaveName;
    /**
     * Name of the load in flight, empty when idle; loader results for any other name are ignored.
     */
    private String pendingLoadName;
    /**
     * File the current map was last loaded from, set only when a LOADED result matches; empty
     * means nothing was loaded, so requestLoad loads at once and onDestroy skips its save.
     */
    private String cacheFileName = "";
    /**
     * Load deferred by requestLoad until the save of cacheFileName reports SAVED, CANCELLED or
     * ERROR.
     */
    private String queuedLoadName = "";
    private final Handler handler = new Handler();
    
    /**
     * Starts as a fresh map, is replaced wholesale by the map in each matching LOADED broadcast,
     * and is set to null in onDestroy.
     */
    private AudioCacheStore cache = new AudioCacheMap();

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a ServiceBinder built around this instance, so they can reach the
        // public store, download and delete methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onCreate() {
        // Replaces a null map or the shared AudioCacheMap.EMPTY instance, so the listener below is
        // never installed on that shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change of the map goes out as a STATUS_CHANGE broadcast first, then to the
        // external listener if one is set.
        cache.setListener(new AudioCacheStore.StatusListener() {
            @Override
            public final void onStatusChanged(String itemKey, CacheState status) {
                broadcastStatusChange(itemKey, status);
                if (listener != null) {
                    listener.onStatusChanged(itemKey, status);
                }
            }
        });
        if (downloaderReceiver == null) {
            final IntentFilter downloadedFilter = new IntentFilter("com.melrevik.abdolhahahami.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.melrevik.abdolhahahami.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.melrevik.abdolhahahami.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.melrevik.abdolhahahami.FileDownloader.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets broadcasts that carry that category match; an intent
            // whose category is not listed in the filter would not be delivered.
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerInternalReceiver(downloaderReceiver, downloadedFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter savedFilter = new IntentFilter("com.melrevik.abdolhahahami.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.melrevik.abdolhahahami.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.melrevik.abdolhahahami.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerInternalReceiver(saverReceiver, savedFilter);
                // Registering the saver receiver also resets the save state, so no stale pending
                // name can block or filter the first save.
                isSaving = false;
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter loadedFilter = new IntentFilter("com.melrevik.abdolhahahami.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.melrevik.abdolhahahami.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.melrevik.abdolhahahami.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerInternalReceiver(loaderReceiver, loadedFilter);
                // Same reset for the load state when the loader receiver is registered.
                isLoading = false;
                pendingLoadName = "";
            }
        }
    }
    
    /**
     * From API 33 (TIRAMISU) the registration passes RECEIVER_NOT_EXPORTED, so broadcasts from
     * other apps are not delivered to these receivers; older versions use the two-argument form.
     */
    private void registerInternalReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Dispatches on the intent action. START and SET_ITEM only make sure the service is
        // running, while the other actions read their extras and call the matching method.
        final String action = intent.getAction();
        if (action.equals("com.melrevik.abdolhahahami.AudioCache.action.START")) {
            
            // Do nothing.
            
        } else if (action.equals("com.melrevik.abdolhahahami.AudioCache.action.SAVE_CACHE")) {
            final String fileName = intent.getStringExtra("com.melrevik.abdolhahahami.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to
            // "com.melrevik.abdolhahahami_cache.dat"; the same default is used for LOAD_CACHE
            // below.
            saveCache(fileName == null || fileName.length() == 0 ? "com.melrevik.abdolhahahami_cache.dat" : fileName);
        } else if (action.equals("com.melrevik.abdolhahahami.AudioCache.action.LOAD_CACHE")) {
            final String fileName = intent.getStringExtra("com.melrevik.abdolhahahami.extra.FILENAME");
            loadCache(fileName == null || fileName.length() == 0 ? "com.melrevik.abdolhahahami_cache.dat" : fileName);
        } else if (action.equals("com.melrevik.abdolhahahami.AudioCache.action.SET_ITEM")) {
            
            // Do nothing.
            
        } else if (action.equals("com.melrevik.abdolhahahami.AudioCache.action.DOWNLOAD")) {
            final String urlPath = intent.getStringExtra("com.melrevik.abdolhahahami.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when the extras are absent.
            final boolean overwrite = intent.getBooleanExtra("com.melrevik.abdolhahahami.extra.OVERWRITE", false);
            final boolean autoplay =  intent.getBooleanExtra("com.melrevik.abdolhahahami.extra.AUTOPLAY", false);
            download(urlPath, overwrite, autoplay);
        } else if (action.equals("com.melrevik.abdolhahahami.AudioCache.action.DELETE")) {
            final String urlPath = intent.getStringExtra("com.melrevik.abdolhahahami.extra.FROM_URI");
            deleteItem(urlPath);
        }
        // START_NOT_STICKY means Android will not recreate the service to redeliver intents after
        // it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results from helpers still running after this point
        // never reach this service.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            // Clearing pendingSaveName here means the final save below is not dropped as a
            // duplicate, even if a save of the same file was still in flight.
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            pendingLoadName = "";
        }
        // Writes the map back to the file it was loaded from; with an empty cacheFileName,
        // saveCache does nothing. This must happen before cache is set to null, because saveCache
        // requires a map.
        saveCache(cacheFileName);
        if (cache != null) {
            // Detaches the forwarding listener before the reference is dropped.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public final boolean containsItem(final String itemKey) {
        return cache != null ? cache.containsItem(itemKey) : false;
    }

    @Override
    public final boolean isCached(final String itemKey) {
        return cache != null ? cache.isCached(itemKey) : false;
    }

    @Override
    public final CacheState getStatus(final String itemKey) {
        return cache != null ? cache.getStatus(itemKey) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(final String itemKey) {
        return cache != null ? cache.getFilePath(itemKey) : "";
    }

    @Override
    public final String getFileName(final String itemKey) {
        return cache != null ? cache.getFileName(itemKey) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final CacheItem getItem(final String itemKey) {
        return cache != null ? cache.getItem(itemKey) : CacheItem.empty();
    }

    @Override
    public final String createFilePath(final String urlPath) {
        // Computes a local path for the URL without storing it; download stores the result with
        // setItemPath.
        return cache != null ? cache.createFilePath(urlPath) : "";
    }

    @Override
    public final void setItemCompleted(final String itemKey, final boolean isCompleted) {
        if (cache != null) {
            cache.setItemCompleted(itemKey, isCompleted);
        }
    }

    @Override
    public final void setItemPath(final String itemKey, final String filePath) {
        if (cache != null) {
            cache.setItemPath(itemKey, filePath);
        }
    }

    @Override
    public final void setItemStatus(final String itemKey, final CacheState status) {
        if (cache != null) {
            cache.setItemStatus(itemKey, status);
        }
    }

    @Override
    public final void setItemSize(final String itemKey, final int size) {
        if (cache != null) {
            cache.setItemSize(itemKey, size);
        }
    }

    @Override
    public final void setItemSizeAndStatus(final String key, final int size, final CacheState status) {
        if (cache != null) {
            cache.setItemSizeAndStatus(key, size, status);
        }
    }

    @Override
    public final void setListener(final AudioCacheStore.StatusListener listener) {
        // Replaces only the external listener; the map keeps the service's own forwarding
        // listener, so broadcasts continue whether or not a client listens.
        this.listener = listener;
    }

    private void saveCache(final String fileName) {
        // A save starts only for a non-empty name while a map exists, and only if that name is not
        // already pending. A request for a different name while one is pending replaces
        // pendingSaveName, so the earlier save's result is then ignored.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(pendingSaveName)) {
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is cast to AudioCacheMap to travel in the intent; a store of any other
            // implementing type would throw ClassCastException here.
            saverIntent.putExtra("com.melrevik.abdolhahahami.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saverIntent.putExtra("com.melrevik.abdolhahahami.extra.FILENAME", fileName);
    
            isSaving = true;
            pendingSaveName = fileName;
            startService(saverIntent);
        }
    }

    /**
     * Uses the same guard as saveCache, keyed on pendingLoadName; the result arrives at
     * AudioCacheLoaderReceiver.
     */
    final void loadCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(pendingLoadName)) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.melrevik.abdolhahahami.extra.FILENAME", fileName);
    
            isLoading = true;
            pendingLoadName = fileName;
            startService(loaderIntent);
            // If this load is the queued one, the queue is cleared so the saver receiver does not
            // start it a second time.
            if (fileName.equals(queuedLoadName)) {
                queuedLoadName = "";
            }
        }
    }

    /**
     * Chooses between loading now and saving first. Example: with cacheFileName "a.dat",
     * requestLoad("b.dat") queues "b.dat" and saves "a.dat"; when the saver reports SAVED,
     * CANCELLED or ERROR for "a.dat", the receiver calls loadCache("b.dat"). A request for "a.dat"
     * itself only clears the queue and loads nothing.
     */
    public final void requestLoad(final String fileName) {
        if (fileName.length() > 0) {
            if (cacheFileName == null || cacheFileName.length() == 0) {
                loadCache(fileName);
            } else {
                if (!fileName.equals(cacheFileName)) {
                    queuedLoadName = fileName;
                    saveCache(cacheFileName);
                } else {
                    queuedLoadName = "";
                }
            }
        }
    }

    /**
     * Returns false with no map, an empty URL or unavailable storage. It returns true both when
     * the file is already cached and when a download is started; the download's result arrives
     * later through FileDownloaderReceiver.
     */
    public final boolean download(final String urlPath, final boolean overwrite, final boolean autoplay) {
        if (cache == null || urlPath == null || urlPath.length() <= 0) {
            return false;
        }
        // overwrite only decides whether this cache check runs. An item marked cached whose file
        // has vanished falls through and is downloaded again.
        if (!overwrite && isCached(urlPath)) {
            final String filePath = getFilePath(urlPath);
            final File fileObject = new File(filePath);
            if (fileObject.exists()) {
                // Resetting the status to READY notifies listeners; ALREADY_IN_CACHE then carries
                // the URL, local path and autoplay flag, so callers can act on it like a finished
                // download.
                setItemStatus(urlPath, CacheState.READY);
    
                final Intent doneIntent = new Intent();
                doneIntent.setAction("com.melrevik.abdolhahahami.AudioCache.broadcast.ALREADY_IN_CACHE");
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                doneIntent.putExtra("com.melrevik.abdolhahahami.extra.FROM_URI", urlPath);
                doneIntent.putExtra("com.melrevik.abdolhahahami.extra.TO_PATH", filePath);
                doneIntent.putExtra("com.melrevik.abdolhahahami.extra.AUTOPLAY", autoplay);
                sendBroadcast(doneIntent);
                return true;
            }
        }
        if (!CacheSettings.isStorageAvailable()) {
            return false;
        }
        // QUEUED is set before the helper starts; the helper's DOWNLOADING broadcast later moves
        // the item to DOWNLOADING.
        setItemStatus(urlPath, CacheState.QUEUED);
    
        final File downloadDirectory = new File(cache.getCacheDirectory());
        // The result of mkdirs is not checked; it returns false when the directory already exists,
        // which is the usual case after the first download.
        downloadDirectory.mkdirs();

        final String filePath = cache.createFilePath(urlPath);
        // The path is stored in the map first, so TO_PATH below reads back the same value that
        // later getFilePath calls return.
        cache.setItemPath(urlPath, filePath);

        final Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
        fileDownloaderIntent.putExtra("com.melrevik.abdolhahahami.extra.FROM_URI", urlPath);
        fileDownloaderIntent.putExtra("com.melrevik.abdolhahahami.extra.TO_PATH", cache.getFilePath(urlPath));

        // The downloader is asked for audio content, and text/html is listed as unacceptable; how
        // FileDownloader applies the two is decided there.
        fileDownloaderIntent.putExtra("com.melrevik.abdolhahahami.extra.ACCEPT_HEADER", "audio/*");

        fileDownloaderIntent.putExtra("com.melrevik.abdolhahahami.extra.AUTOPLAY", autoplay);
        fileDownloaderIntent.putExtra("com.melrevik.abdolhahahami.extra.OVERWRITE", false);

        final ArrayList<String> types = new ArrayList<>();
        types.add("text/html");
        fileDownloaderIntent.putStringArrayListExtra("com.melrevik.abdolhahahami.extra.UNACCEPTABLE_MIME_TYPES", types);

        startService(fileDownloaderIntent);
        return true;
    }

    public final void cancelDownload(final String urlPath) {
        if (cache != null && urlPath != null && urlPath.length() > 0) {
            // Only an item in DOWNLOADING gets a CANCEL intent addressed to FileDownloader by URL;
            // its CANCELLED broadcast then sets the status through FileDownloaderReceiver.
            final CacheState status = cache.getStatus(urlPath);
            if (status == CacheState.QUEUED) {
            } else if (status == CacheState.DOWNLOADING) {
                final Intent cancelIntent = new Intent("com.melrevik.abdolhahahami.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.melrevik.abdolhahahami.extra.FROM_URI", urlPath);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false with no map, an empty URL, unavailable storage or an item not cached.
     * Otherwise it returns true at once, even though the file is deleted in the background; the
     * outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String urlPath) {
        if (cache == null || urlPath == null || urlPath.length() <= 0) {
            return false;
        }
        if (!CacheSettings.isStorageAvailable() || !isCached(urlPath)) {
            return false;
        }
        final String localPath = cache.getFilePath(urlPath);
        // A cached item with no stored path counts as deleted, and nothing in the map changes.
        if (localPath == null || localPath.length() <= 0) {
            return true;
        }
        if (new File(localPath).exists()) {
            final FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onComplete(final boolean isSuccessful) {
                    if (isSuccessful) {
                        // On success the item loses its completed mark and goes back to READY,
                        // which notifies listeners before the DELETED broadcast.
                        setItemCompleted(urlPath, false);
                        setItemStatus(urlPath, CacheState.READY);
                        broadcastDelete(urlPath, localPath);
                    } else {
                        // The error text comes from the unable_to_delete_file string resource,
                        // formatted with the local path.
                        final String errorMessage = getString(R.string.unable_to_delete_file,
                                new Object[] {
                                    localPath
                                }
                        );
                        broadcastError(urlPath, errorMessage);
                    }
                }
            });
            fileDeleteTask.execute(new String[] { localPath });
        } else {
            // When the file is already gone, the item is reset synchronously and no DELETED
            // broadcast is sent; listeners still see the READY change.
            cache.setItemCompleted(urlPath, false);
            cache.setItemStatus(urlPath, CacheState.READY);
        }
        return true;
    }

    /**
     * The status is sent as its enum name, for example "DOWNLOADED", under STATUS and the item key
     * under FILE; receivers need CacheState.valueOf to get the enum back.
     */
    final void broadcastStatusChange(final String filePath, final CacheState status) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.melrevik.abdolhahahami.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.melrevik.abdolhahahami.extra.STATUS", status.name());
        statusIntent.putExtra("com.melrevik.abdolhahahami.extra.FILE", filePath);
        sendBroadcast(statusIntent);
    }
    
    /**
     * Generic error without a message and with an empty FILE. It is used for saver and loader
     * errors and for download errors that carry no message.
     */
    final void broadcastError() {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.melrevik.abdolhahahami.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.melrevik.abdolhahahami.extra.FILE", "");
        sendBroadcast(errorIntent);
    }

    /**
     * Error tied to one URL, with a message that receivers can show.
     */
    private void broadcastError(final String urlPath, final String errorMessage) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.melrevik.abdolhahahami.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.melrevik.abdolhahahami.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.melrevik.abdolhahahami.extra.FILE", urlPath);
        sendBroadcast(errorIntent);
    }
    
    /**
     * Used for cancelled saves and loads; FILENAME is the cache file, not a URL.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.melrevik.abdolhahahami.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.melrevik.abdolhahahami.extra.FILENAME", fileName);
        sendBroadcast(cancelledIntent);
    }

    /**
     * Sent only after a successful background delete, with both the URL and the path that was
     * removed.
     */
    private void broadcastDelete(final String urlPath, final String localPath) {
        final Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.melrevik.abdolhahahami.AudioCache.broadcast.DELETED");
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deleteIntent.putExtra("com.melrevik.abdolhahahami.extra.FROM_URI", urlPath);
        deleteIntent.putExtra("com.melrevik.abdolhahahami.extra.TO_PATH", localPath);
        sendBroadcast(deleteIntent);
    }

    /**
     * Turns downloader broadcasts into status changes, but only for URLs already in the map, so
     * results for items the current map does not know (for example after a load replaced it) are
     * dropped. The progress check is a separate if, and the actions are distinct, so at most one
     * branch runs per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent downloadIntent) {
            final String action = downloadIntent.getAction();
            String urlPath;
            
            /*
             * Download in progress
             */
            
            if ("com.melrevik.abdolhahahami.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                urlPath = downloadIntent.getStringExtra("com.melrevik.abdolhahahami.extra.FROM_URI");
                if (urlPath != null && urlPath.length() > 0 && cache.containsItem(urlPath)) {
                    final String filePath = downloadIntent.getStringExtra("com.melrevik.abdolhahahami.extra.TO_PATH");
                    // Moves the item from QUEUED to DOWNLOADING, which reaches listeners, and then
                    // relays the progress broadcast with the target path.
                    cache.setItemStatus(urlPath, CacheState.DOWNLOADING);
                    broadcastDownloading(urlPath, filePath);
                }
            }
            
            /*
             * Download complete
             */
            
            if ("com.melrevik.abdolhahahami.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                urlPath = downloadIntent.getStringExtra("com.melrevik.abdolhahahami.extra.FROM_URI");
                if (urlPath != null && urlPath.length() > 0 && cache.containsItem(urlPath)) {
                    final String filePath = downloadIntent.getStringExtra("com.melrevik.abdolhahahami.extra.TO_PATH");
                    // The completed mark is set before the status change, so listeners reacting to
                    // DOWNLOADED already find the item marked completed.
                    cache.setItemCompleted(urlPath, true);
                    cache.setItemStatus(urlPath, CacheState.DOWNLOADED);
                    final boolean autoplay = downloadIntent.getBooleanExtra("com.melrevik.abdolhahahami.extra.AUTOPLAY", false);
                    broadcastDownloaded(urlPath, filePath, autoplay);
                }
            } else if ("com.melrevik.abdolhahahami.FileDownloader.broadcast.CANCELLED".equals(action)) {
                urlPath = downloadIntent.getStringExtra("com.melrevik.abdolhahahami.extra.FROM_URI");
                if (urlPath != null && urlPath.length() > 0 && cache.containsItem(urlPath)) {
                    // A cancellation only changes the status; apps learn of it from the
                    // STATUS_CHANGE broadcast sent by the map listener.
                    cache.setItemStatus(urlPath, CacheState.CANCELLED);
                }
            } else if ("com.melrevik.abdolhahahami.FileDownloader.broadcast.ERROR".equals(action)) {
                urlPath = downloadIntent.getStringExtra("com.melrevik.abdolhahahami.extra.FROM_URI");
                if (urlPath != null && urlPath.length() > 0 && cache.containsItem(urlPath)) {
                    cache.setItemStatus(urlPath, CacheState.ERROR);
                    final String errorMessage = downloadIntent.getStringExtra("com.melrevik.abdolhahahami.extra.ERROR_MESSAGE");
                    // A non-empty helper message selects the broadcast carrying the URL and text;
                    // otherwise the generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(urlPath, errorMessage);
                    } else {
                        broadcastError();
                    }
                }
            }
        }

        private void broadcastDownloading(final String urlPath, final String filePath) {
            final Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.melrevik.abdolhahahami.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.melrevik.abdolhahahami.extra.FROM_URI", urlPath);
            downloadingIntent.putExtra("com.melrevik.abdolhahahami.extra.TO_PATH", filePath);
            sendBroadcast(downloadingIntent);
        }

        private void broadcastDownloaded(final String urlPath, final String filePath, final boolean autoplay) {
            final Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.melrevik.abdolhahahami.AudioCache.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadedIntent.putExtra("com.melrevik.abdolhahahami.extra.FROM_URI", urlPath);
            downloadedIntent.putExtra("com.melrevik.abdolhahahami.extra.TO_PATH", filePath);
            downloadedIntent.putExtra("com.melrevik.abdolhahahami.extra.AUTOPLAY", autoplay);
            sendBroadcast(downloadedIntent);
        }
    }

    /**
     * Ends a save when the result's file name matches pendingSaveName, and ignores results for
     * older names. All three outcomes clear the save state and start any queued load, so
     * requestLoad proceeds even when the save failed or was cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent saveIntent) {
            final String action = saveIntent.getAction();
            final String fileName;
            if ("com.melrevik.abdolhahahami.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = saveIntent.getStringExtra("com.melrevik.abdolhahahami.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {

                    // The app broadcast goes out before the state is cleared.
                    broadcastSave(fileName);
                    
                    isSaving = false;
                    pendingSaveName = "";
                    // loadCache already clears the queue when it starts this name; the reset after
                    // it also clears the queue when loadCache skips a name that is already
                    // loading.
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.melrevik.abdolhahahami.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = saveIntent.getStringExtra("com.melrevik.abdolhahahami.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    
                    broadcastCancelled(fileName);
                    
                    isSaving = false;
                    pendingSaveName = "";

                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.melrevik.abdolhahahami.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = saveIntent.getStringExtra("com.melrevik.abdolhahahami.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {

                    // A save error carries no file name, so the generic error broadcast is used.
                    broadcastError();

                    isSaving = false;
                    pendingSaveName = "";

                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }

        private void broadcastSave(String fileName) {
            final Intent savedIntent = new Intent();
            savedIntent.setAction("com.melrevik.abdolhahahami.AudioCache.broadcast.SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.melrevik.abdolhahahami.extra.FILENAME", fileName);
            sendBroadcast(savedIntent);
        }
    }

    /**
     * Only a matching LOADED result changes the cache; CANCELLED and ERROR just clear the load
     * state, so the previous map and cacheFileName stay in use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent loadedIntent) {
            final String action = loadedIntent.getAction();
            final String fileName;
            if ("com.melrevik.abdolhahahami.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = loadedIntent.getStringExtra("com.melrevik.abdolhahahami.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadName)) {
                    // From now on onDestroy and requestLoad treat this file as the one backing the
                    // current map.
                    cacheFileName = fileName;
                    // The map from the intent replaces the old one wholesale, including items that
                    // were downloading; later downloader results for URLs missing from it are
                    // ignored.
                    cache = (AudioCacheMap) loadedIntent.getParcelableExtra("com.melrevik.abdolhahahami.extra.AUDIO_CACHE");
                    if (fileName.equals(queuedLoadName)) {
                        queuedLoadName = "";
                    }
                    // The loaded map is a new object without the forwarding listener from
                    // onCreate, so the same forwarding is installed here; without it, status
                    // changes would neither be broadcast nor reach the external listener.
                    cache.setListener(new AudioCacheStore.StatusListener() {
                        @Override
                        public void onStatusChanged(String filePath, CacheState status) {
                            broadcastStatusChange(filePath, status);
                            if (listener != null) {
                                listener.onStatusChanged(filePath, status);
                            }
                        }
                    });
                    
                    // Sent after the swap, so anyone querying the service in response to LOADED
                    // already sees the new map.
                    broadcastLoad(fileName);
                    
                    isLoading = false;
                    pendingLoadName = "";
                }
            } else if ("com.melrevik.abdolhahahami.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = loadedIntent.getStringExtra("com.melrevik.abdolhahahami.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadName)) {

                    // A cancelled load reports the cache file name through the shared CANCELLED
                    // broadcast used for saves as well.
                    broadcastCancelled(fileName);

                    isLoading = false;
                    pendingLoadName = "";
                }
            } else if ("com.melrevik.abdolhahahami.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = loadedIntent.getStringExtra("com.melrevik.abdolhahahami.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadName)) {
                    
                    broadcastError();
                    
                    isLoading = false;
                    pendingLoadName = "";
                }
            }
        }
    
        /**
         * Tells apps that the named cache file is now the active cache.
         */
        private void broadcastLoad(final String fileName) {
            final Intent loadBroadcastIntent = new Intent();
            loadBroadcastIntent.setAction("com.melrevik.abdolhahahami.AudioCache.broadcast.LOADED");
            loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadBroadcastIntent.putExtra("com.melrevik.abdolhahahami.extra.FILENAME", fileName);
            sendBroadcast(loadBroadcastIntent);
        }
    }
}
