/*
 * Runnable that opens the info dialog for one item with only its title and description, leaving
 * every other field blank.
 */
package com.r.n.b.musik.hip.hop;

final
class Audio501633$18
  implements Runnable {
    final Audio501633 outer;
    final AudioItem item;

    Audio501633$18(Audio501633 audio51633, AudioItem audioitem) {
	super();
	outer = audio51633;
	item = audioitem;
    }

    @Override
    public final void run() {
	outer.removeDialog(3);
	outer.updateInfoUrl();
	outer.updateControls();
	outer.trackInfoTitle = item.title;
	outer.trackInfoArtist = "";
	outer.trackInfoAlbum = "";
	outer.trackInfoYear = "";
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;
	// The fields are filled before initInfoString and showDialog(2), so the dialog shows this
	// item.
	outer.initInfoString();
	outer.showingTrackInfo = true;
	outer.showDialog(2);
    }
}
