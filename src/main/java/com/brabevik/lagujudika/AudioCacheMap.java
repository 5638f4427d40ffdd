/*
 * Backs one cache file: every setter goes through item(), which creates an entry on first use, and
 * status changes reach statusListener only after the lock is released. Evicting an entry deletes
 * its file on a FileDeleter task, which reports to deleteListener on the main thread. read and
 * write share one layout, a count followed by URI, path, name and flag per item, and mergeFrom
 * copies under one lock at a time.
 */
package com.brabevik.lagujudika;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by URI, in the order they were last used. Past its capacity
 * the least recently used item is dropped and its file deleted. The service works on a map from
 * the main thread while the loader, saver and updater read or write one from their workers, so
 * every access holds the map's lock.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDelete(String from_uri, String to_path, boolean success);
    }

    /**
     * Stands for no map at all.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Each listener is read once into a local before the null check, so clearing it from another
     * thread cannot break a callback in progress.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order makes every get move its entry to the end, so the eldest is the least
        // recently used; reads change the map, which is why even getters lock.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insert: with capacity 3, a fourth item gives size 4, so the
                // eldest goes. With capacity 0, as in EMPTY, the entry just inserted is evicted at
                // once, so changes made through EMPTY are lost.
                if (size() <= capacity) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void evict(final String from_uri, final String to_path) {
        // An item with an empty path, or whose file is already gone, leaves the map without any
        // delete or listener call.
        if (to_path.length() > 0 && new File(to_path).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDelete(from_uri, to_path, success);
                    }
                }
            }).execute(to_path);
        }
    }

    private static String nameOf(String from_uri) {
        // A URI ending in /music/song.mp3 gives song.mp3; one without a slash gives itself, since
        // lastIndexOf returns -1.
        return from_uri.substring(from_uri.lastIndexOf('/') + 1);
    }

    /**
     * Creates the item on first use; its name is the last segment of its URI.
     */
    private CacheItem item(String from_uri) {
        // Callers hold the lock or, like read, own a map no other thread can see yet; the put may
        // evict the eldest item.
        CacheItem item = items.get(from_uri);
        if (item == null) {
            item = new CacheItem();
            item.name = nameOf(from_uri);
            items.put(from_uri, item);
        }
        return item;
    }

    private void statusChanged(String from_uri, CacheItem.Status status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(from_uri, status);
        }
    }

    synchronized CacheItem getItem(String from_uri) {
        CacheItem item = items.get(from_uri);
        // A missing URI yields a new default item that is not stored, so queries never add
        // entries.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean containsItem(String from_uri) {
        return items.containsKey(from_uri);
    }

    synchronized boolean isCached(String from_uri) {
        return getItem(from_uri).flag;
    }

    synchronized String getFilePath(String from_uri) {
        return getItem(from_uri).path;
    }

    synchronized String getItemName(String from_uri) {
        return getItem(from_uri).name;
    }

    synchronized CacheItem.Status getStatus(String from_uri) {
        return getItem(from_uri).status;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "lagujudika").getAbsolutePath();
    }

    /**
     * A path in getDirectory() that no earlier call gave, ending in the URI's last segment.
     */
    String createTempPath(String from_uri) {
        return new File(getDirectory(), Long.toString(System.nanoTime(), 36) + "_" + nameOf(from_uri)).getAbsolutePath();
    }

    void setStatus(String from_uri, CacheItem.Status status) {
        synchronized (this) {
            item(from_uri).status = status;
        }
        statusChanged(from_uri, status);
    }

    synchronized void setProgress(String from_uri, int progress) {
        item(from_uri).progress = progress;
    }

    void setProgressWithState(String from_uri, int progress, CacheItem.Status status) {
        synchronized (this) {
            // Progress is stored before setStatus, so a listener told of the new status already
            // reads the new progress.
            item(from_uri).progress = progress;
        }
        setStatus(from_uri, status);
    }

    synchronized void setFlag(String from_uri, boolean flag) {
        item(from_uri).flag = flag;
    }

    synchronized void setPath(String from_uri, String path) {
        item(from_uri).path = path;
    }

    /**
     * Takes in every item of the other map; where both hold a URI, the other map's item wins.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> merged;
        synchronized (other) {
            merged = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // putAll keeps the other map's order, and each new URI may push this map's eldest
            // items out past capacity.
            items.putAll(merged);
        }
    }

    /**
     * Reads a map written by write from the app's files; a missing file throws
     * FileNotFoundException. Items come back READY.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // Built with no deleteListener, so items evicted while reading a file that holds more than
        // the capacity are reported to nobody.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String from_uri = in.readUTF();
                // write emits items in access order, least recently used first, so adding them in
                // file order restores that order.
                CacheItem item = map.item(from_uri);
                item.path = in.readUTF();
                item.name = in.readUTF();
                item.flag = in.readBoolean();
            }
        }
        return map;
    }

    synchronized void write(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // The field order must match read exactly; status and progress are not stored.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeUTF(entry.getValue().name);
                out.writeBoolean(entry.getValue().flag);
            }
        }
    }
}
