package com.garnevia.lagubtsoffline;

/**
 * Receives a track's tags, or null when none could be read.
 */
interface TrackInfoListener {
    void onTrackInfoReady(AudioItem track);
}
