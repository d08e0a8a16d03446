package com.melrevik.abdolhahahami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Audio93692 driven as a user drives it. Its arrays hold the asset tone "Tone F" and the asset
 * playlist Audio93692.m3u, which its manager expands into "Playlist tone 1" and "2". Robolectric
 * only records the services a screen starts, so pump() runs each: the player and the cache (the
 * instances the screen binds), the IntentServices, and delivers their broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio93692Test {

    private static final String MANAGER = "com.melrevik.abdolhahahami.Audio93692.PlaylistManager.action.";
    private static final String RINGTONE = "com.melrevik.abdolhahahami.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> started = new ArrayList<Intent>();
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio93692> controller;
    private Audio93692 screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String track : new String[] { "track1", "list1", "list2" }) {
            AssetFileDescriptor afd = app.getAssets().openFd("Audio93692/" + track + ".wav");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(Audio93692.class).setup();
        screen = controller.get();
        pump();
    }

    private void restart() throws Exception {
        controller.pause().stop().destroy();
        pump();
        start();
    }

    /** Runs every service started so far, and those they start, as a device would. */
    private void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent recorded;
        while ((recorded = shadowOf(app).getNextStartedService()) != null) {
            Parcel parcel = Parcel.obtain();
            recorded.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            intent.setExtrasClassLoader(getClass().getClassLoader());
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Binds are recorded too: the screens bind with the player's START or no action.
            if (intent.getAction() == null || intent.getAction().endsWith("audio.action.START")) {
                continue;
            }
            started.add(intent);
            if (type == AudioService.class) {
                player.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Object service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for what a background task (AsyncTask) finishes. */
    private void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            pump();
        }
        assertTrue(done.getAsBoolean());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : started) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private List<String> titles() {
        AudioListAdapter adapter = (AudioListAdapter) list().getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private void tapRow(int row) throws Exception {
        list().getLayoutManager().findViewByPosition(row).performClick();
        pump();
    }

    /** The entry of the row's long-press menu with that title, or null when not offered. */
    private MenuItem contextItem(int row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int row, int title) throws Exception {
        MenuItem item = contextItem(row, title);
        assertNotNull(screen.getString(title), item);
        screen.onContextItemSelected(item);
        pump();
    }

    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) throws Exception {
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
        pump();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        pump();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        start();
        tapRow(0);

        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals("Tone F", player.getCurrentItem().title);
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals("Tone F", text(R.id.track_title));
    }

    @Test
    public void controlsGoToNextAndPreviousPauseAndStop() throws Exception {
        start();
        tapRow(0);

        click(R.id.next);
        assertEquals("Playlist tone 1", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone F", text(R.id.track_title));

        // Paused, the time stops blinking and is shown, whichever way the last blink left it.
        screen.findViewById(R.id.time_current).setVisibility(View.INVISIBLE);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatChangeModeAndIndicatorsAndSurviveARestart() throws Exception {
        start();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView play = screen.findViewById(R.id.play);
        assertFalse(play.getColorFilter().equals(shuffle.getColorFilter()));

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        restart();
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        start();
        tapRow(0);
        option(R.id.share);

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Tone F", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheItemInDialog2() throws Exception {
        start();
        choose(0, R.string.audio_context_menu_track_info);
        waitFor(() -> screen.showingTrackInfo);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone F", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A half-second tone at 698 Hz.",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void downloadAndDeleteARemoteTrack() throws Exception {
        byte[] audio;
        try (InputStream in = app.getAssets().open("Audio93692/track1.wav")) {
            audio = in.readAllBytes();
        }
        try (LoopbackServer server = new LoopbackServer().serve("/remote.wav", "audio/wav", audio)) {
            String url = server.url("/remote.wav");
            // A saved playlist (less than a day old) holding one remote track.
            try (FileOutputStream out = app.openFileOutput("Audio93692_playlist.json", 0)) {
                out.write(("{\"id\":\"Audio93692/playlist_526053_550641_93692\",\"source\":\"AUTOMATIC\","
                        + "\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\",\"tracks\":[{\"uri\":\""
                        + url + "\",\"title\":\"Remote tone\",\"type\":\"AUDIO\"}]}").getBytes("UTF-8"));
            }
            start();
            assertEquals(List.of("Remote tone"), titles());
            assertNull(contextItem(0, R.string.audio_context_menu_delete_from_cache));

            choose(0, R.string.audio_context_menu_download);
            File file = new File(cache.getFilePath(url));
            assertTrue(cache.isCached(url));
            assertTrue(file.exists());
            assertNull(contextItem(0, R.string.audio_context_menu_download));

            choose(0, R.string.audio_context_menu_delete_from_cache);
            waitFor(() -> !file.exists() && !cache.isCached(url));
            assertNotNull(contextItem(0, R.string.audio_context_menu_download));
        }
    }

    @Test
    public void setAsNotificationReachesSetRingtoneService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        start();
        choose(0, R.string.audio_context_menu_notification_sound);

        Intent set = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(2, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals("Tone F", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
    }

    @Test
    public void refreshExpandsAndSavesAndARestartLoadsTheSavedList() throws Exception {
        List<String> expanded = List.of("Tone F", "Playlist tone 1", "Playlist tone 2");
        start();
        assertEquals(expanded, titles());
        File saved = app.getFileStreamPath("Audio93692_playlist.json");
        assertTrue(saved.delete());

        started.clear();
        option(R.id.refresh);
        assertTrue(actions().contains(MANAGER + "EXPAND"));
        assertEquals(expanded, titles());
        assertTrue(saved.exists());

        started.clear();
        restart();
        assertTrue(actions().contains(MANAGER + "LOAD"));
        assertFalse(actions().contains(MANAGER + "EXPAND"));
        assertEquals(expanded, titles());
    }
}
