package com.melrevik.abdolhahahami;

/**
 * The download cache as AudioCacheService and the screens see it: one entry per item key (the
 * track's URL), holding its local file path, state, completed flag and stored size.
 */
public interface AudioCacheStore extends CacheStates {

    /**
     * Told of every state set on an item, with the item's key.
     */
    interface StatusListener {
        void onStatusChanged(String itemKey, CacheState status);
    }

    boolean containsItem(String itemKey);

    /**
     * True when the item exists and its download completed.
     */
    boolean isCached(String itemKey);

    CacheState getStatus(String itemKey);

    String getFilePath(String itemKey);

    String getFileName(String itemKey);

    String getCacheDirectory();

    CacheItem getItem(String itemKey);

    /**
     * The path in the cache directory that a download of this URL is written to.
     */
    String createFilePath(String urlPath);

    void setItemCompleted(String itemKey, boolean isCompleted);

    void setItemPath(String itemKey, String filePath);

    void setItemStatus(String itemKey, CacheState status);

    void setItemSize(String itemKey, int size);

    void setItemSizeAndStatus(String key, int size, CacheState status);

    void setListener(StatusListener listener);
}
