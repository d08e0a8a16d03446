/*
 * Metadata callback for one playlist item: it closes the loading dialog, stops the spinner and
 * fills the activity's track-info fields from the item and the fetched metadata. It then refreshes
 * the views and opens the track-info dialog.
 */
package com.melrevik.abdolhahahami;

final class Audio93692_MetadataListenerAdapter implements MetadataListener {

	Audio93692_MetadataListenerAdapter(Audio93692 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	final Audio93692 audio;
	final AudioItem item;
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(Audio93692.DIALOG_LOADING_TRACK_INFO);
		
		// Consider the dialog finished. (Stop spinning.)
		audio.stopRefreshSpinner();

		audio.trackInfoTitle = item.title;
		
		// With null metadata, artist, album and year are blanked, so nothing from an earlier track
		// is shown.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.refreshPlaylistView();

		audio.showingTrackInfo = true;
		
		// Runs after every field is set, so the views show this item's values.
		audio.updateTrackInfoViews();
		
		audio.showDialog(Audio93692.DIALOG_TRACK_INFO);
	}

}
