/*
 * Client-facing contract for the cache: start, cancel or delete a download, query an item's entry,
 * cached flag and file path, and hear of status changes through StatusListener.
 */
package com.brabevik.lagujudika;

/**
 * What a bound client asks of the audio cache. Items are keyed by the URI their file was
 * downloaded from.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String from_uri, CacheItem.Status status);
    }

    boolean downloadFile(String from_uri);

    void cancelDownload(String from_uri);

    boolean deleteCacheFile(String from_uri);

    CacheItem getCacheItem(String from_uri);

    boolean containsItem(String from_uri);

    boolean isCached(String from_uri);

    String getFilePath(String from_uri);
}
