package com.melrevik.abdolhahahami;

import android.os.Environment;

/**
 * The cache options. The app has no settings screen, so they are fixed: caching is on whenever
 * external storage is mounted, and queued items are downloaded in the background.
 */
public class CacheSettings {

    /**
     * The cache directory lives on external storage, so downloads and deletes need it mounted.
     */
    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and is
        // treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCachingEnabled() {
        // So caching switches off whenever the storage is unmounted.
        return isStorageAvailable();
    }

    /**
     * An item is only QUEUED because a download of it was asked for, so a queued item that did
     * not start is started by the screens' cache check.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
