package com.melrevik.abdolhahahami;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file FILENAME from the app's files directory and broadcasts LOADED with the map
 * as AUDIO_CACHE, or ERROR when the file cannot be read, with the same FILENAME. A file that does
 * not exist yet loads as an empty map: AudioCacheService then takes the name as its cache file and
 * saves under it later.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null or empty name skips reading. It ends in ERROR, with the name passed back as
        // given.
        final String fileName = intent.getStringExtra("com.melrevik.abdolhahahami.extra.FILENAME");
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0) {
            try {
                final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
                try {
                    cache = AudioCacheMap.readFrom(in);
                } finally {
                    // Closed in finally, so a failed read does not leave the file open.
                    in.close();
                }
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                // A cut-off or foreign file, or a state name this version does not know.
                e.printStackTrace();
            }
        }
        final Intent resultIntent = new Intent();
        // A receiver's filter must list CATEGORY_DEFAULT, since every category of the intent has
        // to be in the filter for it to match.
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.melrevik.abdolhahahami.extra.FILENAME", fileName);
        // cache stays null after an IOException or IllegalArgumentException. A damaged file is
        // then reported as ERROR, not replaced by an empty map.
        if (cache != null) {
            resultIntent.setAction("com.melrevik.abdolhahahami.AudioCacheLoader.broadcast.LOADED");
            resultIntent.putExtra("com.melrevik.abdolhahahami.extra.AUDIO_CACHE", cache);
        } else {
            resultIntent.setAction("com.melrevik.abdolhahahami.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(resultIntent);
    }
}
