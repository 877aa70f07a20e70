package com.garnevia.lagubtsoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups. The screen keeps the running one to cancel it; a cancelled
 * lookup reports nothing.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Listener {
        void onMetadataReady(MetadataResult metadataResult);

        void onPathChanged(String invalidStreamPath, int statusCode);
    }

    /**
     * Set when the retriever failed; the item then holds only the tags read before the failure.
     */
    boolean metadataFailed;

    /**
     * Reads title, artist, album and year with MediaMetadataRetriever, from the asset's part of
     * its file when fd is given, otherwise from path. The descriptor is closed afterwards.
     */
    AudioItem readMetadata(AssetFileDescriptor fd, String path) {
        AudioItem item = new AudioItem(path, null, null, AudioItem.Type.AUDIO);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (fd != null) {
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } else {
                retriever.setDataSource(path);
            }
            item.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            metadataFailed = true;
        } finally {
            try {
                retriever.release();
                if (fd != null) {
                    fd.close();
                }
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
        return item;
    }

    /**
     * Hands the item read by readMetadata to the listener's success or failure callback.
     */
    void deliverMetadata(MetadataListener listener, AudioItem item) {
        if (metadataFailed) {
            listener.loadMetadataFailed(item);
        } else {
            listener.loadMetadataSucceeded(item);
        }
    }
}
