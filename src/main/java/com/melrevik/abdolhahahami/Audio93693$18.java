package com.melrevik.abdolhahahami;

/**
 * Opens dialog 2 with only the item's title and description, blanking every metadata field so none
 * is carried over from an earlier track.
 */
final class ShowTrackDialogTask implements Runnable {
  final Audio93693 this$0;
  final AudioItem val$nowPlaying;
  
  ShowTrackDialogTask(Audio93693 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$nowPlaying = item;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.hideRefreshSpinner();
    this.this$0.updateTrackInfoViews();
    this.this$0.trackInfoTitle = this.val$nowPlaying.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$nowPlaying.description;
    this.this$0.refreshPlaylistView();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
