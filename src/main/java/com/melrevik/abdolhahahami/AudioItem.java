/*
 * AudioItem holds one playlist track: its address, texts and kind. It sorts the uri into web link,
 * asset or other, decides whether the track can be cached, and treats two items as the same track
 * when their uris match. It is written to a Parcel and read back field by field in one fixed
 * order.
 */
package com.melrevik.abdolhahahami;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist folder, an absolute
 * file path, or a web address.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of entry, read from a screen's track types array ("audio", "stream", "playlist").
     */
    public enum TrackType {
        AUDIO, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public static TrackType fromString(String value) {
            if (value != null) {
                for (TrackType type : values()) {
                    // Case and surrounding spaces are ignored, so " Stream " gives STREAM.
                    if (type.name().equalsIgnoreCase(value.trim()))
                        return type;
                }
            }
            // Null or unknown text falls back to AUDIO.
            return AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        // Any non-empty uri that is not a web link, absolute path, file: or content: uri counts as
        // an asset, e.g. "a.mp3".
        return uri != null && uri.length() > 0 && !isWebLink() && !uri.startsWith("/")
                && !uri.startsWith("file:") && !uri.startsWith("content:");
    }

    /**
     * Only remote files can be downloaded into the cache; live streams never end.
     */
    public boolean isCacheable() {
        return isWebLink() && !type.isLiveStream();
    }

    public boolean isSameAs(AudioItem other) {
        // Only the uri counts; titles and type are ignored, and a null uri matches nothing.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must not be null here, since name() is called on it.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads take uri, title and
            // description in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf needs the exact name that name() wrote.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
