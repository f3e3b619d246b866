package com.tordator.lagu.djbadliar.fullbass;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;

/**
 * The player screen that the app starts with.
 */
public class Audioplayer_1596112204_08ee5ad837 extends TrackListActivity {
	String resolveErrorMessage;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoGenre;
	String trackInfoComment;
	String trackInfoUrl;
	boolean showingTrackInfo;

	/**
	 * No track shows the failure, a track with no file the details without its info, and a file
	 * the details with the info read from it.
	 */
	void onTrackFileResolved(final AudioItem item, final ResolvedTrack track) {
		readTrackInfo(track, new Audioplayer_1596112204_08ee5ad837_TrackInfoFailedRunnable(this),
				new Audioplayer_1596112204_08ee5ad837_TrackInfoReadyRunnable(this, item),
				new Audioplayer_1596112204_08ee5ad837_TrackInfoLoadedCallback(this, item));
	}

	/**
	 * Shows the message that the resolver kept, then forgets it.
	 */
	void makeToast() {
		showMessage(resolveErrorMessage);
		resolveErrorMessage = null;
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audioplayer_1596112204_08ee5ad837_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Audioplayer_1596112204_08ee5ad837_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<? extends Service> getManagerClass() {
		return Audioplayer_1596112204_08ee5ad837_PlaylistManager.class;
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1596112204_08ee5ad837_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1596112204_08ee5ad837_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackResolver.ResultCallback createResolveCallback(final AudioItem item) {
		resolveErrorMessage = null;
		return new Audioplayer_1596112204_08ee5ad837_ResolveTrackCallback(this, item);
	}

	@Override
	Dialog onCreateTrackInfoDialog() {
		return showingTrackInfo ? trackInfoDialog(trackInfoTitle, () -> showingTrackInfo = false,
				new int[]{R.string.track_artist, R.string.track_album, R.string.track_genre,
						R.string.track_comment, R.string.track_url},
				trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoUrl) : null;
	}
}
