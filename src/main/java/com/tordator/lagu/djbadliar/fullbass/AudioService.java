package com.tordator.lagu.djbadliar.fullbass;

/**
 * Keeps the playlist that the playlist managers last handed over.
 */
public final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
