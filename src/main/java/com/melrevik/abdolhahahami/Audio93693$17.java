package com.melrevik.abdolhahahami;

/**
 * On metadata arrival, closes dialog 3 and opens dialog 2 with the fields for the captured
 * now-playing item.
 */
final class MetadataListenerAdapter implements MetadataListener {
  final Audio93693 this$0;
  final AudioItem val$nowPlaying;
  
  MetadataListenerAdapter(Audio93693 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$nowPlaying = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.this$0.removeDialog(3);
    this.this$0.hideRefreshSpinner();
    this.this$0.trackInfoTitle = this.val$nowPlaying.title;
    // A null result still opens the dialog, with empty artist, album and year rather than stale
    // values.
    if(metadata != null) {
      this.this$0.trackInfoArtist = metadata.artist;
      this.this$0.trackInfoAlbum = metadata.album;
      this.this$0.trackInfoYear = metadata.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always blanked, so no earlier stream's text carries over.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$nowPlaying.description;
    this.this$0.refreshPlaylistView();
    this.this$0.showingTrackInfo = true;
    this.this$0.updateTrackInfoViews();
    this.this$0.showDialog(2);
  }
}
