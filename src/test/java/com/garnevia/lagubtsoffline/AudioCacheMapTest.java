/*
 * Exercises AudioCacheMap on its own, without starting the app. It covers merging a loaded map
 * with a live one, which records count as cached, the paths generatePath builds, and a
 * save-then-load round trip through the app's files. The merge test swaps in an inline AsyncTask
 * executor and then idles the main looper. That way any task the merge starts runs at once, and
 * its posted result reaches the listener before the assertions.
 */
package com.garnevia.lagubtsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void mergeKeepsDownloadedRecordsAndDeletesTheLosersOtherFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Each deletion report is stored as "uri path result", so the last check sees which record
        // lost and whether its file went.
        AudioCacheMap loaded = new AudioCacheMap(new AudioCacheMap.MapListener() {
            @Override
            public void onDeleteResult(String fromUri, String toPath, boolean isDeleted) {
                deleted.add(fromUri + " " + toPath + " " + isDeleted);
            }
        });
        // Only the loaded map has a listener, so deletions are reported through it alone.
        AudioCacheMap live = new AudioCacheMap(null);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File old = new File(dir, "old.mp3");
        File kept = new File(dir, "kept.mp3");
        // Real files let the test observe the deletion; both must be newly created for the test to
        // start.
        assertTrue(old.createNewFile() && kept.createNewFile());
        record(loaded, "u1", true, "/c/1");          // downloaded beats live's not downloaded
        record(live, "u1", false, "/c/1b");
        record(loaded, "u2", false, "/c/2");         // live's downloaded one wins
        record(live, "u2", true, "/c/2b");
        record(loaded, "u3", true, old.getPath());   // both downloaded: live wins, old file goes
        record(live, "u3", true, "/c/3b");
        record(loaded, "u4", true, kept.getPath());  // the winner's own file stays
        record(live, "u4", true, kept.getPath());
        record(live, "u5", false, "");               // only in live

        // Runnable::run makes every AsyncTask body run on the calling thread as soon as it is
        // executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        loaded.merge(live);
        shadowOf(Looper.getMainLooper()).idle();

        // u1 keeps the loaded, downloaded record over live's record that is not downloaded, so its
        // path stays /c/1.
        assertEquals("/c/1", loaded.getFilePath("u1"));
        assertTrue(loaded.isInCache("u1"));
        assertEquals("/c/2b", loaded.getFilePath("u2"));
        assertEquals("/c/3b", loaded.getFilePath("u3"));
        assertTrue(loaded.isInCache("u4"));
        // u5 exists only in live and is still copied in, although it is not downloaded and has an
        // empty path.
        assertTrue(loaded.containsItem("u5"));
        assertFalse(old.exists());
        assertTrue(kept.exists());
        // Exactly one deletion is reported, for u3's old file. u4's loaded path equals the
        // winner's path, so its file is not deleted.
        assertEquals("[u3 " + old.getPath() + " true]", deleted.toString());
    }

    @Test
    public void isInCacheNeedsTheMarkAndAPathAndGeneratedPathsAreDistinct() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("a", CacheItem.CacheItemState.DOWNLOADED);
        map.setDownloaded("b", true);
        map.setFilePath("c", "/c/c");
        record(map, "d", true, "/c/d");
        // a has only the state, b only the flag and c only the path, and x was never added, so
        // none of them counts as cached. d has all three, set through record.
        assertFalse(map.isInCache("a") || map.isInCache("b") || map.isInCache("c") || map.isInCache("x"));
        assertTrue(map.isInCache("d"));
        // getItem on an unknown key gives an item whose state is NONE instead of null.
        assertEquals(CacheItem.CacheItemState.NONE, map.getItem("x").state);

        // generatePath gives the same path for the same URL. The path sits under getDirectory and
        // ends in "_song.mp3". A different folder or a query string gives a different path.
        String one = map.generatePath("http://h/x/song.mp3");
        assertEquals(one, map.generatePath("http://h/x/song.mp3"));
        assertEquals(map.getDirectory(), new File(one).getParent());
        assertTrue(one.endsWith("_song.mp3"));
        assertNotEquals(one, map.generatePath("http://h/y/song.mp3"));
        assertNotEquals(one, map.generatePath("http://h/x/song.mp3?v=2"));
    }

    @Test
    public void saveAndLoadGiveBackEveryRecord() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AudioCacheMap map = new AudioCacheMap(null);
        record(map, "http://h/a.mp3", true, "/c/a");
        map.setProgress("http://h/a.mp3", 1234);
        map.setStatus("http://h/b.mp3", CacheItem.CacheItemState.QUEUED);
        map.save(context, "test_cache.dat");

        AudioCacheMap back = AudioCacheMap.load(context, "test_cache.dat");
        CacheItem a = back.getItem("http://h/a.mp3");
        assertEquals("http://h/a.mp3 /c/a true DOWNLOADED 1234",
                a.fileName + " " + a.filePath + " " + a.downloaded + " " + a.state + " " + a.progress);
        CacheItem b = back.getItem("http://h/b.mp3");
        // The double space is b's file path, which was never set and loads back empty, with
        // downloaded false and progress 0.
        assertEquals("http://h/b.mp3  false QUEUED 0",
                b.fileName + " " + b.filePath + " " + b.downloaded + " " + b.state + " " + b.progress);
        try {
            // Loading a file that does not exist throws FileNotFoundException instead of returning
            // an empty map.
            AudioCacheMap.load(context, "absent.dat");
            throw new AssertionError("loaded an absent file");
        } catch (FileNotFoundException expected) {
        }
    }

    private static void record(AudioCacheMap map, String key, boolean downloaded, String path) {
        // Sets the path, the flag and the state in that order; the state follows the flag,
        // DOWNLOADED or NONE.
        map.setFilePath(key, path);
        map.setDownloaded(key, downloaded);
        map.setStatus(key, downloaded ? CacheItem.CacheItemState.DOWNLOADED : CacheItem.CacheItemState.NONE);
    }
}
