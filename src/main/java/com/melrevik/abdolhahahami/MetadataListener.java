package com.melrevik.abdolhahahami;

/**
 * Receives the tags of an asset or remote file.
 */
public interface MetadataListener {
    /**
     * metadata is null when the file could not be read or holds none of the four tags.
     */
    void onMetadata(TrackMetadata metadata);
}
