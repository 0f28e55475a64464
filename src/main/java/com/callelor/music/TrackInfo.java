package com.callelor.music;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track. Any field may be null.
 */
public final class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    TrackInfo(String title, String artist, String album, String year, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /**
     * Reads the tags from a retriever whose data source is set; null when it holds none of them.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null) {
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        if (title == null && artist == null && album == null && year == null && genre == null) {
            return null;
        }
        return new TrackInfo(title, artist, album, year, genre);
    }
}
