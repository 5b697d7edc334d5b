package com.renmelin.maneledemanele;

/**
 * Listener that fills in the track metadata it receives and shows the
 * track info dialog.
 */
final class Radio164308TrackInfoLoadedListener implements TrackInfoListener {
    /**
     * Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio164308.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // With no metadata the fields are set to empty strings rather than null, so the views are
        // updated with blank text.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared because this listener never supplies it.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio164308 outer;

    Radio164308TrackInfoLoadedListener(Radio164308 paramRadio164308, AudioItem paramAudioItem) {
        outer = paramRadio164308;
        item = paramAudioItem;
    }

    final AudioItem item;
}
