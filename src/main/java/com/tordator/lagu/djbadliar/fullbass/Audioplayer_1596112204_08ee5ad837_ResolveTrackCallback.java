package com.tordator.lagu.djbadliar.fullbass;

final class Audioplayer_1596112204_08ee5ad837_ResolveTrackCallback
		implements
			TrackResolver.ResultCallback {
	final Audioplayer_1596112204_08ee5ad837 outer;
	final AudioItem audioItem;
	Audioplayer_1596112204_08ee5ad837_ResolveTrackCallback(
			final Audioplayer_1596112204_08ee5ad837 outer,
			final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tordator.lagu.djbadliar.fullbass.TrackResolver.ResultCallback#onResolved
	 * (com.tordator.lagu.djbadliar.fullbass.ResolvedTrack)
	 */
	@Override
	public final void onResolved(final ResolvedTrack resolvedTrack) {
		// A resolved track is passed on to outer together with the item this callback was created
		// for.
		outer.onTrackFileResolved(audioItem, resolvedTrack);
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tordator.lagu.djbadliar.fullbass.TrackResolver.ResultCallback#onError
	 * (java.lang.String, int)
	 */
	@Override
	public final void onError(final String errorMessage, final int errorCode) {
		// Only the NOT_FOUND and STREAMED codes keep their message on outer; every other code is
		// dropped without effect.
		if (errorCode == TrackResolver.NOT_FOUND || errorCode == TrackResolver.STREAMED) {
			outer.resolveErrorMessage = errorMessage;
		}
	}
}
