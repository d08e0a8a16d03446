package com.melrevik.abdolhahahami;

/**
 * Forwards track info results for one captured item back to the Audio93693 instance.
 */
final class TrackInfoListenerAdapter implements MetadataFetchTask.TrackFetchListener {
  final Audio93693 audio;
  final AudioItem item;
  
  TrackInfoListenerAdapter(Audio93693 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onShoutcastInfo(ShoutcastInfo result) {
    this.audio.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onTrackInfoError(String html, int errorCode) {
    // Only codes -3 and -1 keep the returned HTML in lastBadHtml; any other error code is ignored.
    switch (errorCode) {
      case -3:
      case -1:
        this.audio.lastBadHtml = html;
        return;
      default:
        return;
    }
  }
}
