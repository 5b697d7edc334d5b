/*
 * Shows track info built only from the AudioItem: it clears the pending request, takes the title
 * and description from the item, blanks the other fields, resets scrolling, then replaces dialog 3
 * with dialog 2.
 */
package com.renmelin.maneledemanele;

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
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;

        radio.showDialog( 2 );
    }
}
