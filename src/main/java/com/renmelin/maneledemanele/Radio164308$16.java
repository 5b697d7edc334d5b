package com.renmelin.maneledemanele;

/**
 * Listener that fills in the track metadata it receives and shows the
 * track info dialog.
 */
final class Radio164308$16 implements TrackInfoListener {
    /**
     * Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio164308.resetTrackInfo(outer);
        outer.trackTitle = item.title;
        // With no metadata the fields are set to empty strings rather than null, so the views are
        // updated with blank text.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // The Shoutcast field is always cleared because this listener never supplies it.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Radio164308.updateTrackViews(outer);
        outer.showingTrackInfo = true;
        Radio164308.prepareTrackDialog(outer);
        outer.showDialog(2);
    }

    final Radio164308 outer;

    Radio164308$16(Radio164308 paramRadio164308, AudioItem paramAudioItem) {
        outer = paramRadio164308;
        item = paramAudioItem;
    }

    final AudioItem item;
}
