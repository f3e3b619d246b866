package com.tordator.lagu.djbadliar.fullbass;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * The tags of a track's file, each "" when the file has none.
 */
final class TrackInfo {
    String artist;
    String album;
    String genre;
    String year;

    /**
     * Reads the tags with the platform's retriever; it throws a RuntimeException for a file it
     * can't read.
     */
    static TrackInfo read(final File file) throws IOException {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            final TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } finally {
            retriever.release();
        }
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
