/*
 * Shows the details of one item with nothing read from its file: after removing dialog 3 and
 * dismissing the open dialog, it fills the fields from the item alone and opens dialog 2.
 */
package com.tordator.lagu.djbadliar.fullbass;

/**
 * Fills the fields like TrackInfoLoadedCallback does with no track info, but calls
 * getTrackInfoFinished before the fields are set.
 */
final class Audioplayer_1584201585_f3de4c47bb_TrackInfoReadyRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1584201585_f3de4c47bb activity;

    Audioplayer_1584201585_f3de4c47bb_TrackInfoReadyRunnable(Audioplayer_1584201585_f3de4c47bb activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.dismissDialog();
        activity.getTrackInfoFinished();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        // AudioItem sets path only for the "file" track type, so for a URL track this is null.
        activity.infoPath = item.path;
        activity.makeToast();
        activity.showTrackInfo = true;
        activity.showDialog(2);
    }
}
