/*
 * Keeps an in-memory AudioCacheMap for the current cache file, starts the downloader, loader,
 * saver and updater services by intent, and turns their local broadcasts back into map updates and
 * AudioCache broadcasts through four inner receivers. The receivers are registered in onCreate and
 * unregistered in onDestroy. Commands come in through onStartCommand actions or through direct
 * calls on the bound instance. Each item status change passes through statusCallback, which stamps
 * lastModified; a save is due while lastModified is newer than lastSaved, and savingFilename and
 * loadingFilename stop a second save or load of the same file while one is running. Each started
 * download raises activeDownloads and keeps the service in the foreground with a progress
 * notification, and when the count falls back to zero any unsaved change is saved. A static
 * registry keyed by cache file name holds maps that are handed between this service and the saver
 * and loader.
 */
package com.garnevia.lagubtsoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receivers registered with LocalBroadcastManager are called on the main thread, so the instance
 * fields below are read and written by commands, callbacks and receivers on that one thread.
 */
public class AudioCacheService extends Service implements AudioCacheListener
{
    /**
     * Turns a delete result reported by a cache map into a DELETED broadcast or an ERROR broadcast
     * with a message. mergeCache and switchCurrentFile attach it to maps they adopt, so those maps
     * report here too.
     */
    private final AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean isDeleted) {
            if (isDeleted)
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            else AudioCacheService.this.broadcastErrorMessage(fromUri,
                    AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Java runs field initializers in textual order, so mapListener is already set when this runs,
     * but statusCallback is still null; onCreate attaches statusCallback later.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every status change counts as a modification: the timestamp stamped here is what
     * hasUnsavedChanges compares with lastSaved.
     */
    private final StatusCallback statusCallback = new StatusCallback() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheItemState cacheItemState) {
            lastModified = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.garnevia.lagubtsoffline.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.garnevia.lagubtsoffline.extra.STATUS", cacheItemState.name());
            localIntent.putExtra("com.garnevia.lagubtsoffline.extra.FILE", filename);
            localBroadcast.sendBroadcast(localIntent);
            if (listener != null)
                listener.onStatusChanged(filename, cacheItemState);
        }
    };

    /**
     * Name of the cache file that cacheMap belongs to; it stays empty until switchCurrentFile
     * runs. SAVE_CACHE and LOAD_CACHE fall back to it, and each download request is tagged with it
     * so FileDownloaderReceiver can tell whether a result belongs to the current cache.
     */
    String currentFilename = "";
    /**
     * The saver receiver starts a load of this file after any save outcome. loadFile clears it
     * once that file is requested, and the loader receiver clears it when that file is loaded.
     */
    private String pendingLoadFilename = "";
    /**
     * Millisecond timestamps that both start at 0, so a new instance has no unsaved changes until
     * the first status change.
     */
    private long lastModified;
    private long lastSaved;
    /**
     * File names of the save and load in progress, or "" when idle. They are null until onCreate
     * sets them; equals(null) is false, so a null value never blocks a request.
     */
    private String savingFilename;
    private String loadingFilename;
    LocalBroadcastManager localBroadcast;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusCallback listener;
    /**
     * URIs with a download in flight, created on first use and set back to null when it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so it is shared by every instance and outlives the service. It is a
     * ConcurrentHashMap, which rejects null keys and values; for that reason registerCacheMap
     * removes the entry rather than storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts the downloads that hold the foreground notification. startDownload raises it and
     * onDownloadFinished lowers it.
     */
    private int activeDownloads = 0;

    /**
     * Publishes a map under a cache file name, or removes the entry when the map is null. A null
     * or empty name is ignored; for example, ("", map) does nothing and ("a", null) drops the
     * entry for "a".
     */
    public static void registerCacheMap(String filename, AudioCacheMap audioCacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null)
                if (audioCacheMap != null)
                    cacheMaps.put(filename, audioCacheMap);
                else cacheMaps.remove(filename);
        }
    }

    /**
     * Reads the flag that markNotFound writes to the private "AudioCacheService" preferences and
     * returns false when the flag is absent. filename must be non-null because its length is read
     * before any check.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean found = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);
            if (preferences != null)
                found = preferences.getBoolean("notfound_" + filename, found);
        }
        return found;
    }

    /**
     * Runs when the last active download finishes and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Nothing happens when the name or map is missing, or when this same file is already being
     * saved; the saver receiver clears savingFilename on SAVED, CANCELLED or ERROR. The map is
     * registered before the saver starts because the saver's intent carries only the filename.
     * startForegroundService requires the started service to call startForeground soon after it
     * starts, on Android O and later.
     */
    private void startSave(String filename, AudioCacheMap audioCacheMap) {
        if ((filename != null) && (filename.length() > 0) && (audioCacheMap != null) && (!filename.equals(this.savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, audioCacheMap);
            intent.putExtra("com.garnevia.lagubtsoffline.extra.FILENAME", filename);
            this.savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for an empty name or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename == null) || (filename.length() <= 0) || (cacheMaps == null))
            return null;
        return cacheMaps.get(filename);
    }

    /**
     * apply() writes the flag in the background. mergeCache calls this after it consumes and
     * deletes a file, and the loader receiver calls it on FILE_NOT_FOUND during a merge-and-delete
     * load.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor spEdit = preferences.edit();
                if (spEdit != null) {
                    spEdit.putBoolean("notfound_" + filename, true);
                    spEdit.apply();
                }
            }
        }

    }

    /**
     * For example, lastModified 5000 and lastSaved 4000 give true; after a SAVED broadcast stamps
     * lastSaved at 6000, the result is false until the next status change.
     */
    private boolean hasUnsavedChanges() {
        return this.lastModified > this.lastSaved;
    }

    // Takes over a loaded cache map, merges the current one into it and removes its file.
    private boolean mergeCache(String filename) {
        // The current file is refused, so the live cache's own file is never deleted here.
        if ((filename == null) || (filename.length() <= 0) || (filename.equals(this.currentFilename)))
            return false;
        AudioCacheMap audioCacheMap = getCacheMap(filename);
        if (audioCacheMap != null) {
            // Points the adopted map's callbacks at this service so its changes are broadcast and
            // stamp lastModified.
            audioCacheMap.mapListener = mapListener;
            audioCacheMap.statusCallback = statusCallback;
            // The merge call is skipped when the loaded map is the current object itself.
            if ((audioCacheMap != this.cacheMap) && (this.cacheMap != null))
                audioCacheMap.merge(this.cacheMap);
            this.cacheMap = audioCacheMap;
            // The adopted map becomes the map of currentFilename. Its entry under the loaded file
            // name is removed further down.
            registerCacheMap(this.currentFilename, this.cacheMap);

            // getFileStreamPath resolves the name in the app's private files directory. The delete
            // runs on a FileDeleteTask, and its result is ignored.
            File f = getFileStreamPath(filename);
            String path = f.getAbsolutePath();
            if (f.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onResult(boolean isDeleted) {
                    }

                }).execute(new String[] {path});
            }

            markNotFound(this, filename);

            if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
                cacheMaps.remove(filename);

            return true;
        }

        return false;
    }

    /**
     * Built once and reused, so progress updates change the same builder, and values such as the
     * progress bar carry over from one download to the next. It posts to the "audio_cache" channel
     * that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null)
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading)).setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        return this.notificationBuilder;
    }

    /**
     * The set is dropped when it empties, so isPendingDownload then answers false from its null
     * check alone.
     */
    private void removePendingDownload(String fromUri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(fromUri);
            if (this.pendingDownloads.isEmpty())
                this.pendingDownloads = null;
        }
    }

    /**
     * With two downloads the count goes 2 to 1, and the service stays in the foreground; at 0 it
     * saves any changes and stopForeground(true) removes the notification. A finish call with
     * nothing counted gives -1, which is clamped back to 0 and still triggers the save.
     */
    private void onDownloadFinished() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
    }

    /**
     * Takes the text after the last '/' or, if there is none, after the last '\\'. For example,
     * "/data/x/a.mp3" gives "a.mp3", "song.mp3" is returned unchanged, and null gives "".
     */
    private static String getFileName(String filePath) {
        if (filePath == null)
            return "";
        int pos = filePath.lastIndexOf('/');
        if (pos < 0)
            pos = filePath.lastIndexOf('\\');
        if (pos >= 0)
            filePath = filePath.substring(pos + 1);
        return filePath;
    }

    /**
     * ArraySet ignores duplicates, so a URI added both by startDownload and on DOWNLOADING is kept
     * once.
     */
    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null)
            this.pendingDownloads = new ArraySet<>();
        this.pendingDownloads.add(fromUri);
    }

    // Records a finished download in a cache file that is not the current one.
    private void startSetDownloaded(String filename, String key, String path, Intent templateIntent) {
        // All three values must be non-empty, or no update is requested.
        if ((filename == null) || (filename.isEmpty()) || (key == null) || (key.isEmpty()) || (path == null) || (path.isEmpty()))
            return;
        Intent intent = new Intent("com.garnevia.lagubtsoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
        // Copies every extra of the downloader broadcast, such as AUTOPLAY and AUTOPLAY_INTENT,
        // and the three puts below then replace any copied extras with the same keys.
        if (templateIntent != null)
            intent.putExtras(templateIntent.getExtras());
        intent.putExtra("com.garnevia.lagubtsoffline.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.garnevia.lagubtsoffline.extra.KEY", key);
        intent.putExtra("com.garnevia.lagubtsoffline.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. This low-importance channel has no
        // badge, lights or vibration and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map, or the shared AudioCacheMap.emptyMap, is replaced with a fresh map owned by
        // this instance.
        if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.emptyMap))
            this.cacheMap = new AudioCacheMap(this.mapListener);
        // statusCallback is attached here, because it was still null when the cacheMap field
        // initializer ran.
        this.cacheMap.statusCallback = this.statusCallback;

        // Each receiver is created and registered only if it is not set yet. Its filter lists the
        // actions of one helper service plus the DEFAULT category.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garnevia.lagubtsoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garnevia.lagubtsoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.garnevia.lagubtsoffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garnevia.lagubtsoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garnevia.lagubtsoffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                this.localBroadcast.registerReceiver(this.downloaderReceiver, intentFilter);
        }

        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garnevia.lagubtsoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.garnevia.lagubtsoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.garnevia.lagubtsoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcast.registerReceiver(this.saverReceiver, intentFilter);
                // Registration resets the save guard, so no earlier save blocks the first request.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garnevia.lagubtsoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.garnevia.lagubtsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.garnevia.lagubtsoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.garnevia.lagubtsoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcast.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garnevia.lagubtsoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.garnevia.lagubtsoffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.garnevia.lagubtsoffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
                this.localBroadcast.registerReceiver(this.updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no helper broadcast reaches a map that is being
        // detached.
        if (this.downloaderReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // savingFilename was reset above, so this save is not blocked by an earlier one. startSave
        // registers the map in the static registry, which keeps it reachable after the field is
        // nulled below.
        this.saveIfChanged();
        if (this.cacheMap != null) {
            // The map may live on in the registry, so its callbacks are cut off from this
            // destroyed instance.
            this.cacheMap.statusCallback = null;
            this.cacheMap.mapListener = null;
        }
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    /**
     * Each bind wraps this instance in a new LocalBinder, so a client holding the binder can call
     * the public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind, instead of onBind, for later binds after all
     * clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The intent and its action are dereferenced without a check. START_NOT_STICKY means the
     * system does not restart a killed service with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START needs no work: starting the service is enough to run onCreate and register the
        // receivers.
        if (action.equals("com.garnevia.lagubtsoffline.AudioCache.action.START")) {
        } else if (action.equals("com.garnevia.lagubtsoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.FILENAME");
            // A SAVE_CACHE without a filename saves the current cache file.
            if (((filename == null) || (filename.length() == 0))
                    && (this.currentFilename != null) && (this.currentFilename.length() > 0))
                filename = this.currentFilename;

            boolean onlyIfChanged = intent.getBooleanExtra("com.garnevia.lagubtsoffline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only while lastModified is newer than
            // lastSaved.
            if ((!onlyIfChanged) || (this.hasUnsavedChanges()))
                this.saveFile(filename);
        } else if (action.equals("com.garnevia.lagubtsoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0))
                    && (this.currentFilename != null) && (this.currentFilename.length() > 0))
                filename = this.currentFilename;
            this.loadFile(filename);
        } else if (!action.equals("com.garnevia.lagubtsoffline.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.garnevia.lagubtsoffline.AudioCache.action.DOWNLOAD")) {
                String url = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.garnevia.lagubtsoffline.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.garnevia.lagubtsoffline.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.garnevia.lagubtsoffline.extra.AUTOPLAY_INTENT");
                this.startDownload(url, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.garnevia.lagubtsoffline.AudioCache.action.DELETE")) {
                String url = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.FROM_URI");
                this.deleteCachedFile(url);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * A plain download without overwrite or autoplay; it returns what startDownload returns.
     */
    public final boolean downloadFile(String fromUri) {
        return this.startDownload(fromUri, false, false, null);
    }

    /**
     * Returns false when the cache is disabled, the name is empty, or the item is not in the
     * cache. Otherwise it returns true at once, even though a real delete finishes later in the
     * callback.
     */
    public final boolean deleteCachedFile(final String filename) {
        if ((this.cacheMap == null) || (filename == null) || (filename.length() <= 0)
                || (!CacheSettings.isEnabled()) || (!this.cacheMap.isInCache(filename)))
            return false;
        final String path = this.cacheMap.getFilePath(filename);
        // An item without a stored path is treated as handled and left unchanged.
        if ((path == null) || (path.length() <= 0)) {
            return true;
        }

        File f = new File(path);
        // A file that is already gone only resets the item to not downloaded and READY; no DELETED
        // broadcast is sent.
        if (!f.exists()) {
            this.cacheMap.setDownloaded(filename, false);
            this.cacheMap.setStatus(filename, CacheItem.CacheItemState.READY);
            return true;
        }

        // filename and path are final so the anonymous callback can capture them. On success the
        // item is reset and DELETED is broadcast; on failure an ERROR broadcast carries the path.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onResult(boolean isDeleted) {
                if (isDeleted) {
                    AudioCacheService.this.cacheMap.setDownloaded(filename, false);
                    AudioCacheService.this.cacheMap.setStatus(filename, CacheItem.CacheItemState.READY);
                    AudioCacheService.this.broadcastDeleted(filename, path);
                } else {
                    AudioCacheService.this.broadcastErrorMessage(filename,
                            AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }

            }

        }).execute(new String[] {path});

        return true;
    }

    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // The pending check comes before the validity check, so a repeat request for a running
        // download returns true without starting a second one.
        if (this.isPendingDownload(fromUri))
            return true;
        if ((this.cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0))
            return false;

        // The content text is cleared because the shared builder still shows the file name from
        // the last progress update.
        Notification note = this.getNotificationBuilder().setContentText("").build();
        this.activeDownloads++;
        // The increment is paired with startForeground, and the already-cached branch below
        // balances it with onDownloadFinished. Using the same id as the progress notify lets
        // progress updates replace this notification.
        this.startForeground(R.id.audio_download_notification, note);

        // Unless overwrite is set, an item whose file still exists is reported with
        // ALREADY_IN_CACHE instead of being downloaded again.
        if ((!overwrite) && (this.cacheMap.isInCache(fromUri))) {
            String path = this.cacheMap.getFilePath(fromUri);
            File f = new File(path);
            if (f.exists()) {
                this.cacheMap.setStatus(fromUri, CacheItem.CacheItemState.READY);
                final Intent localIntent = new Intent();
                localIntent.setAction("com.garnevia.lagubtsoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra("com.garnevia.lagubtsoffline.extra.FROM_URI", fromUri);
                localIntent.putExtra("com.garnevia.lagubtsoffline.extra.TO_PATH", path);
                this.localBroadcast.sendBroadcast(localIntent);
                this.onDownloadFinished();
                return true;
            }
        }

        if (!CacheSettings.isEnabled())
            return false;

        // mkdirs returns false when the directory already exists, and that result is ignored. The
        // generated path is stored in the map first and then read back for the TO_PATH extra.
        this.cacheMap.setStatus(fromUri, CacheItem.CacheItemState.QUEUED);
        File dir = new File(this.cacheMap.getDirectory());
        dir.mkdirs();
        String path = this.cacheMap.generatePath(fromUri);
        this.cacheMap.setFilePath(fromUri, path);
        Intent localIntent = new Intent(this, FileDownloader.class);
        localIntent.putExtra("com.garnevia.lagubtsoffline.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.garnevia.lagubtsoffline.extra.TO_PATH", this.cacheMap.getFilePath(fromUri));
        localIntent.putExtra("com.garnevia.lagubtsoffline.extra.ACCEPT_HEADER", "audio/*");
        localIntent.putExtra("com.garnevia.lagubtsoffline.extra.AUTOPLAY", autoplay);
        // The current cache file name travels with the request and comes back in the downloader's
        // broadcasts as the currentCache test.
        localIntent.putExtra("com.garnevia.lagubtsoffline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        localIntent.putExtra("com.garnevia.lagubtsoffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            localIntent.putExtra("com.garnevia.lagubtsoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        // The downloader always receives OVERWRITE false; the overwrite argument only decides
        // whether the cache check above is skipped.
        localIntent.putExtra("com.garnevia.lagubtsoffline.extra.OVERWRITE", false);
        // text/html is listed as an unacceptable response type for the downloader.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        localIntent.putStringArrayListExtra("com.garnevia.lagubtsoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        this.startService(localIntent);
        // The URI is marked pending only after the downloader has been started.
        this.addPendingDownload(fromUri);

        return true;
    }

    /**
     * This accessor and those below only delegate to cacheMap. After onDestroy has nulled the map,
     * they answer false, "", nothing or CacheItem.empty().
     */
    public final boolean isInCache(String filename) {
        if (this.cacheMap != null)
            return this.cacheMap.isInCache(filename);
        else return false;
    }

    public final boolean containsItem(String filename) {
        if (this.cacheMap != null)
            return this.cacheMap.containsItem(filename);
        else return false;
    }

    public final String getFilePath(String filename) {
        if (this.cacheMap != null)
            return this.cacheMap.getFilePath(filename);
        else return "";
    }



    public final void setStatus(String filename, CacheItem.CacheItemState cacheItemState) {
        if (this.cacheMap != null)
            this.cacheMap.setStatus(filename, cacheItemState);
    }

    public final void setDownloaded(String filename, boolean isDownloaded) {
        if (this.cacheMap != null)
            this.cacheMap.setDownloaded(filename, isDownloaded);
    }

    public final void setProgress(String filename, int progress) {
        if (this.cacheMap != null)
            this.cacheMap.setProgress(filename, progress);
    }





    public final CacheItem getItem(String filename) {
        if (this.cacheMap != null)
            return this.cacheMap.getItem(filename);
        else return CacheItem.empty();
    }

    /**
     * With no registered map, it starts from an empty map registered under filename and requests a
     * load; the loader receiver's LOADED for the current file then calls this again with merge
     * true. If that second call finds a different map registered, the current map is merged into
     * it when merge is true. currentFilename is set last, after either branch.
     */
    final void switchCurrentFile(String filename, boolean merge) {
        AudioCacheMap audioCacheMap = getCacheMap(filename);
        if (audioCacheMap == null) {
            this.cacheMap = new AudioCacheMap(mapListener);
            this.cacheMap.statusCallback = this.statusCallback;
            registerCacheMap(filename, this.cacheMap);
            this.loadFile(filename);
        } else {
            audioCacheMap.mapListener = mapListener;
            audioCacheMap.statusCallback = this.statusCallback;
            if ((merge) && (this.cacheMap != null) && (audioCacheMap != this.cacheMap))
                audioCacheMap.merge(this.cacheMap);
            this.cacheMap = audioCacheMap;
        }
        this.currentFilename = filename;
    }

    /**
     * A repeat request for the file already loading is skipped. The loader receiver clears
     * loadingFilename on a LOADED for the current file, and on CANCELLED, FILE_NOT_FOUND or ERROR
     * for the loading file.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(this.loadingFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garnevia.lagubtsoffline.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(intent);
            if (filename.equals(this.pendingLoadFilename))
                this.pendingLoadFilename = "";
        }
    }

    /**
     * Saves the live map under the given name; the same guards as startSave apply.
     */
    final void saveFile(String filename) {
        this.startSave(filename, this.cacheMap);
    }

    /**
     * This and the broadcast helpers below send local broadcasts with the DEFAULT category to
     * listeners inside the app.
     */
    final void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.garnevia.lagubtsoffline.AudioCache.broadcast.LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.garnevia.lagubtsoffline.extra.FILENAME", filename);
        this.localBroadcast.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.garnevia.lagubtsoffline.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.garnevia.lagubtsoffline.extra.FILENAME", filename);
        this.localBroadcast.sendBroadcast(localIntent);
    }


    /**
     * Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.garnevia.lagubtsoffline.AudioCache.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.garnevia.lagubtsoffline.extra.FILE", "");
        this.localBroadcast.sendBroadcast(localIntent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.garnevia.lagubtsoffline.AudioCache.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.garnevia.lagubtsoffline.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("com.garnevia.lagubtsoffline.extra.FILE", filename);
        this.localBroadcast.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.garnevia.lagubtsoffline.AudioCache.broadcast.DELETED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.garnevia.lagubtsoffline.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.garnevia.lagubtsoffline.extra.TO_PATH", toPath);
        this.localBroadcast.sendBroadcast(localIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.garnevia.lagubtsoffline.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.garnevia.lagubtsoffline.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.garnevia.lagubtsoffline.extra.TO_PATH", toPath);
        this.localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * A null URI or an empty or missing set gives false.
     */
    final boolean isPendingDownload(String fromUri) {
        return (this.pendingDownloads != null) && (fromUri != null) && (this.pendingDownloads.contains(fromUri));
    }

    /**
     * Handles the answers from the updater that startSetDownloaded started for downloads belonging
     * to another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnevia.lagubtsoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.garnevia.lagubtsoffline.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent;
                    // A cancelled PendingIntent throws CanceledException; it is swallowed so the
                    // bookkeeping below still runs.
                    if (autoplay) {
                        autoplayIntent = intent.getParcelableExtra("com.garnevia.lagubtsoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED, but only a download pending here lowers
                    // activeDownloads.
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.onDownloadFinished();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }

                }
            } else if ("com.garnevia.lagubtsoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR only release a pending entry; no broadcast is sent.
                String key = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.KEY");
                if ((key != null) && (key.length() > 0) && (AudioCacheService.this.isPendingDownload(key))) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.onDownloadFinished();
                }
            } else if ("com.garnevia.lagubtsoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.KEY");
                if ((key != null) && (key.length() > 0) && (AudioCacheService.this.isPendingDownload(key))) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.onDownloadFinished();
                }
            }

        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garnevia.lagubtsoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.FILENAME");
                if ((filename == null) || (filename.length() <= 0))
                    return;
                // In a merge-and-delete load, the loaded map is adopted through mergeCache, and
                // lastModified is stamped so the merged result counts as unsaved.
                boolean mergeAndDelete = intent.getBooleanExtra("com.garnevia.lagubtsoffline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    if (AudioCacheService.this.mergeCache(filename)) {
                        AudioCacheService.this.lastModified = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                    AudioCacheService.this.switchCurrentFile(filename, true);
                    if (filename.equals(AudioCacheService.this.pendingLoadFilename))
                        AudioCacheService.this.pendingLoadFilename = "";
                    AudioCacheService.this.lastModified = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.garnevia.lagubtsoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.garnevia.lagubtsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.FILENAME");
                if (intent.getBooleanExtra("com.garnevia.lagubtsoffline.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.garnevia.lagubtsoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.FILENAME");
                // Errors during a merge-and-delete load are dropped without any broadcast.
                if (intent.getBooleanExtra("com.garnevia.lagubtsoffline.extra.MERGE_AND_DELETE", false))
                    return;
                if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }

        }

    }


    /**
     * Each outcome counts only when its filename matches savingFilename. It then clears the guard
     * and starts any load that pendingLoadFilename holds.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnevia.lagubtsoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFile = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.FILENAME");
                if ((savedFile != null) && (savedFile.equals(AudioCacheService.this.savingFilename))) {
                    // lastSaved is stamped when SAVED is received, so lastModified must be newer
                    // than this for the next save to be due.
                    AudioCacheService.this.lastSaved = System.currentTimeMillis();
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.garnevia.lagubtsoffline.AudioCache.broadcast.SAVED");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.garnevia.lagubtsoffline.extra.FILENAME", savedFile);
                    AudioCacheService.this.localBroadcast.sendBroadcast(localIntent);
                    AudioCacheService.this.savingFilename = "";

                    if ((AudioCacheService.this.pendingLoadFilename != null) && (AudioCacheService.this.pendingLoadFilename.length() > 0)) {
                        // loadFile clears pendingLoadFilename itself only when it starts the load.
                        // The explicit reset also covers a load that loadFile skipped because that
                        // file was already loading.
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }

                }
            } else if ("com.garnevia.lagubtsoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";

                    if ((AudioCacheService.this.pendingLoadFilename != null) && (AudioCacheService.this.pendingLoadFilename.length() > 0)) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }

                }
            } else if ("com.garnevia.lagubtsoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";

                    if ((AudioCacheService.this.pendingLoadFilename != null) && (AudioCacheService.this.pendingLoadFilename.length() > 0)) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }

                }
            }

        }

    }



    /**
     * Receivers are unregistered in onDestroy before cacheMap is nulled, so the cacheMap reads
     * here see a live map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.AUDIO_CACHE_FILENAME");
            // currentCache is computed once per broadcast: true only when the download was
            // requested for the current cache file.
            boolean currentCache = (audioCacheFilename != null) && (audioCacheFilename.equals(AudioCacheService.this.currentFilename));
            boolean isPendingDownload;

            if ("com.garnevia.lagubtsoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.FROM_URI");
                // Events are accepted for the current cache or for URIs the current map already
                // holds.
                if ((fromUri != null) && (fromUri.length() > 0) && (currentCache || AudioCacheService.this.cacheMap.containsItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                    // Re-adding the URI has no effect when startDownload already added it.
                    AudioCacheService.this.addPendingDownload(fromUri);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.garnevia.lagubtsoffline.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.garnevia.lagubtsoffline.extra.FROM_URI", fromUri);
                    localIntent.putExtra("com.garnevia.lagubtsoffline.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcast.sendBroadcast(localIntent);
                }
            }

            // This is a separate if rather than else-if, but an intent has only one action, so at
            // most one of the two branches runs.
            if ("com.garnevia.lagubtsoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentCache || AudioCacheService.this.cacheMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.garnevia.lagubtsoffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garnevia.lagubtsoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // A result for the current cache counts as pending even if this instance
                        // never raised the counter. For example, after a restart with
                        // activeDownloads at 0, the finish gives -1, which is clamped to 0, and
                        // the changes are still saved.
                        isPendingDownload = (currentCache) || (AudioCacheService.this.isPendingDownload(fromUri));
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (isPendingDownload)
                            AudioCacheService.this.onDownloadFinished();
                    }

                    // Downloads for another cache file are recorded in that file.
                    if (!currentCache) {
                        // If audioCacheFilename is null or empty, startSetDownloaded returns
                        // without doing anything.
                        String toPath = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.TO_PATH");
                        AudioCacheService.this.startSetDownloaded(audioCacheFilename, fromUri, toPath, intent);
                    }



                }
            } else if ("com.garnevia.lagubtsoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.FROM_URI");
                if ((fromUri != null)
                        && (fromUri.length() > 0)
                        && ((currentCache) || (AudioCacheService.this.cacheMap.containsItem(fromUri)))) {
                    long progressBytes = intent.getLongExtra("com.garnevia.lagubtsoffline.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.garnevia.lagubtsoffline.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.TO_PATH");
                    // The notification text shows only the last path segment of the target file.
                    String filename = (toPath != null) ? getFileName(toPath) : "";
                    Notification note = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so it updates the foreground
                    // notification in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, note);
                }
            } else {
                if ("com.garnevia.lagubtsoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.FROM_URI");
                    if ((fromUri != null) && (fromUri.length() > 0) && (currentCache || AudioCacheService.this.cacheMap.containsItem(fromUri))) {
                        // A cancellation marks the item CANCELLED and releases it like a finished
                        // download, but sends no AudioCache broadcast.
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheItemState.CANCELLED);
                        if ((currentCache) || (AudioCacheService.this.isPendingDownload(fromUri))) {
                            AudioCacheService.this.removePendingDownload(fromUri);
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }
                } else if ("com.garnevia.lagubtsoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                    String fromUri = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.FROM_URI");
                    if ((fromUri != null) && (fromUri.length() > 0) && (currentCache || AudioCacheService.this.cacheMap.containsItem(fromUri))) {
                        // The item is marked ERROR. The downloader's message is passed on when
                        // present, but without the FILE extra; otherwise broadcastError is used.
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheItemState.ERROR);
                        String errorMessage = intent.getStringExtra("com.garnevia.lagubtsoffline.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.garnevia.lagubtsoffline.AudioCache.broadcast.ERROR");
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            localIntent.putExtra("com.garnevia.lagubtsoffline.extra.ERROR_MESSAGE", errorMessage);
                            AudioCacheService.this.localBroadcast.sendBroadcast(localIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        if ((currentCache) || (AudioCacheService.this.isPendingDownload(fromUri))) {
                            AudioCacheService.this.removePendingDownload(fromUri);
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }
                }
            }

        }
    }



}
