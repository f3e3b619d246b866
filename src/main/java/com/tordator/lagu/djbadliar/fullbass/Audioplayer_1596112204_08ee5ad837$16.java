package com.tordator.lagu.djbadliar.fullbass;

final class Audioplayer_1596112204_08ee5ad837$16
		implements
			TrackResolver.ResultCallback {
	final Audioplayer_1596112204_08ee5ad837 outer;
	final com.tordator.lagu.djbadliar.fullbass.AudioItem audioItem;
	Audioplayer_1596112204_08ee5ad837$16(
			final Audioplayer_1596112204_08ee5ad837 outer,
			final com.tordator.lagu.djbadliar.fullbass.AudioItem audioItem) {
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
		Audioplayer_1596112204_08ee5ad837.access$3300(outer, audioItem, resolvedTrack);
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
		// Only error codes -3 and -1 keep their message on outer; every other code is dropped
		// without effect.
		if (errorCode == -3 || errorCode == -1) {
			outer.resolveErrorMessage = errorMessage;
		}
	}
}
