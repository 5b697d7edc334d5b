/*
 * Callback that fills the activity's track-info fields from received metadata and shows the
 * dialog. It resets the previous values, takes the title and description from the item and artist,
 * album and year from the TrackInfo, then swaps dialog 3 for dialog 2.
 */
package com.renmelin.maneledemanele;

/**
 * Listener that fills in the track metadata it receives and shows the
 * track info dialog.
 */
final class Radio164308TrackInfoLoadedListener implements TrackInfoListener {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio164308.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with the title and description and empty
        // strings for the metadata fields.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio164308 radio;

    Radio164308TrackInfoLoadedListener(Radio164308 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final AudioItem item;
}
