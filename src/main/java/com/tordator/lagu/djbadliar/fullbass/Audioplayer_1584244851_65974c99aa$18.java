package com.tordator.lagu.djbadliar.fullbass;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every looked-up field
 * is left blank.
 */
final class Audioplayer_1584244851_65974c99aa$18
  implements Runnable
{
  final Audioplayer_1584244851_65974c99aa activity;
  final AudioItem item;
  
  Audioplayer_1584244851_65974c99aa$18(Audioplayer_1584244851_65974c99aa paramAudioplayer_1584244851_65974c99aa, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer_1584244851_65974c99aa;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audioplayer_1584244851_65974c99aa.access$5300(this.activity);
    Audioplayer_1584244851_65974c99aa.access$5500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoComment = "";
    this.activity.trackInfoDescription = this.item.description;
    Audioplayer_1584244851_65974c99aa.access$5100(this.activity);
    this.activity.trackInfoReady = true;
    this.activity.showDialog(2);
  }
}
