package com.garnevia.lagubtsoffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. The uri is a relative asset path (under the playlist's folder), an
 * absolute file path or file: URI, or an http/https URL. Parcelable so the screen can keep it in its
 * instance state.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a value of the track-types array: "live_stream" (any case) is LIVE_STREAM,
         * anything else AUDIO.
         */
        static Type parse(String name) {
            return "live_stream".equalsIgnoreCase(name) ? LIVE_STREAM : AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.AUDIO);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type = Type.AUDIO;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The one shared item with no uri, standing for "no track".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The form in which two URIs are compared: trimmed, without a trailing '/'. Callers compare the
     * results ignoring case.
     */
    public static String normalizeUri(String uri) {
        String normalized = uri.trim();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Null-safe equals: two nulls are the same, a null and an item are not.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /**
     * A URL that is not a live stream can be downloaded to the cache.
     */
    public boolean isCacheable() {
        return isUrl() && !type.isLiveStream();
    }

    public boolean isUrl() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * A relative path, with no scheme and not absolute: the track lives in the assets under the
     * playlist's folder.
     */
    public boolean isAsset() {
        return uri != null && !uri.startsWith("/") && !uri.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{uri, title, description, artist, album, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
