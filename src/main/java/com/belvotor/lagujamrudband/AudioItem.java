/*
 * Holds one playlist track's text fields, URI and type, and tells how the URI is to be played. A
 * URI without "://" names an asset, http or https marks a web address, and only non-live web
 * tracks can be downloaded. Two items are the same track when their normalised URIs match,
 * ignoring case, and items travel between components as Parcelables.
 */
package com.belvotor.lagujamrudband;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset under the playlist's audio folder, a file at a URL, a live
 * stream, or a playlist file (M3U) that expansion replaces by its tracks.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        FILE, URL, LIVE, M3U;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * The type named in the track types array ("file", "url", "live", "m3u").
         */
        public static TrackType fromName(String name) {
            // Null or empty gives FILE. Otherwise " live " becomes "LIVE", upper-cased with the US
            // locale so the result does not vary with the device language; an unknown name throws
            // IllegalArgumentException.
            return name == null || name.isEmpty() ? FILE : valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title = "";
    public String description = "";
    public String uri = "";
    public String album = "";
    public String artist = "";
    public String year = "";
    public TrackType trackType = TrackType.FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    private static boolean isWebUri(String uri) {
        String lower = uri == null ? "" : uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return uri != null && !uri.contains("://");
    }

    public boolean isDownloadable() {
        return isWebUri(uri) && !trackType.isLiveStream();
    }

    public boolean hasShareUrl() {
        return isWebUri(uri);
    }

    /**
     * Trimmed, without a trailing slash; null gives "".
     */
    public static String normalizeUri(String uri) {
        String value = uri == null ? "" : uri.trim();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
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
        // Compares the raw fields, so equal items share a URI and therefore the hash below;
        // sameTrack is the looser test.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return normalizeUri(uri).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel, because Parcel fields
        // carry no names.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that is not a TrackType constant.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
