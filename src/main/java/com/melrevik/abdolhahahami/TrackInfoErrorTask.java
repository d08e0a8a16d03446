/*
 * Closes dialog 3 on the given Audio93693 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.melrevik.abdolhahahami;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final Audio93693 audio;
  
  TrackInfoErrorTask(Audio93693 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
