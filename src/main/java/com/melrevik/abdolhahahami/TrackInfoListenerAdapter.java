package com.melrevik.abdolhahahami;

/**
 * Forwards track info results for one captured item back to the Audio93693 instance.
 */
final class TrackInfoListenerAdapter implements MetadataFetchTask.TrackFetchListener {
  final Audio93693 audio;
  final AudioItem item;
  
  /**
   * The item is captured when the lookup starts, so a later selection does not change which item
   * the result shows.
   */
  TrackInfoListenerAdapter(Audio93693 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onShoutcastInfo(ShoutcastInfo result) {
    // After an error this is called with ShoutcastInfo.empty(), so the dialog still opens for the
    // captured item.
    this.audio.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onTrackInfoError(String uri, int errorCode) {
    // Only a refused request or a page that is no status page keeps the stream uri in
    // lastBadHtml; any other error code is ignored.
    switch (errorCode) {
      case RemoteTrackInfoTask.ERROR_REFUSED:
      case RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE:
        this.audio.lastBadHtml = uri;
        return;
      default:
        return;
    }
  }
}
