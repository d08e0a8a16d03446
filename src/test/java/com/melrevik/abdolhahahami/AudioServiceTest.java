/*
 * Robolectric tests that build AudioService or SoundboardService with a ServiceController, give it
 * a playlist of the Audio93690 assets, and drive it with start intents. send() delivers one
 * action, with an optional track index, then idles the main looper so the state changes land.
 * play() advances the looper clock so the shadow player moves on. Tests check the order of state
 * and error broadcasts through events(), which clears them after reading. They also read position,
 * duration, current index and player objects from the service and the playlist.
 */
package com.melrevik.abdolhahahami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The playback service driven by the intents the screens and the soundboard send, with the
 * Audio93690 tracks (two 1-second assets, "Tone A" and "Tone C") under ShadowMediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String AUDIO = "com.melrevik.abdolhahahami.audio.action.";
    private static final String SOUNDBOARD = "com.melrevik.abdolhahahami.soundboard.action.";

    private Application app;
    private Playlist playlist;
    /**
     * Typed with a wildcard so the same field holds either service class.
     */
    private ServiceController<? extends AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // An asset is played through its file descriptor; it is known here by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The playlist is built from the four resource arrays, and each track gets a 1000 ms entry
        // with no preparation delay.
        playlist = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio93690_track_files,
                R.array.Audio93690_track_titles, R.array.Audio93690_track_descriptions,
                R.array.Audio93690_track_types).build();
        for (int i = 0; i < playlist.size(); i++)
            ShadowMediaPlayer.addMediaInfo(source(i), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Builds the same DataSource the service produces for a track's asset, so shadow entries and
     * exceptions attach to the right track.
     */
    private DataSource source(int index) throws IOException {
        AssetFileDescriptor afd = app.getAssets().openFd(playlist.getUri(index));
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    private void startService(Class<? extends AudioService> type) {
        // The service is created but given no start command yet. It is given the playlist before
        // any intent, and its broadcasts so far are cleared so events() sees only what the
        // commands cause.
        controller = Robolectric.buildService(type).create();
        service = controller.get();
        service.setPlaylist(playlist);
        shadowOf(app).clearBroadcastIntents();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);
        // A negative index means the intent carries no TRACK_INDEX extra.
        if (trackIndex >= 0)
            intent.putExtra("com.melrevik.abdolhahahami.extra.TRACK_INDEX", trackIndex);
        // Flags 0 and start id 1 are passed for every command; the idle that follows lets posted
        // work run before the checks.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the players run for ms of the clock. */
    private void play(long ms) {
        // Advances the main looper clock by ms, running whatever falls due, such as a track
        // completing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The STATE_CHANGED states and ERROR messages sent since the last call, in order. */
    private List<String> events() {
        // Each STATE_CHANGED adds its STATE value and each ERROR adds its message, so state
        // changes and failures can be checked together in one ordered list.
        List<String> events = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().endsWith("STATE_CHANGED"))
                events.add(intent.getStringExtra("com.melrevik.abdolhahahami.extra.STATE"));
            else if (intent.getAction().endsWith("ERROR"))
                events.add(intent.getStringExtra("com.melrevik.abdolhahahami.extra.ERROR_MESSAGE"));
        }
        shadowOf(app).clearBroadcastIntents();
        return events;
    }

    @Test
    public void playByIndexPreparesThenPlaysTheTrack() {
        startService(AudioService.class);
        send(AUDIO + "PLAY", 1);

        assertEquals(List.of("Preparing", "Playing"), events());
        assertEquals("Tone C", service.getNowPlayingText());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(1000, service.getDuration());
        play(300);
        // After 300 ms of clock, the reported position is 300.
        assertEquals(300, service.getPosition());
    }

    @Test
    public void pauseResumeAndStop() {
        startService(AudioService.class);
        send(AUDIO + "PLAY", 0);
        play(200);
        AudioService.PlayerSupport player = service.player;

        send(AUDIO + "PAUSE", -1);
        play(500);
        // While paused, 500 ms of clock leaves the position at 200.
        assertEquals(200, service.getPosition());
        // Play of the paused track resumes it where it was, with the same player.
        send(AUDIO + "PLAY", 0);
        assertSame(player, service.player);
        play(100);
        // Resuming adds 100 ms to the 200 ms already played, giving 300.
        assertEquals(300, service.getPosition());

        send(AUDIO + "STOP", -1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), events());
        assertNull(service.player);
        assertEquals(-1, service.getPosition());
        // After stop the player object is dropped, and position and duration both read -1.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void autoPlayTurnedOffKeepsThePreparedTrackPaused() throws IOException {
        startService(AudioService.class);
        // This entry replaces the one from setUp with a 500 ms preparation delay, which leaves
        // room to change the pending flag mid-prepare.
        ShadowMediaPlayer.addMediaInfo(source(1), new ShadowMediaPlayer.MediaInfo(1000, 500));
        send(AUDIO + "PLAY", 1);
        // A screen binding while the track is being prepared turns auto-play off.
        service.setPlayPending(false);
        play(500);
        // Once prepared, the track stays Paused instead of playing.
        assertEquals(List.of("Preparing", "Paused"), events());
        assertTrue(service.isPrepared());
        send(AUDIO + "PLAY", 1);
        // The track is already prepared, so PLAY sends Playing with no Preparing before it.
        assertEquals(List.of("Playing"), events());
    }

    @Test
    public void skipAndRewindFollowTheRepeatMode() {
        startService(AudioService.class);
        send(AUDIO + "PLAY", 0);
        // Skip moves from index 0 to index 1, and rewind moves back.
        send(AUDIO + "SKIP", -1);
        assertEquals("Tone C", service.getNowPlayingText());
        send(AUDIO + "REWIND", -1);
        assertEquals("Tone A", service.getNowPlayingText());
        // Before the first track, rewind goes round to the last only when repeating.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(AUDIO + "REWIND", -1);
        // With two tracks, rewinding from index 0 under ALL_TRACKS lands on index 1.
        assertEquals(1, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Clears earlier events so only the skip's result is checked.
        events();
        send(AUDIO + "SKIP", -1);
        // Skipping past the last track with repeat OFF stops playback and sets the index to -1.
        assertEquals(List.of("Stopped"), events());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        startService(AudioService.class);
        send(AUDIO + "PLAY", 0);
        // The 1000 ms track ends, and playback moves on to index 1.
        play(1000);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Tone C", service.getNowPlayingText());

        // Set on the playlist directly; completion still replays index 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(1000);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1000);
        // Under ALL_TRACKS, finishing the last track wraps round to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // 2000 ms covers both tracks from index 0; after the last one ends, playback stops.
        play(2000);
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void unplayableSourceSendsError() throws IOException {
        // The exception is registered before the service starts, so preparing track 1 fails. The
        // events show Preparing, Stopped, then the error naming the track, and no player is left.
        ShadowMediaPlayer.addException(source(1), new IOException("unreadable"));
        startService(AudioService.class);
        send(AUDIO + "PLAY", 1);
        assertEquals(List.of("Preparing", "Stopped", "Unable to play Tone C"), events());
        assertNull(service.player);
    }

    @Test
    public void soundboardRestartsAPlayingSoundAndPausesOrPlaysOnCondition() {
        startService(SoundboardService.class);
        send(SOUNDBOARD + "PLAY", 0);
        play(400);
        send(SOUNDBOARD + "PLAY", 0);
        // A second PLAY of the same sound after 400 ms restarts it at position 0 and keeps it
        // playing.
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
        assertEquals(AudioService.FocusState.Active, service.focusState);

        send(SOUNDBOARD + "PLAY_IF_PAUSED", 0);
        send(SOUNDBOARD + "PAUSE_IF_PLAYING", -1);
        send(SOUNDBOARD + "PAUSE_IF_PLAYING", -1);
        send(SOUNDBOARD + "PLAY_IF_PAUSED", 0);
        // The second PLAY, the first PLAY_IF_PAUSED and the second PAUSE_IF_PLAYING add no events;
        // only the first pause and the later play show up.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), events());

        // An address outside the playlist is played on its own; one that cannot be read fails.
        String url = "file:///missing.wav";
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("missing"));
        // The address goes in as the intent's data URI; the looper is not idled here, and all
        // three events are already recorded.
        controller.withIntent(new Intent(SOUNDBOARD + "URL", Uri.parse(url))).startCommand(0, 1);
        assertEquals(List.of("Preparing", "Stopped", "Unable to play " + url), events());
    }
}
