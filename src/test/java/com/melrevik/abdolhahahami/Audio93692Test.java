/*
 * Robolectric tests that drive the Audio93692 screen through helpers inherited from ScreenTest,
 * while ServiceHost runs the playback and cache services whose state the assertions read. A test
 * taps rows, controls or menu items and then calls host.run() so that service work and broadcasts
 * settle. It then checks both the services (host.audio, host.cache) and the views. Tests with a
 * remote track save a playlist naming a LoopbackServer address, which the screen loads when it
 * starts. restart() tears the activity down and starts a new one, so a test can check what is kept
 * between runs.
 */
package com.melrevik.abdolhahahami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Audio93692 screen as a user drives it, with the app's services run by ServiceHost. Its
 * arrays hold the asset "Tone F" and the asset playlist Audio93692.m3u, which its manager expands
 * into "Playlist tone 1" and "Playlist tone 2" (all under ShadowMediaPlayer).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio93692Test extends ScreenTest<Audio93692> {

    /**
     * Name of the file the screen's playlist is saved to: refresh must recreate it, and
     * saveRemoteList writes it so that the next start loads that list.
     */
    private static final String SAVED = "Audio93692_playlist.json";
    /**
     * Prefix of the playlist manager's broadcast actions; broadcast() appends an event name such
     * as PLAYLIST_EXPANDED or PLAYLIST_LOADED.
     */
    private static final String BROADCAST = "com.melrevik.abdolhahahami.Audio93692.PlaylistManager.broadcast.";
    /**
     * Row titles in adapter order once the asset playlist is expanded: the single asset track
     * first, then the two tones from the m3u file.
     */
    private static final List<String> EXPANDED = List.of("Tone F", "Playlist tone 1", "Playlist tone 2");

    public Audio93692Test() {
        // ScreenTest is given the activity class to build for each test.
        super(Audio93692.class);
    }

    @Before
    public void setUp() throws Exception {
        // The three wav assets are handed to the host before every test, ahead of any start()
        // call.
        setUpHost("Audio93692/track1.wav", "Audio93692/list1.wav", "Audio93692/list2.wav");
    }

    /**
     * Order matters: the activity is torn down first, then the host runs so pending service work
     * finishes. Clearing broadcasts next means broadcast() sees only what the new instance sends;
     * without it, a refresh from earlier in the test would still count.
     */
    private void restart() throws Exception {
        controller.pause().stop().destroy();
        host.run();
        shadowOf(host.app).clearBroadcastIntents();
        start();
    }

    /**
     * Reads every row title from the adapter, in row order, so whole lists can be compared with
     * one assertEquals.
     */
    private List<String> titles() {
        AudioListAdapter adapter = (AudioListAdapter) screen.recyclerView.getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            titles.add(adapter.getItem(i).title);
        return titles;
    }

    /**
     * True if any broadcast since the last clear had exactly the action BROADCAST plus name; a
     * test must clear first to check one step alone.
     */
    private boolean broadcast(String name) {
        for (Intent intent : shadowOf(host.app).getBroadcastIntents())
            if ((BROADCAST + name).equals(intent.getAction()))
                return true;
        return false;
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        start();
        row(0).performClick();
        // The row click only queues the request; running the host lets the service prepare and
        // start the track before the checks.
        host.run();

        assertTrue(host.audio.isPlaying());
        assertEquals("Tone F", host.audio.getCurrentItem().title);
        assertEquals("Tone F", text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        // The playing row is marked as activated.
        assertTrue(row(0).isActivated());
    }

    @Test
    public void pauseNextPreviousAndStop() throws Exception {
        start();
        row(0).performClick();
        host.run();

        // Next from row 0 moves to the second row, "Playlist tone 1", and prev returns to "Tone
        // F".
        click(R.id.next);
        assertEquals("Playlist tone 1", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone F", text(R.id.track_title));
        // The time blinks while playing; paused, it stops blinking and is left shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After half a second of playing, the time view is in its hidden phase.
        assertFalse(shown(R.id.time_current));
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(shown(R.id.time_current));
        click(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertTrue(shown(R.id.play));
        // Stop leaves the title empty as well as showing the play button again.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndIndicatorsAndSurviveARestart() throws Exception {
        start();
        // The tint is read before any toggle, so it can be compared with the tint once shuffle is
        // on and again once it is off.
        ColorFilter off = tint(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        ColorFilter on = tint(R.id.indicator_shuffle);
        assertNotEquals(off, on);
        // The options menu can set the mode too; turning shuffle off there gives SEQUENTIAL and
        // restores the first tint.
        clickMenu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        assertEquals(off, tint(R.id.indicator_shuffle));
        // Shuffle is switched back on so the restart below has a mode to restore.
        clickMenu(R.id.shuffle_mode_on);

        // One click on the repeat indicator, starting from a fresh screen, gives ONE_TRACK and
        // swaps the icon to the repeat-one drawable.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        clickMenu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());

        // Both modes must come back after the restart: each indicator carries the "on" tint, and
        // the menu items are checked.
        restart();
        assertEquals(on, tint(R.id.indicator_shuffle));
        assertEquals(on, tint(R.id.indicator_repeat));
        Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the check states reflect the restored modes
        // before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception {
        start();
        // Row 2 is "Playlist tone 2", which becomes the track being played.
        row(2).performClick();
        host.run();
        clickMenu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Playlist tone 2", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from a row's context menu uses that row's title ("Tone F"), even though
        // "Playlist tone 2" is still playing.
        choose(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone F", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheItemsFieldsInDialog2() throws Exception {
        start();
        choose(1, R.string.audio_context_menu_track_info);
        // The dialog appears only once showingTrackInfo turns true, so the test waits for it
        // instead of checking at once.
        waitFor(() -> screen.showingTrackInfo);

        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Playlist tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A playlist file holding two more tones.",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // This item's artist view is GONE in the dialog.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /** Saves a playlist holding one remote track, as if earlier today; the screen loads it. */
    private void saveRemoteList(String url) throws Exception {
        // One track is built from the URL, a title, an empty description and the type "audio". It
        // is saved under SAVED, so start() loads this list in place of the asset playlist.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(host.app, "Audio93692/playlist_526053_550641_93692",
                "Playlist").addTracks(new String[] { url }, new String[] { "Remote tone" }, new String[] { "" },
                new String[] { "audio" }).build()).save(host.app, SAVED);
    }

    @Test
    public void aRemoteTrackIsDownloadedAndDeletedThroughTheContextMenu() throws Exception {
        // The server serves 4096 zero bytes, and try-with-resources closes it at the end of the
        // test.
        try (LoopbackServer server = new LoopbackServer().serve("/remote.wav", "audio/wav", new byte[4096])) {
            String url = server.url("/remote.wav");
            saveRemoteList(url);
            start();
            assertEquals(List.of("Remote tone"), titles());
            // Labels come from resources so the entries that offered() returns can be matched
            // against them.
            String download = screen.getString(R.string.audio_context_menu_download);
            String delete = screen.getString(R.string.audio_context_menu_delete_from_cache);
            assertTrue(offered(0).contains(download));
            assertFalse(offered(0).contains(delete));

            choose(0, R.string.audio_context_menu_download);
            File file = new File(host.cache.getFilePath(url));
            // The download has completed by the time choose returns, so the full 4096 bytes are
            // already on disk.
            assertEquals(4096, file.length());
            assertTrue(host.cache.isCached(url));
            assertFalse(offered(0).contains(download));

            choose(0, R.string.audio_context_menu_delete_from_cache);
            // The cached file is removed later, so the test waits until the file is gone and the
            // cache has dropped the entry.
            waitFor(() -> !file.exists() && !host.cache.isCached(url));
            assertTrue(offered(0).contains(download));
        }
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() throws Exception {
        try (LoopbackServer server = new LoopbackServer().serve("/remote.wav", "audio/wav", new byte[4096])) {
            String url = server.url("/remote.wav");
            saveRemoteList(url);
            start();
            // The path is computed before the download so that ShadowMediaPlayer can be given a
            // 10000 ms duration with no preparation delay for the local copy.
            String copy = AudioCacheMap.EMPTY.createFilePath(url);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy), new ShadowMediaPlayer.MediaInfo(10000, 0));

            choose(0, R.string.audio_context_menu_download_and_play);
            // Playback starts only after the download finishes, so the test waits for it.
            waitFor(() -> host.audio.isPlaying());
            assertEquals(4096, new File(copy).length());
            // The player was handed the downloaded file, not the URL, and the service reports that
            // it is not streaming.
            assertEquals(DataSource.toDataSource(copy), shadowOf(host.audio.player.mediaPlayer).getDataSource());
            assertFalse(host.audio.isStreaming());
            assertEquals("Remote tone", text(R.id.track_title));
            assertTrue(shown(R.id.pause));
            assertTrue(row(0).isActivated());
        }
    }

    @Test
    public void setAsNotificationSoundReachesTheRingtoneService() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        choose(0, R.string.audio_context_menu_notification_sound);

        Intent sent = host.others.get(0);
        assertEquals(SetRingtoneService.class.getName(), sent.getComponent().getClassName());
        // The chosen row's item travels in the intent as a Parcelable extra.
        assertEquals("Tone F", ((AudioItem) sent.getParcelableExtra(
                "com.melrevik.abdolhahahami.SetRingtoneService.AUDIO_ITEM")).title);
        // The default of -1 makes a missing type extra fail this check.
        assertEquals(2, sent.getIntExtra("com.melrevik.abdolhahahami.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void refreshExpandsAndSavesTheListAndARestartLoadsIt() throws Exception {
        start();
        // The first start expands the asset playlist.
        assertEquals(EXPANDED, titles());
        File saved = host.app.getFileStreamPath(SAVED);
        // Deleting the saved file means that its reappearance proves the refresh wrote it again.
        assertTrue(saved.delete());

        // Clearing first ensures the PLAYLIST_EXPANDED found below comes from this refresh.
        shadowOf(host.app).clearBroadcastIntents();
        clickMenu(R.id.refresh);
        assertTrue(broadcast("PLAYLIST_EXPANDED"));
        assertTrue(saved.exists());
        assertEquals(EXPANDED, titles());

        restart();
        assertTrue(broadcast("PLAYLIST_LOADED"));
        // After the restart the list comes from the saved file: it is loaded and not expanded
        // again, with the same titles.
        assertFalse(broadcast("PLAYLIST_EXPANDED"));
        assertEquals(EXPANDED, titles());
    }
}
