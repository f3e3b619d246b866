/*
 * Runs against the player activity: it removes dialog 3, then shows a long toast with the
 * unable-to-get-track-info string, and changes no other state on the activity.
 */
package com.tordator.lagu.djbadliar.fullbass;

import android.widget.Toast;

/**
 * Reports that the track info could not be loaded.
 */
final class TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1584201584_39041998f0 outer;

    TrackInfoFailedRunnable(final Audioplayer_1584201584_39041998f0 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
