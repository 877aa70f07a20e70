package com.garnevia.lagubtsoffline;

/**
 * Receives the tags read from a track's file; on failure, whatever could be read.
 */
interface MetadataListener {
    void loadMetadataSucceeded(AudioItem audioItem);

    void loadMetadataFailed(AudioItem audioItem);
}
