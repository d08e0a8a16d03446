package com.melrevik.abdolhahahami;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file. Execute with the asset's descriptor; the task closes it.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final MetadataListener listener;

    public AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used, so executing with none throws.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset is a slice of the APK, so the retriever gets its offset and length.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // The retriever throws when it cannot read the file.
            return null;
        } finally {
            // The retriever is released before the descriptor is closed. If closing throws, the
            // exception is only logged, and the value from the try block is still returned.
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The result is null when the file could not be read, and the listener receives that null.
        listener.onMetadata((TrackMetadata) result);
    }
}
