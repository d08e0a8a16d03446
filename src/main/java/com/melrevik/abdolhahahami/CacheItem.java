package com.melrevik.abdolhahahami;

/**
 * One entry of the download cache. A new item has no file, state NONE and is not downloaded.
 */
public class CacheItem implements CacheStates {
    /**
     * Non-null defaults, so a fresh item's path and state can be read without null checks.
     */
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    /**
     * True once the file at filePath has been downloaded completely.
     */
    public boolean downloaded;
    /**
     * The stored size (playback position) of the item; "start over" sets it to 0.
     */
    public int size;

    /**
     * A new item each time, so a caller that changes it cannot change what others get.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
