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
    public final void onError(final String message, final int code) {
        // Only the texts reported with these two codes are kept.
        if (code == TrackResolver.NOT_FOUND || code == TrackResolver.STREAMED) {
            outer.lastStatusText = message;
        }
    }

    @Override
    public final void onResolved(final ResolvedTrack track) {
        // Hands back the requesting item with its file.
        outer.onTrackFileResolved(item, track);
    }

}
