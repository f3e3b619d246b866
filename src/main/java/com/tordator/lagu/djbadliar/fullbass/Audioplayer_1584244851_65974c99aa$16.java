package com.tordator.lagu.djbadliar.fullbass;

/**
 * Passes resolved tracks on to the activity and keeps some resolver errors for later display.
 */
final class Audioplayer_1584244851_65974c99aa$16
  implements TrackResolver.ResultCallback
{
  final Audioplayer_1584244851_65974c99aa activity;
  final AudioItem item;
  
  Audioplayer_1584244851_65974c99aa$16(Audioplayer_1584244851_65974c99aa paramAudioplayer_1584244851_65974c99aa, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer_1584244851_65974c99aa;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResolved(ResolvedTrack paramResolvedTrack)
  {
    Audioplayer_1584244851_65974c99aa.access$3300(this.activity, this.item, paramResolvedTrack);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 overwrite lastErrorMessage. All other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.activity.lastErrorMessage = paramString;
    }
  }
}
