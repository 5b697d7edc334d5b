/*
 * Receives the result of a track-info lookup, dismisses dialog 3, fills the activity's track-info
 * fields from the result and the item, resets the scroll position and opens dialog 2.
 */
package com.renmelin.maneledemanele;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Radio164300 radio;
    final AudioItem item;
    TrackInfoLoadedListener(Radio164300 outer, AudioItem itemToUse) {
        radio = outer;
        item = itemToUse;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.currentTrackTask = null;
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(trackInfo != null) {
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
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }
}
