package com.garnevia.lagubtsoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the SHOUTcast server of a stream URL for its status page "/7.html" (same scheme, host and
 * port). No answer, an HTTP error or an unreadable page gives MetadataResult.empty().
 */
class RemoteTrackInfoTask extends TrackInfoLoader<String, MetadataResult> {
    private static final int TIMEOUT_MILLIS = 5000;
    /** The server sends the status page, not the stream, to a browser. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

    private final RemoteMetadataListener listener;

    RemoteTrackInfoTask(RemoteMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected MetadataResult doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return MetadataResult.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return MetadataResult.parse(body.toString("UTF-8"));
        } catch (IOException e) {
            return MetadataResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * No item is read here: the screen shows its own.
     */
    @Override
    protected void onPostExecute(MetadataResult result) {
        listener.loadMetadataSucceeded(null, result);
    }
}
