/*
 * Fallback runnable that replaces all of the activity's track-info fields with only the item's
 * title and description, clearing artist, album, year and shoutcast text, then swaps dialog 3 for
 * dialog 2 with the scroll position reset.
 */
package com.renmelin.maneledemanele;

/**
 * Runnable that shows the track info dialog with only the title and
 * description of the current item.
 */
final class Radio164308TrackInfoFallbackRunnable implements Runnable {
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The reset runs before the fields are written, so values from an earlier track cannot
        // remain.
        Radio164308.resetTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

    final Radio164308 radio;

    Radio164308TrackInfoFallbackRunnable(Radio164308 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final AudioItem item;
}
