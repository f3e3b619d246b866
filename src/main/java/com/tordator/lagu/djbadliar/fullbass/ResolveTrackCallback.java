package com.tordator.lagu.djbadliar.fullbass;

/**
 * Receives the result of resolving the track of an audio item.
 */
final class ResolveTrackCallback implements TrackResolver.ResultCallback {
    /**
     * Results are written back into outer. item is the one the resolve was started for.
     */
    final Audioplayer_1584201584_39041998f0 outer;
    final AudioItem item;

    ResolveTrackCallback(final Audioplayer_1584201584_39041998f0 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(final String s, final int i) {
        // Only the texts reported with these two codes are kept.
        if (i == -3 || i == -1) {
            outer.lastStatusText = s;
        }
    }

    @Override
    public final void onResolved(final ResolvedTrack file) {
        // Hands back the requesting item with its file.
        outer.onTrackFileResolved(item, file);
    }

}
