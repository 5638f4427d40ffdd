/*
 * Both callbacks overwrite the same static field, so whichever ran last wins; this class never
 * reads it back.
 */
package com.brabevik.lagujudika;

/**
 * Keeps the playlist that the playlist managers last loaded or expanded.
 */
public class AudioService {
    private static Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
