package com.melrevik.abdolhahahami;

import android.content.Context;
import android.content.res.Resources;

import com.melrevik.abdolhahahami.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of {@link AudioItem}s with a current index and the repeat and shuffle modes a
 * screen and the audio service play it with. Two playlists with the same id are the same playlist
 * (see {@link #isSame}), even when one is a reloaded or re-expanded copy of the other.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Why the playlist moves on: the user asked for the next track (MANUAL), or the current track
     * played to its end (COMPLETED). Only a completed track is repeated under ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String title;
    /** Asset folder that relative track uris are under; empty for the assets root. */
    public String folder = "";
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /** Class name of the screen that owns the playlist. */
    public String activityClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state as last seen by a screen; not saved with the playlist. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    // Descriptive fields the playlist managers carry over from the playlist they expand.
    public String baseUrl;
    public String author;
    public String description;
    public String trackType;
    public String creator;
    public String category;
    public String language;
    public String modified;
    public String url;
    public String type;
    public String extraInfo;
    public String artwork;
    public String metadata;

    /**
     * Only setItems and fromJson fill this list; currentIndex is an index into it, so reordering
     * must move currentIndex along.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();

    /** -1 when no track is current: the list is empty, or was played to its end with repeat off. */
    private int currentIndex = -1;

    /**
     * Playlists are made only by the builders and the loader in this class.
     */
    private Playlist() {
    }

    /**
     * Whether the track arrays hold an entry that only a {@link PlaylistExpander} can turn into
     * tracks: a playlist file.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Stops at the shorter array, so a file entry without a type is never counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An empty file name does not make the list expandable.
            if (TrackType.fromString(types[i]) == TrackType.PLAYLIST && files[i].length() > 0)
                return true;
        }
        return false;
    }

    /**
     * Called by the screens before they compare their playlist with the service's. Playlists are
     * plain objects shared by reference here, so there is nothing to prepare.
     */
    public static void ensureReady() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** @return the item at index, or null if index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index that is not valid leaves no track current. */
    public void setCurrentIndex(int index) {
        // For example, with 3 tracks, setCurrentIndex(3) leaves the index at -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // False for -1 even though currentIndex can hold -1.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** Index of the first item with this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items without a uri are skipped, so indexOf(null) is always -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /** The same playlist: same id, whatever the order or the current track. */
    public boolean isSame(Playlist other) {
        // A playlist with no id is never the same as any playlist, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        // Compared item by item with isSameAs; two empty playlists have the same tracks.
        if (other == null || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    /** This very playlist object (a screen asks whether the service still holds its old list). */
    public boolean matches(Object other) {
        // Identity, not equality: a reloaded copy fails this even when isSame is true.
        return this == other;
    }

    /**
     * Put the tracks in a random order. The current track stays current and moves to the top, so
     * playing on from it reaches every other track once.
     */
    public void shuffle() {
        // For example [A, B, C] with B current may shuffle to [C, B, A] and then become [B, C, A]
        // with index 0. With no current track the order is just random and the index stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /**
     * Move to the next track. A completed track is played again under ONE_TRACK. After the last
     * track the list starts over, except with repeat OFF, where no track is current any more
     * (the player stops there). From no current track, the first one is next.
     */
    public void next(AdvanceReason reason) {
        // With 3 tracks at index 2: OFF gives -1, ALL_TRACKS gives 0, and ONE_TRACK gives 0 on
        // MANUAL but 2 on COMPLETED. From -1 the index becomes 0, since -1 + 1 is 0.
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            // The same track again.
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else {
            currentIndex = (repeatMode == RepeatMode.OFF ? -1 : 0);
        }
    }

    /**
     * Move to the previous track. Before the first track, the list goes round to the last one,
     * except with repeat OFF, where the first track stays current. From no current track (past the
     * end), the last one is previous.
     */
    public void previous() {
        // ONE_TRACK wraps here like ALL_TRACKS; only OFF keeps the first track current.
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex == -1) {
            // Goes to the last track whatever the repeat mode.
            currentIndex = items.size() - 1;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = items.size() - 1;
        }
    }

    /** Entry i of a screen's four parallel arrays; a missing title or description is empty. */
    private static AudioItem entry(String[] files, String[] titles, String[] descriptions,
            String[] types, int i) {
        // files[i] must exist; a shorter type array yields fromString(null) for the entries past
        // its end.
        return new AudioItem(files[i],
                i < titles.length ? titles[i] : "",
                i < descriptions.length ? descriptions[i] : "",
                TrackType.fromString(i < types.length ? types[i] : null));
    }

    /** Makes the given list this playlist's tracks, with the first one current. */
    private void setItems(List<AudioItem> tracks) {
        // The list is copied, but the AudioItem objects are shared with the caller's list.
        items.clear();
        items.addAll(tracks);
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Builds a playlist in a screen: either an empty shell with the screen's id and modes, handed
     * to its playlist manager to expand, or the full list straight from the screen's arrays.
     */
    public static class PlaylistBuilder {

        public String id;
        public String activityClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        /** Adds one track per entry of the four parallel arrays, as they are. */
        public PlaylistBuilder fromResources(Context context, int files, int titles,
                int descriptions, int types) {
            Resources res = context.getResources();
            String[] fileArray = res.getStringArray(files);
            String[] titleArray = res.getStringArray(titles);
            String[] descriptionArray = res.getStringArray(descriptions);
            String[] typeArray = res.getStringArray(types);
            for (int i = 0; i < fileArray.length; i++)
                tracks.add(entry(fileArray, titleArray, descriptionArray, typeArray, i));
            return this;
        }

        /** The first track is current; under SHUFFLE the tracks come shuffled. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.activityClassName = activityClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Building twice gives two playlists holding the same AudioItem objects.
            playlist.setItems(tracks);
            // setItems made track 0 current, and shuffle keeps the current track on top, so the
            // arrays' first track always comes first; only the rest are reordered.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Turns a screen's arrays into the full playlist on a playlist manager's worker thread: an
     * entry of type playlist (an M3U file among the assets) becomes the tracks it lists. Can be
     * cancelled from another thread.
     */
    public static class PlaylistExpander {

        public String baseUrl;
        public String author;
        public String description;
        public String trackType;
        public String creator;
        public String category;
        public String language;
        public String modified;
        public String url;
        public String type;
        public String extraInfo;
        public String artwork;
        public String metadata;

        private final Context context;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private boolean failed;

        /** The context opens the playlist files among the assets. */
        public PlaylistExpander(Context context, String id, String title) {
            this.context = context;
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Set before the loop, so isPending is false and isRunning is true from here until
            // finished is set.
            started = true;
            try {
                // A cancel keeps the tracks added so far; build() does not look at isCancelled().
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem entry = entry(files, titles, descriptions, types, i);
                    if (entry.type == TrackType.PLAYLIST)
                        readPlaylistFile(entry);
                    else
                        tracks.add(entry);
                }
            } catch (IOException e) {
                // One unreadable playlist file stops the whole expansion: later entries are
                // skipped and build() returns null.
                e.printStackTrace();
                failed = true;
            } finally {
                // Set on success, failure and cancel alike.
                finished = true;
            }
            return this;
        }

        /**
         * Adds the tracks of an M3U file: each line that is not a comment is a track uri, relative
         * ones taken from the file's own folder; an #EXTINF line before it gives its title.
         */
        private void readPlaylistFile(AudioItem entry) throws IOException {
            // "music/list.m3u" gives "music/"; a uri without '/' gives an empty dir, so its tracks
            // stay relative to the assets root.
            String dir = entry.uri.substring(0, entry.uri.lastIndexOf('/') + 1);
            // Opened as a stream: a compressed asset has no file descriptor.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(entry.uri), "UTF-8"));
            try {
                String trackTitle = null;
                String line;
                // Trimmed, so lines indented or ending in spaces still match "#EXTINF:" and "#".
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    // "#EXTINF:123,Artist - Title" gives "Artist - Title"; with no comma the
                    // entry's own title is used.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        trackTitle = (comma >= 0 ? line.substring(comma + 1).trim() : null);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Other "#" lines such as "#EXTM3U" and blank lines are skipped. Every
                        // listed track is AUDIO, so a playlist file named inside another is not
                        // expanded again.
                        AudioItem track = new AudioItem(line,
                                trackTitle != null ? trackTitle : entry.title, entry.description,
                                TrackType.AUDIO);
                        // Only uris that AudioItem counts as assets get the folder: "a.mp3" in
                        // "music/list.m3u" becomes "music/a.mp3".
                        if (track.isAsset())
                            track.uri = dir + line;
                        tracks.add(track);
                        // An #EXTINF title applies to the next track only.
                        trackTitle = null;
                    }
                }
            } finally {
                // Closed also on an IOException and on cancel.
                reader.close();
            }
        }

        /**
         * @return the expanded playlist with its first track current, or null if a playlist file
         *         could not be read.
         */
        public Playlist build() {
            // Null even when many tracks were read before the failure.
            if (failed)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.baseUrl = baseUrl;
            playlist.author = author;
            playlist.description = description;
            playlist.trackType = trackType;
            playlist.creator = creator;
            playlist.category = category;
            playlist.language = language;
            playlist.modified = modified;
            playlist.url = url;
            playlist.type = type;
            playlist.extraInfo = extraInfo;
            playlist.artwork = artwork;
            playlist.metadata = metadata;
            // repeatMode and shuffleMode stay OFF and SEQUENTIAL, and activityClassName stays
            // null.
            playlist.setItems(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // False once cancelled, even if addTracks never ran.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir, on a playlist manager's worker
     * thread. Made without a playlist to load one, with a playlist to save it.
     */
    public static class PlaylistLoader {

        /** Set to CANCELLED from another thread to stop a load. */
        public enum LoaderState { ACTIVE, CANCELLED }

        public volatile LoaderState cancelMode = LoaderState.ACTIVE;

        /** Time the loaded file was last written, in ms. */
        public long lastModified;

        private Playlist playlist;

        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean done;
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * playlist leaves hasFailed() true.
         */
        public void load(Context context, String filename) throws IOException {
            // done is set in the finally block even when opening throws, so isPending is false
            // after any attempt.
            loading = true;
            try {
                InputStream in = context.openFileInput(filename);
                String text;
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    // Cancel is checked per 8192-byte read; the partial text is dropped below.
                    while ((n = in.read(buffer)) != -1 && !isCancelled())
                        bytes.write(buffer, 0, n);
                    // Decoded once at the end, so a multi-byte UTF-8 character split across two
                    // reads stays whole.
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
                // File.lastModified gives 0 if the file is gone by now.
                lastModified = context.getFileStreamPath(filename).lastModified();
                // A cancelled load leaves playlist as it was and hasFailed() false.
                if (isCancelled())
                    return;
                try {
                    // playlist is replaced only when the whole file parsed.
                    playlist = fromJson(new JSONObject(text));
                } catch (JSONException | IllegalArgumentException e) {
                    // IllegalArgumentException comes from valueOf on an enum name that no longer
                    // exists.
                    e.printStackTrace();
                    failed = true;
                }
            } finally {
                loading = false;
                done = true;
            }
        }

        public void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                // The JSON is built before the file is opened, so a JSONException leaves the old
                // file as it was; MODE_PRIVATE truncates it on open.
                String text = toJson(playlist).toString();
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // Callers then handle a single exception type.
                throw new IOException(e);
            } finally {
                saving = false;
                done = true;
            }
        }

        /** The playlist loaded, or the one given to save. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return cancelMode == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        public boolean isRunning() {
            return loading || saving;
        }

        public boolean isPending() {
            // True only before the first load or save; it never turns back.
            return !loading && !saving && !done;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value leaves the key out, and string() reads a missing
            // key back as null.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            // Enums are stored by name(), so renaming a constant makes older files fail in
            // fromJson.
            json.put("source", playlist.source.name());
            json.put("activityClassName", playlist.activityClassName);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            // Restored through setCurrentIndex, so an index past the saved tracks comes back as
            // -1.
            json.put("currentIndex", playlist.currentIndex);
            json.put("baseUrl", playlist.baseUrl);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("trackType", playlist.trackType);
            json.put("creator", playlist.creator);
            json.put("category", playlist.category);
            json.put("language", playlist.language);
            json.put("modified", playlist.modified);
            json.put("url", playlist.url);
            json.put("type", playlist.type);
            json.put("extraInfo", playlist.extraInfo);
            json.put("artwork", playlist.artwork);
            json.put("metadata", playlist.metadata);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("type", item.type.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            // "" for files saved without a folder.
            playlist.folder = json.optString("folder", "");
            // getString throws for a missing key, so source, both modes, tracks and each track's
            // uri and type are required; the rest may be absent.
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.activityClassName = string(json, "activityClassName");
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.baseUrl = string(json, "baseUrl");
            playlist.author = string(json, "author");
            playlist.description = string(json, "description");
            playlist.trackType = string(json, "trackType");
            playlist.creator = string(json, "creator");
            playlist.category = string(json, "category");
            playlist.language = string(json, "language");
            playlist.modified = string(json, "modified");
            playlist.url = string(json, "url");
            playlist.type = string(json, "type");
            playlist.extraInfo = string(json, "extraInfo");
            playlist.artwork = string(json, "artwork");
            playlist.metadata = string(json, "metadata");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), string(track, "title"),
                        string(track, "description"), TrackType.valueOf(track.getString("type")));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                playlist.items.add(item);
            }
            // Set after the tracks are added, so the index is checked against them; a missing
            // index gives -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        /** A string member, or null when it was not saved (JSONObject drops null values). */
        private static String string(JSONObject json, String name) {
            // optString also turns a non-string value into text, e.g. 1999 into "1999".
            return json.has(name) ? json.optString(name) : null;
        }
    }
}
