/*
 * Fills the track-info fields of an Audio93693 screen from the tags delivered for one AudioItem.
 * It then refreshes the playlist and track-info views, removing dialog 3 and showing dialog 2.
 */
package com.melrevik.abdolhahahami;

final class MetadataListenerAdapter implements MetadataListener {
  final Audio93693 audio;
  final AudioItem item;
  
  MetadataListenerAdapter(Audio93693 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.audio.removeDialog(3);
    this.audio.hideRefreshSpinner();
    this.audio.trackInfoTitle = this.item.title;
    if(metadata != null) {
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshPlaylistView();
    this.audio.showingTrackInfo = true;
    this.audio.updateTrackInfoViews();
    this.audio.showDialog(2);
  }
}
