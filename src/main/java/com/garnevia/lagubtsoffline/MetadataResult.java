package com.garnevia.lagubtsoffline;

import android.text.Html;

/**
 * A SHOUTcast server's status from its "/7.html" page. The one empty() instance stands for no
 * status and is compared by identity.
 */
public class MetadataResult {
    private static final MetadataResult EMPTY = new MetadataResult();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    public String getStreamTitle() {
        return streamTitle;
    }

    public static MetadataResult empty() {
        return EMPTY;
    }

    /**
     * The page's text is "current listeners,status (1 online),peak,max,unique,bitrate,song title";
     * the title may hold commas. A short line or a number that does not parse gives empty().
     */
    @SuppressWarnings("deprecation")
    static MetadataResult parse(String page) {
        String[] parts = Html.fromHtml(page).toString().trim().split(",", 7);
        if (parts.length < 7) {
            return EMPTY;
        }
        MetadataResult result = new MetadataResult();
        try {
            result.currentListeners = Integer.parseInt(parts[0].trim());
            result.online = Integer.parseInt(parts[1].trim());
            result.peakListeners = Integer.parseInt(parts[2].trim());
            result.maxListeners = Integer.parseInt(parts[3].trim());
            result.uniqueListeners = Integer.parseInt(parts[4].trim());
            result.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        result.streamTitle = parts[6];
        return result;
    }
}
