/*
 * Reads tags from the first descriptor only, through the loader's readMetadata, and hands the
 * resulting item to the listener given at construction through deliverMetadata.
 */
package com.garnevia.lagubtsoffline;

import android.content.res.AssetFileDescriptor;

/**
 * Reads a bundled track's tags from its asset file descriptor.
 */
class AssetTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor, AudioItem> {
    private final MetadataListener listener;

    AssetTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... fds) {
        // Any later descriptors go unread.
        return readMetadata(fds[0], null);
    }

    @Override
    protected void onPostExecute(AudioItem item) {
        deliverMetadata(listener, item);
    }
}
