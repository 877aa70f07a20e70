package com.garnevia.lagubtsoffline;

/**
 * Receives a stream server's status; MetadataResult.empty() when the server gave none.
 */
interface RemoteMetadataListener {
    void loadMetadataSucceeded(AudioItem audioItem, MetadataResult metadataResult);
}
