/*
 * Reads the metadata of a single path through readMetadata, first turning a file: URI into a plain
 * path, and hands the resulting AudioItem to the listener through deliverMetadata.
 */
package com.garnevia.lagubtsoffline;

import android.net.Uri;

/**
 * Reads a file track's tags; a file: URI is read from its path.
 */
class LocalTrackInfoTask extends TrackInfoLoader<String, AudioItem> {
    private final MetadataListener listener;

    LocalTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... paths) {
        // Only the first argument is read; any further paths are ignored.
        String path = paths[0];
        if (path != null && path.startsWith("file:")) {
            path = Uri.parse(path).getPath();
        }
        return readMetadata(null, path);
    }

    @Override
    protected void onPostExecute(AudioItem item) {
        deliverMetadata(listener, item);
    }
}
