package com.melrevik.abdolhahahami;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the status of a live stream from its Shoutcast (v1) server's status page, /7.html on the
 * stream's host and port. The page's body is one line:
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * Execute with the stream uri.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    /** The server answered with a page that is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** No answer (network down, timeout); worth trying again later. */
    private static final int ERROR_NO_ANSWER = -2;
    /** The server refused the status page (HTTP status other than 200). */
    static final int ERROR_REFUSED = -3;

    /** A status page is one short line; more than this is not one. */
    private static final int MAX_PAGE_BYTES = 8192;

    private final MetadataFetchTask.TrackFetchListener listener;
    private String uri;
    /**
     * Set only on the paths that return null, and read only then.
     */
    private int errorCode;

    public RemoteTrackInfoTask(MetadataFetchTask.TrackFetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        // Kept for onPostExecute, which reports a failure with the stream uri.
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            // Ten seconds each for connecting and for reading; a timeout is an IOException and is
            // reported as ERROR_NO_ANSWER.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A Shoutcast v1 server sends the stream itself instead of the page to a client that
            // does not look like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_REFUSED;
                return null;
            }
            byte[] page = new byte[MAX_PAGE_BYTES];
            int length = 0;
            InputStream in = connection.getInputStream();
            try {
                int count;
                // Stops at end of stream or when the buffer is full, so a longer page is cut at
                // MAX_PAGE_BYTES and parse sees only that part.
                while (length < page.length && (count = in.read(page, length, page.length - length)) > 0) {
                    length += count;
                }
            } finally {
                in.close();
            }
            ShoutcastInfo info = parse(new String(page, 0, length, StandardCharsets.UTF_8));
            if (info == null) {
                errorCode = ERROR_NOT_STATUS_PAGE;
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_NO_ANSWER;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A failure is first reported with the stream uri, so the screen can remember it and not ask
     * again, and then as empty info, so the screen still shows its dialog.
     */
    @Override
    protected void onPostExecute(Object result) {
        if (result != null) {
            listener.onShoutcastInfo((ShoutcastInfo) result);
        } else {
            listener.onTrackInfoError(uri, errorCode);
            listener.onShoutcastInfo(ShoutcastInfo.empty());
        }
    }

    /**
     * Null when the page's body does not hold six numbers and a title.
     */
    private static ShoutcastInfo parse(String page) {
        // Lower-cased only to find the tags in any case; Locale.US keeps the device locale out of
        // it.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // Searched from the opening tag; a negative start counts as 0, and the check below rejects
        // it anyway.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The title may hold commas, so it is the whole rest after the sixth one.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than seven fields means fewer than six commas; e.g. "3,1,10,50,7,128,A, B" gives
        // six numbers and the title "A, B".
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            // Each number is trimmed first; one non-number rejects the whole page.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
