/*
 * Copies the item's title and path and the loaded artist, album and genre into the activity's
 * detail fields, then opens dialog 2 after removing dialog 3 and dismissing the current dialog.
 */
package com.tordator.lagu.djbadliar.fullbass;

/**
 * Shows the track details dialog once the track info has been loaded.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1584201584_39041998f0 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(final Audioplayer_1584201584_39041998f0 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.dismissDialog();
        outer.detailsTitle = item.title;
        if (trackInfo != null) {
            outer.detailsArtist = trackInfo.artist;
            outer.detailsAlbum = trackInfo.album;
            outer.detailsGenre = trackInfo.genre;
        } else {
            outer.detailsArtist = "";
            outer.detailsAlbum = "";
            outer.detailsGenre = "";
        }
        outer.detailsComment = "";
        outer.detailsPath = item.path;
        outer.makeToast();
        outer.detailsShown = true;
        outer.getTrackInfoFinished();
        // All detail fields are assigned before this call, so dialog 2 sees the new values.
        outer.showDialog(2);
    }

}
