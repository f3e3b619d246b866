/*
 * Hands the result of resolving one playlist item back to its player screen: a resolved track goes
 * on to the screen's onTrackFileResolved with the item, and some errors leave their message in the
 * screen's resolveErrorMessage.
 */
package com.tordator.lagu.djbadliar.fullbass;

final class Audioplayer_1584201585_f3de4c47bb_ResolveTrackCallback implements TrackResolver.ResultCallback {
    final AudioItem item;
    final Audioplayer_1584201585_f3de4c47bb activity;

    Audioplayer_1584201585_f3de4c47bb_ResolveTrackCallback(Audioplayer_1584201585_f3de4c47bb activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        activity.onTrackFileResolved(item, track);
    }

    @Override
    public final void onError(String message, int code) {
        // Only the NOT_FOUND and STREAMED codes keep the message. All other codes are ignored.
        if (code == TrackResolver.NOT_FOUND
                || code == TrackResolver.STREAMED) {
            // A later NOT_FOUND or STREAMED error replaces any message kept before it.
            activity.resolveErrorMessage = message;
        }
    }
}
