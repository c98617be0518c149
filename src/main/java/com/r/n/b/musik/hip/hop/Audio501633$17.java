/*
 * Applies loaded track info for one item to the activity: it closes dialog 3, fills title and
 * description from the item and artist, album and year from the info, then rebuilds the text and
 * opens dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final
class Audio501633$17
  implements TrackInfoListener {
    final Audio501633 outer;
    final AudioItem item;

    Audio501633$17(Audio501633 audio51633, AudioItem audioitem) {
	super();
	outer = audio51633;
	item = audioitem;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackinfo) {
	outer.removeDialog(3);
	outer.updateInfoUrl();
	outer.trackInfoTitle = item.title;
	// A null info still opens the dialog, with artist, album and year blank.
	if (trackinfo != null) {
	    outer.trackInfoArtist = trackinfo.artist;
	    outer.trackInfoAlbum = trackinfo.album;
	    outer.trackInfoYear = trackinfo.year;
	}
	else {
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	}
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;
	// initInfoString runs after every field is set, so the text matches this track.
	outer.initInfoString();
	outer.showingTrackInfo = true;
	outer.updateControls();
	outer.showDialog(2);
    }
}
