package com.garnevia.lagubtsoffline;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Plays the host's part for the app under Robolectric, as the system does on a device: it launches
 * the manifest's launcher screen, hands each started service intent and each bind to the real
 * service classes, runs their workers and AsyncTasks, and idles the main looper until the app is
 * quiet. The MediaPlayer shadow gets each bundled track's real duration, read from its WAV file.
 */
final class AppHost {
    static final String PLAYLIST_FILE = "Audio482934_playlist.json";
    static final String PLAYLIST_PATH = "Audio482934/playlist_914928_636870_482934";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService background = new PausedExecutorService();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /** Robolectric lists a bind among the started services; these are binds only. */
    private final List<Intent> bindIntents = new ArrayList<>();
    private ActivityController<Audio482934> controller;
    private int startId;

    private AppHost() {
    }

    static AppHost start() {
        return start(null);
    }

    /**
     * Starts the app with the launcher intent, carrying launchExtras' extras when given.
     */
    static AppHost start(Intent launchExtras) {
        AppHost host = new AppHost();
        host.launch(launchExtras);
        return host;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent launchExtras) {
        forgetProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(background);
        registerAssetMedia("");
        // The system connects a bind to the service the intent names; Robolectric matches binds by
        // intent, so each intent the screen binds with is registered with its service's binder.
        // playTrack binds with its PLAY intent, which it also starts, only before the service is
        // connected, and the host connects it at once.
        bindIntents.add(bind(AudioService.class, "com.garnevia.lagubtsoffline.audio.action.START"));
        bind(AudioService.class, "com.garnevia.lagubtsoffline.audio.action.PLAY");
        bindIntents.add(bind(AudioCacheService.class, null));
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launchExtras != null) {
                launch.putExtras(launchExtras);
            }
            Class<Audio482934> screen = (Class<Audio482934>) Class.forName(launch.getComponent().getClassName());
            controller = Robolectric.buildActivity(screen, launch).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    private Intent bind(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action).setClass(app, type);
        IBinder binder = service(type).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        return intent;
    }

    Audio482934 activity() {
        return controller.get();
    }

    ActivityController<Audio482934> controller() {
        return controller;
    }

    /**
     * Runs the app until nothing is left to do now: the main looper's due tasks, started service
     * intents, service workers and AsyncTasks. The clock does not move.
     */
    void settle() {
        Looper main = Looper.getMainLooper();
        for (int round = 0; round < 1000; round++) {
            boolean busy = false;
            shadowOf(main).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                deliver(started);
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != main && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            if (background.runAll() > 0) {
                busy = true;
            }
            if (!busy) {
                busy = stopFinishedServices();
            }
            if (!busy && shadowOf(main).isIdle()) {
                return;
            }
        }
        throw new AssertionError("the app does not settle");
    }

    /**
     * Moves the clock by millis, running what falls due on the way, then settles.
     */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    void recreate() {
        controller.recreate();
        settle();
    }

    /**
     * Leaving the app and its process ending: the screen and every service are destroyed, and the
     * lists and cache maps held in memory are forgotten. Files and preferences stay.
     */
    void stop() {
        controller.pause().stop().destroy();
        settle();
        for (String name : services.keySet().toArray(new String[0])) {
            services.remove(name).destroy();
            settle();
        }
        forgetProcess();
    }

    /**
     * What a process holds in memory and a new one starts without: Robolectric keeps static fields
     * from one test to the next, so the app's lists and cache maps, and the support library's
     * broadcast manager with the receivers of earlier runs, are dropped here.
     */
    private static void forgetProcess() {
        Audio482934_PlaylistManager.setLoadedPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio482934_cache.dat", null);
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The running instance of a service, created as the system would on its first start.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create();
            services.put(type.getName(), service);
        }
        return (T) service.get();
    }

    /**
     * The list's row at position, with the screen laid out at its window size.
     */
    View row(int position) {
        View decor = activity().getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth() > 0 ? decor.getWidth() : 480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight() > 0 ? decor.getHeight() : 800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        RecyclerView list = (RecyclerView) activity().findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * The context menu that a long press on the row builds.
     */
    ContextMenu openContextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        row(position).createContextMenu(menu);
        return menu;
    }

    /**
     * Picks the menu's entry of that group, as a tap on it does; false when the menu has none.
     */
    boolean selectContextItem(ContextMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity().onContextItemSelected(item);
                settle();
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the app's playlist file with these tracks, through the app's own builder and loader,
     * so that the next start loads it.
     */
    static void writePlaylist(String[] files, String[] titles, String[] descriptions, String[] types) {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = PLAYLIST_PATH;
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.activityClassName = Audio482934.class.getName();
        builder.setTracks(files, titles, descriptions, types);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(PLAYLIST_FILE, 0))) {
            new Playlist.Loader(builder.build()).write(out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Media info for a path or URL that the MediaPlayer shadow plays.
     */
    static void addMedia(String pathOrUrl, int durationMillis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(pathOrUrl),
                new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    /**
     * The data source under which the shadows know an asset opened by its descriptor.
     */
    static DataSource assetSource(String assetPath) {
        // An asset's descriptor is keyed by its offset in the packed resources, which is the same
        // each time the asset is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(assetPath)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private void registerAssetMedia(String folder) {
        try {
            for (String name : app.getAssets().list(folder)) {
                String path = folder.isEmpty() ? name : folder + "/" + name;
                if (path.endsWith(".wav")) {
                    ShadowMediaPlayer.addMediaInfo(assetSource(path),
                            new ShadowMediaPlayer.MediaInfo(wavDuration(path), 0));
                } else if (!name.contains(".")) {
                    registerAssetMedia(path);
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private int wavDuration(String assetPath) throws IOException {
        try (InputStream in = new BufferedInputStream(app.getAssets().open(assetPath));
             AudioInputStream audio = AudioSystem.getAudioInputStream(in)) {
            return (int) (audio.getFrameLength() * 1000 / (long) audio.getFormat().getFrameRate());
        } catch (javax.sound.sampled.UnsupportedAudioFileException e) {
            throw new IOException(e);
        }
    }

    private void deliver(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return;
            }
        }
        ComponentName component = intent.getComponent();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
            service(type);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        startId++;
        lastStartIds.put(component.getClassName(), startId);
        services.get(component.getClassName()).withIntent(intent).startCommand(0, startId);
    }

    /**
     * A started service that stopped itself after its last start is destroyed, as the system
     * does; one that screens bind lives until the app stops.
     */
    private boolean stopFinishedServices() {
        boolean stopped = false;
        for (String name : services.keySet().toArray(new String[0])) {
            Service service = services.get(name).get();
            ShadowService shadow = shadowOf(service);
            Integer last = lastStartIds.get(name);
            int stopId = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
            if (last != null && !isBindable(service.getClass()) && shadow.isStoppedBySelf()
                    && (stopId <= 0 || stopId >= last)) {
                services.remove(name).destroy();
                lastStartIds.remove(name);
                stopped = true;
            }
        }
        return stopped;
    }

    private static boolean isBindable(Class<?> type) {
        try {
            return type.getMethod("onBind", Intent.class).getDeclaringClass() == type;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Lets Activity keep its managed dialogs as on a device (removeDialog dismisses, showDialog
     * prepares each time, a recreation restores them); Robolectric's own shadow does none of this.
     * robolectric.properties installs it for every test.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Real.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }
}
