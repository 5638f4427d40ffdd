/*
 * Holds a playlist's id, name, four optional text fields and its tracks, and moves it between
 * memory and the app's private files. PlaylistBuilder collects tracks from parallel arrays, and
 * build() wraps them in a Playlist. PlaylistFile.save writes a playlist as one JSON object, and
 * PlaylistFile.load parses such an object back through a builder. Both extend Job: the worker
 * moves its volatile state with advance, and a cancel from another thread sets CANCELLED, which
 * advance never overwrites. Callers read the outcome from the state checks, then take toPlaylist.
 */
package com.brabevik.lagujudika;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. PlaylistBuilder makes one from the bundled string arrays, and
 * PlaylistFile stores one, with the time it was saved, in the app's files.
 */
public class Playlist {
    final String playlistId;
    final String name;
    final String metadata;
    final String properties;
    final String settings;
    final String extras;
    /**
     * This is the builder's own list, not a copy, so tracks added to the builder after build()
     * also show up here.
     */
    final List<AudioItem> tracks;

    private Playlist(PlaylistBuilder builder) {
        playlistId = builder.playlistId;
        name = builder.name;
        metadata = builder.metadata;
        properties = builder.properties;
        settings = builder.settings;
        extras = builder.extras;
        tracks = builder.tracks;
    }

    /**
     * The state of a file operation or a build. CANCEL sets it from the main thread while the
     * worker runs, so the worker checks it as it goes and never leaves CANCELLED.
     */
    abstract static class Job {
        /**
         * It starts PENDING and is volatile, so a cancel written on one thread is seen at the
         * worker's next check.
         */
        volatile PlaylistFile.FileState state = PlaylistFile.FileState.PENDING;

        boolean isPending() {
            return state == PlaylistFile.FileState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistFile.FileState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistFile.FileState.CANCELLED;
        }

        boolean hasFailed() {
            return state == PlaylistFile.FileState.FAILED;
        }

        /**
         * Returns false, and keeps the state, once the job is cancelled.
         */
        final boolean advance(PlaylistFile.FileState next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }
    }

    static class PlaylistFile extends Job {
        enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        long timestamp;
        /**
         * Stays null for a PlaylistFile made without a playlist until a load gets as far as
         * build().
         */
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. A file that holds no playlist leaves the
         * state FAILED, and a cancel stops the read with nothing loaded.
         */
        void load(Context context, String filename) throws IOException {
            // A job cancelled before it starts reads nothing and stays CANCELLED.
            if (!advance(FileState.RUNNING)) {
                return;
            }
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                // The loop stops early on cancel and keeps only part of the text. Lines are joined
                // without separators, which suits the single line that save writes.
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    text.append(line);
                }
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                PlaylistBuilder builder = new PlaylistBuilder(json.getString("playlistId"), json.getString("name"));
                // Android's put drops a key whose value is null, so save leaves a null field out
                // and optString with a null fallback gives it back as null.
                builder.metadata = json.optString("metadata", null);
                builder.properties = json.optString("properties", null);
                builder.settings = json.optString("settings", null);
                builder.extras = json.optString("extras", null);
                // Every track needs all four keys. A missing key throws JSONException, and the
                // whole load ends FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    builder.tracks.add(new AudioItem(track.getString("title"), track.getString("path"),
                            track.getString("description"), track.getString("type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = builder.build();
                advance(FileState.DONE);
            } catch (JSONException e) {
                // advance keeps CANCELLED, so a cancelled read whose partial text fails to parse
                // still reports CANCELLED, not FAILED.
                advance(FileState.FAILED);
            }
        }

        /**
         * The context is not used. The result is whatever the constructor or the last parse that
         * reached build() set.
         */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * A write is not cancelled: it runs to its end once started.
         */
        void save(Context context, String filename) throws IOException {
            // Writing the state directly bypasses advance, so this also replaces a CANCELLED
            // state.
            state = FileState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                // The saved time is also kept in this object, so after the write it matches the
                // timestamp in the file.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("playlistId", playlist.playlistId).put("name", playlist.name)
                        .put("metadata", playlist.metadata).put("properties", playlist.properties)
                        .put("settings", playlist.settings).put("extras", playlist.extras)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name in the app's files
                // directory, the same place load reads from.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                // The JSON error is wrapped so that callers deal with only one exception type,
                // IOException.
                state = FileState.FAILED;
                throw new IOException(e);
            }
            state = FileState.DONE;
        }
    }

    static class PlaylistBuilder extends Job {
        String metadata;
        String properties;
        String settings;
        String extras;
        private final String playlistId;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        PlaylistBuilder(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Adds one track for each entry of files, with the entries at the same index of the other
         * arrays, until the build is cancelled.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Moves a fresh builder to RUNNING. A builder that is already cancelled stays
            // cancelled and adds nothing.
            advance(PlaylistFile.FileState.RUNNING);
            // files sets the count, so each of the other arrays needs at least files.length
            // entries or indexing throws. Three files give three tracks unless a cancel comes
            // partway through.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        Playlist build() {
            // build always returns a playlist, even for a cancelled builder, holding the tracks
            // added so far; only the state tells the two cases apart.
            advance(PlaylistFile.FileState.DONE);
            return new Playlist(this);
        }

        void cancel() {
            // Written directly, so it takes effect in any state, including DONE.
            state = PlaylistFile.FileState.CANCELLED;
        }
    }
}
