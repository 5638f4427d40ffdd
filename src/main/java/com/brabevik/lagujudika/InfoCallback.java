/*
 * A one-method listener through which a track's tags, once read, reach the code that asked for
 * them.
 */
package com.brabevik.lagujudika;

/**
 * Hears the info read from a track's file, or null when the file has no tags.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
