package com.garnevia.lagubtsoffline;

/**
 * Whether queued downloads may start. The app has no setting that limits downloads (such as to
 * Wi-Fi), so they always may; without a connection a download ends in FileDownloader's ERROR.
 */
final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    static boolean isDownloadAllowed() {
        return true;
    }
}
