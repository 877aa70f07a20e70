package com.garnevia.lagubtsoffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records of the tracks, keyed by track URI. The map is read and changed from the main
 * thread and from the cache services' worker threads, so every access holds the map's lock; the
 * callbacks are called outside it. getItem hands out the record itself, not a copy.
 */
public class AudioCacheMap {

    interface MapListener {
        void onDeleteResult(String fromUri, String toPath, boolean isDeleted);
    }

    static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    MapListener mapListener;
    StatusCallback statusCallback;

    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * Folds other's records into this map. For a key in both, a downloaded record wins over one
     * that is not; otherwise other's record wins, as the callers pass the map in use as other and
     * this one was read from a file. When the losing record's file exists and is not the winner's,
     * it is deleted and the result reported to mapListener.
     */
    void merge(AudioCacheMap other) {
        List<CacheItem> incoming;
        synchronized (other) {
            incoming = new ArrayList<>();
            for (CacheItem item : other.items.values())
                incoming.add(copy(item));
        }
        List<CacheItem> losers = new ArrayList<>();
        List<String> winnerPaths = new ArrayList<>();
        synchronized (this) {
            for (CacheItem item : incoming) {
                CacheItem mine = items.get(item.fileName);
                CacheItem loser = mine;
                if (mine != null && mine.downloaded && !item.downloaded) {
                    loser = item;
                } else {
                    items.put(item.fileName, item);
                }
                if (loser != null) {
                    losers.add(loser);
                    winnerPaths.add(items.get(item.fileName).filePath);
                }
            }
        }
        for (int i = 0; i < losers.size(); i++) {
            final CacheItem loser = losers.get(i);
            if (loser.filePath.length() > 0 && !loser.filePath.equals(winnerPaths.get(i))
                    && new File(loser.filePath).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean isDeleted) {
                        if (mapListener != null)
                            mapListener.onDeleteResult(loser.fileName, loser.filePath, isDeleted);
                    }
                }).execute(loser.filePath);
            }
        }
    }

    /**
     * True for a record marked downloaded that has a path. Whether the file still exists is
     * CacheSyncTask's check.
     */
    synchronized boolean isInCache(String filename) {
        CacheItem item = items.get(filename);
        return item != null && item.downloaded && item.filePath.length() > 0;
    }

    synchronized boolean containsItem(String filename) {
        return items.containsKey(filename);
    }

    /**
     * The record itself, or CacheItem.empty() when there is none; never null.
     */
    synchronized CacheItem getItem(String filename) {
        CacheItem item = items.get(filename);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheItemState getItemState(String filename) {
        return getItem(filename).state;
    }

    /**
     * "" when there is no record or no path.
     */
    synchronized String getFilePath(String filename) {
        return getItem(filename).filePath;
    }

    /** The setters create the record when there is none. */
    synchronized void setFilePath(String filename, String path) {
        itemFor(filename).filePath = path != null ? path : "";
    }

    synchronized void setDownloaded(String filename, boolean downloaded) {
        itemFor(filename).downloaded = downloaded;
    }

    /**
     * Calls statusCallback, when set, on every call, also when the state is the same.
     */
    void setStatus(String filename, CacheItem.CacheItemState state) {
        StatusCallback callback;
        synchronized (this) {
            itemFor(filename).state = state;
            callback = statusCallback;
        }
        if (callback != null)
            callback.onStatusChanged(filename, state);
    }

    /**
     * Stores the saved playback position in milliseconds.
     */
    synchronized void setProgress(String filename, int progress) {
        itemFor(filename).progress = progress;
    }

    /**
     * The cache folder, the app's folder on external storage.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.garnevia.lagubtsoffline/files/audio_cache").getPath();
    }

    /**
     * A path in getDirectory() named by the SHA-1 of the URI, so distinct URIs get distinct
     * files, followed by the URI's last path segment (letters, digits, '.', '-' and '_' only).
     */
    String generatePath(String filename) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(filename.getBytes("UTF-8")))
                name.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
        String segment = Uri.parse(filename).getLastPathSegment();
        if (segment != null && segment.length() > 0)
            name.append('_').append(segment.replaceAll("[^A-Za-z0-9._-]", "_"));
        return new File(getDirectory(), name.toString()).getPath();
    }

    /**
     * Writes the records to the app's private file filename: their count, then per record key,
     * path, downloaded, state name and progress.
     */
    void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            synchronized (this) {
                out.writeInt(items.size());
                for (CacheItem item : items.values()) {
                    out.writeUTF(item.fileName);
                    out.writeUTF(item.filePath);
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads what save wrote into a new map without listeners. FileNotFoundException when the
     * file is absent; IOException or IllegalArgumentException (a state name) when it is damaged.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.filePath = in.readUTF();
                item.downloaded = in.readBoolean();
                item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(item.fileName, item);
            }
            return map;
        } finally {
            in.close();
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem(item.fileName);
        copy.filePath = item.filePath;
        copy.downloaded = item.downloaded;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }

    private CacheItem itemFor(String filename) {
        CacheItem item = items.get(filename);
        if (item == null) {
            item = new CacheItem(filename);
            items.put(filename, item);
        }
        return item;
    }
}
