/*
 * Robolectric tests for setting a track as the ringtone, notification or alarm sound through
 * context-menu groups 1 to 3. Each test sets up storage state, phone type, the storage permission
 * and the write-settings app op, picks an entry, and then answers any dialog, permission request
 * or settings screen that the screen starts. The outcome is read from Settings.System and from the
 * fake content resolver's insert statements, whose newest entry must point at a copy of the track
 * in the folder for that sound. SETTINGS, DIRS and FLAGS are all indexed by group minus one, so 1
 * is ringtone, 2 notification and 3 alarm.
 */
package com.garnevia.lagubtsoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/** Setting a track as ringtone, notification or alarm sound from the track's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String[] SETTINGS = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
    private static final String[] DIRS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    private static final String[] FLAGS = {AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM};
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void phone() {
        // Robolectric's fake MediaStore models scoped storage and refuses the DATA column that an
        // app with legacy storage (target 28) sets; without it an insert is only recorded.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Every test starts from mounted storage, a GSM phone so the ringtone entry is shown, and
        // a granted storage permission; individual tests take away one of these.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(app).grantPermissions(STORAGE);
    }

    @Test
    public void eachEntrySetsTheTrackAsItsDefaultSound() throws Exception {
        AppHost host = AppHost.start();
        // Row group-1 gets entry group: row 0 becomes the ringtone, row 1 the notification sound,
        // row 2 the alarm sound, and each selection must report true.
        for (int group = 1; group <= 3; group++) {
            assertTrue(host.selectContextItem(host.openContextMenu(group - 1), group));
            // assertSet reads the newest insert, so each pass checks the entry just made by that
            // pass.
            assertSet(group, asset(group - 1), title(group - 1));
        }
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsAskedFirst() throws Exception {
        // With the app op errored, the notification entry on row 1 first shows a dialog; its
        // positive button opens the system write-settings screen for a result, and nothing is set
        // yet.
        writeSettings(AppOpsManager.MODE_ERRORED);
        AppHost host = AppHost.start();
        host.selectContextItem(host.openContextMenu(1), 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult asked = shadowOf(host.activity()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals(50, asked.requestCode);
        assertNull(setting(2));

        // The op is allowed before the result comes back, and the result code is 0
        // (RESULT_CANCELED), yet the pending request still goes through, so the screen goes by the
        // app op rather than by the code.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.activity()).receiveResult(asked.intent, 0, null);
        host.settle();
        assertSet(2, asset(1), title(1));
    }

    @Test
    public void storagePermissionIsAskedAndItsAnswerResumesOrDrops() throws Exception {
        // With storage denied, the alarm entry on row 2 starts a permission request; answering -1
        // (PERMISSION_DENIED) drops it, so the alarm setting stays null.
        shadowOf(app).denyPermissions(STORAGE);
        AppHost host = AppHost.start();
        host.selectContextItem(host.openContextMenu(2), 3);
        answer(host, -1);
        assertNull(setting(3));

        host.selectContextItem(host.openContextMenu(2), 3);
        // On the second request the shadow grant is set before the answer 0 (PERMISSION_GRANTED)
        // arrives, and the pending alarm request then completes.
        shadowOf(app).grantPermissions(STORAGE);
        answer(host, 0);
        assertSet(3, asset(2), title(2));
    }

    @Test
    public void liveStreamReadOnlyStorageAndNoPhoneEachEndInAToast() {
        // Row 0 is a bundled wav and row 1 a live stream.
        AppHost.writePlaylist(new String[] {"morning_tone.wav", "http://localhost/live"},
                new String[] {"Tone", "Live"}, new String[] {"", ""}, new String[] {"audio", "live_stream"});
        AppHost host = AppHost.start();
        Audio482934 screen = host.activity();
        // Setting a live stream as the notification sound is refused with a toast that names that
        // sound.
        host.selectContextItem(host.openContextMenu(1), 2);
        assertToast(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)));

        // Read-only storage counts as no external storage, so the alarm request for row 0 ends in
        // a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        host.selectContextItem(host.openContextMenu(0), 3);
        assertToast(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)));

        // The ringtone entry shows only with a phone, and picking it checks again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The menu is opened while the phone is GSM so the ringtone entry is present, and the
        // phone is removed only before the entry is picked.
        ContextMenu menu = host.openContextMenu(0);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        host.selectContextItem(menu, 1);
        assertToast(screen.getString(R.string.unable_to_set_ringtone_on_wifi));
        // None of the three refused requests reached the MediaStore.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void aFileTrackIsCopiedFromItsPathAndAMissingOneIsAnError() throws Exception {
        // A three-byte file in the app's files folder; the second item adds ".gone" to its path,
        // so no file exists for it.
        File track = new File(app.getFilesDir(), "track.wav");
        byte[] bytes = {1, 2, 3};
        Files.write(track.toPath(), bytes);
        AppHost.writePlaylist(new String[] {track.getPath(), track.getPath() + ".gone"},
                new String[] {"File", "Gone"}, new String[] {"", ""}, new String[] {"audio", "audio"});
        AppHost host = AppHost.start();
        // A one-element array lets the anonymous receiver hand back the broadcast intent it gets.
        final Intent[] error = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                error[0] = intent;
            }
        }, new IntentFilter(SetRingtoneService.ACTION_ERROR));
        host.selectContextItem(host.openContextMenu(0), 2);
        // The copied file must hold exactly these three bytes and be titled "File".
        assertSet(2, bytes, "File");
        host.selectContextItem(host.openContextMenu(1), 3);
        assertNull(setting(3));
        // For the missing file the alarm stays unset and an ACTION_ERROR broadcast arrives whose
        // message contains the missing path's ".gone" suffix.
        assertTrue(error[0].getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains(".gone"));
    }

    /** The system's answer to the screen's request for storage permission, under the sound's request code. */
    private void answer(AppHost host, int grant) {
        // The extra names the platform's permission-request intent uses for the asked permissions
        // and their results.
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        ShadowActivity.IntentForResult asked = shadowOf(host.activity()).getNextStartedActivityForResult();
        assertEquals(3, asked.requestCode);
        assertArrayEquals(new String[] {STORAGE}, asked.intent.getStringArrayExtra(names));
        // -1 is RESULT_OK; the grant value goes into the results array, where -1 means denied and
        // 0 granted.
        shadowOf(host.activity()).receiveResult(asked.intent, -1, new Intent().putExtra(names, new String[] {STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant}));
        host.settle();
    }

    private void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // Clearing the toasts keeps a later check from matching this toast again.
        ShadowToast.reset();
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package: MODE_ERRORED makes the
        // screen ask, MODE_ALLOWED lets it write.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private String setting(int group) {
        // Null as long as that sound has never been set.
        return Settings.System.getString(app.getContentResolver(), SETTINGS[group - 1]);
    }

    private byte[] asset(int row) throws Exception {
        // Bundled track names come from the track-files resource array; the asset's bytes are read
        // so they can be compared with the copy.
        String name = app.getResources().getStringArray(R.array.Audio482934_track_files)[row];
        try (InputStream in = app.getAssets().open(AppHost.PLAYLIST_PATH + "/" + name)) {
            return in.readAllBytes();
        }
    }

    private String title(int row) {
        return app.getResources().getStringArray(R.array.Audio482934_track_titles)[row];
    }

    /** The type's setting points at the newest MediaStore entry: the track copied into the type's folder, as that sound. */
    private void assertSet(int group, byte[] track, String title) throws Exception {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        // The expected value assumes the n-th insert gets id n: after three inserts the setting is
        // the insert URI followed by "/3".
        assertEquals(insert.getUri() + "/" + inserts.size(), setting(group));
        ContentValues values = insert.getContentValues();
        File file = new File(values.getAsString(AudioColumns.DATA));
        // Only the folder's name is compared, not the full path.
        assertEquals(DIRS[group - 1], file.getParentFile().getName());
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        assertEquals(title, values.getAsString(AudioColumns.TITLE));
        assertEquals("audio/x-wav", values.getAsString(AudioColumns.MIME_TYPE));
        // Only the flag for this group may be true; for example, group 2 sets IS_NOTIFICATION
        // alone.
        for (int i = 0; i < 3; i++) {
            assertEquals(i == group - 1, values.getAsBoolean(FLAGS[i]));
        }
        assertFalse(values.getAsBoolean(AudioColumns.IS_MUSIC));
    }
}
