package com.melrevik.abdolhahahami;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.melrevik.abdolhahahami.CacheStates.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Drives AudioCacheService with the intents the screens send. Robolectric only records the
 * services it starts, so runStartedServices runs each one (intent parcelled, as on a device) and
 * delivers its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EXTRA = "com.melrevik.abdolhahahami.extra.";
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void downloadIntentStoresTheFileAndCompletesTheItem() throws Exception {
        try (LoopbackServer server = new LoopbackServer().serve("/track.mp3", "audio/mpeg", AUDIO)) {
            String url = server.url("/track.mp3");
            AudioCacheService service = download(url).get();

            assertTrue(service.getItem(url).downloaded);
            assertEquals(CacheState.DOWNLOADED, service.getItem(url).state);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
            Intent done = lastBroadcast("com.melrevik.abdolhahahami.AudioCache.broadcast.DOWNLOADED");
            assertEquals(url, done.getStringExtra(EXTRA + "FROM_URI"));
            assertTrue(done.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        }
    }

    @Test
    public void htmlResponseEndsInErrorWithNoCachedFile() throws Exception {
        try (LoopbackServer server = new LoopbackServer().serve("/login", "text/html; charset=utf-8",
                "<html>Please log in</html>".getBytes())) {
            String url = server.url("/login");
            AudioCacheService service = download(url).get();

            assertEquals(CacheState.ERROR, service.getStatus(url));
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getFilePath(url)).exists());
            assertFalse(new File(service.getFilePath(url) + ".part").exists());
            assertNotNull(lastBroadcast("com.melrevik.abdolhahahami.AudioCache.broadcast.ERROR"));
            assertNull(lastBroadcast("com.melrevik.abdolhahahami.AudioCache.broadcast.DOWNLOADED"));
        }
    }

    @Test
    public void deleteRemovesTheFileAndMakesTheItemReady() throws Exception {
        try (LoopbackServer server = new LoopbackServer().serve("/track.mp3", "audio/mpeg", AUDIO)) {
            String url = server.url("/track.mp3");
            ServiceController<AudioCacheService> controller = download(url);
            AudioCacheService service = controller.get();
            File file = new File(service.getFilePath(url));
            assertTrue(file.exists());

            controller.withIntent(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 2);
            // The file is deleted by an AsyncTask on a background thread; its result comes back
            // on the main looper.
            for (int i = 0; i < 500 && service.getStatus(url) != CacheState.READY; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertFalse(file.exists());
            assertEquals(CacheState.READY, service.getStatus(url));
            assertFalse(service.getItem(url).downloaded);
        }
    }

    @Test
    public void cacheSavedUnderOneNameLoadsBackThroughRequestLoad() {
        Intent bindIntent = new Intent(app, AudioCacheService.class);
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, bindIntent).create();
        AudioCacheService service =
                (AudioCacheService) ((ServiceBinder) controller.get().onBind(bindIntent)).serviceRef.get();
        String url = "http://example.invalid/a.mp3";

        // Nothing is saved under the name yet: it loads empty and becomes the cache file.
        service.requestLoad("first_cache.dat");
        runStartedServices();
        service.setItemPath(url, "/somewhere/a.mp3");
        service.setItemCompleted(url, true);
        service.setItemSize(url, 1234);
        service.setItemStatus(url, CacheState.STOPPED);

        // Switching saves the current cache before loading the other one.
        service.requestLoad("second_cache.dat");
        runStartedServices();
        assertFalse(service.containsItem(url));

        service.requestLoad("first_cache.dat");
        runStartedServices();
        assertTrue(service.isCached(url));
        assertEquals("/somewhere/a.mp3", service.getFilePath(url));
        assertEquals(1234, service.getItem(url).size);
        assertEquals(CacheState.STOPPED, service.getStatus(url));
        assertEquals("first_cache.dat", lastBroadcast("com.melrevik.abdolhahahami.AudioCache.broadcast.LOADED")
                .getStringExtra(EXTRA + "FILENAME"));
    }

    /** Starts AudioCacheService as the screens do when it is not bound, and runs the download. */
    private ServiceController<AudioCacheService> download(String url) {
        Intent intent = cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true);
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        runStartedServices();
        return controller;
    }

    private Intent cacheIntent(String action) {
        return new Intent("com.melrevik.abdolhahahami.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private void runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Parcel parcel = Parcel.obtain();
            started.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            intent.setExtrasClassLoader(getClass().getClassLoader());

            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }
}
