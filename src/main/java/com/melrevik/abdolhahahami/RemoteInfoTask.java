package com.melrevik.abdolhahahami;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (not live) audio file. Execute with the file's uri.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
    private final MetadataListener listener;

    public RemoteInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    /**
     * Null when the file cannot be read or has none of the four tags; the listener gets that null
     * as it is.
     */
    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that reads over the network.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // The retriever throws when it cannot reach or read the file.
            return null;
        } finally {
            try {
                // Released on every path, including after a failed read.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // doInBackground only returns a TrackMetadata or null, so this cast holds.
        listener.onMetadata((TrackMetadata) result);
    }
}
