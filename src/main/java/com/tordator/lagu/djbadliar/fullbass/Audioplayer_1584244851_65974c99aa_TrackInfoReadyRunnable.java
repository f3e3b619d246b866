/*
 * Unlike the loaded callback, it calls getTrackInfoFinished before the fields are filled and
 * before trackInfoReady is set.
 */
package com.tordator.lagu.djbadliar.fullbass;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every looked-up field
 * is left blank.
 */
final class Audioplayer_1584244851_65974c99aa_TrackInfoReadyRunnable
  implements Runnable
{
  final Audioplayer_1584244851_65974c99aa activity;
  final AudioItem item;
  
  Audioplayer_1584244851_65974c99aa_TrackInfoReadyRunnable(Audioplayer_1584244851_65974c99aa activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.dismissDialog();
    this.activity.getTrackInfoFinished();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoComment = "";
    this.activity.trackInfoDescription = this.item.description;
    // Shows and clears the message that the resolve callback kept for this screen.
    this.activity.makeToast();
    // Must be set before showDialog(2), since onCreateTrackInfoDialog returns null while it is
    // false.
    this.activity.trackInfoReady = true;
    this.activity.showDialog(2);
  }
}
