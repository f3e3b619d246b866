/*
 * Takes the tags read for a picked track, delivered on the main thread.
 */
package com.tordator.lagu.djbadliar.fullbass;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
