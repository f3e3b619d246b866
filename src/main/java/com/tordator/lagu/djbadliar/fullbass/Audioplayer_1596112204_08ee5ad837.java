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

	static void access$3300(final Audioplayer_1596112204_08ee5ad837 activity, final AudioItem item,
			final ResolvedTrack track) {
		activity.readTrackInfo(track, new Audioplayer_1596112204_08ee5ad837$19(activity),
				new Audioplayer_1596112204_08ee5ad837$18(activity, item),
				new Audioplayer_1596112204_08ee5ad837$17(activity, item));
	}

	static void access$5100(final Audioplayer_1596112204_08ee5ad837 activity) {
		activity.showMessage(activity.resolveErrorMessage);
		activity.resolveErrorMessage = null;
	}

	static void access$5300(final Audioplayer_1596112204_08ee5ad837 activity) {
		activity.dismissDialog();
	}

	static void access$5500(final Audioplayer_1596112204_08ee5ad837 activity) {
		activity.getTrackInfoFinished();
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
		return new Audioplayer_1596112204_08ee5ad837$16(this, item);
	}

	@Override
	Dialog onCreateTrackInfoDialog() {
		return showingTrackInfo ? trackInfoDialog(trackInfoTitle, () -> showingTrackInfo = false,
				new int[]{R.string.track_artist, R.string.track_album, R.string.track_genre,
						R.string.track_comment, R.string.track_url},
				trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoUrl) : null;
	}
}
