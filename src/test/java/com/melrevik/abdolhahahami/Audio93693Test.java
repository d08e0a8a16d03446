/*
 * Robolectric tests for the Audio93693 screen, which build the activity directly and let a
 * ServiceHost run the player and cache services. Each of the three asset tracks is given a
 * one-second ShadowMediaPlayer entry. A test acts through a row, a control view, an options item
 * or a context menu item, then calls pump() so that service work settles before the player state
 * and views are read. Context menu entries are looked up by group id. A long press is reproduced
 * by having the row fill a fresh ContextMenuBuilder.
 */
package com.melrevik.abdolhahahami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/**
 * Drives the Audio93693 screen as a user does: rows, music controls, options and context menus,
 * with the player and the cache service run by ServiceHost.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio93693Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost services;
    private AudioService player;
    /**
     * Kept so a test can destroy the activity and open a new one over the same services.
     */
    private ActivityController<Audio93693> controller;
    private Audio93693 screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Asset file descriptors become "asset@<offset>" strings, so asset(i) and the source the
        // player is handed compare equal.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 1; i <= 3; i++)
            ShadowMediaPlayer.addMediaInfo(asset(i), new ShadowMediaPlayer.MediaInfo(1000, 0));
        services = new ServiceHost();
        // The assertions read the host's own AudioService.
        player = services.audio;
        open();
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        // Row 1 is "Beep C", playlist index 1.
        row(1).performClick();
        pump();

        assertTrue(player.isPlaying());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Beep C", text(R.id.track_title));
    }

    @Test
    public void controlsPauseStopAndMoveBetweenTracks() throws Exception {
        row(0).performClick();
        pump();

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.next);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, player.getPlaylist().getCurrentIndex());

        // Stop is reached through the options menu rather than a view, so pump() is called here by
        // hand.
        shadowOf(screen).clickMenuItem(R.id.stop);
        pump();
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void contextMenuOffersWhatThePlayerCanDoWithTheRow() throws Exception {
        // Which groups a row offers depends on the player, as traced here. Before playing, row 0
        // offers group 14 but not 16. After choosing 14, row 0 drops 14 and offers 18, while row 1
        // still offers 14 and lacks 17. After 16 the player is paused and row 0 offers 15; after
        // 17 it is stopped and 14 returns.
        assertNotNull(item(contextMenu(0), 14));
        assertNull(item(contextMenu(0), 16));

        select(0, 14);
        assertTrue(player.isPlaying());
        assertNull(item(contextMenu(0), 14));
        assertNotNull(item(contextMenu(0), 18));
        assertNotNull(item(contextMenu(1), 14));
        assertNull(item(contextMenu(1), 17));

        select(0, 16);
        assertTrue(player.isPaused());
        assertNotNull(item(contextMenu(0), 15));
        select(0, 17);
        assertTrue(player.isStopped());
        assertNotNull(item(contextMenu(0), 14));
    }

    @Test
    public void shuffleAndRepeatChangeModeAndIndicatorsAndSurviveARestart() throws Exception {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // Shuffle starts off, so its filter differs from the tint used by the play control.
        assertNotEquals(tint(R.id.play), shuffle.getColorFilter());

        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        // After one click on the indicator, the menu item sets the repeat mode to ALL_TRACKS.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // The old activity is destroyed before a new one opens, so the indicators and menu checks
        // must come from saved modes.
        controller.pause().stop().destroy();
        open();
        // Shuffle on draws the indicator in the controls' own tint; repeat-all in the repeat icon.
        assertEquals(tint(R.id.play), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(tint(R.id.play), repeat.getColorFilter());
        // The PopupMenu only supplies an empty Menu; creating and then preparing it fills in the
        // options and sets their check states.
        Menu menu = new PopupMenu(screen, shuffle).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        click(R.id.indicator_repeat);
        // From ALL_TRACKS, one click on the indicator turns repeat OFF.
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
    }

    @Test
    public void shareSendsTheTrackBeingPlayed() throws Exception {
        row(2).performClick();
        pump();
        shadowOf(screen).clickMenuItem(R.id.share);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the listening_to string resource formatted with the playing title,
        // "Beep D" for row 2.
        assertEquals(screen.getString(R.string.listening_to, "Beep D"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheAssetTracksTags() throws Exception {
        // Metadata is registered against the DataSource of track1.wav, the asset behind row 0,
        // whose title is "Beep B"; no album is given.
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Lab");
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        select(0, 6);
        // The dialog shows only after later work; the loop polls up to 500 times at 10 ms (about
        // five seconds), pumping between tries.
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            pump();
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Beep B", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Lab", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2024", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("A half-second tone at 988 Hz.",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void downloadFromTheContextMenuThenDeleteIt() throws Exception {
        try (LoopbackServer server = new LoopbackServer().serve("/beep.wav", "audio/wav", "RIFF beep".getBytes())) {
            String url = server.url("/beep.wav");
            // The row's item is pointed at the local server so that it counts as a remote track.
            adapter().getItem(0).uri = url;
            // Before any download, row 0 does not offer group 19.
            assertNull(item(contextMenu(0), 19));

            // Group 12 downloads the track: the cache then holds the file, and 12 is no longer
            // offered.
            select(0, 12);
            File file = new File(services.cache.getFilePath(url));
            assertTrue(services.cache.isCached(url));
            assertTrue(file.exists());
            assertNull(item(contextMenu(0), 12));

            // Group 19 deletes the file later, so the test polls until the file is gone before
            // checking that 12 is offered again.
            select(0, 19);
            for (int i = 0; i < 500 && file.exists(); i++) {
                Thread.sleep(10);
                pump();
            }
            assertFalse(file.exists());
            assertFalse(services.cache.isCached(url));
            assertNotNull(item(contextMenu(0), 12));
        }
    }

    @Test
    public void setAsNotificationStartsSetRingtoneService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Group 2 on row 1 starts the request; the last intent in others is taken as the one it
        // sent.
        select(1, 2);

        Intent intent = services.others.get(services.others.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        AudioItem item = intent.getParcelableExtra("com.melrevik.abdolhahahami.SetRingtoneService.AUDIO_ITEM");
        // Row 1 corresponds to the track2.wav asset.
        assertEquals("Audio93693/track2.wav", item.uri);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                intent.getIntExtra("com.melrevik.abdolhahahami.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    private DataSource asset(int track) throws IOException {
        AssetFileDescriptor afd = app.getAssets().openFd("Audio93693/track" + track + ".wav");
        // With the transform set in setUp, this becomes "asset@<offset>", matching what the player
        // is given for the same asset.
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    private void open() throws Exception {
        // setup() takes the activity through its start-up callbacks, and the pump then lets the
        // services settle.
        controller = Robolectric.buildActivity(Audio93693.class).setup();
        screen = controller.get();
        pump();
    }

    private void pump() throws Exception {
        services.run();
    }

    private AudioListAdapter adapter() {
        return (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // rows already on screen can be used here.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Object tint(int id) {
        // The filter is returned as a plain Object, since the tests only compare filters for
        // equality.
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    /** The context menu a long press on the row opens. */
    private Menu contextMenu(int position) {
        // A new builder is made on each call, so the menu reflects the player state at that
        // moment.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first item in the given group, or null when the menu has none; each group is
     * expected to hold one item.
     */
    private static MenuItem item(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        }
        return null;
    }

    private void select(int position, int group) throws Exception {
        MenuItem item = item(contextMenu(position), group);
        assertNotNull(item);
        // The selection is dispatched straight to the activity, and the pump lets any service
        // request complete.
        screen.onContextItemSelected(item);
        pump();
    }
}
