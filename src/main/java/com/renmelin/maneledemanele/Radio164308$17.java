package com.renmelin.maneledemanele;

/**
 * Runnable that shows the track info dialog with only the title and
 * description of the current item.
 */
final class Radio164308$17 implements Runnable {
    /**
     * Unlike the listener, this prepares the dialog before setting the fields. prepareTrackDialog
     * therefore runs before the title and description are filled in.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio164308.resetTrackInfo(this.outer);
        Radio164308.prepareTrackDialog(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Radio164308.updateTrackViews(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    final Radio164308 outer;

    Radio164308$17(Radio164308 paramRadio164308, AudioItem paramAudioItem) {
        outer = paramRadio164308;
        item = paramAudioItem;
    }

    final AudioItem item;
}
