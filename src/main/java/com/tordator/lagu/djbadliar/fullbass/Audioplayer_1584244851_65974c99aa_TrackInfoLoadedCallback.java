/*
 * Fills the screen's track info fields for one item from the info read from its file, shows any
 * kept resolver message, and opens dialog 2.
 */
package com.tordator.lagu.djbadliar.fullbass;

final class Audioplayer_1584244851_65974c99aa_TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audioplayer_1584244851_65974c99aa activity;
  final AudioItem item;
  
  Audioplayer_1584244851_65974c99aa_TrackInfoLoadedCallback(Audioplayer_1584244851_65974c99aa activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.dismissDialog();
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoComment = "";
    // Taken from the item, not the track info, so it is filled even when trackInfo is null.
    this.activity.trackInfoDescription = this.item.description;
    // Shows lastErrorMessage, kept by the resolve callback, then clears it, so it appears once.
    this.activity.makeToast();
    // trackInfoReady is set before getTrackInfoFinished and showDialog(2) run.
    this.activity.trackInfoReady = true;
    this.activity.getTrackInfoFinished();
    this.activity.showDialog(2);
  }
}
