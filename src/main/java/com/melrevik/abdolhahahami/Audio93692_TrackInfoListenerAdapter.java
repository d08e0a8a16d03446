package com.melrevik.abdolhahahami;

/**
 * Fetch listener for one Audio93692 item. A Shoutcast result is passed to showTrackInfo, and some
 * errors are recorded.
 */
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
	public final void onTrackInfoError(String url, int status) {
		// Only a refused request or a page that is no status page keeps the stream url, saving it
		// into lastBadHtml; other failures are ignored by this listener.
		switch (status) {
		case RemoteTrackInfoTask.ERROR_REFUSED:
		case RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE:
			audio.lastBadHtml = url;
			break;
		// Don't handle other cases here.
		}		
	}

}
