/*
 * Runs an Android service that maps remote audio URIs to locally cached files, loads and saves
 * that map per named cache file, and starts downloads under a foreground notification. Work is
 * handed by intent to separate loader, saver, downloader and updater services and to a FileDeleter
 * task. Their results return as local broadcasts to four inner receivers registered in onCreate,
 * which update the selected AudioCacheMap and rebroadcast events under this service's own action
 * names. Shared state is the selected cache and its name, a static registry of maps by file name,
 * the names being loaded and saved, the set of pending download URIs and a foreground count. Each
 * download handed to the downloader raises the count, results lower it, and when it reaches zero
 * any changes are saved and the notification is removed.
 */
package com.brabevik.lagujudika;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating each query to the selected map, and answers with false,
 * an empty string or CacheItem.empty() while cache is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service
    implements AudioCacheApi
{
    /**
     * Every broadcast this service sends is tagged with CATEGORY_DEFAULT, so a listening
     * IntentFilter has to include that category to match.
     */
    static final String BROADCAST_ACTION_PREFIX            = "com.brabevik.lagujudika.AudioCache.broadcast.";
    /**
     * Holds the same string as EXTRA_FILENAME, so outgoing loader and saver requests and the
     * results read back from them use one key for the cache file name.
     */
    static final String BROADCAST_EXTRA_FILENAME           = "com.brabevik.lagujudika.extra.FILENAME";
    static final String BROADCAST_EXTRA_ERROR_MESSAGE      = "com.brabevik.lagujudika.extra.ERROR_MESSAGE";
    static final String BROADCAST_EXTRA_FROM_URI           = "com.brabevik.lagujudika.extra.FROM_URI";
    static final String BROADCAST_EXTRA_TO_PATH            = "com.brabevik.lagujudika.extra.TO_PATH";
    static final String BROADCAST_CATEGORY_DOWNLOADED      = BROADCAST_ACTION_PREFIX + "DOWNLOADED";
    static final String BROADCAST_CATEGORY_DOWNLOADING     = BROADCAST_ACTION_PREFIX + "DOWNLOADING";
    static final String BROADCAST_CATEGORY_CANCELLED       = BROADCAST_ACTION_PREFIX + "CANCELLED";
    static final String BROADCAST_CATEGORY_ALREADY_IN_CACHE = BROADCAST_ACTION_PREFIX + "ALREADY_IN_CACHE";
    static final String BROADCAST_CATEGORY_DELETED         = BROADCAST_ACTION_PREFIX + "DELETED";
    static final String BROADCAST_CATEGORY_ERROR           = BROADCAST_ACTION_PREFIX + "ERROR";
    static final String BROADCAST_CATEGORY_LOADED          = BROADCAST_ACTION_PREFIX + "LOADED";
    static final String BROADCAST_CATEGORY_SAVED           = BROADCAST_ACTION_PREFIX + "SAVED";
    static final String BROADCAST_CATEGORY_STATUS_CHANGE   = BROADCAST_ACTION_PREFIX + "STATUS_CHANGE";
    static final String BROADCAST_EXTRA_STATUS             = "com.brabevik.lagujudika.extra.STATUS";
    static final String BROADCAST_EXTRA_FILE               = "com.brabevik.lagujudika.extra.FILE";
    static final String BROADCAST_EXTRA_AUTOPLAY           = "com.brabevik.lagujudika.extra.AUTOPLAY";
    /**
     * Prefix of the commands onStartCommand accepts; the full action names below are compared
     * exactly.
     */
    static final String ACTION_PREFIX                      = "com.brabevik.lagujudika.AudioCache.action.";
    private static final String SAVE_ACTION                = ACTION_PREFIX + "SAVE_CACHE";
    private static final String LOAD_ACTION                = ACTION_PREFIX + "LOAD_CACHE";
    private static final String DOWNLOAD_ACTION            = ACTION_PREFIX + "DOWNLOAD";
    private static final String DELETE_ACTION              = ACTION_PREFIX + "DELETE";
    private static final String SET_ITEM_ACTION            = ACTION_PREFIX + "SET_ITEM";
    private static final String EXTRA_FILENAME             = "com.brabevik.lagujudika.extra.FILENAME";
    /**
     * When true on a SAVE command, the save runs only if hasUnsavedChanges reports true.
     */
    private static final String EXTRA_ONLY_IF_CHANGED      = "com.brabevik.lagujudika.extra.ONLY_IF_CHANGED";

    private AudioCacheApi.StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the selected map belongs to; it stays empty until setCurrentFile
     * chooses one, and it is sent with each download so results can be matched back.
     */
    private String currentFile = "";
    /**
     * Names of the save and load in flight; a second request for the same name is dropped until
     * the matching receiver resets the field to empty.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * When non-empty, the saver receiver loads this name once the running save ends, and
     * startLoader clears it when that name is loaded directly.
     */
    private String queuedFile = "";
    /**
     * Compared by hasUnsavedChanges: a status change or finished load stamps the current time,
     * while a finished save stamps that save's start time.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URIs handed to the downloader or reported as downloading; the set is set to null rather than
     * left empty when its last URI goes, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification; raised in showForeground, lowered
     * by results and clamped at zero before stopForeground.
     */
    private int activeCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Process-wide registry from cache file name to map, created on first put; the saver intent
     * carries only a name, so startSaver registers the map here first, and loader results are
     * looked up here by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;

    /**
     * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast whose message
     * names the path that could not be deleted.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(final String from_uri, final String to_path, final boolean success) {
            if (success) {
                broadcastDeleted(from_uri, to_path);
            } else {
                broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to_path));
            }
        }
    };

    /**
     * Created at construction with the delete listener but no status listener; onCreate attaches
     * cacheListener before the map is used.
     */
    private AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);

    /**
     * Every status change in the selected map passes through here: stamping lastChangeTime marks
     * the cache as unsaved, so the next saveIfChanged writes it, and the status name and URI are
     * broadcast as STATUS_CHANGE.
     */
    private AudioCacheApi.StatusListener cacheListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(final String from_uri, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_CATEGORY_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
            intent.putExtra(BROADCAST_EXTRA_FILE, from_uri);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(from_uri, status);
            }
        }
    };

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one to activeCount, and startForeground with the same id replaces the shown
     * notification instead of adding another.
     */
    private void showForeground(final Notification notification) {
        ++activeCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a map under a non-empty name, or removes the entry when the map is null; a null or
     * empty name changes nothing, and ConcurrentHashMap rejects null values, which is why null
     * means removal.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Records in private preferences that a cache file is missing or already merged, so
     * mergeCacheFile skips that name afterwards; apply writes in the background.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips a null or empty name, a null map and a name already being saved; the timestamp is the
     * save's start time, which the SAVED result echoes into lastSaveTime.
     */
    private void startSaver(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra("com.brabevik.lagujudika.extra.TIMESTAMP", System.currentTimeMillis());
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * When no map is registered under the name, the current map (with merge set) or a fresh empty
     * one is registered under it, and a loader is started to fill it; the LOADED handler reselects
     * with merge later. When a map is registered, its listeners are pointed at this service and, if
     * merge is set, the current items are merged into it.
     */
    private void selectCache(final String filename, final boolean merge) {
        final AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // Example: with merge true and no map registered under the new name, the existing map
            // and its items are registered under that name, so items gathered before any file was
            // chosen are kept.
            if (!merge || cache == null) {
                cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            }
            cache.statusListener = cacheListener;
            putCacheMap(filename, cache);
            startLoader(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = cacheListener;
            // The identity check stops a map from merging into itself when it is already the
            // selected one.
            if (merge && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        // Set only after the map is in place, so downloads started afterwards report this name.
        currentFile = filename;
    }

    // saves only if something has changed since the last save
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cache);
        }
    }

    private void broadcastAlreadyInCache(final String from_uri, final String to_path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CATEGORY_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FROM_URI, from_uri);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, to_path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at zero, so a fresh service reports no unsaved changes until a status
     * change or load stamps lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused; callers only change the content text and progress, and its channel id
     * matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the text after the last slash or, when there is none, after the last backslash;
     * example: "/a/b/song.mp3" gives "song.mp3", "song.mp3" comes back unchanged and null gives
     * "".
     */
    private static String getFileName(final String path) {
        String fileName = path;
        if (fileName == null) {
            return "";
        }
        int cut = fileName.lastIndexOf('/');
        if (cut < 0) {
            cut = fileName.lastIndexOf('\\');
        }
        if (cut >= 0) {
            fileName = fileName.substring(cut + 1);
        }
        return fileName;
    }

    private void saveCache(final String filename) {
        startSaver(filename, cache);
    }

    /**
     * Creates the set on first use; adding a URI already present changes nothing, so repeated
     * DOWNLOADING broadcasts leave one entry.
     */
    private void addPendingDownload(final String from_uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(from_uri);
    }

    /**
     * Skips a null or empty name and a name already loading; the loader receiver resets
     * loadingFile, which lets the same name be loaded again.
     */
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * These setters forward to the selected map and do nothing once cache is null; any status
     * change they cause reaches cacheListener and is broadcast.
     */
    public final void setProgress(final String from_uri, final int progress) {
        if (cache != null) {
            cache.setProgress(from_uri, progress);
        }
    }

    public final void setProgressWithState(final String from_uri, final int progress, final CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressWithState(from_uri, progress, status);
        }
    }

    public final void setItemStatus(final String from_uri, final CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(from_uri, status);
        }
    }

    final void broadcastDownloaded(final String from_uri, final String to_path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CATEGORY_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FROM_URI, from_uri);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, to_path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(final String from_uri, final boolean flag) {
        if (cache != null) {
            cache.setFlag(from_uri, flag);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or
     * handed to the downloader, and false for a null or empty URI, a null cache or no external
     * storage. Example: overwrite false with a cached item whose file exists marks it READY and
     * broadcasts ALREADY_IN_CACHE with no download; if the file is gone, a fresh download starts.
     */
    public final boolean startDownload(final String from_uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(from_uri)) {
            return true;
        }
        if (cache != null && from_uri != null && from_uri.length() > 0) {
            if (!overwrite && cache.isCached(from_uri)) {
                String to_path = cache.getFilePath(from_uri);
                if ((new File(to_path)).exists()) {
                    cache.setStatus(from_uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from_uri, to_path);
                    return true;
                }
            }
            // The item is marked QUEUED only once storage is available, so a false return leaves
            // its status unchanged.
            if (StorageUtils.isExternalStorageAvailable()) {
                cache.setStatus(from_uri, CacheItem.Status.QUEUED);
                // Creates the cache directory and any missing parents before the temp path is
                // chosen inside it.
                new File(cache.getDirectory()).mkdirs();
                String tempfile = cache.createTempPath(from_uri);
                // The path sent to the downloader is read back from the map after this call rather
                // than taken from tempfile directly.
                cache.setPath(from_uri, tempfile);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(BROADCAST_EXTRA_FROM_URI, from_uri);
                intent.putExtra(BROADCAST_EXTRA_TO_PATH, cache.getFilePath(from_uri));
                intent.putExtra("com.brabevik.lagujudika.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(BROADCAST_EXTRA_AUTOPLAY, autoplay);
                // The current cache name goes with the request; the downloader echoes it so
                // FileDownloaderReceiver can tell whether the result belongs to the selected map.
                intent.putExtra("com.brabevik.lagujudika.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.brabevik.lagujudika.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.brabevik.lagujudika.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.brabevik.lagujudika.extra.OVERWRITE", false);
                ArrayList<String> mime_types = new ArrayList<String>();
                // Lists text/html as an unacceptable response type for the downloader, alongside
                // the audio accept header.
                mime_types.add("text/html");
                intent.putStringArrayListExtra("com.brabevik.lagujudika.extra.UNACCEPTABLE_MIME_TYPES", mime_types);
                // Only a download handed to FileDownloader holds a foreground count, which its
                // result gives back.
                final Notification notification = getNotificationBuilder().setContentText("").build();
                showForeground(notification);
                startService(intent);
                // Recording the URI as pending makes a repeat startDownload return true at the
                // first check, with no second foreground count.
                addPendingDownload(from_uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Empty string when no cache is selected.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    final void broadcastDeleted(final String from_uri, final String to_path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CATEGORY_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FROM_URI, from_uri);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, to_path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR broadcast with an empty file and no message, used when a failure carries no text or
     * concerns a whole cache file.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CATEGORY_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set, unless it is the
     * current file or marked not found; the loader receiver then merges it into the selected map
     * and deletes it. filename must not be null.
     */
    public final void mergeCacheFile(final String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra("com.brabevik.lagujudika.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastErrorMessage(final String from_uri, final String message) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CATEGORY_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(BROADCAST_EXTRA_FILE, from_uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: from "" to "a", the existing items are carried into "a" by selecting with merge;
     * from "a" to "b", the map is registered under "a", saved, and "b" gets its registered map or
     * a fresh one plus a load. The same name does nothing, a null cache skips the save, and
     * filename must not be null.
     */
    public final void setCurrentFile(final String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                putCacheMap(currentFile, cache);
                saveCache(currentFile);
            }
            selectCache(filename, false);
        }
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(final String from_uri) {
        return pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri);
    }

    @Override
    public final boolean downloadFile(final String from_uri) {
        // A plain download: no overwrite, no autoplay.
        return startDownload(from_uri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is sent to the downloader's cancel action; the status
     * change and the release of the foreground count wait for its result broadcast.
     */
    @Override
    public final void cancelDownload(final String from_uri) {
        if (cache != null) {
            if (from_uri != null && from_uri.length() > 0) {
                CacheItem.Status status = cache.getStatus(from_uri);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    final Intent intent = new Intent("com.brabevik.lagujudika.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                    intent.putExtra(BROADCAST_EXTRA_FROM_URI, from_uri);
                    intent.putExtra("com.brabevik.lagujudika.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.brabevik.lagujudika.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true once the item is cached, even when its path is empty or the file is already
     * gone. The delete itself runs in a FileDeleter whose callback clears the flag, resets the
     * status to READY and broadcasts; a missing file is treated as already deleted and the item is
     * reset at once.
     */
    @Override
    public final boolean deleteCacheFile(final String from_uri) {
        if (cache != null && from_uri != null && from_uri.length() > 0) {
            if (StorageUtils.isExternalStorageAvailable()) {
                if (cache.isCached(from_uri)) {
                    final String to_path = cache.getFilePath(from_uri);
                    if (to_path != null && to_path.length() > 0) {
                        final File file = new File(to_path);
                        if (file.exists()) {
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cache.setFlag(from_uri, false);
                                        cache.setStatus(from_uri, CacheItem.Status.READY);
                                        broadcastDeleted(from_uri, to_path);
                                    } else {
                                        broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to_path));
                                    }
                                }
                            });
                            deleter.execute(to_path);
                        } else {
                            cache.setFlag(from_uri, false);
                            cache.setStatus(from_uri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(final String from_uri) {
        if (cache != null) {
            return cache.getItem(from_uri);
        }
        return CacheItem.empty();
    }

    /**
     * These lookups delegate to the selected map and answer false or an empty string when cache is
     * null.
     */
    @Override
    public final boolean containsItem(final String from_uri) {
        return cache != null ? cache.containsItem(from_uri) : false;
    }

    @Override
    public final boolean isCached(final String from_uri) {
        return cache != null ? cache.isCached(from_uri) : false;
    }

    @Override
    public final String getFilePath(final String from_uri) {
        return cache != null ? cache.getFilePath(from_uri) : "";
    }

    public final String getItemName(final String from_uri) {
        return cache != null ? cache.getItemName(from_uri) : "";
    }

    /**
     * Handles FileDownloader results. A result is applied to the current cache when it was started
     * for currentFile or when that cache already holds the URI. Other results are ignored, apart
     * from the updater hand-off on DOWNLOADED and the count that a pending download gives back.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // the downloader echoes the cache file the download was started for
            final String filename = intent.getStringExtra("com.brabevik.lagujudika.extra.AUDIO_CACHE_FILENAME");
            // A null echoed name never matches, so such results apply only when the selected map
            // already holds the URI.
            boolean thisFilename = filename != null && filename.equals(currentFile);
            if ("com.brabevik.lagujudika.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from_uri = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                // Marks the item DOWNLOADING and adds it to the pending set, so its later result
                // gives back a foreground count, then rebroadcasts the event under this service's
                // action name.
                if (from_uri != null && from_uri.length() > 0 && (thisFilename || cache.containsItem(from_uri))) {
                    final String to_path = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                    cache.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(from_uri);
                    final Intent downloading_intent = new Intent();
                    downloading_intent.setAction(BROADCAST_CATEGORY_DOWNLOADING);
                    downloading_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading_intent.putExtra(BROADCAST_EXTRA_FROM_URI, from_uri);
                    downloading_intent.putExtra(BROADCAST_EXTRA_TO_PATH, to_path);
                    broadcastManager.sendBroadcast(downloading_intent);
                }
            }
            if ("com.brabevik.lagujudika.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from_uri = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0) {
                    if (thisFilename || cache.containsItem(from_uri)) {
                        final String to_path = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                        // The flag marks the file as present, and the status change goes through
                        // cacheListener, which stamps lastChangeTime so the final save includes
                        // this item.
                        cache.setFlag(from_uri, true);
                        cache.setStatus(from_uri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(BROADCAST_EXTRA_AUTOPLAY, false);
                        // Sends the caller's PendingIntent for autoplay; a PendingIntent that was
                        // cancelled is ignored.
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.brabevik.lagujudika.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URI leaves the pending set, since isPending would return
                        // false afterwards.
                        final boolean remove = thisFilename || isPending(from_uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from_uri, to_path);
                        if (remove) {
                            --activeCount;
                            // When the last download ends, changes are saved before the
                            // notification is taken down; the clamp keeps extra results from
                            // driving the count below zero.
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(/*remove=*/true);
                            }
                        }
                    }
                    // For a result tagged with another cache file this runs as well as the block
                    // above when the selected map also holds the URI, so both the selected map and
                    // that file record it.
                    if (!thisFilename) {
                        String to_path = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() &&
                            from_uri != null && !from_uri.isEmpty() &&
                            to_path != null && !to_path.isEmpty()) {
                            // the item belongs to another cache file: let the updater record it there
                            final Intent updater_intent = new Intent("com.brabevik.lagujudika.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, autoplay and its PendingIntent
                                // included, then sets the name, key and path under the updater's
                                // own keys.
                                updater_intent.putExtras(intent.getExtras());
                            }
                            updater_intent.putExtra("com.brabevik.lagujudika.extra.AUDIO_CACHE_FILENAME", filename);
                            updater_intent.putExtra("com.brabevik.lagujudika.extra.KEY", from_uri);
                            updater_intent.putExtra("com.brabevik.lagujudika.extra.PATH", to_path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater_intent);
                        }
                    }
                }
                return;
            }
            if ("com.brabevik.lagujudika.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from_uri = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0 && (thisFilename || cache.containsItem(from_uri))) {
                    // Byte counts are cast to int for the progress bar; a total of zero gives
                    // setProgress(0, 0, false), which shows no bar.
                    final long progress = intent.getLongExtra("com.brabevik.lagujudika.extra.PROGRESS_BYTES", 0);
                    final long maximum = intent.getLongExtra("com.brabevik.lagujudika.extra.TOTAL_BYTES", 0);
                    final String to_path = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                    final String text = to_path != null ? getFileName(to_path) : "";
                    final Notification notification = getNotificationBuilder()
                        .setContentText(text)
                        .setProgress((int) maximum, (int) progress, false)
                        .build();
                    // Uses the id passed to startForeground, so the foreground notification itself
                    // shows the file name and progress.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.brabevik.lagujudika.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from_uri = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                // The selected map records the cancel only when it holds the URI or the download
                // was started for the current file.
                if (from_uri != null && from_uri.length() > 0 && (thisFilename || cache.containsItem(from_uri))) {
                    cache.setStatus(from_uri, CacheItem.Status.CANCELLED);
                }
                // Only a download started for this file, or one still pending, gives back a
                // foreground count, even when the cache selected since does not hold it.
                if (from_uri != null && from_uri.length() > 0 && (thisFilename || isPending(from_uri))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(/*remove=*/true);
                    }
                }
                return;
            }
            if ("com.brabevik.lagujudika.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from_uri = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                // A message from the downloader is rebroadcast with the URI; without one, the
                // generic ERROR without a file is sent.
                if (from_uri != null && from_uri.length() > 0 && (thisFilename || cache.containsItem(from_uri))) {
                    cache.setStatus(from_uri, CacheItem.Status.ERROR);
                    String error_message = intent.getStringExtra(BROADCAST_EXTRA_ERROR_MESSAGE);
                    if (error_message != null && error_message.length() > 0) {
                        final Intent error_intent = new Intent();
                        error_intent.setAction(BROADCAST_CATEGORY_ERROR);
                        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        error_intent.putExtra(BROADCAST_EXTRA_ERROR_MESSAGE, error_message);
                        error_intent.putExtra(BROADCAST_EXTRA_FILE, from_uri);
                        broadcastManager.sendBroadcast(error_intent);
                    } else {
                        broadcastError();
                    }
                }
                // As with CANCELLED, only a download started for this file or still pending gives
                // back its foreground count.
                if (from_uri != null && from_uri.length() > 0 && (thisFilename || isPending(from_uri))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(/*remove=*/true);
                    }
                }
                return;
            }
        }
    }//FileDownloaderReceiver

    /**
     * Handles saver results only for the name in savingFile; each outcome empties savingFile so
     * another save can start, then starts the queued load if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brabevik.lagujudika.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // The save's start time, so changes made while it ran still count as unsaved.
                    lastSaveTime = intent.getLongExtra("com.brabevik.lagujudika.extra.TIMESTAMP", 0);
                    final Intent saved_intent = new Intent();
                    saved_intent.setAction(BROADCAST_CATEGORY_SAVED);
                    saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    saved_intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(saved_intent);
                    // Emptied after the broadcast; until then a new save of the same name is
                    // dropped by startSaver.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
            // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
            // unsaved.
            if ("com.brabevik.lagujudika.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
            // A failed save also leaves lastSaveTime unchanged, so the next saveIfChanged tries
            // again.
            if ("com.brabevik.lagujudika.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }//AudioCacheSaverReceiver

    final void broadcastLoaded(String filename) {
        final Intent loaded_intent = new Intent();
        loaded_intent.setAction(BROADCAST_CATEGORY_LOADED);
        loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
        loaded_intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(loaded_intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent cancelled_intent = new Intent();
        cancelled_intent.setAction(BROADCAST_CATEGORY_CANCELLED);
        cancelled_intent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled_intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(cancelled_intent);
    }

    /**
     * Handles loader results; with MERGE_AND_DELETE set the result answers mergeCacheFile,
     * otherwise it is a load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brabevik.lagujudika.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.brabevik.lagujudika.extra.MERGE_AND_DELETE", false)) {
                        boolean deleted = false;
                        // The map found under the other file's name absorbs the selected map's
                        // items and becomes the selected map, now registered under currentFile.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            final AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = cacheListener;
                                    if (map != cache) {
                                        if (cache != null) {
                                            map.mergeFrom(cache);
                                        }
                                    }
                                    cache = map;
                                    putCacheMap(currentFile, cache);
                                }
                                // the merged cache file is no longer needed
                                final File file = getFileStreamPath(filename);
                                final String to_path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    deleter.execute(to_path);
                                }
                                // Marking the name not found stops mergeCacheFile from asking for
                                // it again, and its registry entry is dropped.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Stamping lastChangeTime makes the merged result unsaved, so the next
                            // saveIfChanged writes it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFile)) {
                            // Reselecting with merge picks up the map registered under the name
                            // and, when it is a different object, merges items gathered meanwhile
                            // into it.
                            selectCache(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            // Loaded content counts as a change, so a later save writes the merged
                            // result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
                return;
            }
            // Only the load in flight is cancelled here; its name is reported and loadingFile
            // emptied.
            if ("com.brabevik.lagujudika.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }
            if ("com.brabevik.lagujudika.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.brabevik.lagujudika.extra.MERGE_AND_DELETE", false)) {
                    // For a merge, a missing file is remembered so mergeCacheFile skips it next
                    // time; for a normal load it is reported as an error.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }
            // Errors in a merge load are dropped; only the load in flight reports them.
            if ("com.brabevik.lagujudika.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                if (!intent.getBooleanExtra("com.brabevik.lagujudika.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }//onReceive
    }//AudioCacheLoaderReceiver

    /**
     * Handles replies from the updater that recorded a download in another cache file; SAVED is
     * rebroadcast as DOWNLOADED either way, but only a URI still pending gives back its foreground
     * count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brabevik.lagujudika.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.brabevik.lagujudika.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    final String to_path = intent.getStringExtra("com.brabevik.lagujudika.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra(BROADCAST_EXTRA_AUTOPLAY, false);
                    // The autoplay PendingIntent arrives here because the updater request carried
                    // all the downloader's extras.
                    if (autoplay) {
                        final PendingIntent pi = intent.getParcelableExtra("com.brabevik.lagujudika.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from_uri, to_path);
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(/*remove=*/true);
                        }
                    } else {
                        broadcastDownloaded(from_uri, to_path);
                    }
                }
                return;
            }
            // CANCELLED and ERROR only release the count of a pending URI; nothing is broadcast
            // for them.
            if ("com.brabevik.lagujudika.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.brabevik.lagujudika.extra.KEY");
                if (from_uri != null && from_uri.length() > 0 && isPending(from_uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(/*remove=*/true);
                    }
                }
                return;
            }
            if ("com.brabevik.lagujudika.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String from_uri = intent.getStringExtra("com.brabevik.lagujudika.extra.KEY");
                if (from_uri != null && from_uri.length() > 0 && isPending(from_uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(/*remove=*/true);
                    }
                }
            }
        }
    }//AudioCacheUpdaterReceiver

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager and notification manager are set before any receiver is
        // registered, since the handlers use both.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; this one has low importance, no badge,
        // lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a null or EMPTY cache with a fresh map so the listener below is attached to a
        // map this service can change.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }
        cache.statusListener = cacheListener;
        // Each receiver is created and registered once; loadingFile and savingFile are reset when
        // their receivers are registered, so no old name blocks a new request.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brabevik.lagujudika.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brabevik.lagujudika.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brabevik.lagujudika.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brabevik.lagujudika.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brabevik.lagujudika.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brabevik.lagujudika.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brabevik.lagujudika.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brabevik.lagujudika.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brabevik.lagujudika.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brabevik.lagujudika.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brabevik.lagujudika.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brabevik.lagujudika.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brabevik.lagujudika.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brabevik.lagujudika.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brabevik.lagujudika.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no result arrives during teardown; the save has to start
     * before cache is nulled, and its result is not received. Listeners are detached from the map,
     * which stays in the static registry if it was registered.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // intent and its action must not be null; START_NOT_STICKY means the system does not
        // recreate the service with a null intent after it is killed.
        final String action = intent.getAction();
        if (action.equals(SAVE_ACTION)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                // A missing name falls back to the current file; if that is empty too, startSaver
                // ignores the empty name.
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(LOAD_ACTION)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // Same fallback as SAVE; startLoader ignores an empty name and a name already loading.
            startLoader(filename);
        } else if (action.equals(SET_ITEM_ACTION)) {
            // nothing is done for this action
        } else if (action.equals(DOWNLOAD_ACTION)) {
            // Passes the overwrite and autoplay extras through; the result of startDownload is not
            // reported to the sender.
            startDownload(intent.getStringExtra(BROADCAST_EXTRA_FROM_URI),
                intent.getBooleanExtra("com.brabevik.lagujudika.extra.OVERWRITE", false),
                intent.getBooleanExtra(BROADCAST_EXTRA_AUTOPLAY, false),
                intent.getParcelableExtra("com.brabevik.lagujudika.extra.AUTOPLAY_INTENT"));
        } else if (action.equals(DELETE_ACTION)) {
            // The boolean result of deleteCacheFile is dropped; outcomes reach listeners as
            // DELETED or ERROR broadcasts.
            deleteCacheFile(intent.getStringExtra(BROADCAST_EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }
}
