/*
 * Runs each download request as an IntentService job. onStartCommand sees every intent on the main
 * thread first, so it can flag a CANCEL at once, while onHandleIntent handles the queued intents
 * one at a time on the worker thread. A download reads its extras, checks the HTTP status and MIME
 * type, streams the body into a .part file while polling cancelledUri between reads, then renames
 * the part file onto TO_PATH. The broadcast helpers all build their intents through newIntent, so
 * every outcome carries both FROM_URI and TO_PATH for receivers to match.
 */
package com.melrevik.abdolhahahami;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request after another on the worker thread. Every outcome is
 * broadcast with the same FROM_URI: DOWNLOADING when it starts, then DOWNLOADED (with AUTOPLAY
 * echoed), CANCELLED or ERROR (with ERROR_MESSAGE). The file is written beside TO_PATH and renamed
 * when complete, so a file at TO_PATH is always a whole download.
 */
public class FileDownloader extends IntentService {
    /**
     * Set from the main thread by the CANCEL action and read by the download loop, hence volatile.
     * Only the download running at that moment can be cancelled.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        // The name is used for the worker thread that IntentService creates.
        super("FileDownloader");
    }

    /**
     * CANCEL is acted on here, before it would wait behind the download it cancels.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Only the uri is recorded here; the intent is still passed on, so it is queued like any
        // other and then dropped by onHandleIntent.
        if ("com.melrevik.abdolhahahami.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra("com.melrevik.abdolhahahami.extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A queued CANCEL was already acted on in onStartCommand, so it does nothing here.
        if ("com.melrevik.abdolhahahami.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        final String urlPath = intent.getStringExtra("com.melrevik.abdolhahahami.extra.FROM_URI");
        final String filePath = intent.getStringExtra("com.melrevik.abdolhahahami.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.melrevik.abdolhahahami.extra.ACCEPT_HEADER");
        final boolean autoplay = intent.getBooleanExtra("com.melrevik.abdolhahahami.extra.AUTOPLAY", false);
        final boolean overwrite = intent.getBooleanExtra("com.melrevik.abdolhahahami.extra.OVERWRITE", false);
        final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.melrevik.abdolhahahami.extra.UNACCEPTABLE_MIME_TYPES");
        // A cancel that came in before this download started was meant for an earlier one.
        cancelledUri = null;

        final File file = new File(filePath);
        // With OVERWRITE false, an existing file counts as done: DOWNLOADED is sent with no
        // DOWNLOADING before it, and no connection is made.
        if (!overwrite && file.exists()) {
            broadcastDownloaded(urlPath, filePath, autoplay);
            return;
        }
        broadcast("com.melrevik.abdolhahahami.FileDownloader.broadcast.DOWNLOADING", urlPath, filePath);

        final File partFile = new File(filePath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlPath).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int responseCode = connection.getResponseCode();
            // Integer division keeps only the status class. 200 and 206 give 2 and pass, while 304
            // gives 3 and 404 gives 4 and fail. getResponseCode's -1 for a reply that is not valid
            // HTTP gives 0 and fails too. The return still runs the finally below, which
            // disconnects.
            if (responseCode / 100 != 2) {
                broadcastError(urlPath, filePath, getString(R.string.download_failed, urlPath, "HTTP " + responseCode));
                return;
            }
            // The MIME type is the content type without parameters such as the charset.
            final String contentType = connection.getContentType();
            // For example "Audio/MPEG; charset=UTF-8" becomes "audio/mpeg", so entries in the
            // refused list must be lower case to match. Without a content type the MIME type is
            // the empty string.
            final String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (unacceptableTypes != null && unacceptableTypes.contains(mimeType)) {
                broadcastError(urlPath, filePath, getString(R.string.download_refused, mimeType));
                return;
            }

            boolean cancelled = false;
            final InputStream in = connection.getInputStream();
            try {
                final OutputStream out = new BufferedOutputStream(new FileOutputStream(partFile));
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // This is checked after each read and before the write, so a cancel stops
                        // the copy within one buffer of up to 8192 bytes, and the file at TO_PATH
                        // is never touched.
                        if (urlPath.equals(cancelledUri)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // Both streams are closed before the part file is renamed or deleted, whether
                    // the copy ends normally, by cancel or by exception.
                    out.close();
                }
            } finally {
                in.close();
            }

            if (cancelled) {
                partFile.delete();
                broadcast("com.melrevik.abdolhahahami.FileDownloader.broadcast.CANCELLED", urlPath, filePath);
            } else if (partFile.renameTo(file)) {
                broadcastDownloaded(urlPath, filePath, autoplay);
            } else {
                partFile.delete();
                broadcastError(urlPath, filePath, getString(R.string.download_failed, urlPath, filePath));
            }
        } catch (IOException e) {
            // The part file may not exist yet when the failure came before the copy; delete then
            // just returns false.
            partFile.delete();
            broadcastError(urlPath, filePath, getString(R.string.download_failed, urlPath, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(final String action, final String urlPath, final String filePath) {
        sendBroadcast(newIntent(action, urlPath, filePath));
    }

    private void broadcastDownloaded(final String urlPath, final String filePath, final boolean autoplay) {
        final Intent intent = newIntent("com.melrevik.abdolhahahami.FileDownloader.broadcast.DOWNLOADED", urlPath, filePath);
        intent.putExtra("com.melrevik.abdolhahahami.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastError(final String urlPath, final String filePath, final String errorMessage) {
        final Intent intent = newIntent("com.melrevik.abdolhahahami.FileDownloader.broadcast.ERROR", urlPath, filePath);
        intent.putExtra("com.melrevik.abdolhahahami.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    private Intent newIntent(final String action, final String urlPath, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrevik.abdolhahahami.extra.FROM_URI", urlPath);
        intent.putExtra("com.melrevik.abdolhahahami.extra.TO_PATH", filePath);
        return intent;
    }
}
