/*
 * Does the same as the loaded-info callback but without track info: title and path come from the
 * item, the other detail fields are emptied, and dialog 2 opens.
 */
package com.tordator.lagu.djbadliar.fullbass;

/**
 * Shows the track details dialog without track info.
 */
final class TrackInfoReadyRunnable implements Runnable {
    final Audioplayer_1584201584_39041998f0 outer;
    final AudioItem item;

    TrackInfoReadyRunnable(final Audioplayer_1584201584_39041998f0 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.dismissDialog();
        // Unlike the callback, this runs before the fields are filled, but every field is still
        // set before showDialog(2).
        outer.getTrackInfoFinished();
        outer.detailsTitle = item.title;
        outer.detailsArtist = "";
        outer.detailsAlbum = "";
        outer.detailsGenre = "";
        outer.detailsComment = "";
        outer.detailsPath = item.path;
        outer.makeToast();
        outer.detailsShown = true;
        outer.showDialog(2);
    }

}
