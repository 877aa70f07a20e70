/*
 * Robolectric tests for the Track info dialog opened from a row's context menu, for bundled
 * assets, local files and live streams. Tags come from ShadowMediaMetadataRetriever entries
 * registered per data source, and stream status comes from a loopback HttpServer whose page
 * MetadataResult parses. Each test reads the dialog through shown, which joins six fields and
 * writes "-" for each hidden one. Some tests recreate the screen to check that a lookup still
 * running is started again and that a finished stream status is shown again.
 */
package com.garnevia.lagubtsoffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info from the context menu. The extra instrumented package only gives these tests a sandbox
 * of their own: a shadow of Activity swapped in beside other test classes meets stale shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Status lines are joined with the platform line separator, so the expected text is built with
     * the same one.
     */
    private static final String NL = System.lineSeparator();

    @Test
    public void bundledTrackShowsItsTagsAfterTheProgressDialog() {
        AppHost host = AppHost.start();
        // The metadata is keyed by the same asset source the screen opens for morning_tone, and is
        // registered before the info is asked for.
        DataSource asset = AppHost.assetSource(AppHost.PLAYLIST_PATH + "/morning_tone.wav");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2024");
        // Before settling, the latest dialog is the progress dialog shown while the lookup waits.
        Dialog progress = askInfo(host, 0);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.settle();
        assertFalse(progress.isShowing());
        // Album, status and description are hidden, so the third, fifth and sixth fields read "-".
        assertEquals("Sunrise|Tone Maker|-|2024|-|-", shown());
    }

    @Test
    public void recreationDuringTheLookupRunsItAgain() {
        AppHost host = AppHost.start();
        ShadowMediaMetadataRetriever.addMetadata(AppHost.assetSource(AppHost.PLAYLIST_PATH + "/night_tone.wav"),
                METADATA_KEY_TITLE, "Midnight");
        // The recreation happens before settling, while the first screen's lookup has not
        // finished; "Midnight" on the new screen shows the lookup ran again.
        askInfo(host, 2);
        host.recreate();
        assertEquals("Midnight|-|-|-|-|-", shown());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() {
        AppHost host = AppHost.start();
        Dialog progress = askInfo(host, 0);
        // Once the progress dialog is cancelled and the host has settled, no info dialog appears:
        // the latest dialog is still the progress one.
        progress.cancel();
        host.settle();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /** Only an asset that cannot be opened falls back to the item's own title. */
    @Test
    public void bundledTrackWithoutItsAssetShowsTheItemTitle() {
        // "absent.wav" has no asset, so the item title "Lost Tone" fills the title field, while
        // its description "Gone" stays hidden.
        AppHost.writePlaylist(new String[]{"absent.wav"}, new String[]{"Lost Tone"}, new String[]{"Gone"},
                new String[]{"audio"});
        AppHost host = AppHost.start();
        askInfo(host, 0);
        host.settle();
        assertEquals("Lost Tone|-|-|-|-|-", shown());
    }

    @Test
    public void fileTrackShowsTheTagsReadFromTheFile() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dusk.mp3");
        assertTrue(file.createNewFile());
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_TITLE, "Dusk");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_ALBUM, "Tones");
        AppHost.writePlaylist(new String[]{"file://" + file.getPath()}, new String[]{"Dusk file"},
                new String[]{"A file"}, new String[]{"audio"});
        AppHost host = AppHost.start();
        askInfo(host, 0);
        host.settle();
        // The file's tags win over the item title "Dusk file"; the album is shown and the artist
        // stays hidden.
        assertEquals("Dusk|-|Tones|-|-|-", shown());
    }

    @Test
    public void liveStreamListsItsServersStatusAndKeepsItOnRecreation() throws IOException {
        HttpServer server = server("/7.html", exchange -> {
            // The body has six numbers and then the title: listeners 12, online 1, peak 40,
            // maximum 100, unique 9, bitrate 128.
            byte[] page = "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        AppHost host = startWithStream(server);
        askInfo(host, 0);
        host.settle();
        // The title field holds the item title, a blank line and the stream title; with online 1
        // the status reads Online, with unique listeners in parentheses.
        String status = "Radio" + NL + NL + "Artist - Song, Live|-|-|-|Online" + NL + "Listeners: 12 (9 unique)" + NL
                + "Peak listeners: 40" + NL + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps|Live radio";
        assertEquals(status, shown());
        // The server is stopped before the recreation, so the same status afterwards cannot come
        // from a new request, even though a new dialog object is shown.
        server.stop(0);
        Dialog before = ShadowDialog.getLatestDialog();
        host.recreate();
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(status, shown());
    }

    @Test
    public void unansweredServerShowsTheItemAndIsNotAskedAgain() throws IOException {
        AtomicInteger asked = new AtomicInteger();
        // The handler counts each request and closes it without sending a response.
        HttpServer server = server("/", exchange -> {
            asked.incrementAndGet();
            exchange.close();
        });
        AppHost host = startWithStream(server);
        askInfo(host, 0);
        host.settle();
        // Without any status only the item's title and description are shown.
        assertEquals("Radio|-|-|-|-|Live radio", shown());
        int first = asked.get();
        assertTrue(first > 0);
        ShadowDialog.getLatestDialog().dismiss();
        askInfo(host, 0);
        host.settle();
        assertEquals("Radio|-|-|-|-|Live radio", shown());
        // The second lookup must not contact the server again: the request count is unchanged.
        assertEquals(first, asked.get());
        server.stop(0);
    }

    @Test
    public void statusPageParsesOnlyAFullLineOfNumbers() {
        // HTML entities are decoded (&amp; becomes &), and commas after the sixth number stay in
        // the title.
        MetadataResult r = MetadataResult.parse("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Rock &amp; Roll, Part 2</body></html>\n");
        assertEquals("12 1 40 100 9 128 Rock & Roll, Part 2", r.currentListeners + " " + r.online + " "
                + r.peakListeners + " " + r.maxListeners + " " + r.uniqueListeners + " " + r.bitrate + " " + r.getStreamTitle());
        // Only the first six commas split fields, so a title of ",," leaves ",".
        assertEquals(",", MetadataResult.parse("<body>0,0,0,0,0,0,,</body>").getStreamTitle());
        // A missing title, a field that is not a number, or no line of numbers at all each give
        // the shared empty() instance, compared by identity.
        assertSame(MetadataResult.empty(), MetadataResult.parse("<body>12,1,40,100,9,128</body>"));
        assertSame(MetadataResult.empty(), MetadataResult.parse("<body>12,1,forty,100,9,128,Song</body>"));
        assertSame(MetadataResult.empty(), MetadataResult.parse("<html>Not found</html>"));
    }

    /** A server on loopback answering only under path (404 elsewhere). */
    private static HttpServer server(String path, HttpHandler handler) throws IOException {
        // Port 0 lets the system choose a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }

    private static AppHost startWithStream(HttpServer server) {
        // The stream URL uses the server's chosen port; the first stream test shows the status
        // lookup goes to /7.html on that same host and port, since that is the only path its
        // server answers.
        AppHost.writePlaylist(new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/stream"},
                new String[]{"Radio"}, new String[]{"Live radio"}, new String[]{"live_stream"});
        return AppHost.start();
    }

    /** Picks Track info in the row's context menu; the lookup waits for the next settle. */
    private static Dialog askInfo(AppHost host, int row) {
        ContextMenu menu = host.openContextMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            // The Track info entry is found by group 6 and handed to onContextItemSelected
            // directly.
            if (menu.getItem(i).getGroupId() == 6) {
                host.activity().onContextItemSelected(menu.getItem(i));
            }
        }
        return ShadowDialog.getLatestDialog();
    }

    /** The info dialog's title, artist, album, year, status and description; "-" when hidden. */
    private static String shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            // No separator is put before the first (title) field.
            text.append(id == R.id.title_text ? "" : "|").append(view.getVisibility() == View.VISIBLE ? view.getText() : "-");
        }
        return text.toString();
    }
}
