package com.melrevik.abdolhahahami;

import android.widget.Toast;

/**
 * Runs when track info cannot be fetched. Every trackInfo field and showingTrackInfo keep their
 * values.
 */
final class Audio93691_TrackInfoErrorTask implements Runnable {
    final Audio93691 audio;

    Audio93691_TrackInfoErrorTask(Audio93691 audio93691) {
        this.audio = audio93691;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is closed and a toast is shown instead of the info dialog.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
