/*
 * Robolectric tests of the Audio93691 screen, built without a shared base: setUp starts a
 * ServiceHost, builds the activity and lays out its RecyclerView. AsyncTask work runs straight
 * away on the calling thread. Each asset gets a data-source name, "asset@" plus its offset in the
 * APK, so that the shadow player and the metadata retriever can be given per-track info. tearDown
 * resets the transform and the executor so that neither carries over into other tests.
 */
package com.melrevik.abdolhahahami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio93691 screen as a user drives it: its list, a tapped track playing through
 * AudioService, the music controls, and the track-info dialog of an asset track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio93691Test {

    /**
     * The application whose assets the tracks come from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost services;
    private Audio93691 activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // An asset is a slice of the APK; its data source is named by the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Runs each task's background work at once on the calling thread, so lookups finish within
        // the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        services = new ServiceHost();
        activity = Robolectric.buildActivity(Audio93691.class).setup().get();
        // Lets the services react to the newly created screen.
        services.run();
        list = activity.findViewById(R.id.recycler);
        // A RecyclerView creates no child rows until it is measured and laid out; without this,
        // getChildCount would be 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 600);
    }

    @After
    public void tearDown() {
        DataSource.reset();
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Builds the same name the transform gives the player, so that media info and metadata keyed
     * by it match the track; for example, an asset at offset 1234 becomes "asset@1234".
     */
    private DataSource asset(String path) throws Exception {
        try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheTracks() {
        assertEquals(2, list.getChildCount());
        assertEquals("Chime D", text(list.getChildAt(0), R.id.row_title));
        assertEquals("A half-second tone at 587 Hz.", text(list.getChildAt(0), R.id.row_description));
        assertEquals("Chime E", text(list.getChildAt(1), R.id.row_title));
    }

    @Test
    public void tappedTrackPlays() throws Exception {
        // MediaInfo(2000, 0) gives the track a duration of 2000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(asset("Audio93691/track1.wav"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        list.getChildAt(0).performClick();
        services.run();

        assertTrue(services.audio.isPlaying());
        assertEquals(0, services.audio.getPlaylist().getCurrentIndex());
        View controls = activity.findViewById(R.id.music_controls);
        assertEquals("Chime D", text(controls, R.id.track_title));
        // 2000 ms is 2 seconds, which is 0 minutes and "02" seconds.
        assertEquals("0:02", text(controls, R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void controlsPlaySkipPauseAndStop() throws Exception {
        // Both tracks need media info, because play starts the first track and next moves on to
        // the second.
        ShadowMediaPlayer.addMediaInfo(asset("Audio93691/track1.wav"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(asset("Audio93691/track2.wav"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        View controls = activity.findViewById(R.id.music_controls);
        controls.findViewById(R.id.play).performClick();
        services.run();
        controls.findViewById(R.id.next).performClick();
        services.run();
        assertTrue(services.audio.isPlaying());
        assertEquals("Chime E", text(controls, R.id.track_title));

        controls.findViewById(R.id.pause).performClick();
        services.run();
        assertTrue(services.audio.isPaused());
        assertEquals(View.VISIBLE, controls.findViewById(R.id.play).getVisibility());

        // Stop is joined to the screen by android:onClick in the layout.
        controls.findViewById(R.id.stop).performClick();
        services.run();
        assertTrue(services.audio.isStopped());
        // Stopping clears the title label.
        assertEquals("", text(controls, R.id.track_title));
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTags() throws Exception {
        DataSource track = asset("Audio93691/track2.wav");
        // Only artist, album and year are tagged; the title shown comes from the item.
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Choir");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // A menu item with id 1 and group 6 is passed straight to onContextItemSelected; the
        // dialog that follows is for "Chime E", the second track.
        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        // Runs what is queued on the main looper so the dialog can show.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.findViewById(R.id.scrollview);
        assertEquals("Chime E", text(info, R.id.title_text));
        assertEquals("Bell Choir", text(info, R.id.artist_text));
        assertEquals("Chimes", text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertEquals("A half-second tone at 659 Hz.", text(info, R.id.description_text));
        // The Shoutcast line is hidden for an asset track.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertTrue(activity.showingTrackInfo);
    }
}
