/*
 * Fills radio's track-info fields from a TrackInfo result and the AudioItem, then shows dialog 2.
 * A null info blanks the artist, album and year. The title and description always come from the
 * item, and the shoutcast field is always blanked.
 */
package com.renmelin.maneledemanele;

final class TrackInfoLoadedListener implements TrackInfoListener
{
    final Radio164307 radio;
    final AudioItem item;

    TrackInfoLoadedListener( Radio164307 radio, AudioItem item )
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo info )
    {
        radio.removeDialog( 3 );
        // Runs after dialog 3 is removed and before any field is set, while access$5000 and
        // access$5400 run after all of them.
        Radio164307.access$5200( radio );

        radio.trackInfoTitle = item.title;

        if ( info != null )
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio164307.access$5000( radio );

        radio.showingTrackInfo = true;
        Radio164307.access$5400( radio );
        radio.showDialog( 2 );
    }
}
