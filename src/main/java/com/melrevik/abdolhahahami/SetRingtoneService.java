package com.melrevik.abdolhahahami;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track is copied into the
 * shared Ringtones, Notifications or Alarms folder, entered in the media store as that kind of
 * sound and made the default for its type. Each request runs on its own thread and ends with a
 * RINGTONE_SET broadcast, or ERROR with the reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Copying and downloading block, so each request runs on its own thread, off the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                setSound(intent);
                // Stops the service only if no later request has started since; that request's own
                // call stops it later.
                stopSelf(startId);
            }
        }).start();
        // A request lost with the process is not delivered again.
        return START_NOT_STICKY;
    }

    private void setSound(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.melrevik.abdolhahahami.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.melrevik.abdolhahahami.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.melrevik.abdolhahahami.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            // Any other type, including a missing extra, gets the Ringtones folder but keeps its
            // own value for the flags and the default below.
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        try {
            InputStream in = openTrack(item, folder);
            try {
                // The copy is named after the uri's last path segment, e.g. "a/b.mp3" gives
                // "b.mp3"; the MIME type is guessed from its extension and is null for an unknown
                // one.
                String name = Uri.parse(item.uri).getLastPathSegment();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                // For the three known types exactly one of these flags is true; for any other type
                // none is.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                Uri soundUri;
                OutputStream out;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media store makes the file in the shared folder itself (under a name of
                    // its own when one is taken) and gives a stream to fill it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    soundUri = getContentResolver().insert(table, values);
                    if (soundUri == null) {
                        throw new IOException("The media store did not take " + name);
                    }
                    out = getContentResolver().openOutputStream(soundUri);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // When the folder still cannot be made, the FileOutputStream below throws and
                    // ERROR is sent.
                    dir.mkdirs();
                    String path = new File(dir, name).getAbsolutePath();
                    values.put(MediaStore.MediaColumns.DATA, path);
                    // A copy set before has a row for the same path already; it is replaced.
                    getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                    soundUri = getContentResolver().insert(table, values);
                    if (soundUri == null) {
                        throw new IOException("The media store did not take " + path);
                    }
                    out = new FileOutputStream(path);
                }
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // read returns -1 at end of stream; the buffer is never empty, so 0 does not
                    // occur.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
                // Reached only after the whole copy is written, so the default never points at a
                // partly written file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            } finally {
                in.close();
            }
            // Sent only when every step succeeded; any IOException skips it and sends ERROR
            // instead.
            sendBroadcast(new Intent("com.melrevik.abdolhahahami.SetRingtoneService.RINGTONE_SET"));
        } catch (IOException | SecurityException e) {
            // SecurityException: the app may not write system settings.
            broadcastError(e.toString());
        }
    }

    /**
     * An asset is opened under the playlist folder (folder "a" and uri "b.mp3" give "a/b.mp3"), a
     * web link over HTTP, anything else as a local file path or file: uri.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder leaves the uri unchanged.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        if (item.isWebLink()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
    }

    private void broadcastError(String message) {
        // The message is the exception's toString(): its class name and message.
        Intent errorIntent = new Intent("com.melrevik.abdolhahahami.SetRingtoneService.ERROR");
        errorIntent.putExtra("com.melrevik.abdolhahahami.extra.ERROR_MESSAGE", message);
        sendBroadcast(errorIntent);
    }
}
