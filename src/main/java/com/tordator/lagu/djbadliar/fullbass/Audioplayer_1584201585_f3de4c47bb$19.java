package com.tordator.lagu.djbadliar.fullbass;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast when track info cannot be fetched.
 */
final class Audioplayer_1584201585_f3de4c47bb$19 implements Runnable {
    final Audioplayer_1584201585_f3de4c47bb this$0;

    Audioplayer_1584201585_f3de4c47bb$19(Audioplayer_1584201585_f3de4c47bb activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
