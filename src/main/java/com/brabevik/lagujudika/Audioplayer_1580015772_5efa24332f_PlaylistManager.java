/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread. Each step records a PlaylistStatus through setStatus in private shared preferences, so
 * other components can read it through the static getStatus helpers even when the service is not
 * running. Outcomes go out as local broadcasts. The current playlist lives in the static
 * loadedPlaylist field: a load (or setLoadedPlaylist) has to fill it before expand or save can
 * succeed, and a successful expand replaces it. Cancel requests are caught in onStartCommand on
 * the main thread, which flags the work the worker thread is doing.
 */
package com.brabevik.lagujudika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580015772_5efa24332f_PlaylistManager extends IntentService {
    /**
     * Name of the shared preferences file in which the status is kept under the key "STATUS";
     * getPrefix returns it with a trailing dot.
     */
    static protected final String PREFIX = "com.brabevik.lagujudika.Audioplayer_1580015772_5efa24332f.PlaylistManager";

    /**
     * Differs from PREFIX; every extra key is built from this one, so receivers must read extras
     * through these constants.
     */
    static protected final String EXTRA_PREFIX = "com.brabevik.lagujudika.PlaylistManager";

    static protected final String ACTION_LOAD = "com.brabevik.lagujudika.Audioplayer_1580015772_5efa24332f" +
            ".PlaylistManager.action.LOAD";

    static protected final String ACTION_EXPAND = "com.brabevik.lagujudika.Audioplayer_1580015772_5efa24332f" +
            ".PlaylistManager.action.EXPAND";

    static protected final String ACTION_SAVE = "com.brabevik.lagujudika.Audioplayer_1580015772_5efa24332f" +
            ".PlaylistManager.action.SAVE";

    static protected final String ACTION_CANCEL = "com.brabevik.lagujudika.Audioplayer_1580015772_5efa24332f" +
            ".PlaylistManager.action.CANCEL";

    /**
     * Carries the filename and the loaded playlist's id.
     */
    static protected final String BROADCAST_PLAYLIST_LOADED = "com.brabevik.lagujudika" + ".Audioplayer_1580015772_5efa24332f" +
            ".PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Carries the status name and filename; the status tells receivers why nothing was loaded,
     * such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    static protected final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brabevik.lagujudika" + ".Audioplayer_1580015772_5efa24332f" +
            ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast for any error while running an intent. Includes the status name - from PlaylistStatus -
    // and filename and/or playlistId if known.
    static protected final String BROADCAST_ERROR = "com.brabevik.lagujudika" + ".Audioplayer_1580015772_5efa24332f" +
            ".PlaylistManager.broadcast.ERROR";

    /**
     * Carries only the expanded playlist's id.
     */
    static protected final String BROADCAST_PLAYLIST_EXPANDED =
            "com.brabevik.lagujudika" + ".Audioplayer_1580015772_5efa24332f" +
                    ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries the filename that was written.
     */
    static protected final String BROADCAST_PLAYLIST_SAVED =
            "com.brabevik.lagujudika" + ".Audioplayer_1580015772_5efa24332f" +
                    ".PlaylistManager.broadcast.PLAYLIST_SAVED";

/**
 * Request extras; the four resource ids are read with a default of 0 when absent.
 */
protected static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME", EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
            ".extra.MAX_AGE_MILLISECS", EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID", EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + ".extra.TITLES_RES_ID", EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    static protected final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID", EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING", EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * setStatus also persists every change.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * later expand and save requests and getLoadedPlaylist read it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * The current file operation and builder are kept in fields so onStartCommand and onDestroy
     * can cancel them from the main thread while the worker uses them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Only ever set to true, in onStartCommand, so every later load or expand handled by the same
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1580015772_5efa24332f_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audioplayer_1580015772_5efa24332f_PlaylistManager");
    }

    // Create intent to load playlist and make available.
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 accepts a file of any age, unlike the one-day default onHandleIntent
        // applies when the extra is missing.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580015772_5efa24332f_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, with the status saying which.
     * For example, with a max age of 86,400,000 ms, a file stamped 2 hours ago (age 7,200,000) is
     * FRESH, while one stamped 25 hours ago is STALE. A timestamp in the future gives a negative
     * age, which counts as stale unless the max age is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        // Kept in the field, not a local, so a cancel request can reach it during load.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Taken before loading, so the time the load takes does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && (!playlistFile.hasFailed())) {
                    long ageMillisecs = (now - playlistFile.timestamp);

                    // If the file reports failure or cancellation without throwing, no branch sets
                    // a status, so it stays LOADING.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException exception) {
                // No broadcast here; onHandleIntent sends PLAYLIST_NOT_LOADED carrying this
                // status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted value, so it works from any component; it gives UNKNOWN if no status was
     * ever stored. A stored name that is not in PlaylistStatus makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFIX, MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static public String getPrefix() {
        return PREFIX + ".";
    }

    /**
     * Lets other code supply the playlist that expand and save requests work on without running a
     * load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast
     * carrying that filename, which may be null. Success sets SAVED and then broadcasts
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFIX, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name is taken from the field, so callers set the failing status first; filename
     * and playlistId are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper needs this, and onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled. A running builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                // Cancel any file operation still in progress.
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day when the extra is missing.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                boolean problem = filename == null || "".equals(filename);
                Playlist playlist = null;

                if (!problem) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A builder left cancelled by an earlier expand in this instance also makes
                    // this load count as cancelled.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result covers stale, missing and unreadable files, and file failure.
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before broadcasting, so receivers calling getLoadedPlaylist already get
                    // the new playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                String playlistId;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String filename;
                boolean save;
                Playlist expanded = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the shared static field; without a loaded playlist the request fails
                // with ERROR_EXPANDING.
                Playlist playlist = loadedPlaylist;

                if (playlist != null) {
                    playlistId = playlist.playlistId;

                    // An absent id stays 0, which is not a valid resource id; getStringArray then
                    // throws Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    save = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The builder starts from the id and name only; the four fields below
                            // are carried over by reference, and tracks are added from the four
                            // resource arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        res.getStringArray(trackTypesResId);

                                expander.metadata = playlist.metadata;
                                expander.properties = playlist.properties;
                                expander.settings = playlist.settings;
                                expander.extras = playlist.extras;

                                expanded = expander.
                                        addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Checked after the build, because a cancel from the main thread can arrive while
                // addTracks runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    // Order: status, AudioService, then the shared field and broadcast, then the
                    // optional save, which moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaces the loaded playlist, so later expand and save requests use the
                        // expanded one.
                        loadedPlaylist = expanded;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (save) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            }

            if (ACTION_SAVE.equals(action)) {
                String filename;
                // savePlaylist sets SAVING again only when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the static field holds; if it is null, the status becomes
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }

            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service, so onDestroy also cancels any pending or running builder.
                stopSelf();
            }
        }

        // The cancel intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
