package com.tordator.lagu.djbadliar.fullbass;

/**
 * Resolver callback tied to one AudioItem and the activity that asked for it.
 */
final class Audioplayer_1584201585_f3de4c47bb$16 implements TrackResolver.ResultCallback {
    final AudioItem val$a;
    final Audioplayer_1584201585_f3de4c47bb this$0;

    Audioplayer_1584201585_f3de4c47bb$16(Audioplayer_1584201585_f3de4c47bb activity, AudioItem item) {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onResolved(ResolvedTrack resolvedtrack) {
        Audioplayer_1584201585_f3de4c47bb.access$3300(this$0, val$a, resolvedtrack);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the message. All other codes are ignored.
        if (i == -3
                || i == -1) {
            this$0.resolveErrorMessage = s;
        }
    }
}
