/*
 * Robolectric tests that start AudioCacheService with download and delete intents, or call its
 * methods directly, and check the resulting entries, files and broadcasts. download() sends a
 * DOWNLOAD intent, runs the host and returns the host's cache service, with LoopbackServer
 * supplying the response. Broadcasts are read from the application shadow, and lastBroadcast picks
 * the latest one with a given action.
 */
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

import com.melrevik.abdolhahahami.CacheStates.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Drives AudioCacheService with the intents the screens send; ServiceHost runs the services it
 * starts and delivers their broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix for the extra names the service reads and writes, such as FROM_URI, AUTOPLAY and
     * FILENAME.
     */
    private static final String EXTRA = "com.melrevik.abdolhahahami.extra.";
    /**
     * The served body, compared byte for byte with the stored file; its contents are never read as
     * audio.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ServiceHost();
    }

    @Test
    public void downloadIntentStoresTheFileAndCompletesTheItem() throws Exception {
        try (LoopbackServer server = new LoopbackServer().serve("/track.mp3", "audio/mpeg", AUDIO)) {
            String url = server.url("/track.mp3");
            AudioCacheService service = download(url);

            assertTrue(service.getItem(url).downloaded);
            assertEquals(CacheState.DOWNLOADED, service.getItem(url).state);
            // The file at the service's path must hold exactly the served bytes.
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
            Intent done = lastBroadcast("com.melrevik.abdolhahahami.AudioCache.broadcast.DOWNLOADED");
            assertEquals(url, done.getStringExtra(EXTRA + "FROM_URI"));
            // The DOWNLOADED broadcast carries back the source URL and the AUTOPLAY flag from the
            // request.
            assertTrue(done.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        }
    }

    @Test
    public void htmlResponseEndsInErrorWithNoCachedFile() throws Exception {
        // A response typed as HTML ends in ERROR: neither the file nor a ".part" file remains, and
        // ERROR is broadcast while DOWNLOADED is not.
        try (LoopbackServer server = new LoopbackServer().serve("/login", "text/html; charset=utf-8",
                "<html>Please log in</html>".getBytes())) {
            String url = server.url("/login");
            AudioCacheService service = download(url);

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
            AudioCacheService service = download(url);
            File file = new File(service.getFilePath(url));
            assertTrue(file.exists());

            app.startService(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", url));
            host.run();
            // The file is deleted by an AsyncTask on a background thread; its result comes back
            // on the main looper.
            for (int i = 0; i < 500 && service.getStatus(url) != CacheState.READY; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }

            // After the delete, the file is gone, the entry is READY and it is no longer marked as
            // downloaded.
            assertFalse(file.exists());
            assertEquals(CacheState.READY, service.getStatus(url));
            assertFalse(service.getItem(url).downloaded);

            // A delete still running when the service is destroyed reports its result all the same.
            download(url);
            assertTrue(file.exists());
            // Clearing first ensures the DELETED broadcast found below belongs to this second
            // delete.
            shadowOf(app).clearBroadcastIntents();
            // deleteItem returns true here, and onDestroy runs at once, while the delete may still
            // be under way.
            assertTrue(service.deleteItem(url));
            service.onDestroy();
            for (int i = 0; i < 500 && lastBroadcast("com.melrevik.abdolhahahami.AudioCache.broadcast.DELETED") == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(file.exists());
            assertEquals(url, lastBroadcast("com.melrevik.abdolhahahami.AudioCache.broadcast.DELETED")
                    .getStringExtra(EXTRA + "FROM_URI"));
        }
    }

    @Test
    public void cacheSavedUnderOneNameLoadsBackThroughRequestLoad() throws Exception {
        // This test drives the host's cache service through its methods, with no intents.
        AudioCacheService service = host.cache;
        String url = "http://example.invalid/a.mp3";

        // Nothing is saved under the name yet: it loads empty and becomes the cache file.
        service.requestLoad("first_cache.dat");
        host.run();
        // Four fields of the entry are filled by hand so the reload below can be checked field by
        // field.
        service.setItemPath(url, "/somewhere/a.mp3");
        service.setItemCompleted(url, true);
        service.setItemSize(url, 1234);
        service.setItemStatus(url, CacheState.STOPPED);

        // Switching saves the current cache before loading the other one.
        service.requestLoad("second_cache.dat");
        host.run();
        // The second cache file holds no entry for the URL.
        assertFalse(service.containsItem(url));

        // Loading the first name again restores all four fields, and the LOADED broadcast names
        // that file.
        service.requestLoad("first_cache.dat");
        host.run();
        assertTrue(service.isCached(url));
        assertEquals("/somewhere/a.mp3", service.getFilePath(url));
        assertEquals(1234, service.getItem(url).size);
        assertEquals(CacheState.STOPPED, service.getStatus(url));
        assertEquals("first_cache.dat", lastBroadcast("com.melrevik.abdolhahahami.AudioCache.broadcast.LOADED")
                .getStringExtra(EXTRA + "FILENAME"));
    }

    /** Starts AudioCacheService as the screens do when it is not bound, and runs the download. */
    private AudioCacheService download(String url) throws Exception {
        // AUTOPLAY is set true so the download test can check it is echoed in the DOWNLOADED
        // broadcast.
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true));
        host.run();
        return host.cache;
    }

    private Intent cacheIntent(String action) {
        // An explicit intent for the service, with the action built from the cache action prefix
        // and no data URI.
        return new Intent("com.melrevik.abdolhahahami.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /**
     * Scans every broadcast and keeps the last match, returning null when none was sent; the tests
     * rely on null to prove an action was absent.
     */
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
