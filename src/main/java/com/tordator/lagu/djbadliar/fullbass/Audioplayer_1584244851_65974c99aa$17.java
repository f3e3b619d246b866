package com.tordator.lagu.djbadliar.fullbass;

/**
 * Fills the activity's track-info fields from a lookup result, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audioplayer_1584244851_65974c99aa$17
  implements TrackInfoCallback
{
  final Audioplayer_1584244851_65974c99aa activity;
  final AudioItem item;
  
  Audioplayer_1584244851_65974c99aa$17(Audioplayer_1584244851_65974c99aa paramAudioplayer_1584244851_65974c99aa, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer_1584244851_65974c99aa;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audioplayer_1584244851_65974c99aa.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year blank.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoComment = "";
    this.activity.trackInfoDescription = this.item.description;
    Audioplayer_1584244851_65974c99aa.access$5100(this.activity);
    // trackInfoReady is set before access$5500 and showDialog(2) run.
    this.activity.trackInfoReady = true;
    Audioplayer_1584244851_65974c99aa.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
