/*
 * Closes the loading dialog and shows a long toast saying that track info could not be obtained.
 */
package com.melrevik.abdolhahahami;

import android.widget.Toast;

final class Audio93692_TrackInfoErrorTask implements Runnable {

	Audio93692_TrackInfoErrorTask(Audio93692 audio) {
		this.audio = audio;
	}
	
	final Audio93692 audio;
	
	@Override
	public final void run() {
		audio.removeDialog(Audio93692.DIALOG_LOADING_TRACK_INFO);

		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
