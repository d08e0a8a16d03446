/*
 * Robolectric tests that drive the Audio93690 screen through its ScreenTest base, which supplies
 * host, screen and controller. setUp gives the host two asset tracks and starts the screen. Each
 * test then clicks rows, controls and menus, and checks both the views and the state of
 * host.audio. After a row tap, host.run() comes before the checks. To restart, a test tears the
 * screen down with controller.pause().stop().destroy() and calls start() again.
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
import android.media.RingtoneManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

/**
 * The Audio93690 screen as a user drives it: its rows, the music controls, the options menu and
 * the track context menu, with the app's services run by ServiceHost and its two asset tracks
 * ("Tone A", "Tone C") under ShadowMediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio93690Test extends ScreenTest<Audio93690> {

    /**
     * Names the screen class for the generic base.
     */
    public Audio93690Test() {
        super(Audio93690.class);
    }

    @Before
    public void setUp() throws Exception {
        // As the assertions below show, row 0 is "Tone A" and row 1 is "Tone C".
        setUpHost("Audio93690/track1.wav", "Audio93690/track2.wav");
        start();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        // Before anything plays, the title label reads "No track", not an empty string.
        assertEquals("No track", text(R.id.track_title));
        row(1).performClick();
        // Lets the services act on the tap before anything is checked.
        host.run();

        assertTrue(host.audio.isPlaying());
        assertEquals("Tone C", host.audio.getCurrentItem().title);
        assertEquals("Tone C", text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
        // Only the row of the playing track is activated.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void pauseNextPreviousAndStop() throws Exception {
        row(0).performClick();
        host.run();

        // Pause shows the play button and hides the pause button; play swaps them back.
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        // Next from "Tone A" moves to "Tone C" and keeps playing; prev returns to "Tone A".
        click(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        assertTrue(host.audio.isPlaying());
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertTrue(shown(R.id.play));
        // After stop the title is empty, which differs from the "No track" seen before the first
        // play.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndIndicatorsAndSurviveARestart() throws Exception {
        // The shuffle indicator's colour filter is captured while shuffle is off and compared
        // after each change.
        ColorFilter off = tint(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        ColorFilter on = tint(R.id.indicator_shuffle);
        assertNotEquals(off, on);
        // The menu and the indicator set the same mode: choosing off returns both the mode and the
        // tint to their first state.
        clickMenu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        assertEquals(off, tint(R.id.indicator_shuffle));
        clickMenu(R.id.shuffle_mode_on);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        // The repeat indicator uses the same "on" tint that shuffle showed.
        assertEquals(on, tint(R.id.indicator_repeat));
        clickMenu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());

        // A fully destroyed and rebuilt screen must still show both modes, so they come from state
        // that outlives the activity.
        controller.pause().stop().destroy();
        start();
        assertEquals(on, tint(R.id.indicator_shuffle));
        assertEquals(on, tint(R.id.indicator_repeat));
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called by hand so the check marks reflect the modes before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception {
        row(1).performClick();
        host.run();
        // The options-menu share names the playing track, "Tone C".
        clickMenu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone C", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The context-menu share names the chosen row ("Tone A"), even though "Tone C" is playing.
        choose(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheItemsFieldsInDialog2() throws Exception {
        choose(0, R.string.audio_context_menu_track_info);
        // The dialog appears only after the lookup finishes, so the test waits for the flag.
        waitFor(() -> screen.showingTrackInfo);

        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone A", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A half-second tone at 440 Hz.",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // An item without an artist hides the artist line.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aRemoteTrackIsDownloadedAndDeletedThroughTheContextMenu() throws Exception {
        // Serves 4096 zero bytes; try-with-resources shuts the server down even if an assertion
        // fails.
        try (LoopbackServer server = new LoopbackServer().serve("/remote.wav", "audio/wav", new byte[4096])) {
            String url = server.url("/remote.wav");
            // The playlist manager hands the screen a list with one remote track.
            Audio93690_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(screen,
                    "Audio93690/playlist_526053_550641_93690", "Tones").addTracks(new String[] { url },
                    new String[] { "Remote tone" }, new String[] { "" }, new String[] { "audio" }).build());
            // The screen reloads its list when this broadcast arrives.
            screen.sendBroadcast(new Intent("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
            host.run();
            String download = screen.getString(R.string.audio_context_menu_download);
            String delete = screen.getString(R.string.audio_context_menu_delete_from_cache);
            // A track that is not downloaded offers download and not delete.
            assertTrue(offered(0).contains(download));
            assertFalse(offered(0).contains(delete));

            choose(0, R.string.audio_context_menu_download);
            File file = new File(host.cache.getFilePath(url));
            // The cached file must be exactly as long as the 4096 bytes served.
            assertEquals(4096, file.length());
            assertTrue(host.cache.getItem(url).downloaded);
            assertFalse(offered(0).contains(download));

            choose(0, R.string.audio_context_menu_delete_from_cache);
            // Deletion finishes asynchronously, so the test polls until the file is gone and the
            // cache item is cleared.
            waitFor(() -> !file.exists() && !host.cache.getItem(url).downloaded);
            assertTrue(offered(0).contains(download));

            // A file removed behind the app's back is noticed when the screen binds the cache again.
            choose(0, R.string.audio_context_menu_download);
            // The file is removed directly, without the cache knowing.
            assertTrue(file.delete());
            controller.pause().stop().destroy();
            start();
            waitFor(() -> !host.cache.getItem(url).downloaded);
            assertTrue(offered(0).contains(download));
        }
    }

    @Test
    public void setAsNotificationSoundReachesTheRingtoneService() throws Exception {
        // The write permission is granted before the choice is made.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, R.string.audio_context_menu_notification_sound);

        // The first recorded intent must target SetRingtoneService and carry the chosen item and
        // the notification type.
        Intent sent = host.others.get(0);
        assertEquals(SetRingtoneService.class.getName(), sent.getComponent().getClassName());
        assertEquals("Tone A", ((AudioItem) sent.getParcelableExtra(
                "com.melrevik.abdolhahahami.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                sent.getIntExtra("com.melrevik.abdolhahahami.SetRingtoneService.RINGTONE_TYPE", -1));
    }
}
