/*
 * Drives the player end to end under Robolectric: each test starts the app through AppHost, then
 * works the screen's rows, buttons and menus or sends the service an intent, and checks both the
 * service's state and what the screen shows. The helpers share the host and screen that start
 * sets, so every test calls start first. They also share the states list, which a local receiver
 * fills with each player state broadcast sent after start. Every tap or click is followed by
 * host.settle before its checks run.
 */
package com.garnevia.lagubtsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player's jobs, each from the app's start through the screen's controls. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's intent extras; STATE and the play extras TRACK_INDEX, PLAYLIST_ID
     * and PLAYLIST_LOAD_INTENT are appended to it.
     */
    private static final String EXTRA = "com.garnevia.lagubtsoffline.extra.";
    /**
     * Expected titles of rows 0 to 2, compared with the track title view and with
     * getNowPlayingText.
     */
    private static final String[] TITLES = {"Morning Tone", "Evening Tone", "Night Tone"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Player states in broadcast order, filled by the receiver that start registers; states sent
     * before that registration are not in it.
     */
    private final List<String> states = new ArrayList<>();
    private AppHost host;
    private Audio482934 screen;

    @Test
    public void tapPlaysTheTrackAndTheControlsFollowIt() {
        start(null);
        tap(0);
        // Tapping row 0 broadcasts Preparing then Playing; track 0 lasts two seconds, so the total
        // reads 0:02 and the seek bar max is 2000 ms.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(TITLES[0], text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(2000, seekBar().getMax());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        host.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        // Progress is checked only as a lower bound after the 1000 ms advance.
        assertTrue(seekBar().getProgress() >= 1000);
        // While playing, the service's foreground notification is ongoing and its content intent
        // opens the screen with fromNotification set.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio482934.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playPauseButtonsAndOptionsStopDriveThePlayer() {
        start(null);
        tap(2);
        host.advance(1000);
        // Pausing drops the service out of the foreground and swaps the play button in for pause.
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service().getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertTrue(shadowOf(service()).isForegroundStopped());
        View time = screen.findViewById(R.id.time_current);
        // While paused the current time blinks: two reads 500 ms apart see different visibility,
        // whichever phase the first read lands in.
        host.advance(500);
        int blink = time.getVisibility();
        host.advance(500);
        assertNotEquals(blink, time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service().getState());
        // Resuming keeps the position reached before the pause, at least 1000 ms.
        assertTrue(service().getCurrentPosition() >= 1000);
        // The options menu Stop ends playback and resets the controls, as assertStopped checks.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertStopped();
    }

    @Test
    public void contextMenuPlaysPausesAndStops() {
        start(null);
        // On row 1, context item 14 starts that track, 16 pauses it, 14 again resumes it and 17
        // stops it; select fails the test if an item is not handled.
        select(1, 14);
        assertEquals(AudioService.PlayerState.Playing, service().getState());
        assertEquals(TITLES[1], text(R.id.track_title));
        select(1, 16);
        assertEquals(AudioService.PlayerState.Paused, service().getState());
        select(1, 14);
        assertEquals(AudioService.PlayerState.Playing, service().getState());
        select(1, 17);
        assertStopped();
    }

    /** Another app's short use of the audio pauses playback, and its end resumes it (autoResume). */
    @Test
    public void shortAudioFocusLossPausesAndResumes() {
        start(null);
        tap(0);
        // The listener comes from the last focus request the shadow AudioManager recorded, the one
        // made when row 0 started.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager)
                app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses playback, and the later gain resumes it with no click.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.settle();
        assertEquals(AudioService.PlayerState.Paused, service().getState());
        assertTrue(shown(R.id.play));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.settle();
        assertEquals(AudioService.PlayerState.Playing, service().getState());
    }

    @Test
    public void previousAndNextMoveTheServiceOnlyForItsList() {
        start(null);
        tap(1);
        // From row 1, next steps to row 2 and previous back to row 1, and playback keeps going.
        click(R.id.next);
        assertEquals(TITLES[2], service().getNowPlayingText());
        click(R.id.prev);
        assertEquals(TITLES[1], service().getNowPlayingText());
        assertTrue(service().isPlaying());
        Playlist shown = service().getPlaylist();
        // Once the service holds another list, next still moves the screen's old list to index 2
        // but leaves the service's track at row 1.
        service().setPlaylist(new Playlist("other", "other"));
        click(R.id.next);
        assertEquals(2, shown.getCurrentIndex());
        assertEquals(TITLES[1], service().getNowPlayingText());
    }

    @Test
    public void previousWithNoListSaysSo() {
        // A manager that is still loading leaves the screen without a list.
        app.getSharedPreferences("com.garnevia.lagubtsoffline.Audio482934.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        start(null);
        click(R.id.prev);
        // Previous with no list shows the no-playlist toast instead of moving.
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seekBarAndRestartMovePlayback() {
        start(null);
        tap(2);
        // A user-made progress change to 3000 seeks the service there, and the bar follows.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 3000, true);
        host.settle();
        assertTrue(service().getCurrentPosition() >= 3000);
        assertTrue(seekBar().getProgress() >= 3000);
        // Context item 18 on row 2 restarts the track, so the position, the bar and the clock all
        // go back to zero.
        select(2, 18);
        assertTrue(service().getCurrentPosition() < 1000);
        assertTrue(seekBar().getProgress() < 1000);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackEndAdvancesByTheRepeatMode() {
        start(null);
        // Repeat single: two-second track 0 ends by 2100 ms and starts again, so Preparing and
        // Playing are broadcast twice.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        tap(0);
        host.advance(2100);
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states);
        assertEquals(TITLES[0], service().getNowPlayingText());
        // Repeat all: when row 2, the last track, ends within 4100 ms, playback wraps to row 0 and
        // keeps going.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        tap(2);
        host.advance(4100);
        assertEquals(TITLES[0], service().getNowPlayingText());
        assertTrue(service().isPlaying());
        // Repeat off: the same end of row 2 has no next track, so playback stops.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        tap(2);
        host.advance(4100);
        assertStopped();
    }

    @Test
    public void autoPlayTrackPlaysOnceBound() {
        // The AutoPlayTrack extra on the launch intent plays row 1 once the screen is bound to the
        // service, with no tap.
        start(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service().isPlaying());
        assertEquals(TITLES[1], text(R.id.track_title));
    }

    /** As the cache's AUTOPLAY intent does in a new process: the list is loaded, then played. */
    @Test
    public void playForAnUnheldListLoadsItFirst() {
        start(null);
        // The list id is kept before the host stops, so the play intent can name a list the
        // service no longer holds.
        String id = service().getPlaylist().id;
        host.stop();
        Intent load = Audio482934_PlaylistManager.createLoadIntent(app, AppHost.PLAYLIST_FILE);
        // The play intent carries the track, the list id and a PendingIntent for the manager's
        // load; after settle, the service holds the list with that id and plays track 1.
        app.startService(new Intent(service().getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        host.settle();
        assertEquals(id, service().getPlaylist().id);
        assertTrue(service().isPlaying());
        assertEquals(TITLES[1], service().getNowPlayingText());
    }

    @Test
    public void playerErrorShowsItsMessageAsTheTitle() {
        start(null);
        Playlist list = service().getPlaylist();
        // Schedules an unknown error 500 ms into track 0's media, looked up by its asset source,
        // so 600 ms of play reaches it.
        ShadowMediaPlayer.getMediaInfo(AppHost.assetSource(list.folder + "/" + list.getItem(0).uri))
                .scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        tap(0);
        host.advance(600);
        // The error stops playback and the title shows the error string in place of the track.
        assertTrue(service().isStopped());
        assertEquals(screen.getString(R.string.error_playing_track), text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    /**
     * Starts the app, passing extras for the launch intent (null for none), and keeps its host and
     * screen for the helpers.
     */
    private void start(Intent extras) {
        host = AppHost.start(extras);
        screen = host.activity();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }, filter());
    }

    private static IntentFilter filter() {
        // Matches the service's state broadcasts; the default category is added because an intent
        // matches only if the filter holds all of its categories.
        IntentFilter filter = new IntentFilter("com.garnevia.lagubtsoffline.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * Clicks the row's view, which in these tests plays its track, then settles.
     */
    private void tap(int row) {
        host.row(row).performClick();
        host.settle();
    }

    private void select(int row, int group) {
        // Opens the row's context menu and selects the item with the given number, failing the
        // test if selectContextItem returns false.
        assertTrue(host.selectContextItem(host.openContextMenu(row), group));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /**
     * The state that both the Stop item and the end of a list with repeat off leave behind: play
     * shown, title empty, clock and bar at zero.
     */
    private void assertStopped() {
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar().getProgress());
    }

    private SeekBar seekBar() {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
