/*
 * Inherits the saver's foreground start and worker queue, and only swaps the intent handling. Each
 * request finds a map for the named file, marks KEY as downloaded at PATH, and rewrites the whole
 * file, so records made while another cache file is selected are not lost.
 */
package com.brabevik.lagujudika;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download, KEY with its file at PATH, in the cache file
 * AUDIO_CACHE_FILENAME, which need not be the one selected now: in the map registered for it, or
 * else in the file itself. It answers SAVED or ERROR with the extras it was given. Like the saver,
 * it is started with startForegroundService.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    static final String ACTION_SET_DOWNLOADED = "com.brabevik.lagujudika.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_PREFIX = "com.brabevik.lagujudika.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action ends the request without a reply.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(FileDownloader.EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(FileDownloader.EXTRA_PREFIX + "KEY");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so the service's live copy sees the download
            // at once; otherwise the file is read, or a new empty map with the service's capacity
            // is used when the file does not exist yet.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            map.setPath(key, intent.getStringExtra(FileDownloader.EXTRA_PREFIX + "PATH"));
            map.setFlag(key, true);
            // An IOException here or in read answers ERROR, while changes already made to a
            // registered map stay in memory.
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        FileDownloader.reply(this, BROADCAST_PREFIX + result, intent);
    }
}
