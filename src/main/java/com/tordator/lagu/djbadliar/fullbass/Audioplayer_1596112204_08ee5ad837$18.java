package com.tordator.lagu.djbadliar.fullbass;

/**
 * Used when no track info is available; it shows the same dialog 2 with only the title and URL
 * set.
 */
final class Audioplayer_1596112204_08ee5ad837$18 implements Runnable {
	final Audioplayer_1596112204_08ee5ad837 outer;
	final com.tordator.lagu.djbadliar.fullbass.AudioItem audioItem;
	Audioplayer_1596112204_08ee5ad837$18(
			final Audioplayer_1596112204_08ee5ad837 outer,
			final com.tordator.lagu.djbadliar.fullbass.AudioItem audioItem) {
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
		Audioplayer_1596112204_08ee5ad837.access$5300(outer);
		Audioplayer_1596112204_08ee5ad837.access$5500(outer);
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";
		outer.trackInfoUrl = audioItem.url;
		Audioplayer_1596112204_08ee5ad837.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
