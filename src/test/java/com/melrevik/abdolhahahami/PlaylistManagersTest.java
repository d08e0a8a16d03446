/*
 * Drives each screen's playlist manager service directly under Robolectric. A test sets the shared
 * current playlist through the manager's static setter and builds the intent a screen would send.
 * It runs that intent on a freshly created service through onHandleIntent, then reads the
 * broadcasts recorded on the application and the manager's static playlist and status. Broadcast
 * capture is cleared before each run, so a check sees only what that intent produced. cycle and
 * cancelThenExpand repeat one scenario for all four managers, taking each manager's static
 * accessors as functions.
 */
package com.melrevik.abdolhahahami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The four playlist managers, started with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Prefix of every extra key, as in EXTRA + "FILENAME"; unlike the actions, it holds no screen
     * name, so the same keys serve all four managers.
     */
    private static final String EXTRA = "com.melrevik.abdolhahahami.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void expandOfAudio93692ArraysGivesTheTracksOfItsM3uAndSavesThem() {
        // The expand below needs Audio93692's arrays to be expandable; Audio93690's arrays are the
        // negative case.
        assertTrue(Playlist.isExpandable(app, R.array.Audio93692_track_types, R.array.Audio93692_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio93690_track_types, R.array.Audio93690_track_files));

        // As Audio93692.expandPlaylist: an empty shell with the screen's id, then EXPAND.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The id is set on an otherwise empty playlist, so the PLAYLIST_EXPANDED broadcast and the
        // expanded playlist can be checked to carry it.
        builder.id = "Audio93692/playlist";
        Audio93692_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent("com.melrevik.abdolhahahami.Audio93692.PlaylistManager.action.EXPAND", null,
                app, Audio93692_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio93692_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio93692_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio93692_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio93692_track_types);
        intent.putExtra(EXTRA + "FILENAME", "Audio93692_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager also write FILENAME, which is why two broadcasts
        // follow and the JSON file exists afterwards.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        Audio93692_PlaylistManager manager = start(Audio93692_PlaylistManager.class, intent);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The order is fixed: the expand broadcast comes first and the save second.
        assertEquals(2, sent.size());
        assertEquals("com.melrevik.abdolhahahami.Audio93692.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                sent.get(0).getAction());
        assertEquals("Audio93692/playlist", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("com.melrevik.abdolhahahami.Audio93692.PlaylistManager.broadcast.PLAYLIST_SAVED",
                sent.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio93692_PlaylistManager.readStatus(manager));

        Playlist expanded = Audio93692_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio93692/playlist", expanded.id);
        // Three items are expected, as tracks() prints them: uri|title|lower-case type, each
        // followed by a space. track1.wav comes first, then the two list entries.
        assertEquals("Audio93692/track1.wav|Tone F|audio Audio93692/list1.wav|Playlist tone 1|audio "
                + "Audio93692/list2.wav|Playlist tone 2|audio ", tracks(expanded));
        // Expansion leaves the first item current.
        assertEquals(0, expanded.getCurrentIndex());
        assertTrue(new File(app.getFilesDir(), "Audio93692_playlist.json").exists());
    }

    @Test
    public void eachManagerLoadsBackWhatItSavedAndReportsStaleMissingAndBrokenFiles() throws IOException {
        // Audio93690 and Audio93691 expose their status as getStatus and the other two as
        // readStatus; the Function parameter hides that difference.
        cycle("Audio93690", Audio93690_PlaylistManager.class, Audio93690_PlaylistManager::setCurrentPlaylist,
                Audio93690_PlaylistManager::getCurrentPlaylist, Audio93690_PlaylistManager::getStatus,
                R.array.Audio93690_track_files, R.array.Audio93690_track_titles,
                R.array.Audio93690_track_descriptions, R.array.Audio93690_track_types);
        cycle("Audio93691", Audio93691_PlaylistManager.class, Audio93691_PlaylistManager::setCurrentPlaylist,
                Audio93691_PlaylistManager::getCurrentPlaylist, Audio93691_PlaylistManager::getStatus,
                R.array.Audio93691_track_files, R.array.Audio93691_track_titles,
                R.array.Audio93691_track_descriptions, R.array.Audio93691_track_types);
        cycle("Audio93692", Audio93692_PlaylistManager.class, Audio93692_PlaylistManager::setCurrentPlaylist,
                Audio93692_PlaylistManager::getCurrentPlaylist, Audio93692_PlaylistManager::readStatus,
                R.array.Audio93692_track_files, R.array.Audio93692_track_titles,
                R.array.Audio93692_track_descriptions, R.array.Audio93692_track_types);
        cycle("Audio93693", Audio93693_PlaylistManager.class, Audio93693_PlaylistManager::setCurrentPlaylist,
                Audio93693_PlaylistManager::getCurrentPlaylist, Audio93693_PlaylistManager::readStatus,
                R.array.Audio93693_track_files, R.array.Audio93693_track_titles,
                R.array.Audio93693_track_descriptions, R.array.Audio93693_track_types);
    }

    /**
     * Runs one manager through save, load, stale load, missing file and broken file, in that
     * order. Each step depends on the file the step before it left behind. The playlist has repeat
     * ALL_TRACKS and current index 1, so non-default values must survive the round trip.
     */
    private void cycle(String screen, Class<? extends IntentService> cls, Consumer<Playlist> setCurrent,
            Supplier<Playlist> getCurrent, Function<ContextWrapper, PlaylistStatus> status, int files, int titles,
            int descriptions, int types) throws IOException {
        String prefix = "com.melrevik.abdolhahahami." + screen + ".PlaylistManager.";
        String filename = screen + "_playlist.json";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app)
                .fromResources(app, files, titles, descriptions, types);
        builder.id = screen + "/playlist";
        builder.activityClassName = "com.melrevik.abdolhahahami." + screen;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(1);

        // As the screens' savePlaylist: the manager saves the playlist set on it.
        setCurrent.accept(playlist);
        Intent save = new Intent(prefix + "action.SAVE", null, app, cls);
        save.putExtra(EXTRA + "FILENAME", filename);
        start(cls, save);
        // lastBroadcast also checks that exactly one broadcast was sent and that it names the
        // file.
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", lastBroadcast(filename).getAction());

        // Clearing the current playlist first proves that the loaded one comes from the file and
        // not from memory.
        setCurrent.accept(null);
        start(cls, load(prefix, cls, filename));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", lastBroadcast(filename).getAction());
        Playlist loaded = getCurrent.get();
        // describe prints every field it compares, including current index 1 and the repeat mode,
        // item by item.
        assertEquals(describe(playlist), describe(loaded));

        // A file older than the maximum age (a day by default) is not loaded.
        File file = new File(app.getFilesDir(), filename);
        // Two days back, twice the 86400000 ms limit that load() sends in MAX_AGE_MILLISECS.
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        setCurrent.accept(null);
        start(cls, load(prefix, cls, filename));
        Intent stale = lastBroadcast(filename);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // A stale file leaves the current playlist unset, as it was cleared just before.
        assertNull(getCurrent.get());

        // Deleting the file makes the next load report NOT_FOUND; assertTrue catches a failed
        // delete, which would void that check.
        assertTrue(file.delete());
        start(cls, load(prefix, cls, filename));
        Intent missing = lastBroadcast(filename);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // A file that is not a playlist fails the load, and the manager is no longer loading.
        Files.write(file.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        start(cls, load(prefix, cls, filename));
        Intent broken = lastBroadcast(filename);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", broken.getAction());
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
        // status.apply(app) reads the manager's status with the application as context, not
        // through a service instance.
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));
    }

    @Test
    public void aCancelBeforeTheExpandIsReportedOnceAsCancelled() {
        cancelThenExpand("Audio93690", Audio93690_PlaylistManager.class, Audio93690_PlaylistManager::setCurrentPlaylist,
                Audio93690_PlaylistManager::getStatus);
        cancelThenExpand("Audio93691", Audio93691_PlaylistManager.class, Audio93691_PlaylistManager::setCurrentPlaylist,
                Audio93691_PlaylistManager::getStatus);
        cancelThenExpand("Audio93692", Audio93692_PlaylistManager.class, Audio93692_PlaylistManager::setCurrentPlaylist,
                Audio93692_PlaylistManager::readStatus);
        cancelThenExpand("Audio93693", Audio93693_PlaylistManager.class, Audio93693_PlaylistManager::setCurrentPlaylist,
                Audio93693_PlaylistManager::readStatus);
    }

    /**
     * Sends CANCEL and then EXPAND to one service instance, unlike start(), which creates a new
     * service per intent. It checks that the expand is answered by a single ERROR broadcast with
     * CANCELLED_EXPANDING.
     */
    private void cancelThenExpand(String screen, Class<? extends IntentService> cls, Consumer<Playlist> setCurrent,
            Function<ContextWrapper, PlaylistStatus> status) {
        String prefix = "com.melrevik.abdolhahahami." + screen + ".PlaylistManager.";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = screen + "/playlist";
        setCurrent.accept(builder.build());
        // The service is built without an intent and only created, so that onStartCommand can be
        // called by hand.
        IntentService manager = Robolectric.buildService(cls).create().get();
        // The cancel reaches onStartCommand before the worker thread takes the expand.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, cls), 0, 1);
        // Drops whatever the cancel broadcast, so only the reply to the expand is counted.
        shadowOf(app).clearBroadcastIntents();
        handle(manager, new Intent(prefix + "action.EXPAND", null, app, cls));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly one broadcast: the cancelled expand reports once and sends no PLAYLIST_EXPANDED.
        assertEquals(1, sent.size());
        assertEquals(prefix + "broadcast.ERROR", sent.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
    }

    /** As the screens' loadPlaylist. */
    private Intent load(String prefix, Class<?> cls, String filename) {
        Intent intent = new Intent(prefix + "action.LOAD", null, app, cls);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // One day in milliseconds; the stale step in cycle backdates the file past it.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        return intent;
    }

    /** Runs the intent on a new manager as its worker thread would. */
    private <T extends IntentService> T start(Class<T> cls, Intent intent) {
        // Clearing first makes getBroadcastIntents return only what this intent produced.
        shadowOf(app).clearBroadcastIntents();
        // create() runs onCreate; onHandleIntent is then called directly, so the work finishes
        // synchronously on the test thread.
        T manager = Robolectric.buildService(cls, intent).create().get();
        handle(manager, intent);
        return manager;
    }

    /**
     * IntentService.onHandleIntent is protected in another package, so it is reached through each
     * manager's own class, which shares this package. Because the last branch casts to
     * Audio93693_PlaylistManager, any other service class throws ClassCastException.
     */
    private static void handle(IntentService manager, Intent intent) {
        if (manager instanceof Audio93690_PlaylistManager)
            ((Audio93690_PlaylistManager) manager).onHandleIntent(intent);
        else if (manager instanceof Audio93691_PlaylistManager)
            ((Audio93691_PlaylistManager) manager).onHandleIntent(intent);
        else if (manager instanceof Audio93692_PlaylistManager)
            ((Audio93692_PlaylistManager) manager).onHandleIntent(intent);
        else
            ((Audio93693_PlaylistManager) manager).onHandleIntent(intent);
    }

    private Intent lastBroadcast(String filename) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(filename, sent.get(0).getStringExtra(EXTRA + "FILENAME"));
        return sent.get(0);
    }

    /**
     * One segment per item, as uri|title|lower-case type plus a space, for example
     * "Audio93692/track1.wav|Tone F|audio ".
     */
    private static String tracks(Playlist playlist) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            s.append(item.uri).append('|').append(item.title).append('|').append(item.type.name().toLowerCase())
                    .append(' ');
        }
        return s.toString();
    }

    /**
     * The first line holds the playlist fields and the current index, followed by one line per
     * item. Two playlists that print the same match in every field listed here.
     */
    private static String describe(Playlist p) {
        StringBuilder s = new StringBuilder(p.id + "|" + p.title + "|" + p.folder + "|" + p.source + "|"
                + p.activityClassName + "|" + p.repeatMode + "|" + p.shuffleMode + "|" + p.getCurrentIndex() + "\n");
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            s.append(item.uri + "|" + item.title + "|" + item.description + "|" + item.type + "|" + item.artist
                    + "|" + item.album + "|" + item.year + "\n");
        }
        return s.toString();
    }
}
