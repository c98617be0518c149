package com.r.n.b.musik.hip.hop;

final class Audio501645$18
    implements Runnable
{

    final Audio501645 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same as the track-info callback with all looked-up fields left empty. Unlike it, views
        // are refreshed right after the reset, before the new fields and the showingTrackInfo flag
        // are set.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.refreshTrackInfoViews();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio501645$18(Audio501645 audio501645, AudioItem audioitem)
    {
        outer = audio501645;
        item = audioitem;
    }
}
