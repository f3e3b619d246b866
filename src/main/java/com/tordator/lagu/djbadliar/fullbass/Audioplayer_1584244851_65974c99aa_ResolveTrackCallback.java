/*
 * Hands the result of resolving one playlist item to its screen: a resolved track goes to
 * onTrackFileResolved, and a NOT_FOUND or STREAMED message is kept for makeToast to show.
 */
package com.tordator.lagu.djbadliar.fullbass;

final class Audioplayer_1584244851_65974c99aa_ResolveTrackCallback
  implements TrackResolver.ResultCallback
{
  final Audioplayer_1584244851_65974c99aa activity;
  final AudioItem item;
  
  Audioplayer_1584244851_65974c99aa_ResolveTrackCallback(Audioplayer_1584244851_65974c99aa activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResolved(ResolvedTrack track)
  {
    this.activity.onTrackFileResolved(this.item, track);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only NOT_FOUND and STREAMED overwrite lastErrorMessage. All other codes are ignored.
    if ((code == TrackResolver.NOT_FOUND) || (code == TrackResolver.STREAMED)) {
      // createResolveCallback sets this back to null each time it makes a new callback.
      this.activity.lastErrorMessage = message;
    }
  }
}
