/*
 * Holds how a track load ended; TrackLoader fills exactly one of the two fields and leaves the
 * other null.
 */
package com.brabevik.lagujudika;

import android.media.MediaPlayer;

/**
 * What a TrackLoader ends with: a prepared player, or the error that stopped it.
 */
final class LoadResult {
    final MediaPlayer player;
    final Exception error;

    LoadResult(MediaPlayer player, Exception error) {
        this.player = player;
        this.error = error;
    }
}
