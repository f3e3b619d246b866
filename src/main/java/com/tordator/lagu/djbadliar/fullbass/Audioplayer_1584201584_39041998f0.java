package com.tordator.lagu.djbadliar.fullbass;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;

/**
 * A player screen whose callbacks are ResolveTrackCallback, TrackInfoLoadedCallback,
 * TrackInfoReadyRunnable and TrackInfoFailedRunnable.
 */
public class Audioplayer_1584201584_39041998f0 extends TrackListActivity {
    String lastStatusText;
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsGenre;
    String detailsComment;
    String detailsPath;
    boolean detailsShown;

    /**
     * No track shows the failure, a track with no file the details without its info, and a file
     * the details with the info read from it.
     */
    void onTrackFileResolved(final AudioItem item, final ResolvedTrack track) {
        readTrackInfo(track, new TrackInfoFailedRunnable(this), new TrackInfoReadyRunnable(this, item),
                new TrackInfoLoadedCallback(this, item));
    }

    /**
     * Shows the status text that the resolver kept, then forgets it.
     */
    void makeToast() {
        showMessage(lastStatusText);
        lastStatusText = null;
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audioplayer_1584201584_39041998f0_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1584201584_39041998f0_PlaylistManager.getPrefix();
    }

    @Override
    Class<? extends Service> getManagerClass() {
        return Audioplayer_1584201584_39041998f0_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1584201584_39041998f0_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1584201584_39041998f0_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackResolver.ResultCallback createResolveCallback(final AudioItem item) {
        lastStatusText = null;
        return new ResolveTrackCallback(this, item);
    }

    @Override
    Dialog onCreateTrackInfoDialog() {
        return detailsShown ? trackInfoDialog(detailsTitle, () -> detailsShown = false,
                new int[]{R.string.track_artist, R.string.track_album, R.string.track_genre,
                        R.string.track_comment, R.string.track_path},
                detailsArtist, detailsAlbum, detailsGenre, detailsComment, detailsPath) : null;
    }
}
