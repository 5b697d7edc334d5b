package com.renmelin.maneledemanele;

/**
 * Runnable that shows the track info dialog with only the title and
 * description of the current item.
 */
final class Radio164308TrackInfoFallbackRunnable implements Runnable {
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio164308.resetTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    final Radio164308 outer;

    Radio164308TrackInfoFallbackRunnable(Radio164308 paramRadio164308, AudioItem paramAudioItem) {
        outer = paramRadio164308;
        item = paramAudioItem;
    }

    final AudioItem item;
}
