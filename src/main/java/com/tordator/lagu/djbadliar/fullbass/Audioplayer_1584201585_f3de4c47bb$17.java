package com.tordator.lagu.djbadliar.fullbass;

/**
 * Fills the info fields from the result for one item, then shows dialog 2.
 */
final class Audioplayer_1584201585_f3de4c47bb$17 implements TrackInfoCallback {
    final AudioItem val$a;
    final Audioplayer_1584201585_f3de4c47bb this$0;

    Audioplayer_1584201585_f3de4c47bb$17(Audioplayer_1584201585_f3de4c47bb activity, AudioItem item) {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1584201585_f3de4c47bb.access$5300(this$0);
        this$0.infoTitle = val$a.title;
        // When trackinfo is null, artist, album and genre become empty strings. Comment is always
        // cleared.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$a.path;
        Audioplayer_1584201585_f3de4c47bb.access$5100(this$0);
        // Set before showDialog so the dialog opens in track info mode.
        this$0.showTrackInfo = true;
        Audioplayer_1584201585_f3de4c47bb.access$5500(this$0);
        this$0.showDialog(2);
    }
}
