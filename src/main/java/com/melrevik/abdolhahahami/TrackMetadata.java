package com.melrevik.abdolhahahami;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A tag the file lacks is null.
 */
public class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the four tags from a retriever whose data source is set; null when none is present.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        // extractMetadata gives null for a tag the file lacks.
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A file with no tags gives null rather than an object of four nulls, so callers check one
        // value.
        if (metadata.title == null && metadata.artist == null && metadata.album == null && metadata.year == null) {
            return null;
        }
        return metadata;
    }
}
