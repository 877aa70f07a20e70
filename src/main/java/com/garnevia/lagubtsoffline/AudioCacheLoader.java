package com.garnevia.lagubtsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files, registers the map with
 * AudioCacheService under that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read. Each broadcast echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent localIntent = new Intent("com.garnevia.lagubtsoffline.AudioCacheLoader.broadcast." + result);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.garnevia.lagubtsoffline.extra.FILENAME", filename);
        localIntent.putExtra("com.garnevia.lagubtsoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.garnevia.lagubtsoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
