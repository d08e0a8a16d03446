package com.melrevik.abdolhahahami;

final class Audio93692_TrackInfoListenerAdapter implements MetadataFetchTask.TrackFetchListener {

	Audio93692_TrackInfoListenerAdapter(Audio93692 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio93692 audio;
	final AudioItem item;
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onTrackInfoError(String error, int status) {
		// Only statuses -3 and -1 keep the error text, saving it into lastBadHtml; other failures
		// are ignored by this listener.
		switch (status) {
		case -3:
		case -1:
			audio.lastBadHtml = error;
			break;
		// Don't handle other cases here.
		}		
	}

}
