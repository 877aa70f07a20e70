package com.garnevia.lagubtsoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with the current track and the shuffle and repeat modes. The list is built from
 * the resource arrays (Builder, PlaylistBuilder) and kept as JSON in an app-private file (Loader).
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrigin { AUTOMATIC }

    /** Why the player moves on: the user asked, or the track played to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    public String title;
    public String artwork;
    public String description;
    public String options;
    public String folder;
    public PlaylistOrigin origin;
    public String source;
    public String className;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /** Index into items of the current track, -1 for none. */
    private int currentIndex = -1;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The list a finished Loader read from its file.
     */
    Playlist(Loader loader, Context context) {
        Playlist read = loader.playlist;
        id = read.id;
        name = read.name;
        title = read.title;
        artwork = read.artwork;
        description = read.description;
        options = read.options;
        folder = read.folder;
        origin = read.origin;
        source = read.source;
        className = read.className;
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        currentIndex = read.currentIndex;
    }

    public int size() {
        return items.size();
    }

    /**
     * The track at index, or null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track before the current one in play order (see moveNext). Before the first
     * track it wraps to the last only with a repeat mode on; otherwise it stays and returns false.
     * With no current track it goes to the first of the order.
     */
    public boolean movePrevious() {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            currentIndex = order.get(0);
        } else if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = order.get(order.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the next track in play order (shuffleOrder in SHUFFLE mode, else the list order) and
     * returns true when there is a track to play. ONE_TRACK repeats the current track when it
     * ended, and moves like ALL_TRACKS when the user asks; ALL_TRACKS wraps at the end; OFF stays
     * on the last track and returns false. With no current track it goes to the first of the order.
     */
    public boolean moveNext(AdvanceReason reason) {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            currentIndex = order.get(0);
        } else if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED) {
            return true;
        } else if (position < order.size() - 1) {
            currentIndex = order.get(position + 1);
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The indices in play order; in SHUFFLE mode a fresh shuffle order is made when there is none
     * or its size does not match the list.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        return indices();
    }

    /**
     * Makes shuffleOrder a new random permutation of the track indices.
     */
    public void shuffle() {
        List<Integer> order = indices();
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private List<Integer> indices() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * The same list, possibly in another version: both have the same non-null id.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Whether the list is kept in a file by Audio482934_PlaylistManager and can be refreshed from
     * the resource arrays (R.bool.playlist_is_expandable), rather than built fixed at each start.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_is_expandable);
    }

    /**
     * A debug hook called before the screen hands a list to the player; release builds check
     * nothing.
     */
    public static void checkConsistency() {
    }

    /**
     * Reads (load) or writes (write) a Playlist as JSON. load and write run on the playlist
     * manager's worker thread, while its main thread may set state to CANCELLED.
     */
    public static class Loader {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        /** When the file was written, in System.currentTimeMillis() time. */
        long timestamp;
        /** The list to write, or the list load read. */
        Playlist playlist;

        /** A loader for load. */
        Loader() { }

        /** A loader that writes playlist. */
        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app-private file: FINISHED with playlist and timestamp set, or FAILED when the
         * content is not a playlist's JSON. A cancelled loader stays CANCELLED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            State result;
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                result = State.FINISHED;
            } catch (JSONException e) {
                result = State.FAILED;
            }
            if (!isCancelled()) {
                state = result;
            }
        }

        /**
         * Writes the playlist as JSON in UTF-8, stamped with the current time.
         */
        void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        boolean isCancelled() { return state == State.CANCELLED; }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("title", p.title);
            json.put("artwork", p.artwork);
            json.put("description", p.description);
            json.put("options", p.options);
            json.put("folder", p.folder);
            json.put("origin", p.origin != null ? p.origin.name() : null);
            json.put("source", p.source);
            json.put("className", p.className);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("currentIndex", p.currentIndex);
            if (p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("type", item.type.name());
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist(string(json, "id"), string(json, "name"));
            p.title = string(json, "title");
            p.artwork = string(json, "artwork");
            p.description = string(json, "description");
            p.options = string(json, "options");
            p.folder = string(json, "folder");
            String origin = string(json, "origin");
            p.origin = origin != null ? PlaylistOrigin.valueOf(origin) : null;
            p.source = string(json, "source");
            p.className = string(json, "className");
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<Integer>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"),
                        string(o, "description"), AudioItem.Type.valueOf(o.getString("type")));
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.year = string(o, "year");
                p.items.add(item);
            }
            return p;
        }

        /** A string member, null when absent (JSONObject.put leaves out null values). */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a list from the track arrays. The id is also the asset folder of the tracks. The
     * playlist manager runs build on its worker thread and may cancel from its main thread.
     */
    public static class Builder {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        volatile State state = State.PENDING;
        public String title;
        public String artwork;
        public String description;
        public String options;
        /** The playlist id and asset folder; PlaylistBuilder sets it from its path at build. */
        private String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Index-aligned arrays, one track per file; where a shorter array has no entry the part is
         * left empty (null, or AUDIO for the type).
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * The list, or null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist(id, name);
            playlist.folder = id;
            playlist.title = title;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.options = options;
            int count = files != null ? files.length : 0;
            for (int i = 0; i < count; i++) {
                playlist.items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Type.parse(entry(types, i))));
            }
            if (isCancelled()) {
                return null;
            }
            state = State.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private static String entry(String[] array, int index) {
            return array != null && index < array.length ? array[index] : null;
        }
    }

    /**
     * The screen's builder: path is both the playlist id and the asset folder. The work is done by
     * Builder.
     */
    public static class PlaylistBuilder {
        public enum ExpanderState { EXPANDABLE, FIXED }

        public String path;
        public ExpanderState expanderState = ExpanderState.EXPANDABLE;
        public PlaylistOrigin origin;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final Builder tracks = new Builder(null, null);

        public PlaylistBuilder(Context context) { }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.setTracks(files, titles, descriptions, types);
            return this;
        }

        /**
         * The list with the modes, origin and class name set; in SHUFFLE mode it gets its shuffle
         * order.
         */
        public Playlist build() {
            tracks.id = path;
            Playlist playlist = tracks.build();
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = activityClassName;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
