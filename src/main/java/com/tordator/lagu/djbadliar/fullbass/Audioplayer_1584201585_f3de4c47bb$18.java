package com.tordator.lagu.djbadliar.fullbass;

/**
 * Fills the fields like $17 does with no track info, but calls access$5500 before the fields are
 * set.
 */
final class Audioplayer_1584201585_f3de4c47bb$18 implements Runnable {
    final AudioItem val$a;
    final Audioplayer_1584201585_f3de4c47bb this$0;

    Audioplayer_1584201585_f3de4c47bb$18(Audioplayer_1584201585_f3de4c47bb activity, AudioItem item) {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void run() {
        // Removes dialog 3 before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1584201585_f3de4c47bb.access$5300(this$0);
        Audioplayer_1584201585_f3de4c47bb.access$5500(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = val$a.path;
        Audioplayer_1584201585_f3de4c47bb.access$5100(this$0);
        this$0.showTrackInfo = true;
        this$0.showDialog(2);
    }
}
