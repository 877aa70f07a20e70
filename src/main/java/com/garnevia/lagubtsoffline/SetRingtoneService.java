package com.garnevia.lagubtsoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track (an asset under the
 * playlist's folder, or a file) is copied to the shared folder for that kind of sound, added to
 * MediaStore as such a sound and made the default for its RingtoneManager type (1, 2 or 4). The
 * result is broadcast locally: RINGTONE_SET with the new uri, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.garnevia.lagubtsoffline.SetRingtoneService.";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";
    static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        Intent result;
        try {
            Uri uri = setSound(item, folder, type);
            result = new Intent(ACTION_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_URI, uri);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, "Unable to set the sound: " + e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track, adds it to MediaStore and makes it the default sound of the type.
     * Returns the MediaStore uri.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, new File(item.uri).getName());
        // An asset's path is folder + "/" + uri, or the uri alone with no folder.
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else {
            in = new FileInputStream(item.uri);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        if (uri == null) {
            throw new IOException("MediaStore did not add " + path);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }
}
