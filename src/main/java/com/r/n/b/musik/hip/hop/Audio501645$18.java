/*
 * Closes dialog 3 and opens dialog 2 for one audio item, setting the outer activity's track-info
 * fields from the item's title and description and clearing every other field.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501645$18
    implements Runnable
{

    final Audio501645 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same as the track-info callback with all looked-up fields left empty.
        outer.removeDialog(3);
        // Zero resets the stored scroll position for the newly shown details.
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio501645$18(Audio501645 audio501645, AudioItem audioitem)
    {
        outer = audio501645;
        item = audioitem;
    }
}
