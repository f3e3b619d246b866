package com.tordator.lagu.djbadliar.fullbass;

import java.io.File;

/**
 * Where a track's audio is: a file on the device, or only a URL when it is streamed.
 */
final class ResolvedTrack {
    final File file;
    final String url;

    ResolvedTrack(final File file, final String url) {
        this.file = file;
        this.url = url;
    }
}
