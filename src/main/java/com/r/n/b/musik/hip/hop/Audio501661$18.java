/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with artist,
 * album, year and the shoutcast field blank.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501661$18
implements Runnable {
  final Audio501661 this$0;
  final AudioItem val$item;

  Audio501661$18(Audio501661 audio501661, AudioItem audioItem) {
    this$0 = audio501661;
    val$item = audioItem;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audio501661.resetTrackInfo(this$0);
    // Unlike the loaded-info callback, the view is refreshed right after the reset, before the new
    // fields are assigned and prepared.
    Audio501661.refreshTrackInfoView(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio501661.prepareTrackInfo(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
