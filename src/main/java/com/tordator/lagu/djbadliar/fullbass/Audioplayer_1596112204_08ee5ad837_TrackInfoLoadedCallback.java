/*
 * Handles the arrival of track info for one AudioItem by closing dialogs on outer, filling outer's
 * trackInfo fields and then opening dialog 2. The title and URL always come from the AudioItem,
 * and artist, album and genre come from the TrackInfo. The fields are filled before showDialog(2),
 * so they hold this item's values when that call runs.
 */
package com.tordator.lagu.djbadliar.fullbass;

final class Audioplayer_1596112204_08ee5ad837_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audioplayer_1596112204_08ee5ad837 outer;
	final AudioItem audioItem;
	Audioplayer_1596112204_08ee5ad837_TrackInfoLoadedCallback(
			final Audioplayer_1596112204_08ee5ad837 outer,
			final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tordator.lagu.djbadliar.fullbass.TrackInfoCallback#onTrackInfo
	 * (com.tordator.lagu.djbadliar.fullbass.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// dismiss dialog
		outer.removeDialog(3);
		outer.dismissDialog();
		// show track info
		outer.trackInfoTitle = audioItem.title;
		// A null TrackInfo gives empty strings, so the fields never keep the values of an earlier
		// item.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoGenre = trackInfo.genre;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoUrl = audioItem.url;
		outer.makeToast();
		outer.showingTrackInfo = true;
		outer.getTrackInfoFinished();
		outer.showDialog(2);
	}
}
