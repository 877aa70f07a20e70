package com.garnevia.lagubtsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, sending ACCEPT_HEADER as the Accept
 * header. The body is written to TO_PATH plus ".part" and renamed to TO_PATH when complete. It
 * broadcasts DOWNLOADING, then PROGRESS (PROGRESS_BYTES, TOTAL_BYTES, 0 when unknown) while
 * copying, then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); an HTTP error status or a
 * Content-Type listed in UNACCEPTABLE_MIME_TYPES ends in ERROR and leaves no file. Every broadcast
 * echoes FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. With OVERWRITE
 * false a file already at TO_PATH is kept and reported DOWNLOADED.
 *
 * CANCEL is acted on in onStartCommand on the main thread: a queued download of its FROM_URI
 * ends in CANCELLED when its turn comes, a running one before its next block is written.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.garnevia.lagubtsoffline.extra.";
    private static final String CANCEL = "com.garnevia.lagubtsoffline.FileDownloader.action.CANCEL";
    /** Bytes between two PROGRESS broadcasts. */
    private static final long PROGRESS_STEP = 64 * 1024;

    /** URIs of the downloads queued or running, and those of them cancelled; guarded by this. */
    private final Set<String> pending = new HashSet<>();
    private final Set<String> cancelled = new HashSet<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            synchronized (this) {
                if (!CANCEL.equals(intent.getAction()))
                    pending.add(fromUri);
                else if (pending.contains(fromUri))
                    cancelled.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File temp = new File(target.getPath() + ".part");
        Intent result;
        HttpURLConnection connection = null;
        try {
            if (isCancelled(fromUri)) {
                result = createBroadcast(intent, "CANCELLED");
            } else {
                send(createBroadcast(intent, "DOWNLOADING"));
                if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
                    result = createBroadcast(intent, "DOWNLOADED");
                } else {
                    connection = (HttpURLConnection) new URL(fromUri).openConnection();
                    String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                    if (accept != null)
                        connection.setRequestProperty("Accept", accept);
                    result = download(intent, connection, temp, target);
                }
            }
        } catch (IOException e) {
            result = createError(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
            temp.delete();
            synchronized (this) {
                pending.remove(fromUri);
                cancelled.remove(fromUri);
            }
        }
        send(result);
    }

    /**
     * Checks the answer, copies the body to temp and renames it to target; returns the
     * broadcast that ends the download.
     */
    private Intent download(Intent intent, HttpURLConnection connection, File temp, File target)
            throws IOException {
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300)
            return createError(intent, "HTTP " + code + " " + connection.getResponseMessage());
        String type = connection.getContentType();
        type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
        List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        if (unacceptable != null && unacceptable.contains(type))
            return createError(intent, "Unacceptable content type " + type);

        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        long total = Math.max(connection.getContentLength(), 0);
        long progress = 0;
        long reported = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(temp);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (isCancelled(fromUri))
                    return createBroadcast(intent, "CANCELLED");
                out.write(buffer, 0, n);
                progress += n;
                if (progress - reported >= PROGRESS_STEP) {
                    sendProgress(intent, progress, total);
                    reported = progress;
                }
            }
        } finally {
            out.close();
            in.close();
        }
        if (progress != reported)
            sendProgress(intent, progress, total);
        if (!temp.renameTo(target))
            return createError(intent, "Unable to write " + target.getPath());
        return createBroadcast(intent, "DOWNLOADED");
    }

    private synchronized boolean isCancelled(String fromUri) {
        return cancelled.contains(fromUri);
    }

    private void sendProgress(Intent intent, long progress, long total) {
        Intent localIntent = createBroadcast(intent, "PROGRESS");
        localIntent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
        localIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
        send(localIntent);
    }

    private Intent createError(Intent intent, String message) {
        return createBroadcast(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message);
    }

    private Intent createBroadcast(Intent intent, String name) {
        Intent localIntent = new Intent("com.garnevia.lagubtsoffline.FileDownloader.broadcast." + name);
        localIntent.addCategory("android.intent.category.DEFAULT");
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"})
            localIntent.putExtra(EXTRA + extra, intent.getStringExtra(EXTRA + extra));
        localIntent.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        localIntent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        return localIntent;
    }

    private void send(Intent localIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
