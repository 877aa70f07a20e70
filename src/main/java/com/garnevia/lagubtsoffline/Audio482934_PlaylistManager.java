/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file, EXPAND
 * rebuilds the loaded playlist with tracks from string-array resources, SAVE writes the in-memory
 * playlist to an app-private file, and CANCEL flags running work. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so the static isLoading-style
 * queries can read progress from any context; results go out as local broadcasts with the
 * filename, playlist id or status name. The loaded playlist lives in a static field, so EXPAND and
 * SAVE act on whatever the last successful LOAD or EXPAND stored.
 */
package com.garnevia.lagubtsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio482934_PlaylistManager extends IntentService {

   public Audio482934_PlaylistManager() {
      super("Audio482934_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 makes loadPlaylist skip the staleness check; an intent without this extra gets
    * a one-day limit in onHandleIntent instead.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.garnevia.lagubtsoffline.Audio482934.PlaylistManager.action.LOAD", null, context, Audio482934_PlaylistManager.class);
      intent.putExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Loads synchronously through a fresh Loader kept in playlistLoader so CANCEL and onDestroy can
    * mark it cancelled. Returns null when cancelled, failed, stale, missing or unreadable; the
    * cancelled and FAILED cases set no status, leaving LOADING from onHandleIntent in place.
    */
   private Playlist loadPlaylist(String path, long maxAgeMillis) {
      this.playlistLoader = new Playlist.Loader();

      Playlist playlist = null;
      if(this.playlistLoader != null) {
         try {
            // Taken before the load so the age is measured from when loading started.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, path);
            Playlist loaded = null;
            if(!this.playlistLoader.isCancelled()) {
               boolean loadFailed = false;
               if(this.playlistLoader.state == Playlist.Loader.State.FAILED) {
                  loadFailed = true;
               }

               if(!loadFailed) {
                  // With a one-day max age (86,400,000 ms), a timestamp two days old gives age
                  // 172,800,000 and is STALE; a timestamp in the future gives a negative age and
                  // is STALE too.
                  long age = now - this.playlistLoader.timestamp;
                  if(maxAgeMillis > 0L) {
                     if(age < 0L || age > maxAgeMillis) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                     }
                  }

                  loaded = new Playlist(this.playlistLoader, this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService is told first; onHandleIntent publishes the static playlist and
                  // broadcasts afterwards.
                  AudioService.onPlaylistLoaded(loaded);
               }
            }

            return loaded;
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);

            return playlist;
         } catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Returns the last status saved by setStatus, or UNKNOWN when none was saved; the stored string
    * must match a PlaylistStatus name for valueOf to succeed.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.garnevia.lagubtsoffline.Audio482934.PlaylistManager", MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      } else {
         return status;
      }
   }

   /**
    * Shared prefix of this service's action and broadcast names.
    */
   public static String getActionPrefix() {
      return "com.garnevia.lagubtsoffline.Audio482934.PlaylistManager.";
   }

   /**
    * Replaces the shared static playlist that later EXPAND and SAVE requests read.
    */
   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   /**
    * Rejects a null playlist or a null or empty path with ERROR_SAVING and an error broadcast.
    * Otherwise it writes through a Loader wrapping the playlist and ends as SAVED with a
    * PLAYLIST_SAVED broadcast, or as ERROR_SAVING.
    */
   private void savePlaylist(Playlist playlist, String path) {
      if(playlist != null && path != null && !"".equals(path)) {
         this.setStatus(PlaylistStatus.SAVING);
      } else {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(path, null);
         return;
      }

      this.playlistLoader = new Playlist.Loader(playlist);

      if(this.playlistLoader != null) {
         try {
            // Loader state tracks write progress; onDestroy leaves the loader alone while status
            // is SAVING, so a running save is not marked cancelled.
            this.playlistLoader.state = Playlist.Loader.State.RUNNING;
            DataOutputStream out = null;
            try {
               // The file in internal storage is replaced, not appended to.
               out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(path, MODE_PRIVATE)));
               this.playlistLoader.write(out);
               this.playlistLoader.state = Playlist.Loader.State.FINISHED;
            } catch (IOException exc) {
               this.playlistLoader.state = Playlist.Loader.State.FAILED;
               // Rethrown so the outer catch sets ERROR_SAVING; the finally block still flushes
               // and closes the stream first.
               throw exc;
            } finally {
               if(out != null) {
                  // The inner try makes close run even when flush throws.
                  try {
                     out.flush();
                  } finally {
                     out.close();
                  }
               }
            }

            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.garnevia.lagubtsoffline.Audio482934.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory("android.intent.category.DEFAULT");
            savedIntent.putExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.FILENAME", path);
            this.broadcastManager.sendBroadcast(savedIntent);
            return;
         } catch (IOException saveError) {
            saveError.printStackTrace();
         }

         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(path, null);
      }
   }

   /**
    * commit writes synchronously, so a readStatus call right after this sees the new value.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs = this.getSharedPreferences("com.garnevia.lagubtsoffline.Audio482934.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if(prefsEditor != null) {
            prefsEditor.putString("STATUS", status.name());
            prefsEditor.commit();
         }
      }

   }

   /**
    * STATUS carries the current status name, so callers set the error status before calling;
    * expansionId goes into the PLAYLIST_ID extra.
    */
   private void broadcastError(String path, String expansionId) {
      Intent intent = new Intent();
      intent.setAction("com.garnevia.lagubtsoffline.Audio482934.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.STATUS", this.status.name());
      if(path != null) {
         intent.putExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.FILENAME", path);
      }

      if(expansionId != null) {
         intent.putExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.PLAYLIST_ID", expansionId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   /**
    * Like the two checks below, this reads the persisted status, not the field, so it works
    * without a service instance.
    */
   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus curStatus = readStatus(context);
      return curStatus == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING also counts as loading here.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus curStatus = readStatus(context);
      return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING also counts as saving here.
    */
   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus curStatus = readStatus(context);
      return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Created before any intent is handled, since every result path broadcasts through it.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader still PENDING or RUNNING is marked CANCELLED unless a save is in progress; the
      // expander below is cancelled under the same state rule.
      if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
         boolean pending = false;
         if(this.playlistLoader.state == Playlist.Loader.State.PENDING) {
            pending = true;
         }

         if(pending || this.playlistLoader.state == Playlist.Loader.State.RUNNING) {
            this.playlistLoader.state = Playlist.Loader.State.CANCELLED;
         }
      }

      if(this.playlistExpander != null) {
         boolean pending = false;

         if(this.playlistExpander.state == Playlist.Builder.State.PENDING) {
            pending = true;
         }

         if(pending || this.playlistExpander.state == Playlist.Builder.State.RUNNING) {
            this.playlistExpander.cancel();
         }
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent workIntent) {
      if(workIntent != null) {
         String action = workIntent.getAction();
         long maxAgeMillis;
         // LOADING is persisted before any checks so readers see it while the load runs; a missing
         // max-age extra means one day.
         if("com.garnevia.lagubtsoffline.Audio482934.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);

            String loadedFilePath = workIntent.getStringExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.FILENAME");
            maxAgeMillis = workIntent.getLongExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(loadedFilePath == null || "".equals(loadedFilePath)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(loadedFilePath, null);
               return;
            }

            Playlist loaded = this.loadPlaylist(loadedFilePath, maxAgeMillis);
            // Checked after the load returns so a CANCEL that arrived meanwhile wins over whatever
            // status loadPlaylist set.
            if(this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(loadedFilePath, null);
               return;
            }

            // On success the playlist becomes the shared loadedPlaylist before the broadcast goes
            // out.
            if(loaded != null) {
               if(loaded != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction("com.garnevia.lagubtsoffline.Audio482934.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loadedIntent.addCategory("android.intent.category.DEFAULT");
                  loadedPlaylist = loaded;
                  loadedIntent.putExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.FILENAME", loadedFilePath);
                  loadedIntent.putExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                  this.broadcastManager.sendBroadcast(loadedIntent);
               }
               return;
            }

            // The STATUS extra tells why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or still
            // LOADING when the loader ended FAILED.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.garnevia.lagubtsoffline.Audio482934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.FILENAME", loadedFilePath);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
         }

         Playlist playlist;
         String savePath;
         // EXPAND copies id, name, title, artwork, description and options from the loaded
         // playlist into a Builder and adds tracks from four string arrays named by resource ids;
         // with no loaded playlist it sets ERROR_EXPANDING and broadcasts with no id.
         if("com.garnevia.lagubtsoffline.Audio482934.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            playlist = loadedPlaylist;
            if(playlist != null) {
               String playlistId = playlist.id;
               int filesResId = workIntent.getIntExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = workIntent.getIntExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = workIntent.getIntExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int typesResId = workIntent.getIntExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               savePath = workIntent.getStringExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding = false;
               // A null filename passes this check, so a requested save then reaches savePlaylist
               // with null and ends as ERROR_SAVING.
               if(!"".equals(savePath)) {
                  saveAfterExpanding = workIntent.getBooleanExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }

               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist.id);
                  return;
               } else if(playlist != null) {
                  Resources res = this.getResources();
                  if(res != null) {
                     this.playlistExpander = new Playlist.Builder(playlist.id, playlist.name);
                     if(this.playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] types = res.getStringArray(typesResId);
                        this.playlistExpander.title = playlist.title;
                        this.playlistExpander.artwork = playlist.artwork;
                        this.playlistExpander.description = playlist.description;
                        this.playlistExpander.options = playlist.options;
                        expandedPlaylist = this.playlistExpander.setTracks(files, titles, descriptions, types).build();
                     }
                  }
               }
               // A Builder cancelled during build takes precedence over any playlist it returned.
               if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               // Order on success: EXPANDED, AudioService notified, shared playlist replaced,
               // broadcast, then an optional save that moves the status on to SAVING and SAVED or
               // ERROR_SAVING.
               if(expandedPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  if(expandedPlaylist != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.garnevia.lagubtsoffline.Audio482934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     loadedPlaylist = expandedPlaylist;
                     expandedIntent.putExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  if(saveAfterExpanding) {
                     this.savePlaylist(expandedPlaylist, savePath);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
               return;
            }

            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         // SAVE writes whatever playlist is currently shared; savePlaylist handles a null playlist
         // or filename.
         if("com.garnevia.lagubtsoffline.Audio482934.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            playlist = loadedPlaylist;

            String saveFilename = workIntent.getStringExtra("com.garnevia.lagubtsoffline.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, saveFilename);
            return;
         }

         // Nothing is done here; onStartCommand already set the cancel flags when this intent
         // arrived.
         if("com.garnevia.lagubtsoffline.Audio482934.PlaylistManager.action.CANCEL".equals(action)) {
         }

      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String actionId = intent.getAction();
         // onStartCommand runs on the main thread when the intent arrives, so it can flag a loader
         // or expander busy on the worker thread. cancelled is never reset, so later LOAD or
         // EXPAND intents handled by this instance end as cancelled.
         if("com.garnevia.lagubtsoffline.Audio482934.PlaylistManager.action.CANCEL".equals(actionId)) {
            this.cancelled = true;
            if(this.playlistLoader != null) {
               this.playlistLoader.state = Playlist.Loader.State.CANCELLED;
            }

            if(this.playlistExpander != null) {
               this.playlistExpander.cancel();
            }

            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so it outlives each service instance and backs the static getter and setter.
    */
   private static Playlist loadedPlaylist;
   /**
    * These fields are volatile because onStartCommand and onDestroy write them on the main thread
    * while onHandleIntent reads them on the worker.
    */
   private volatile boolean cancelled;
   private volatile Playlist.Loader playlistLoader;
   private volatile Playlist.Builder playlistExpander;
   private volatile PlaylistStatus status;
}
