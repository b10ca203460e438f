package com.brabevio.Hi4MusicStudio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track the track types array names ("file" or "stream").
     */
    enum Type {
        FILE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static Type fromName(String name) {
            // "stream" in any case, or the exact enum name, is a live stream. Anything else, null
            // included, is a file.
            return "stream".equalsIgnoreCase(name) || LIVE_STREAM.name().equals(name) ? LIVE_STREAM : FILE;
        }
    }

    /**
     * A shared placeholder that empty() returns instead of null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    String title;
    String description;
    String location;
    String album;
    String artist;
    String year;
    Type type;

    AudioItem(String title, String description, String location, Type type) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isRemote() {
        return (location != null) && (location.startsWith("http://") || location.startsWith("https://"));
    }

    /**
     * A location with neither a scheme nor an absolute path is a file in the app's assets.
     */
    boolean isAsset() {
        return (location != null) && !location.contains("://") && !location.startsWith("/");
    }

    /**
     * Only remote files can be downloaded to the cache.
     */
    boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    /**
     * Trims a location and drops a trailing slash, so two spellings of one source compare equal.
     */
    static String normalizeLocation(String location) {
        String normalized = location.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Two items are the same track when both are null or their locations match, ignoring case.
     */
    static boolean isSame(AudioItem first, AudioItem second) {
        if ((first == null) || (second == null)) {
            return first == second;
        }
        if ((first.location == null) || (second.location == null)) {
            return first.location == second.location;
        }
        return normalizeLocation(first.location).equalsIgnoreCase(normalizeLocation(second.location));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(title, item.title) && ObjectUtils.equal(description, item.description)
                && ObjectUtils.equal(location, item.location) && ObjectUtils.equal(album, item.album)
                && ObjectUtils.equal(artist, item.artist) && ObjectUtils.equal(year, item.year)
                && (type == item.type);
    }

    @Override
    public int hashCode() {
        // This hashes the location alone. Equal items share their location, so they hash alike.
        return (location != null) ? location.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match createFromParcel. The type travels as its enum name.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(location);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in writeToParcel's order. The type comes last in the parcel, so it
            // is set after construction.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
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
