/*
 * Checks that the track-info background tasks report what they find to their listeners. A stream
 * lookup reads a status page from a local LoopbackServer and turns it into a ShoutcastInfo, or
 * reports the uri with an error code followed by the shared empty info. The asset and remote tag
 * tasks hand over whatever tags the shadow MediaMetadataRetriever holds for their data source.
 * Each task is started with execute and passed to finish before anything is asserted.
 */
package com.melrevik.abdolhahahami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** Records what a stream lookup reports, in order. */
    private static class StreamResult implements MetadataFetchTask.TrackFetchListener {
        /**
         * Holds ShoutcastInfo objects and error strings together, so a test can check both the
         * order of the reports and their kind.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onShoutcastInfo(ShoutcastInfo info) {
            calls.add(info);
        }

        @Override
        public void onTrackInfoError(String html, int errorCode) {
            // Joined with one space, so a failure reads as the uri, a space, then the code, such
            // as the uri followed by " -1".
            calls.add(html + " " + errorCode);
        }
    }

    /** Waits for the background part, then runs onPostExecute on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // The timeout turns a task that never ends into a failed test instead of a hung run.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static StreamResult lookUpStream(String uri) throws Exception {
        StreamResult result = new StreamResult();
        finish(new RemoteTrackInfoTask(result).execute(uri));
        return result;
    }

    @Test
    public void streamStatusPageGivesNumbersAndSongTitle() throws Exception {
        // Fields in order: 12 current listeners, status 1, peak 30, max 100, 9 unique, bitrate
        // 128. Everything after the sixth comma is the song title, so the comma inside "Band -
        // Song, live" survives.
        String page = "<html><head></head><body>12,1,30,100,9,128,Band - Song, live</body></html>";
        try (LoopbackServer server = new LoopbackServer()
                .serve("/7.html", "text/html", page.getBytes(StandardCharsets.UTF_8))) {
            // Only /7.html is served, so the numbers can come only from that page on the stream's
            // host, not from the stream path itself.
            StreamResult result = lookUpStream(server.url("/;stream.mp3"));

            assertEquals(1, result.calls.size());
            ShoutcastInfo info = (ShoutcastInfo) result.calls.get(0);
            assertEquals(12, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(30, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Band - Song, live", info.getSongTitle());
        }
    }

    @Test
    public void failedLookupReportsUriAndCodeThenEmptyInfo() throws Exception {
        try (LoopbackServer server = new LoopbackServer()
                .serve("/7.html", "text/html", "<html><body>It works!</body></html>".getBytes(StandardCharsets.UTF_8))) {
            // A page that is not a status page.
            String uri = server.url("/stream");
            StreamResult result = lookUpStream(uri);
            // A page without the status numbers gives -1, while a missing page gives -3 below.
            assertEquals(uri + " -1", result.calls.get(0));
            // assertSame requires the shared empty instance, not just an equal one.
            assertSame(ShoutcastInfo.empty(), result.calls.get(1));
        }
        try (LoopbackServer server = new LoopbackServer()) {
            // No status page at all (404).
            String uri = server.url("/stream");
            StreamResult result = lookUpStream(uri);
            assertEquals(uri + " -3", result.calls.get(0));
            assertSame(ShoutcastInfo.empty(), result.calls.get(1));
        }
    }

    @Test
    public void assetAndRemoteTagsComeThrough() throws Exception {
        final List<TrackMetadata> results = new ArrayList<>();
        MetadataListener listener = new MetadataListener() {
            @Override
            public void onMetadata(TrackMetadata metadata) {
                results.add(metadata);
            }
        };

        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio93690/track1.wav");
        // The tags are registered under the same descriptor, offset and length, so the task finds
        // them only if it opens the asset with exactly these three values.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset Title");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        finish(new AssetInfoTask(listener).execute(afd));

        try (LoopbackServer server = new LoopbackServer()
                .serve("/tagged.mp3", "audio/mpeg", new byte[16])
                .serve("/untagged.mp3", "audio/mpeg", new byte[16])) {
            String url = server.url("/tagged.mp3");
            // The empty header map is part of the key, so the tags match only a lookup by this URL
            // with no headers.
            DataSource remote = DataSource.toDataSource(url, new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
            ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            finish(new RemoteInfoTask(listener).execute(url));

            // A file without tags gives null.
            finish(new RemoteInfoTask(listener).execute(server.url("/untagged.mp3")));
        }

        assertEquals("Asset Title", results.get(0).title);
        assertEquals("Asset Artist", results.get(0).artist);
        assertNull(results.get(0).album);
        assertEquals("Remote Album", results.get(1).album);
        assertEquals("1999", results.get(1).year);
        assertNull(results.get(1).title);
        // A file without tags yields null, not a TrackMetadata with every field null.
        assertNull(results.get(2));
        // Exactly one report for each of the three tasks, in the order they ran.
        assertEquals(3, results.size());
    }
}
