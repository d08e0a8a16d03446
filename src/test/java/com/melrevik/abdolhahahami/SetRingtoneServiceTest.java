package com.melrevik.abdolhahahami;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as a screen does and waits for its broadcast. */
    private Intent setSound(String uri, String folder, int type) throws Exception {
        // The uri is read relative to the folder: "track1.wav" in "Audio93690" is the asset
        // Audio93690/track1.wav.
        AudioItem track = new AudioItem(uri, "Track One", "", AudioItem.TrackType.AUDIO);
        Intent serviceIntent = new Intent(app, SetRingtoneService.class);
        serviceIntent.putExtra("com.melrevik.abdolhahahami.SetRingtoneService.AUDIO_ITEM", track);
        serviceIntent.putExtra("com.melrevik.abdolhahahami.SetRingtoneService.AUDIO_FOLDER", folder);
        serviceIntent.putExtra("com.melrevik.abdolhahahami.SetRingtoneService.RINGTONE_TYPE", type);
        // Started directly, not through ServiceHost, with flags 0 and startId 1.
        Robolectric.buildService(SetRingtoneService.class, serviceIntent).create().startCommand(0, 1);
        // Up to 200 tries 50 ms apart (about 10 s), idling the main looper each time; the first
        // broadcast sent is the result.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            if (!sent.isEmpty()) {
                return sent.get(0);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no broadcast");
    }

    @Test
    public void assetTrackBecomesDefaultNotificationSound() throws Exception {
        Intent done = setSound("track1.wav", "Audio93690", RingtoneManager.TYPE_NOTIFICATION);

        // On failure the message shows the error text the service sent.
        assertEquals(done.getStringExtra("com.melrevik.abdolhahahami.extra.ERROR_MESSAGE"),
                "com.melrevik.abdolhahahami.SetRingtoneService.RINGTONE_SET", done.getAction());
        // The default notification sound now points to a media row whose DATA is the path of the
        // copy and whose IS_NOTIFICATION is 1.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        File copy;
        try (Cursor row = app.getContentResolver().query(sound, new String[] {
                MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_NOTIFICATION }, null, null, null)) {
            assertTrue(row.moveToFirst());
            copy = new File(row.getString(0));
            assertEquals(1, row.getInt(1));
        }
        // The copy lies in the Notifications folder of external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS), copy.getParentFile());
        byte[] asset;
        try (InputStream in = app.getAssets().open("Audio93690/track1.wav")) {
            asset = in.readAllBytes();
        }
        // The copy must hold exactly the bytes of the asset.
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void missingAssetGivesError() throws Exception {
        // A missing asset gives the ERROR broadcast, and its message names the file.
        Intent done = setSound("nothere.wav", "Audio93690", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("com.melrevik.abdolhahahami.SetRingtoneService.ERROR", done.getAction());
        assertTrue(done.getStringExtra("com.melrevik.abdolhahahami.extra.ERROR_MESSAGE").contains("nothere.wav"));
    }
}
