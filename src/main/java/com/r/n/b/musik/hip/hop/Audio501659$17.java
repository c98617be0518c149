/*
 * Fills the activity's track info fields for one AudioItem, then shows dialog 2 after removing
 * dialog 3, taking title and description from the item and artist, album and year from trackInfo.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501659$17 implements DialogCallback
{
	
	final AudioItem item;
	final Audio501659 this$0;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
			this$0.removeDialog(3);
			Audio501659.clearTrackInfoState(this$0);
			this$0.trackInfoTitle = item.title;
			// A null trackInfo blanks artist, album and year, so the dialog still opens with the
			// item's own title and description.
			if (trackInfo != null) {
				this$0.trackInfoArtist = trackInfo.artist;
				this$0.trackInfoAlbum = trackInfo.album;
				this$0.trackInfoYear = trackInfo.year;
			} else {
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			}
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = item.description;
			Audio501659.updateTrackInfoViews(this$0);
			this$0.showingTrackInfo = true;
			Audio501659.prepareTrackInfoDialog(this$0);
			this$0.showDialog(2);
		}
	
	Audio501659$17(Audio501659 audio501659, AudioItem audioitem) {
		this$0 = audio501659;
		item = audioitem;
	}
}
