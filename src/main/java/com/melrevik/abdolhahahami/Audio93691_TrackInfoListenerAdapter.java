package com.melrevik.abdolhahahami;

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

    @Override
    public final void onTrackInfoError(String html, int errorCode) {
        // Only error codes -1 and -3 keep the returned text as lastBadHtml. All other failures are
        // ignored here.
        switch (errorCode) {
            case -3:
            case -1: {
                this.audio.lastBadHtml = html;
                break;
            }
            default:
                break;
        }
    }
}
