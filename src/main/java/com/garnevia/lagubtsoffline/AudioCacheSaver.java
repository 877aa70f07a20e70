package com.garnevia.lagubtsoffline;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that private file and
 * broadcasts SAVED, or ERROR when there is no such map or the write fails, each with FILENAME.
 * It is started as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        enterForeground(this, NOTIFICATION_ID);
        String filename = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException ignored) {
            }
        }
        Intent localIntent = new Intent("com.garnevia.lagubtsoffline.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.garnevia.lagubtsoffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        stopForeground(true);
    }

    /**
     * Puts a service started with startForegroundService in the foreground with a small
     * notification on the "audio_cache" channel, creating the channel if AudioCacheService has
     * not.
     */
    static void enterForeground(Service service, int id) {
        NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
        String channelName = service.getString(R.string.audio_manager_notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("audio_cache") == null)
            manager.createNotificationChannel(new NotificationChannel("audio_cache", channelName,
                    NotificationManager.IMPORTANCE_LOW));
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(channelName)
                .build());
    }
}
