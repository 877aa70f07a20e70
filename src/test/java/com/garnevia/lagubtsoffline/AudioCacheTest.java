/*
 * Runs the offline cache's jobs end to end, from the app's start through a track's context menu. A
 * local HttpServer serves the playlist's three URLs, and AppHost starts the app with that
 * playlist. A local broadcast receiver, registered after each start, turns the services'
 * broadcasts into short event names, so each test can check their order. The server writes each
 * body in two parts and runs midway between them, which lets a test act while a download is in
 * progress.
 */
package com.garnevia.lagubtsoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The offline cache's jobs, each from the app's start through the track's context menu. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.garnevia.lagubtsoffline.";
    /**
     * By the handler below, index 0 serves audio, index 1 an HTML page with status 200, and index
     * 2 a 404.
     */
    private static final String[] FILES = {"/song.mp3", "/page.mp3", "/gone.mp3"};
    private static final byte[] SONG = new byte[100_000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    /**
     * Both fields are written or read on the server's thread while the test thread uses them,
     * hence volatile.
     */
    private volatile String accept;
    /**
     * A no-op by default, so downloads run straight through unless a test sets midway.
     */
    private volatile Runnable midway = () -> { };
    private AppHost host;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState("mounted");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            boolean page = path.equals(FILES[1]);
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            byte[] body = page ? "<html></html>".getBytes() : SONG;
            // A 404 still sends a body of the declared length; only the status differs.
            exchange.sendResponseHeaders(path.equals(FILES[2]) ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first quarter is sent and flushed before midway runs: 100000 / 4 = 25000
                // song bytes, or 13 / 4 = 3 bytes of the page.
                out.write(body, 0, body.length / 4);
                out.flush();
                midway.run();
                out.write(body, body.length / 4, body.length - body.length / 4);
            } catch (IOException closedByTheApp) {
            }
        });
        server.start();
        String[] titles = {"Song", "Page", "Gone"};
        // The playlist is written before any start, so the app loads these three tracks. The
        // titles double as descriptions, and every track is typed audio.
        AppHost.writePlaylist(new String[] {url(0), url(1), url(2)}, titles, titles,
                new String[] {"audio", "audio", "audio"});
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void screenLoadsTheCacheMergesTheOldFileOnceAndTheMapOutlivesTheApp() throws IOException {
        AudioCacheMap saved = new AudioCacheMap(null);
        AudioCacheMap old = new AudioCacheMap(null);
        cached(saved, url(0));
        cached(old, url(1));
        saved.save(app, "audio_cache.dat");
        old.save(app, "Audio482934_cache.dat");
        start();
        // At the first start both files' records end up in the live map, and the file with the
        // Audio482934 name is deleted.
        assertTrue(cache().isInCache(url(0)) && cache().isInCache(url(1)));
        assertFalse(app.getFileStreamPath("Audio482934_cache.dat").exists());

        // stop forgets the in-memory cache maps, so the second start sees only what is on disk.
        host.stop();
        old = new AudioCacheMap(null);
        cached(old, url(2));
        old.save(app, "Audio482934_cache.dat");
        start();
        assertTrue(cache().isInCache(url(0)) && cache().isInCache(url(1)));
        // A new file under the Audio482934 name is not merged at the second start, while the
        // earlier records remain.
        assertFalse(cache().containsItem(url(2)));
    }

    @Test
    public void downloadFetchesTheTrackOnceAndBadAnswersEndInError() throws IOException {
        start();
        select(0, 12);
        // A fresh download broadcasts DOWNLOADING, two PROGRESS events and DOWNLOADED from the
        // downloader, and then the cache service's own DOWNLOADED.
        assertEquals("[FileDownloader.DOWNLOADING, FileDownloader.PROGRESS, FileDownloader.PROGRESS, "
                + "FileDownloader.DOWNLOADED, AudioCache.DOWNLOADED]", events.toString());
        assertEquals("audio/*", accept);
        assertTrue(cache().isInCache(url(0)));
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache().getFilePath(url(0))).toPath()));
        events.clear();
        // Downloading a track that is already cached only broadcasts ALREADY_IN_CACHE, and the
        // service leaves the foreground.
        select(0, 12);
        assertEquals("[AudioCache.ALREADY_IN_CACHE]", events.toString());
        assertTrue(shadowOf(cache()).isForegroundStopped());

        events.clear();
        select(1, 12);
        select(2, 12);
        // A 200 answer with an HTML content type is rejected just like a 404, and each error
        // message rides in the extra.
        assertEquals("[FileDownloader.DOWNLOADING, FileDownloader.ERROR Unacceptable content type text/html, "
                + "FileDownloader.DOWNLOADING, FileDownloader.ERROR HTTP 404 Not Found]", events.toString());
        assertEquals(CacheItem.CacheItemState.ERROR, cache().getItem(url(1)).state);
        assertFalse(cache().isInCache(url(2)));
        // The cache folder holds only the song's file, so neither failed download left a file
        // behind.
        assertEquals(1, new File(cache().getItem(url(0)).filePath).getParentFile().list().length);
    }

    @Test
    public void downloadKeepsAFileAlreadyAtItsPathWithoutFetching() throws IOException {
        start();
        // cacheMap's generatePath gives the path a download of this URL writes to; a file placed
        // there first is taken as is.
        File file = new File(cache().cacheMap.generatePath(url(0)));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        select(0, 12);
        assertEquals("[FileDownloader.DOWNLOADING, FileDownloader.DOWNLOADED, AudioCache.DOWNLOADED]",
                events.toString());
        assertTrue(cache().isInCache(url(0)));
        // accept stays null because the server never received a request.
        assertEquals(null, accept);
    }

    @Test
    public void downloadAndPlayStartsTheTrackOnceItIsDownloaded() {
        start();
        // The media is registered under the cached file's path with a 3000 ms duration, so the
        // player can prepare the local file.
        AppHost.addMedia(cache().cacheMap.generatePath(url(0)), 3000);
        select(0, 11);
        AudioService player = host.service(AudioService.class);
        assertTrue(cache().isInCache(url(0)));
        assertEquals(url(0), player.getCurrentItem().uri);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        // The track plays from its downloaded file, not as a stream.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsAQueuedOrARunningDownload() {
        start();
        // The downloader's worker waits for the host to settle, so the download stays queued.
        host.service(FileDownloader.class);
        // host.service has just created FileDownloader, so its worker looper exists and can be
        // paused by its thread name.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("IntentService[FileDownloader]"))
                shadowOf(looper).pause();
        }
        // The download entry is chosen without settling, so the cancel finds the download still
        // queued and only CANCELLED is broadcast.
        host.activity().onContextItemSelected(item(0, 12));
        select(0, 13);
        assertEquals("[FileDownloader.CANCELLED]", events.toString());
        assertEquals(CacheItem.CacheItemState.CANCELLED, cache().getItem(url(0)).state);

        events.clear();
        host.activity().onContextItemSelected(item(0, 12));
        final MenuItem cancel = item(0, 13);
        midway = () -> {
            // While the download runs: the user's cancel, handed to the service as the host does.
            host.activity().onContextItemSelected(cancel);
            // The cancel intent goes straight to the service with start id 1000, because the
            // download is still running inside settle at this point.
            host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1000);
        };
        host.settle();
        // The running download reports DOWNLOADING and then CANCELLED, with no PROGRESS or
        // DOWNLOADED, and the partial file is removed.
        assertEquals("[FileDownloader.DOWNLOADING, FileDownloader.CANCELLED]", events.toString());
        assertFalse(cache().isInCache(url(0)));
        assertEquals(0, new File(cache().getFilePath(url(0))).getParentFile().list().length);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheTrack() {
        start();
        select(0, 12);
        File file = new File(cache().getFilePath(url(0)));
        events.clear();
        select(0, 19);
        assertEquals("[AudioCache.DELETED]", events.toString());
        assertFalse(file.exists() || cache().isInCache(url(0)));
        // After a delete the track is reset to READY and is no longer cached.
        assertEquals(CacheItem.CacheItemState.READY, cache().getItem(url(0)).state);

        select(0, 12);
        // The file is removed behind the app's back, so the next delete broadcasts nothing but
        // still resets the track to READY.
        assertTrue(file.delete());
        events.clear();
        select(0, 19);
        assertEquals("[]", events.toString());
        assertFalse(cache().isInCache(url(0)));
        assertEquals(CacheItem.CacheItemState.READY, cache().getItem(url(0)).state);
    }

    @Test
    public void syncChecksMarksAgainstTheFilesAndMarksThePlayingTrack() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        cached(map, url(0));
        // url(0) is marked downloaded but its file is gone; url(1) has its file but is unmarked;
        // url(2) is marked with a generated path where no file was ever created.
        new File(map.getFilePath(url(0))).delete();
        cached(map, url(1));
        map.setDownloaded(url(1), false);
        map.setStatus(url(2), CacheItem.CacheItemState.DOWNLOADED);
        map.setFilePath(url(2), map.generatePath(url(2)));
        map.save(app, "audio_cache.dat");
        // url(0) is registered as media so that clicking its row can stream it.
        AppHost.addMedia(url(0), 5000);
        start();
        host.row(0).performClick();
        host.settle();
        resync();
        assertFalse(cache().isInCache(url(0)));
        // The sync follows the files rather than the marks: url(1)'s file makes it cached, and the
        // missing files clear url(0) and url(2).
        assertTrue(cache().isInCache(url(1)));
        assertEquals(CacheItem.CacheItemState.NONE, cache().getItem(url(2)).state);
        // The track that is playing is marked STREAMING, and after the pause the next sync marks
        // it PAUSED.
        assertEquals(CacheItem.CacheItemState.STREAMING, cache().getItem(url(0)).state);
        host.activity().findViewById(R.id.pause).performClick();
        host.settle();
        resync();
        assertEquals(CacheItem.CacheItemState.PAUSED, cache().getItem(url(0)).state);
    }

    private String url(int index) {
        // The server was bound to port 0, so each run uses the port the system gave it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + FILES[index];
    }

    /** Starts the app, then listens: the start drops the broadcast manager of earlier runs. */
    private void start() {
        host = AppHost.start();
        IntentFilter filter = new IntentFilter();
        // Each short name gets ".broadcast" after its first part, as in FileDownloader.DOWNLOADING
        // becoming PREFIX + "FileDownloader.broadcast.DOWNLOADING".
        for (String name : ("FileDownloader.DOWNLOADING FileDownloader.PROGRESS FileDownloader.DOWNLOADED "
                + "FileDownloader.CANCELLED FileDownloader.ERROR AudioCache.DOWNLOADED "
                + "AudioCache.ALREADY_IN_CACHE AudioCache.DELETED").split(" "))
            filter.addAction(PREFIX + name.replace(".", ".broadcast."));
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so broadcasts carrying the default category need this entry.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                // This reverses the naming above and appends the error message when the extra is
                // present, as in "FileDownloader.ERROR HTTP 404 Not Found".
                events.add(intent.getAction().replace(PREFIX, "").replace(".broadcast", "")
                        + (message != null ? " " + message : ""));
            }
        }, filter);
    }

    /** The screen leaves and comes back, so the cache service connects again and syncs. */
    private void resync() {
        // Taking the screen out of view and back makes it connect to the cache service again,
        // which triggers a sync.
        host.controller().pause().stop().restart().resume();
        host.settle();
    }

    private AudioCacheService cache() {
        // This is the instance the host keeps; it is created on first use if the app has not
        // started it.
        return host.service(AudioCacheService.class);
    }

    private void select(int row, int group) {
        // selectContextItem also settles the app, so the chosen job has finished when this
        // returns.
        assertTrue(host.selectContextItem(host.openContextMenu(row), group));
    }

    private MenuItem item(int row, int group) {
        // Finds the entry without selecting it or settling, so a test can choose when it runs.
        ContextMenu menu = host.openContextMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        }
        throw new AssertionError("no entry of group " + group);
    }

    private static void cached(AudioCacheMap map, String url) throws IOException {
        // Creates an empty real file at the generated path and sets the path, flag and state, as a
        // finished download leaves them.
        File file = new File(map.generatePath(url));
        file.getParentFile().mkdirs();
        file.createNewFile();
        map.setFilePath(url, file.getPath());
        map.setDownloaded(url, true);
        map.setStatus(url, CacheItem.CacheItemState.DOWNLOADED);
    }
}
