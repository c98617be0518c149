/*
 * Performs the same steps as the DialogCallback version but with no track info: only the item's
 * title and description are filled, artist, album, year and shoutcast are blanked, and dialog 2 is
 * shown after dialog 3 is removed.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501659$18 implements Runnable
{
	
	final AudioItem item;
	final Audio501659 this$0;
	
	@Override
	public final void run() {
			this$0.removeDialog(3);
			Audio501659.clearTrackInfoState(this$0);
			this$0.trackInfoTitle = item.title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = item.description;
			Audio501659.updateTrackInfoViews(this$0);
			this$0.showingTrackInfo = true;
			Audio501659.prepareTrackInfoDialog(this$0);
			this$0.showDialog(2);
		}
	
	Audio501659$18(Audio501659 audio501659, AudioItem audioitem) {
		this$0 = audio501659;
		item = audioitem;
	}
}
