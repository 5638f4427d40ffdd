/*
 * Reads three tags from a media file with MediaMetadataRetriever and keeps them as strings that
 * are never null.
 */
package com.brabevik.lagujudika;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The album, artist and genre tags of a track's file; a missing tag is empty.
 */
final class TrackInfo {
    final String album;
    final String artist;
    final String genre;

    private TrackInfo(String album, String artist, String genre) {
        // Each null tag becomes an empty string, so callers can print the fields without null
        // checks.
        this.album = album != null ? album : "";
        this.artist = artist != null ? artist : "";
        this.genre = genre != null ? genre : "";
    }

    /**
     * Returns null for a file with none of the three tags, and throws a RuntimeException for a
     * file that cannot be read.
     */
    static TrackInfo read(String path) {
        // The retriever is released in finally, so it is let go even when setDataSource throws on
        // an unreadable file.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // null is returned only when all three tags are missing. A file with just an artist
            // gives an empty album and an empty genre.
            return album == null && artist == null && genre == null ? null : new TrackInfo(album, artist, genre);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to read, so a failure to let go of the file changes nothing.
            }
        }
    }
}
