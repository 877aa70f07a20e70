package com.garnevia.lagubtsoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind it through LocalBinder to read
 * its state and drive it with started intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT). Every change is
 * told through local broadcasts. While a track plays, the service is in the foreground with an
 * ongoing notification that opens Audio482934.
 */
public class AudioService extends Service {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String EXTRA = "com.garnevia.lagubtsoffline.extra.";
    private static final String BROADCAST = "com.garnevia.lagubtsoffline.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    /** The offline cache's file, the one the screens point AudioCacheService at. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running instance, for the statics the playlist manager calls; onDestroy forgets it. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in milliseconds. */
    public int startPosition;

    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    private int playerType;
    private boolean autoResume;
    /** A PLAY waiting for the playlist manager to hand over its list. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    /**
     * Another app's short use of the audio (a call, a navigation prompt) pauses playback and sets
     * autoResume; its end resumes playback if autoResume is still set. Other focus changes are
     * left alone.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && state == PlayerState.Playing) {
                pause();
                autoResume = true;
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && autoResume && state == PlayerState.Paused) {
                autoResume = false;
                resume();
            }
        }
    };

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list takes the service's state, as it does on every later change. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * Whether playback paused by another app's short use of the audio starts again when that use
     * ends (see focusListener). The service sets it when it pauses so; the screens clear it when
     * the user takes control, so a later end of that use does not undo the user's choice.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** The track last given to the player; it stays after a stop. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True from the end of preparing until the player is released: position and duration are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** True while the player's source is a URL, not a file the offline cache holds for it. */
    public boolean isStreaming() {
        return streaming;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** POSITION_CHANGED follows once the player has moved. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    /** The current track's title, or the no_track text when there is none. */
    public String getNowPlayingText() {
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    public String getPlayAction() { return "com.garnevia.lagubtsoffline.audio.action.PLAY"; }

    public String getPauseAction() { return "com.garnevia.lagubtsoffline.audio.action.PAUSE"; }

    public String getStopAction() { return "com.garnevia.lagubtsoffline.audio.action.STOP"; }

    public String getPreviousAction() { return "com.garnevia.lagubtsoffline.audio.action.PREVIOUS"; }

    public String getNextAction() { return "com.garnevia.lagubtsoffline.audio.action.NEXT"; }

    /** Called on the playlist manager's worker thread; the list is taken on the main thread. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called on the playlist manager's worker thread; the list is taken on the main thread. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        stop();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    /**
     * START only brings the service up. PLAY with TRACK_INDEX plays that track of the playlist;
     * without one, or for the paused current track, it resumes. A PLAY for a list the service does
     * not hold sends its PLAYLIST_LOAD_INTENT and waits for the manager's list.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else if (state == PlayerState.Paused
                    && (index < 0 || (playlist != null && AudioItem.isSame(playlist.getItem(index), currentItem)))) {
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.movePrevious()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts preparing the playlist's track at index: an asset from the playlist's folder, a URL
     * from the offline cache's file or else as a stream, anything else as a file path. The player starts once prepared.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        String source = cachedPath(item);
        streaming = source == null && item.isUrl();
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (startPosition > 0) {
                    mp.seekTo(startPosition);
                    startPosition = 0;
                }
                resume();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Playlist decides by its repeat and shuffle modes.
                if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED)) {
                    play(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                        .putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(source != null ? source : item.uri);
            }
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    /**
     * The file the offline cache downloaded a URL track to, or null when it holds none.
     */
    private static String cachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (item.isUrl() && cache != null && cache.isInCache(item.uri)
                && new File(cache.getFilePath(item.uri)).exists()) {
            return cache.getFilePath(item.uri);
        }
        return null;
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    /** Starts the prepared player where it stands. */
    private void resume() {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlayerState.Playing);
    }

    private void stop() {
        releasePlayer();
        streaming = false;
        audioManager.abandonAudioFocus(focusListener);
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    /** A player error or an unreadable source stops playback and tells the screen why. */
    private void fail() {
        stop();
        broadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track)));
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Records the state in the service and its playlist and broadcasts it. Only Playing keeps the
     * service in the foreground.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlayerState.Playing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else {
            stopForeground(true);
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    /** Its tap opens Audio482934 with "fromNotification". */
    private Notification buildNotification() {
        Intent open = new Intent(this, Audio482934.class);
        open.putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
