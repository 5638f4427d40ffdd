/*
 * A mutable record whose fields AudioCacheMap reads and writes directly; its defaults, READY,
 * empty name and path, progress 0 and flag false, are also how a missing item reads.
 */
package com.brabevik.lagujudika;

/**
 * One entry of an AudioCacheMap: where its file is, and how far its download has come. The flag
 * is set once the file has been downloaded.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    String name = "";
    String path = "";
    int progress;
    boolean flag;

    /**
     * Stands for an item that the cache does not hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
