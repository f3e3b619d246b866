/*
 * Fills the screen's info fields for one item once its track info has been read, calls makeToast,
 * then marks the info as shown and opens dialog 2.
 */
package com.tordator.lagu.djbadliar.fullbass;

final class Audioplayer_1584201585_f3de4c47bb_TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1584201585_f3de4c47bb activity;

    Audioplayer_1584201585_f3de4c47bb_TrackInfoLoadedCallback(Audioplayer_1584201585_f3de4c47bb activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the open dialog dismissed before any field changes.
        activity.removeDialog(3);
        activity.dismissDialog();
        activity.infoTitle = item.title;
        // When trackInfo is null, artist, album and genre become empty strings. Comment is always
        // cleared.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        // AudioItem sets path only for the "file" track type, so for a URL track this is null.
        activity.infoPath = item.path;
        activity.makeToast();
        activity.showTrackInfo = true;
        activity.getTrackInfoFinished();
        activity.showDialog(2);
    }
}
