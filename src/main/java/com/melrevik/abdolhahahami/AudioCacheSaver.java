package com.melrevik.abdolhahahami;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the index file FILENAME in the app's files directory, then
 * broadcasts SAVED, or ERROR when there is no name or map or the write fails, with the same
 * FILENAME so AudioCacheService can match it to its pending save.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.melrevik.abdolhahahami.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.melrevik.abdolhahahami.extra.AUDIO_CACHE");
        boolean saved = false;
        if (fileName != null && fileName.length() > 0 && cache != null) {
            try {
                final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                try {
                    cache.writeTo(out);
                } finally {
                    out.close();
                }
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent resultIntent = new Intent();
        resultIntent.setAction(saved ? "com.melrevik.abdolhahahami.AudioCacheSaver.broadcast.SAVED"
                : "com.melrevik.abdolhahahami.AudioCacheSaver.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.melrevik.abdolhahahami.extra.FILENAME", fileName);
        sendBroadcast(resultIntent);
    }
}
