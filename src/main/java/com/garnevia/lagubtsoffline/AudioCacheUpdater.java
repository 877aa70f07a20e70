package com.garnevia.lagubtsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache file that is not AudioCacheService's
 * current one: the record KEY gets PATH, the downloaded mark and state DOWNLOADED, in the map
 * registered under AUDIO_CACHE_FILENAME or else the one read from that file (a new one when there
 * is no file), and the map is saved to that file. It broadcasts SAVED, or ERROR when the file
 * cannot be read or written, each carrying the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT among them). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.garnevia.lagubtsoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
        String filename = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilePath(key, intent.getStringExtra("com.garnevia.lagubtsoffline.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException ignored) {
        }
        Intent localIntent = new Intent("com.garnevia.lagubtsoffline.AudioCacheUpdater.broadcast." + result);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        stopForeground(true);
    }
}
