/*
 * Fills Audio501661's track-info fields for one AudioItem once track info arrives, then closes
 * dialog 3 and shows dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501661$17
implements DialogCallback {
  final Audio501661 this$0;
  final AudioItem val$item;

  Audio501661$17(Audio501661 audio501661, AudioItem audioItem) {
    this$0 = audio501661;
    val$item = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
    this$0.removeDialog(3);
    Audio501661.resetTrackInfo(this$0);
    this$0.trackInfoTitle = val$item.title;
    // Title and description always come from the item; a null TrackInfo blanks artist, album and
    // year instead of keeping older values.
    if (null != trackInfo) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    // prepareTrackInfo runs only after every field is set and before the view refresh and dialog
    // 2.
    Audio501661.prepareTrackInfo(this$0);
    this$0.showingTrackInfo = true;
    Audio501661.refreshTrackInfoView(this$0);
    this$0.showDialog(2);
  }
}
