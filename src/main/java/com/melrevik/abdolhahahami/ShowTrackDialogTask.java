/*
 * Shows an item's track-info dialog without reading any tags: run removes dialog 3, hides the
 * refresh spinner, fills the screen's track-info fields with the item's title and description,
 * blanks artist, album, year and Shoutcast, sets showingTrackInfo and shows dialog 2.
 */
package com.melrevik.abdolhahahami;

final class ShowTrackDialogTask implements Runnable {
  final Audio93693 audio;
  final AudioItem item;
  
  ShowTrackDialogTask(Audio93693 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.hideRefreshSpinner();
    this.audio.updateTrackInfoViews();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshPlaylistView();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
