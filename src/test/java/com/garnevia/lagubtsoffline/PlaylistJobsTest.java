/*
 * Checks the playlist jobs through the running app, each test starting an AppHost and acting on
 * the screen or sending the manager an intent. After settle, a test compares the list held by the
 * screen's adapter with the file that saved reads back, and checks the status the manager stored.
 * It covers a list built on the first start, reloaded on the next, rebuilt when stale or on
 * Refresh, and reloaded or rebuilt when the screen returns.
 */
package com.garnevia.lagubtsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist jobs from the app's start: the list built from the arrays and kept as JSON, loaded
 * again on the next start, rebuilt by Refresh and when the screen comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * The manager's action and broadcast names are built from this prefix.
     */
    private static final String PREFIX = Audio482934_PlaylistManager.getActionPrefix();
    /**
     * Prefix of the manager's extras, such as FILENAME and STATUS.
     */
    private static final String EXTRA = "com.garnevia.lagubtsoffline.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Titles from the app's resources: the expected row titles of a list built from the arrays.
     */
    private final String[] titles = app.getResources().getStringArray(R.array.Audio482934_track_titles);

    @Test
    public void firstStartBuildsTheListFromTheArraysAndSavesIt() throws Exception {
        AppHost host = AppHost.start();
        String[] files = app.getResources().getStringArray(R.array.Audio482934_track_files);
        Playlist saved = saved();
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(shown(host).items, saved.items);
        // A built list keeps its tracks under AppHost.PLAYLIST_PATH, and each saved item uri is
        // the matching file name.
        assertEquals(AppHost.PLAYLIST_PATH, saved.folder);
        assertEquals(files.length, saved.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], saved.getItemUri(i));
            assertEquals(titles[i], ((TextView) host.row(i).findViewById(R.id.track_row_title)).getText().toString());
        }
    }

    @Test
    public void nextStartWithinADayShowsTheSavedList() {
        AppHost host = AppHost.start();
        // Two nexts from no track leave index 1, and one click on each indicator gives SHUFFLE and
        // ONE_TRACK; all of these and the shuffle order must survive the restart.
        click(host, R.id.next);
        click(host, R.id.next);
        click(host, R.id.indicator_shuffle);
        click(host, R.id.indicator_repeat);
        List<Integer> order = shown(host).shuffleOrder;
        host.stop();
        Playlist shown = shown(AppHost.start());
        assertEquals(1, shown.getCurrentIndex());
        assertEquals(order, shown.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shown.repeatMode);
    }

    @Test
    public void staleFileIsBuiltAgainFromTheArrays() throws Exception {
        // A one-track file aged two days is treated as stale, so the start rebuilds the list from
        // the arrays and saves the rebuilt list.
        AppHost.writePlaylist(new String[]{"old.wav"}, new String[]{"Old"}, new String[]{""}, new String[]{"audio"});
        PlaylistTest.age(2 * 86400000L);
        AppHost host = AppHost.start();
        assertEquals(titles.length, shown(host).size());
        assertEquals(titles[0], shown(host).getItem(0).title);
        assertEquals(shown(host).items, saved().items);
    }

    @Test
    public void loadWithAnEmptyFilenameEndsInAnError() {
        AppHost host = AppHost.start();
        final List<Intent> errors = new ArrayList<>();
        // The manager reports errors as local broadcasts of this action with the default category.
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);
        // An empty filename makes the load fail: status ERROR_LOADING, a single error broadcast
        // carrying that status, and the list already on screen stays.
        app.startService(new Intent(PREFIX + "action.LOAD", null, app, Audio482934_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", ""));
        host.settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals(1, errors.size());
        assertEquals("ERROR_LOADING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(titles.length, shown(host).size());
    }

    @Test
    public void refreshRebuildsTheListWhileTheSpinnerShows() throws Exception {
        AppHost host = AppHost.start();
        click(host, R.id.next);
        Playlist before = shown(host);
        Toolbar toolbar = (Toolbar) host.activity().findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // Refresh shows the item's expanded action view while the rebuild runs and collapses it
        // once the rebuild settles.
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // The rebuilt list is a new object with the same items and no current track, and it is
        // saved with index -1.
        assertNotSame(before, shown(host));
        assertEquals(-1, shown(host).getCurrentIndex());
        assertEquals(before.items, shown(host).items);
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(-1, saved().getCurrentIndex());
    }

    @Test
    public void returningToTheScreenReloadsOrExpandsByTheLastStatus() {
        AppHost host = AppHost.start();
        ActivityController<Audio482934> screen = host.controller();
        click(host, R.id.next);
        click(host, R.id.next);
        // Stopping the screen saves the list, so the status reads SAVED and the next return
        // reloads from the file.
        screen.pause().stop();
        host.settle();
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist before = shown(host);
        screen.restart().resume();
        host.settle();
        // Reloaded from the file the stop saved.
        assertNotSame(before, shown(host));
        // The reloaded list keeps index 1 from the two nexts.
        assertEquals(1, shown(host).getCurrentIndex());

        screen.pause().stop();
        host.settle();
        // As when the screen stops between the manager's expanding and its saving.
        app.getSharedPreferences("com.garnevia.lagubtsoffline.Audio482934.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        screen.restart().resume();
        host.settle();
        // An EXPANDED status on return makes the screen rebuild the list from the arrays, with no
        // current track.
        assertEquals(-1, shown(host).getCurrentIndex());
        assertEquals(titles.length, shown(host).size());
    }

    private static void click(AppHost host, int id) {
        host.activity().findViewById(id).performClick();
        host.settle();
    }

    /**
     * The list the screen's adapter holds, which is the one its rows show.
     */
    private static Playlist shown(AppHost host) {
        RecyclerView list = (RecyclerView) host.activity().findViewById(R.id.recycler);
        return ((TrackAdapter) list.getAdapter()).playlist;
    }

    private PlaylistStatus status() {
        return Audio482934_PlaylistManager.readStatus(app);
    }

    /**
     * Reads the saved file back the way the app loads it: the Loader fills its fields, then a
     * Playlist is made from the loader.
     */
    private Playlist saved() throws Exception {
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(app, AppHost.PLAYLIST_FILE);
        return new Playlist(loader, app);
    }
}
