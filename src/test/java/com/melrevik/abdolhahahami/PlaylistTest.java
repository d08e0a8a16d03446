/*
 * Builds a three-track playlist from Audio93693's resources and moves through it with next and
 * previous. After each step it checks the current index, under each repeat mode and after a
 * shuffle. Index -1 means playback has run past the end.
 */
package com.melrevik.abdolhahahami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.melrevik.abdolhahahami.Playlist.AdvanceReason;
import com.melrevik.abdolhahahami.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** next and previous under each repeat mode, and after a shuffle, on Audio93693's three tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Every test starts from index 0, asserted here, so the traces below count from the first
     * track.
     */
    private Playlist build(RepeatMode mode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication())
                .fromResources(RuntimeEnvironment.getApplication(), R.array.Audio93693_track_files,
                        R.array.Audio93693_track_titles, R.array.Audio93693_track_descriptions,
                        R.array.Audio93693_track_types);
        builder.repeatMode = mode;
        Playlist playlist = builder.build();
        assertEquals(0, playlist.getCurrentIndex());
        return playlist;
    }

    @Test
    public void repeatOffStopsAfterTheLastTrack() {
        Playlist playlist = build(RepeatMode.OFF);
        // Two steps, one of each reason, move 0 → 1 → 2.
        playlist.next(AdvanceReason.COMPLETED);
        playlist.next(AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(AdvanceReason.COMPLETED);
        // Under OFF, completing the last track leaves no current track (-1).
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.previous();
        // previous from -1 goes back to the last track, 2; from 0 it stays at 0 rather than
        // wrapping.
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneTrackRepeatsOnlyOnCompletion() {
        Playlist playlist = build(RepeatMode.ONE_TRACK);
        // A completed track stays at 0 and a manual next moves to 1. The two previous calls then
        // go 1 → 0 → 2, so previous wraps under ONE_TRACK.
        playlist.next(AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.previous();
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllTracksWrapsBothWays() {
        Playlist playlist = build(RepeatMode.ALL_TRACKS);
        // From 0, previous wraps to 2, and completing 2 wraps back to 0.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEveryOtherOnce() {
        Playlist playlist = build(RepeatMode.OFF);
        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle keeps the current item current, and three completions visit three distinct
        // tracks before the index falls to -1.
        playlist.shuffle();
        assertSame(current, playlist.getCurrentItem());
        Set<String> played = new HashSet<String>();
        for (int i = 0; i < 3; i++) {
            played.add(playlist.getCurrentItem().uri);
            playlist.next(AdvanceReason.COMPLETED);
        }
        assertEquals(3, played.size());
        assertEquals(-1, playlist.getCurrentIndex());
    }
}
