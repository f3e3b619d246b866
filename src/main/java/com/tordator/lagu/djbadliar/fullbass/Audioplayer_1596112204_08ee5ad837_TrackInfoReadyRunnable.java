/*
 * Fills outer's trackInfo fields from the AudioItem alone and opens dialog 2. Artist, album, genre
 * and comment are all empty strings, so only the title and URL are shown.
 */
package com.tordator.lagu.djbadliar.fullbass;

final class Audioplayer_1596112204_08ee5ad837_TrackInfoReadyRunnable implements Runnable {
	final Audioplayer_1596112204_08ee5ad837 outer;
	final AudioItem audioItem;
	Audioplayer_1596112204_08ee5ad837_TrackInfoReadyRunnable(
			final Audioplayer_1596112204_08ee5ad837 outer,
			final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.dismissDialog();
		// Called before the fields are set, which is the reverse of the order in the loaded
		// callback.
		outer.getTrackInfoFinished();
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";
		outer.trackInfoUrl = audioItem.url;
		outer.makeToast();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
