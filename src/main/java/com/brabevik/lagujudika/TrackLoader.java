/*
 * Takes a track URI through the audio cache to a ready MediaPlayer. load either prepares a player
 * at once from the cached file, or registers for the cache's local status broadcasts and starts a
 * download. In the second case, onReceive prepares the player once that download ends. Either path
 * ends in one onStatus call followed by one onResult call.
 */
package com.brabevik.lagujudika;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads one track for playing: its file from the audio cache, downloaded first when it is not
 * there, then a MediaPlayer prepared on it. The listener hears the player's audio session id with
 * a status code, then the result.
 */
final class TrackLoader extends BroadcastReceiver {
    interface ResultListener {
        void onResult(LoadResult result);

        void onStatus(String sessId, int statusCode);
    }

    /**
     * Status codes: the file was in the cache, could not be had, or was just downloaded.
     */
    static final int FROM_CACHE = -1;
    static final int FAILED = -2;
    static final int DOWNLOADED = -3;

    private final Context context;
    private final AudioCacheApi cache;
    private final String uri;
    private final ResultListener listener;

    TrackLoader(Context context, AudioCacheApi cache, String uri, ResultListener listener) {
        this.context = context;
        this.cache = cache;
        this.uri = uri;
        this.listener = listener;
    }

    void load() {
        // Both the cache entry and the file must exist, so an entry whose file was deleted leads
        // to a fresh download.
        if (cache.isCached(uri) && new File(cache.getFilePath(uri)).exists()) {
            prepare(FROM_CACHE);
            return;
        }
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_CATEGORY_STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the download starts, so no status change sent during
        // downloadFile is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        if (!cache.downloadFile(uri)) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            // Unregistering before fail keeps a later broadcast for this URI from reporting a
            // second result.
            fail(new IOException("Unable to download " + uri));
        }
    }

    /**
     * Waits for the download's end in the cache's status changes.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String status = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_STATUS);
        boolean downloaded = CacheItem.Status.DOWNLOADED.name().equals(status);
        // Broadcasts for other files, and any status other than DOWNLOADED, ERROR or CANCELLED,
        // are ignored, so the wait goes on.
        if (uri.equals(intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILE)) && (downloaded
                || CacheItem.Status.ERROR.name().equals(status) || CacheItem.Status.CANCELLED.name().equals(status))) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            if (downloaded) {
                prepare(DOWNLOADED);
            } else {
                fail(new IOException("Download of " + uri + " ended in " + status));
            }
        }
    }

    private void prepare(int code) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(cache.getFilePath(uri));
            // prepare blocks the calling thread until the player is ready; when it is called from
            // onReceive, that is the main thread.
            player.prepare();
        } catch (IOException | RuntimeException e) {
            // A player that failed is released here. A prepared player passes to the listener,
            // which then owns its release.
            player.release();
            fail(e);
            return;
        }
        listener.onStatus(String.valueOf(player.getAudioSessionId()), code);
        listener.onResult(new LoadResult(player, null));
    }

    private void fail(Exception error) {
        listener.onStatus("", FAILED);
        listener.onResult(new LoadResult(null, error));
    }
}
