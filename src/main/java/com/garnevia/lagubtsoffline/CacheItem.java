package com.garnevia.lagubtsoffline;

/**
 * One track's record in an AudioCacheMap. fileName is the record's key, the track URI, which is
 * what AudioCacheService's "filename" parameters take; filePath is the downloaded file.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, PAUSED, STREAMING, STOPPED, CANCELLED, ERROR
    }

    /**
     * Shared by every lookup that finds no record; nothing may change it.
     */
    private static final CacheItem EMPTY = new CacheItem(null);

    public String fileName;
    public boolean downloaded;
    public CacheItemState state = CacheItemState.NONE;
    /** The cached file's path, "" while none was assigned. */
    public String filePath = "";
    /** The saved playback position in milliseconds. */
    public int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The record of a track that has none: not downloaded, state NONE, no path.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
