/*
 * Runs when a track's info can't be read: it drops dialog 3 and shows a long toast instead.
 */
package com.tordator.lagu.djbadliar.fullbass;

import android.widget.Toast;

final class Audioplayer_1584201585_f3de4c47bb_TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1584201585_f3de4c47bb activity;

    Audioplayer_1584201585_f3de4c47bb_TrackInfoFailedRunnable(Audioplayer_1584201585_f3de4c47bb activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Activity.removeDialog dismisses dialog 3 if it is showing and forgets it, so it is built
        // anew next time.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
