package com.melrevik.abdolhahahami;

/**
 * Fetch listener for one item. A Shoutcast result is passed to showTrackInfo.
 */
final class Audio93691_TrackInfoListenerAdapter implements MetadataFetchTask.TrackFetchListener {
    final Audio93691 audio;
    final AudioItem item;

    Audio93691_TrackInfoListenerAdapter(Audio93691 audio93691, AudioItem audioItem) {
        this.audio = audio93691;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo trackResult) {
        this.audio.showTrackInfo(this.item, trackResult);
    }

    /**
     * No dialog or toast comes from here. This listener only ever writes lastBadHtml and never
     * clears it.
     */
    @Override
    public final void onTrackInfoError(String uri, int errorCode) {
        // Only a refused request or a page that is no status page keeps the stream uri as
        // lastBadHtml. All other failures are ignored here.
        switch (errorCode) {
            case RemoteTrackInfoTask.ERROR_REFUSED:
            case RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE: {
                this.audio.lastBadHtml = uri;
                break;
            }
            default:
                break;
        }
    }
}
