/*
 * Fills the track info fields of an Audio93691 from a metadata result for one AudioItem, then
 * removes dialog 3 and shows dialog 2. Title and description always come from the item, while
 * artist, album and year come from the metadata.
 */
package com.melrevik.abdolhahahami;

final class Audio93691_MetadataListenerAdapter implements MetadataListener {
    final Audio93691 audio;
    final AudioItem item;

    Audio93691_MetadataListenerAdapter(Audio93691 audio93691, AudioItem audioItem) {
        this.audio = audio93691;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null result sets artist, album and year to empty strings rather than leaving them
        // unset.
        if (metadata != null) {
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
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
