/*
 * Shows track info made only from the item's own title and description, with artist, album, year
 * and shoutcast text cleared, after dismissing dialog 3 and clearing the pending task and item; it
 * then opens dialog 2.
 */
package com.renmelin.maneledemanele;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio164300 radio;
    final AudioItem item;
    TrackInfoFallbackRunnable(Radio164300 outer, AudioItem itemToUse) {
        radio = outer;
        item = itemToUse;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.currentTrackTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
