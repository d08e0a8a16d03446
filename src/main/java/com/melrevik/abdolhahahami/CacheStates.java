package com.melrevik.abdolhahahami;

/**
 * Holds the one CacheState type. AudioCacheStore extends this interface and CacheItem implements
 * it, so the enum is reachable as CacheState inside the store and its service and as
 * CacheItem.CacheState in the screens.
 */
public interface CacheStates {
    /**
     * Nested in an interface, the enum is implicitly public and static.
     */
    enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }
}
