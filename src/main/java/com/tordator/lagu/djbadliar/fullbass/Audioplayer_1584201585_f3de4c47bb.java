/*
 * Hooks one player screen to its playlist manager, whose shared playlist serves as the current
 * one, and shows track details. Each resolve request gets a fresh callback and a cleared message.
 * A resolved track goes to readTrackInfo with three handlers that fill the info fields, set
 * showTrackInfo and open dialog 2, and onCreateTrackInfoDialog builds that dialog from those
 * fields.
 */
package com.tordator.lagu.djbadliar.fullbass;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;

/**
 * A player screen whose playlist manager keeps a shared playlist.
 */
public class Audioplayer_1584201585_f3de4c47bb extends TrackListActivity {
    /**
     * Kept by the resolve callback only for the NOT_FOUND or STREAMED codes, then shown and
     * cleared by makeToast.
     */
    String resolveErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Set by the info handlers before showDialog(2); while it is false no track info dialog is
     * built, and the dialog's callback clears it again.
     */
    boolean showTrackInfo;

    /**
     * No track shows the failure, a track with no file the details without its info, and a file
     * the details with the info read from it.
     */
    void onTrackFileResolved(final AudioItem item, final ResolvedTrack track) {
        readTrackInfo(track, new Audioplayer_1584201585_f3de4c47bb_TrackInfoFailedRunnable(this),
                new Audioplayer_1584201585_f3de4c47bb_TrackInfoReadyRunnable(this, item),
                new Audioplayer_1584201585_f3de4c47bb_TrackInfoLoadedCallback(this, item));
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
        return Audioplayer_1584201585_f3de4c47bb_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1584201585_f3de4c47bb_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<? extends Service> getManagerClass() {
        return Audioplayer_1584201585_f3de4c47bb_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1584201585_f3de4c47bb_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1584201585_f3de4c47bb_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    TrackResolver.ResultCallback createResolveCallback(final AudioItem item) {
        // Cleared so that a message left from an earlier item is not shown for this one.
        resolveErrorMessage = null;
        return new Audioplayer_1584201585_f3de4c47bb_ResolveTrackCallback(this, item);
    }

    @Override
    Dialog onCreateTrackInfoDialog() {
        // The five label ids pair in order with the five values that follow them.
        return showTrackInfo ? trackInfoDialog(infoTitle, () -> showTrackInfo = false,
                new int[]{R.string.track_artist, R.string.track_album, R.string.track_genre,
                        R.string.track_comment, R.string.track_path},
                infoArtist, infoAlbum, infoGenre, infoComment, infoPath) : null;
    }
}
