/*
 * Checks the Playlist and AudioItem rules directly, without the screen. Writing then loading must
 * keep every field, and the manager grades a file by its stored timestamp against a max age.
 * moveNext and movePrevious must follow the repeat and shuffle modes, and an item's uri decides
 * whether it counts as an asset, a URL and cacheable. PlaylistJobsTest also uses the static age
 * helper to set up files before starting the app.
 */
package com.garnevia.lagubtsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules the playlist jobs rest on: the JSON file round trip, the manager's max age, the moves
 * by shuffle and repeat mode, and which lists are the same.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The app's playlist file name; the tests here overwrite it.
     */
    static final String FILE = AppHost.PLAYLIST_FILE;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loaderWritesAndReadsBackEveryField() throws Exception {
        // Every field is set away from its default, so any field the round trip drops shows up in
        // the comparison.
        Playlist full = list(2);
        full.title = "T";
        full.artwork = "a.png";
        full.description = "D";
        full.options = "o";
        full.folder = "f";
        full.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        full.source = "s";
        full.className = "C";
        full.items.get(1).type = AudioItem.Type.LIVE_STREAM;
        full.items.get(1).artist = "Ar";
        full.items.get(1).album = "Al";
        full.items.get(1).year = "1999";
        full.shuffleOrder = Arrays.asList(1, 0);
        full.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        full.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        full.setCurrentIndex(1);
        // Built from arrays with gaps: the missing parts stay null after the round trip.
        Playlist sparse = new Playlist.Builder("id", null)
                .setTracks(new String[]{"a.wav", "b.wav"}, new String[]{"A"}, null, new String[]{"LIVE_stream"})
                .build();
        // Two uris with one title and no descriptions: b.wav gets a null title, "LIVE_stream" is
        // matched without regard to case, and a missing type falls back to AUDIO.
        assertEquals(Arrays.asList(new AudioItem("a.wav", "A", null, AudioItem.Type.LIVE_STREAM),
                new AudioItem("b.wav", null, null, AudioItem.Type.AUDIO)), sparse.items);
        for (Playlist written : new Playlist[]{full, sparse}) {
            // Taken before the write so that the loaded timestamp can be bounded on both sides.
            long before = System.currentTimeMillis();
            write(written);
            Playlist.Loader loader = new Playlist.Loader();
            loader.load(context, FILE);
            assertEquals(Playlist.Loader.State.FINISHED, loader.state);
            assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
            Playlist read = new Playlist(loader, context);
            assertEquals(fields(written), fields(read));
            // Each list read back counts as the same list as the one written.
            assertTrue(read.isSamePlaylist(written));
        }
        assertFalse(full.isSamePlaylist(sparse));
        // Two lists with a null id and the same name still do not count as the same.
        assertFalse(new Playlist(null, "n").isSamePlaylist(new Playlist(null, "n")));

        // A truncated JSON object leaves the loader FAILED rather than throwing, while a missing
        // file throws FileNotFoundException.
        Files.write(context.getFileStreamPath(FILE).toPath(), "{\"id\":".getBytes(StandardCharsets.UTF_8));
        Playlist.Loader broken = new Playlist.Loader();
        broken.load(context, FILE);
        assertEquals(Playlist.Loader.State.FAILED, broken.state);
        try {
            new Playlist.Loader().load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void managerLoadIsStaleOutsideTheMaxAge() throws Exception {
        Audio482934_PlaylistManager manager =
                Robolectric.buildIntentService(Audio482934_PlaylistManager.class).create().get();
        long hour = 3600000L;
        long day = 24 * hour;
        // {age of the file, max age asked, status}; a max age of 0 turns the check off.
        Object[][] cases = {{25 * hour, day, PlaylistStatus.STALE}, {hour, day, PlaylistStatus.FRESH},
                {-hour, day, PlaylistStatus.STALE}, {25 * hour, 0L, PlaylistStatus.FRESH}};
        for (Object[] c : cases) {
            write(list(1));
            age((Long) c[0]);
            // onHandleIntent is called directly, so the load runs on the test thread and the
            // status is stored before the check.
            manager.onHandleIntent(new Intent(Audio482934_PlaylistManager.getActionPrefix() + "action.LOAD")
                    .putExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.FILENAME", FILE)
                    .putExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", (Long) c[1]));
            assertEquals(c[2], Audio482934_PlaylistManager.readStatus(manager));
        }
    }

    @Test
    public void sequentialMovesFollowTheRepeatMode() {
        Playlist p = list(3);
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        // n: next by hand, e: next at a track's end, p: previous; each step gives index and result.
        assertEquals("0+1+2+2-2-1+0+0-", walk(p, "nnnnepp p"));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: from 2, n goes to 0, p goes back to 2 and then to 1, and e
        // moves on to 2.
        assertEquals("0+2+1+2+", walk(p, "nppe"));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // ONE_TRACK holds the track only at its end: e stays at 1 twice, while n and p still move
        // and wrap, giving 2, 0, then 2.
        assertEquals("1+1+2+0+2+", walk(p, "eenn p"));
        p.setCurrentIndex(-1);
        // From no track, an end moves to the first track.
        assertEquals("0+", walk(p, "e"));
        // An empty list has nowhere to move: both moves fail and the index stays -1.
        assertEquals("-1--1-", walk(list(0), "np"));
    }

    @Test
    public void shuffleMovesFollowTheShuffleOrder() {
        Playlist p = list(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        // Shuffle moves follow the order 2, 0, 1: n reaches 1 and then fails at the order's end; p
        // goes back through 0 and 2 and fails at the order's start.
        assertEquals("2+0+1+1-0+2+2-", walk(p, "nnnnppp"));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        // With ALL_TRACKS, from 1, the last in the order, n wraps to 2, the first, and p wraps
        // back to 1.
        assertEquals("2+1+", walk(p, "np"));
        // A missing order, or one of another size, is made afresh and visits every track once.
        for (List<Integer> order : Arrays.asList(null, Arrays.asList(1, 0))) {
            p.shuffleOrder = order;
            p.setCurrentIndex(-1);
            HashSet<Integer> visited = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                assertTrue(p.moveNext(Playlist.AdvanceReason.MANUAL));
                visited.add(p.getCurrentIndex());
            }
            assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), visited);
            assertEquals(visited, new HashSet<>(p.shuffleOrder));
        }
    }

    @Test
    public void audioItemKindDecidesWhereATrackIsRead() {
        StringBuilder kinds = new StringBuilder();
        for (String uri : new String[]{"a/b.wav", "/sd/b.mp3", "file:///b.mp3", "HTTP://h/b", "https://h/s"}) {
            // Uris ending in s are typed live_stream and the others audio.
            AudioItem item = new AudioItem(uri, "T", null, AudioItem.Type.parse(uri.endsWith("s") ? "live_stream" : "audio"));
            kinds.append(item.isAsset() ? 'A' : '-').append(item.isUrl() ? 'U' : '-').append(item.isCacheable() ? 'C' : '-');
            item.year = "2001";
            // Each item must equal itself after a parcel round trip, year included.
            Parcel parcel = Parcel.obtain();
            item.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            assertEquals(item, AudioItem.CREATOR.createFromParcel(parcel));
        }
        // Three flags per uri (asset, URL, cacheable): only the relative a/b.wav is an asset; the
        // absolute path and the file uri are none of these; upper-case HTTP is a cacheable URL;
        // and the https live stream is a URL that is not cacheable.
        assertEquals("A---------UC-U-", kinds.toString());
        // Normalizing trims the surrounding spaces and the trailing slash.
        assertEquals("http://h/s", AudioItem.normalizeUri(" http://h/s/ "));
    }

    /**
     * Test list with uris t0.wav and up, titles Track 0 and up, all typed AUDIO; as the empty case
     * in the walks shows, it starts at index -1.
     */
    static Playlist list(int size) {
        Playlist p = new Playlist("Audio482934/list", "List");
        for (int i = 0; i < size; i++) {
            p.items.add(new AudioItem("t" + i + ".wav", "Track " + i, "About " + i, AudioItem.Type.AUDIO));
        }
        return p;
    }

    /**
     * Spaces are dropped; p calls movePrevious, n calls moveNext with MANUAL, and any other
     * character calls moveNext with TRACK_ENDED. After each step the index is appended, then + if
     * the call returned true or - if it returned false.
     */
    private static String walk(Playlist p, String steps) {
        StringBuilder out = new StringBuilder();
        for (char step : steps.replace(" ", "").toCharArray()) {
            boolean moved = step == 'p' ? p.movePrevious() : p.moveNext(step == 'n'
                    ? Playlist.AdvanceReason.MANUAL : Playlist.AdvanceReason.TRACK_ENDED);
            out.append(p.getCurrentIndex()).append(moved ? '+' : '-');
        }
        return out.toString();
    }

    /**
     * The fields the file should carry, gathered into one list so a single equals covers them all
     * and a failure shows which differ.
     */
    private static List<Object> fields(Playlist p) {
        return Arrays.asList(p.id, p.name, p.title, p.artwork, p.description, p.options, p.folder, p.origin,
                p.source, p.className, p.items, p.shuffleOrder, p.shuffleMode, p.repeatMode, p.getCurrentIndex());
    }

    /** Writes the app's playlist file as the manager's SAVE does. */
    static void write(Playlist p) throws Exception {
        // openFileOutput with mode 0 replaces any file already there, and the Loader made from the
        // list writes the content.
        try (DataOutputStream out = new DataOutputStream(
                RuntimeEnvironment.getApplication().openFileOutput(FILE, 0))) {
            new Playlist.Loader(p).write(out);
        }
    }

    /** Makes the app's playlist file look written millis ago. */
    static void age(long millis) throws Exception {
        File file = RuntimeEnvironment.getApplication().getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Only the timestamp field changes; the rest of the JSON is written back as read.
        json.put("timestamp", System.currentTimeMillis() - millis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
