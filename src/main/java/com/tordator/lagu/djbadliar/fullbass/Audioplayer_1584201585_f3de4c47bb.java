package com.tordator.lagu.djbadliar.fullbass;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;

/**
 * A player screen whose playlist manager keeps a shared playlist.
 */
public class Audioplayer_1584201585_f3de4c47bb extends TrackListActivity {
    String resolveErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean showTrackInfo;

    static void access$3300(final Audioplayer_1584201585_f3de4c47bb activity, final AudioItem item,
                            final ResolvedTrack track) {
        activity.readTrackInfo(track, new Audioplayer_1584201585_f3de4c47bb$19(activity),
                new Audioplayer_1584201585_f3de4c47bb$18(activity, item),
                new Audioplayer_1584201585_f3de4c47bb$17(activity, item));
    }

    static void access$5100(final Audioplayer_1584201585_f3de4c47bb activity) {
        activity.showMessage(activity.resolveErrorMessage);
        activity.resolveErrorMessage = null;
    }

    static void access$5300(final Audioplayer_1584201585_f3de4c47bb activity) {
        activity.dismissDialog();
    }

    static void access$5500(final Audioplayer_1584201585_f3de4c47bb activity) {
        activity.getTrackInfoFinished();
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
        resolveErrorMessage = null;
        return new Audioplayer_1584201585_f3de4c47bb$16(this, item);
    }

    @Override
    Dialog onCreateTrackInfoDialog() {
        return showTrackInfo ? trackInfoDialog(infoTitle, () -> showTrackInfo = false,
                new int[]{R.string.track_artist, R.string.track_album, R.string.track_genre,
                        R.string.track_comment, R.string.track_path},
                infoArtist, infoAlbum, infoGenre, infoComment, infoPath) : null;
    }
}
