package com.renmelin.maneledemanele;

/**
 * Shows the track info dialog using only the item's own title and description.
 */
final class ShowFallbackTrackInfo implements Runnable
{
    final Radio164307 radio;

    final AudioItem item;

    ShowFallbackTrackInfo( Radio164307 radio, AudioItem item )
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog( 3 );
        Radio164307.access$5200( radio );
        Radio164307.access$5400( radio );

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio164307.access$5000( radio );
        radio.showingTrackInfo = true;

        radio.showDialog( 2 );
    }
}
