/*
 * Robolectric tests that start the music screen through AppHost and drive it the way a user would:
 * tapping and long-pressing rows, clicking the shuffle and repeat indicators, and picking entries
 * from the options menu and the context menu. Each test reads the outcome from the running
 * AudioService, the latest toast, the indicators' colour filters, the toolbar menu's checked items
 * or the ACTION_SEND intent the screen starts. Tests about saved modes stop the host and start a
 * fresh one, so a mode that still holds has outlived a restart. The private helpers at the end
 * rebuild the toolbar menu before every read, so checked states are always taken from a menu the
 * screen has just prepared.
 */
package com.garnevia.lagubtsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screen's jobs, each from the app's start: the list, the shuffle and repeat controls and
 * submenus, share, go to current track, and recreation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ScreenTest {

    @Test
    public void tapPlaysTheTrackAndMarksItsRow() {
        // Tapping row 1 must make "Evening Tone" the service's current item and start playback;
        // settle runs before the service is read so the play started by the click has taken
        // effect.
        AppHost host = AppHost.start();
        host.row(1).performClick();
        host.settle();
        AudioService player = host.service(AudioService.class);
        assertEquals("Evening Tone", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
        // marked compares each row's background with the current_track colour, so only row 1 may
        // match and rows 0 and 2 must not.
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(marked(host, 0), marked(host, 1), marked(host, 2)));
    }

    @Test
    public void longPressMenuOffersRingtoneOnlyWithTelephony() {
        AppHost host = AppHost.start();
        TelephonyManager phone = (TelephonyManager) host.activity().getSystemService(TelephonyManager.class);
        // The ringtone entry follows the phone type when the menu opens: GSM gives six entries,
        // and PHONE_TYPE_NONE drops only "Set as ringtone", leaving the other five in the same
        // order.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertEquals("Track info|Set as ringtone|Set as notification sound|Set as alarm sound|Share|Play",
                titles(host.openContextMenu(0)));
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("Track info|Set as notification sound|Set as alarm sound|Share|Play",
                titles(host.openContextMenu(0)));
    }

    @Test
    public void shuffleButtonAndSubmenuSetAModeThatOutlivesARestart() {
        AppHost host = AppHost.start();
        ImageView button = (ImageView) host.activity().findViewById(R.id.indicator_shuffle);
        // The filter read before any click stands for off; the checks below compare filters with
        // equals, so persistence is checked without naming a colour.
        ColorFilter off = button.getColorFilter();
        button.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ColorFilter on = button.getColorFilter();
        assertNotEquals(off, on);
        assertTrue(menu(host).findItem(R.id.shuffle_mode_on).isChecked());
        // After the restart the new screen must read the shuffle mode back, both for the
        // indicator's filter and for the submenu's checked item.
        host.stop();
        host = AppHost.start();
        button = (ImageView) host.activity().findViewById(R.id.indicator_shuffle);
        assertEquals(on, button.getColorFilter());
        assertTrue(menu(host).findItem(R.id.shuffle_mode_on).isChecked());
        // Picking shuffle_mode_off in the submenu returns the indicator to the off filter, and a
        // click from there turns shuffle on again, so the button and the submenu act on one shared
        // mode.
        pick(host, R.id.shuffle_mode_off);
        assertEquals(off, button.getColorFilter());
        button.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatButtonCyclesAndSubmenuSetsAModeThatOutlivesARestart() {
        AppHost host = AppHost.start();
        ImageView button = (ImageView) host.activity().findViewById(R.id.indicator_repeat);
        ColorFilter off = button.getColorFilter();
        // Starting from off, click i gives: 0 repeat one track, 1 repeat all tracks, 2 off again;
        // repeat-all and off use the same ic_repeat icon and differ only by filter.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            button.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // The indicator's icon is matched by comparing its intrinsic width with that of the
            // expected drawable resource.
            assertEquals(width(host, icons[i]), button.getDrawable().getIntrinsicWidth());
            // i < 2 holds for the two repeating modes, whose filter must differ from off; on the
            // third click (i = 2) the filter must equal off again.
            assertEquals(i < 2, !off.equals(button.getColorFilter()));
        }
        // Picking repeat_mode_all in the submenu sets the service's repeat mode directly, and this
        // is checked before the restart.
        pick(host, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        host.stop();
        host = AppHost.start();
        button = (ImageView) host.activity().findViewById(R.id.indicator_repeat);
        assertNotEquals(off, button.getColorFilter());
        assertTrue(menu(host).findItem(R.id.repeat_mode_all).isChecked());
        // From all tracks the next step of the cycle is off, which matches the third toast of the
        // loop.
        button.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheScreenNameTheRowOrThePlayingTrack() {
        AppHost host = AppHost.start();
        // The share icon in the options menu must carry a colour filter.
        assertNotNull(menu(host).findItem(R.id.share).getIcon().getColorFilter());
        // With nothing playing and no row chosen, Share in the options menu sends the screen's own
        // name.
        pick(host, R.id.share);
        assertEquals("Listening to Songs", sent(host));
        // Context group 4 is Share: row 2 shares "Night Tone" without playing it, and once row 1
        // plays, the options-menu Share sends the playing track instead of the screen name.
        host.selectContextItem(host.openContextMenu(2), 4);
        assertEquals("Listening to Night Tone", sent(host));
        host.row(1).performClick();
        host.settle();
        pick(host, R.id.share);
        assertEquals("Listening to Evening Tone", sent(host));
    }

    /**
     * getListeningToText: the parts present, in the order album, artist, year; a URL after them;
     * the URI alone without a title.
     */
    @Test
    public void shareTextListsTheTrackPartsPresent() throws Exception {
        // Row i of parts gives album, artist and year for item i, and null leaves that part out;
        // item 5 gets no parts from this table.
        String[][] parts = {{"A", "B", "Y"}, {"A", null, "Y"}, {null, "B", null}, {null, "B", "Y"}, {null, null, "Y"}};
        String[] files = {"a.wav", "b.wav", "c.wav", "d.wav", "e.wav", "f.wav"};
        Application app = RuntimeEnvironment.getApplication();
        // The playlist is built directly and written under AppHost.PLAYLIST_FILE before the host
        // starts, so the screen opens on these six items.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = AppHost.PLAYLIST_PATH;
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.activityClassName = Audio482934.class.getName();
        builder.setTracks(files, new String[] {"T0", "T1", "T2", "T3", "T4", ""}, files,
                new String[] {"audio", "audio", "audio", "audio", "audio", "audio"});
        Playlist list = builder.build();
        for (int i = 0; i < parts.length; i++) {
            list.items.get(i).album = parts[i][0];
            list.items.get(i).artist = parts[i][1];
            list.items.get(i).year = parts[i][2];
        }
        // Only item 4 gets a URL, which the share text puts after the parentheses.
        list.items.get(4).uri = "http://localhost/t4.mp3";
        // The stream is closed by try-with-resources before the host starts, so the whole playlist
        // is on disk when the screen reads it.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(AppHost.PLAYLIST_FILE, 0))) {
            new Playlist.Loader(list).write(out);
        }
        AppHost host = AppHost.start();
        // For example, item 1 has album A and year Y but no artist, giving "T1 (A, Y)"; item 5 has
        // an empty title, so only "f.wav" is left.
        String[] expected = {"T0 (A, B, Y)", "T1 (A, Y)", "T2 (B)", "T3 (B, Y)",
                "T4 (Y) http://localhost/t4.mp3", "f.wav"};
        for (int i = 0; i < expected.length; i++) {
            host.selectContextItem(host.openContextMenu(i), 4);
            assertEquals("Listening to " + expected[i], sent(host));
        }
    }

    @Test
    public void goToCurrentTrackBringsItIntoViewOrSaysThereIsNone() {
        // Thirty rows share one file, with titles T0 to T29 also passed as the descriptions; the
        // scroll checks below rely on the fixed screen size set in @Config.
        String[] files = new String[30];
        String[] titles = new String[30];
        String[] types = new String[30];
        for (int i = 0; i < files.length; i++) {
            files[i] = "morning_tone.wav";
            titles[i] = "T" + i;
            types[i] = "audio";
        }
        AppHost.writePlaylist(files, titles, titles, types);
        AppHost host = AppHost.start();
        // Before anything has played there is no current track, so going to it only shows a toast.
        pick(host, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Row 29 is scrolled into view so it can be clicked; after scrolling back to the top, row
        // returns null for it, as the next check shows.
        host.activity().layoutManager.scrollToPosition(29);
        host.row(29).performClick();
        host.settle();
        host.activity().layoutManager.scrollToPosition(0);
        assertEquals(null, host.row(29));
        // Going to the current track brings row 29 back into view without a second toast, so the
        // toast count stays at the one from the first attempt.
        pick(host, R.id.goto_current_track);
        assertNotNull(host.row(29));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void recreationKeepsTheTrackInfoAndTheStatusText() {
        // Row 0 plays a bundled asset, and row 1 names a file that is missing.
        AppHost.writePlaylist(new String[] {"morning_tone.wav", "missing.wav"}, new String[] {"Dawn", "Gone"},
                new String[] {"", ""}, new String[] {"audio", "audio"});
        AppHost host = AppHost.start();
        // The artist is registered for the bundled asset after start but before the info lookup
        // reads it.
        ShadowMediaMetadataRetriever.addMetadata(AppHost.assetSource(AppHost.PLAYLIST_PATH + "/morning_tone.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Birds");
        // Playing the missing row must leave some status text in the controls; its wording is not
        // fixed here.
        host.row(1).performClick();
        host.settle();
        String status = text(host.activity().findViewById(R.id.music_controls), R.id.track_title);
        assertNotEquals("", status);
        // Group 6 is Track info, and its dialog shows the artist read from the registered
        // metadata.
        host.selectContextItem(host.openContextMenu(0), 6);
        assertEquals("Birds", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.artist_text));
        // The restored status shows from onCreate on; onStart's controls update may replace it.
        Bundle saved = new Bundle();
        host.controller().saveInstanceState(saved);
        Audio482934 restored = Robolectric.buildActivity(Audio482934.class).create(saved).get();
        assertEquals(status, text(restored.findViewById(R.id.music_controls), R.id.track_title));
        // A full recreation while the info dialog is open must show that dialog again with the
        // same artist.
        host.recreate();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Birds", text(info.findViewById(R.id.scrollview), R.id.artist_text));
    }

    @Test
    public void timeFormatterWritesMinutesOrHoursAndNoNegativeTime() {
        // Milliseconds are cut down to whole seconds (999 gives 0:00), minutes are not padded and
        // seconds have two digits; 3723000 ms is 1 h 2 min 3 s, so hours are shown; a negative
        // time prints as 0:00.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
        assertEquals("0:00", TimeFormatter.format(-5000));
    }

    /**
     * A row counts as marked only when its background is a ColorDrawable with exactly the
     * current_track colour; any other drawable counts as unmarked.
     */
    private static boolean marked(AppHost host, int row) {
        View view = host.row(row);
        return view.getBackground() instanceof ColorDrawable && ((ColorDrawable) view.getBackground()).getColor()
                == host.activity().getResources().getColor(R.color.current_track);
    }

    /**
     * Joins the entry titles in menu order with "|" so a whole menu can be compared as one string.
     */
    private static String titles(ContextMenu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return String.join("|", titles);
    }

    /**
     * The toolbar's options menu as the screen has just prepared it.
     */
    private static Menu menu(AppHost host) {
        // invalidateOptionsMenu only schedules the rebuild, so the host is advanced before the
        // toolbar's menu is read.
        host.activity().invalidateOptionsMenu();
        host.advance(100);
        return ((Toolbar) host.activity().findViewById(R.id.toolbar)).getMenu();
    }

    private static void pick(AppHost host, int id) {
        menu(host).performIdentifierAction(id, 0);
        // Settling after the action lets its effects land before the caller checks them.
        host.settle();
    }

    private static String sent(AppHost host) {
        // getNextStartedActivity removes the intent it returns, so successive calls read
        // successive shares, and each must be ACTION_SEND.
        Intent intent = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static int width(AppHost host, int drawable) {
        // The intrinsic width of a drawable resource, for comparing with the repeat indicator's
        // current icon.
        return host.activity().getResources().getDrawable(drawable).getIntrinsicWidth();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
