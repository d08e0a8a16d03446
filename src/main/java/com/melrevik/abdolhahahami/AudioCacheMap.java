package com.melrevik.abdolhahahami;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache kept in memory: items by key (the track's URL). A setter called for a key the map does
 * not hold adds the item first. It is handed to the saver and back from the loader as a Parcelable;
 * the listener is not part of it. The screens' cache check calls it from a background thread, so
 * the item methods are synchronized.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * Shared empty map; AudioCacheService never attaches a listener to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Holds at most one CacheItem per key, because addItem reuses an existing entry.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Not written to the index file or the parcel. A map built by readFrom or CREATOR starts with
     * no listener.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * True for any entry, even one not yet downloaded. isCached also needs the downloaded flag.
     */
    @Override
    public final synchronized boolean containsItem(final String itemKey) {
        return items.containsKey(itemKey);
    }

    @Override
    public final synchronized boolean isCached(final String itemKey) {
        final CacheItem item = items.get(itemKey);
        return item != null && item.downloaded;
    }

    @Override
    public final synchronized CacheState getStatus(final String itemKey) {
        final CacheItem item = items.get(itemKey);
        // An unknown key reads as NONE and is not added.
        return item != null ? item.state : CacheState.NONE;
    }

    @Override
    public final synchronized String getFilePath(final String itemKey) {
        final CacheItem item = items.get(itemKey);
        // An unknown key gives an empty path, so getFileName then returns an empty name.
        return item != null ? item.filePath : "";
    }

    @Override
    public final String getFileName(final String itemKey) {
        return new File(getFilePath(itemKey)).getName();
    }

    /**
     * The app's own directory on external storage, which needs no storage permission.
     */
    @Override
    public final String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.melrevik.abdolhahahami/cache").getPath();
    }

    @Override
    public final synchronized CacheItem getItem(final String itemKey) {
        final CacheItem item = items.get(itemKey);
        // An unknown key is not added; CacheItem.empty() is returned instead.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The URL's last path segment, prefixed with the URL's hash so two URLs that end in the same
     * name get different files.
     */
    @Override
    public final String createFilePath(final String urlPath) {
        final String name = Uri.parse(urlPath).getLastPathSegment();
        // A negative hash prints as eight hex digits with no sign. A URL with no path segment gets
        // the name "audio".
        return new File(getCacheDirectory(), Integer.toHexString(urlPath.hashCode()) + "_" + (name != null ? name : "audio")).getPath();
    }

    /**
     * Callers hold the lock, or own a map not yet shared (readFrom, CREATOR).
     */
    private CacheItem addItem(final String itemKey) {
        CacheItem item = items.get(itemKey);
        if (item == null) {
            item = new CacheItem();
            items.put(itemKey, item);
        }
        return item;
    }

    /**
     * Only status changes notify the listener. Completion, path and size changes do not.
     */
    @Override
    public final synchronized void setItemCompleted(final String itemKey, final boolean isCompleted) {
        addItem(itemKey).downloaded = isCompleted;
    }

    @Override
    public final synchronized void setItemPath(final String itemKey, final String filePath) {
        addItem(itemKey).filePath = filePath;
    }

    @Override
    public final void setItemStatus(final String itemKey, final CacheState status) {
        synchronized (this) {
            addItem(itemKey).state = status;
        }
        // The listener runs after the lock is released, so it never holds this map's monitor.
        notifyListener(itemKey, status);
    }

    @Override
    public final synchronized void setItemSize(final String itemKey, final int size) {
        addItem(itemKey).size = size;
    }

    @Override
    public final void setItemSizeAndStatus(final String key, final int size, final CacheState status) {
        // Size and state change under one lock, so no reader sees the new size with the old state.
        synchronized (this) {
            final CacheItem item = addItem(key);
            item.size = size;
            item.state = status;
        }
        notifyListener(key, status);
    }

    @Override
    public final void setListener(final StatusListener listener) {
        this.listener = listener;
    }

    private void notifyListener(final String itemKey, final CacheState status) {
        // Copied to a local, so a concurrent setListener(null) between the check and the call
        // cannot cause a NullPointerException.
        final StatusListener statusListener = listener;
        if (statusListener != null) {
            statusListener.onStatusChanged(itemKey, status);
        }
    }

    /**
     * The index file as AudioCacheSaver writes it: the item count, then per item its key, path,
     * state name, completed flag and size.
     */
    final synchronized void writeTo(final DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            // writeUTF throws for a key or path longer than 65535 encoded bytes.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            // Stored by name. Renaming or removing a CacheState constant makes readFrom throw
            // IllegalArgumentException, which the loader reports as ERROR.
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.size);
        }
    }

    /**
     * Reads fields in exactly the order writeTo writes them. A duplicate key reuses its entry and
     * keeps the last values. A truncated file ends in EOFException.
     */
    static AudioCacheMap readFrom(final DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            final CacheItem item = map.addItem(in.readUTF());
            item.filePath = in.readUTF();
            item.state = CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.size = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(final Parcel out, final int flags) {
        // Same field order as createFromParcel reads. The completed flag travels as 1 or 0.
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            out.writeString(item.state.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.size);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            final int count = in.readInt();
            for (int i = 0; i < count; i++) {
                final CacheItem item = map.addItem(in.readString());
                item.filePath = in.readString();
                item.state = CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.size = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
