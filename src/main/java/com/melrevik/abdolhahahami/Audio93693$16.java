package com.melrevik.abdolhahahami;

/**
 * Forwards track info results for one captured item back to the Audio93693 instance.
 */
final class TrackInfoListenerAdapter implements MetadataFetchTask.TrackFetchListener {
  final Audio93693 this$0;
  final AudioItem val$currentItem;
  
  TrackInfoListenerAdapter(Audio93693 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$currentItem = item;
  }
  
  @Override
  public final void onShoutcastInfo(ShoutcastInfo result) {
    this.this$0.showTrackInfo(this.val$currentItem, result);
  }
  
  @Override
  public final void onTrackInfoError(String html, int errorCode) {
    // Only codes -3 and -1 keep the returned HTML in lastBadHtml; any other error code is ignored.
    switch (errorCode) {
      case -3:
      case -1:
        this.this$0.lastBadHtml = html;
        return;
      default:
        return;
    }
  }
}
