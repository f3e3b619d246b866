/*
 * Removes managed dialog 3 from the given activity and shows a long toast saying that track info
 * could not be retrieved.
 */
package com.tordator.lagu.djbadliar.fullbass;

import android.widget.Toast;

final class Audioplayer_1584244851_65974c99aa_TrackInfoFailedRunnable
  implements Runnable
{
  final Audioplayer_1584244851_65974c99aa activity;
  
  Audioplayer_1584244851_65974c99aa_TrackInfoFailedRunnable(Audioplayer_1584244851_65974c99aa activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
