/*
 * Runnable that removes dialog 3 and shows dialog 2 for one AudioItem using only its title and
 * description, leaving artist, album, year and the shoutcast field empty.
 */
package com.melrevik.abdolhahahami;

final class Audio93691_ShowTrackDialogTask implements Runnable {
    final Audio93691 audio;
    final AudioItem item;

    Audio93691_ShowTrackDialogTask(Audio93691 audio93691, AudioItem audioItem) {
        this.audio = audio93691;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        // Here the dialog is prepared before the fields are set, whereas
        // Audio93691_MetadataListenerAdapter prepares it after updating the views.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
