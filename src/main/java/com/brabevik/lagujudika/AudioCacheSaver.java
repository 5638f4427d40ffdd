/*
 * Runs as a foreground IntentService, so each save is queued and written on one worker thread
 * while the service's map stays registered and in use. The result is sent through
 * FileDownloader.reply with the request's extras.
 */
package com.brabevik.lagujudika;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that cache file, then
 * answers SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_PREFIX = "com.brabevik.lagujudika.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        // The name-taking constructor lets AudioCacheUpdater reuse this foreground start under its
        // own worker name.
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        // After startForegroundService the platform requires startForeground soon after creation,
        // so it is called here before any intent is handled.
        super.onCreate();
        // Started with startForegroundService.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so a missing map and a failed write answer alike; only a completed
        // write sets SAVED.
        String result = "ERROR";
        try {
            if (map != null) {
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileDownloader.reply(this, BROADCAST_PREFIX + result, intent);
    }
}
