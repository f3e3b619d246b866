/*
 * Closes dialog 3 on outer and shows a long toast with the unable_to_get_track_info string, using
 * outer as the toast's Context.
 */
package com.tordator.lagu.djbadliar.fullbass;

import android.widget.Toast;

final class Audioplayer_1596112204_08ee5ad837_TrackInfoFailedRunnable implements Runnable {
	final Audioplayer_1596112204_08ee5ad837 outer;
	Audioplayer_1596112204_08ee5ad837_TrackInfoFailedRunnable(
			final Audioplayer_1596112204_08ee5ad837 outer) {
		this.outer = outer;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
