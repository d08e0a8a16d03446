/*
 * Shows the track-info dialog for an item that has no fetched metadata: only the title and
 * description come from the item, and the other fields are cleared before the playlist view is
 * refreshed and the dialog is opened.
 */
package com.melrevik.abdolhahahami;

final class Audio93692_ShowTrackDialogTask implements Runnable {

	Audio93692_ShowTrackDialogTask(Audio93692 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio93692 audio;
	final AudioItem item;
	
	@Override
	public final void run() {
		audio.removeDialog(Audio93692.DIALOG_LOADING_TRACK_INFO);
		
		// Consider the dialog finished. (Stop spinning.)
		audio.stopRefreshSpinner();
		
		audio.updateTrackInfoViews();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.refreshPlaylistView();

		// Set before showDialog.
		audio.showingTrackInfo = true;
		
		audio.showDialog(Audio93692.DIALOG_TRACK_INFO);
	}

}
