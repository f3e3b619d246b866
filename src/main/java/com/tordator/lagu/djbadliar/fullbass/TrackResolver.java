package com.tordator.lagu.djbadliar.fullbass;

import android.content.Context;

import java.io.File;

/**
 * Finds where an audio item's track is, and tells why when it has no file.
 */
final class TrackResolver {
    /**
     * The track is streamed: it resolves with its URL and no file.
     */
    static final int STREAMED = -1;
    /**
     * The track has no file on the device: it resolves to null.
     */
    static final int NOT_FOUND = -3;

    interface ResultCallback {
        void onResolved(ResolvedTrack track);

        void onError(String message, int code);
    }

    private TrackResolver() {
    }

    static void resolve(final Context context, final AudioItem item, final ResultCallback callback) {
        if (item.path != null && item.path.length() > 0) {
            final File file = new File(item.path);
            if (file.exists()) {
                callback.onResolved(new ResolvedTrack(file, item.url));
                return;
            }
        } else if (item.url != null && item.url.length() > 0) {
            callback.onError(context.getString(R.string.track_is_streamed), STREAMED);
            callback.onResolved(new ResolvedTrack(null, item.url));
            return;
        }
        callback.onError(context.getString(R.string.track_file_not_found), NOT_FOUND);
        callback.onResolved(null);
    }
}
