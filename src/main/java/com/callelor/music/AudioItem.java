package com.callelor.music;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a {@link Playlist}: a file packaged in the APK's assets, a remote file, a live
 * stream or a podcast feed. Items are made by the playlist builder and loader only.
 */
public class AudioItem implements Parcelable {

    /** The kind of entry, named by the words of the track types arrays. */
    public enum TrackType {
        /** A file in the APK's assets, under the playlist's folder. */
        ASSET,
        /** A remote file. */
        URL,
        /** A live stream. */
        LIVE,
        /** A podcast feed; a playlist manager expands it into its episodes. */
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        public boolean isExpandable() {
            return this == PODCAST;
        }

        /**
         * @param word a word of a track types array: asset, url, live or podcast, in any case
         * @return its type, or null for another word; an item made with a null type takes it
         *         from its uri
         */
        public static TrackType parse(String word) {
            if (word != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(word.trim())) {
                        return type;
                    }
                }
            }
            return null;
        }
    }

    public final String title;
    public final String description;
    /** The asset name relative to the playlist's folder, or the http(s) URL. */
    public final String uri;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    /**
     * @param type the type, or null to take it from the uri: {@link TrackType#URL} with a scheme,
     *        {@link TrackType#ASSET} without one
     */
    public AudioItem(String title, String description, String uri, TrackType type) {
        this(title, description, uri, type, null, null, null);
    }

    AudioItem(String title, String description, String uri, TrackType type, String artist,
            String album, String year) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type != null ? type : (hasScheme(uri) ? TrackType.URL : TrackType.ASSET);
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** A placeholder that matches no item: no uri, type ASSET. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.ASSET);
    }

    /** True when the uri is an http:// or https:// URL. */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        final String lower = uri.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * True for a file packaged in the APK: type ASSET, or a uri without a scheme. It is opened as
     * {@code getAssets().openFd(playlist.folder + "/" + uri)}.
     */
    public boolean isAsset() {
        return type == TrackType.ASSET || !hasScheme(uri);
    }

    /** The same track: the same object, or an equal non-null uri. */
    public boolean isSameAs(AudioItem other) {
        return other != null && (this == other || (uri != null && uri.equals(other.uri)));
    }

    /** {@link #isSameAs(AudioItem)} as a static test; false when either item is null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    private static boolean hasScheme(String uri) {
        return uri != null && uri.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
