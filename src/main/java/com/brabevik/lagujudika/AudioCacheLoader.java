/*
 * Runs on an IntentService worker, so the file read never blocks the main thread, and every
 * outcome is answered through FileDownloader.reply so the request's own extras come back with it.
 */
package com.brabevik.lagujudika;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map and registers it with AudioCacheService under the file's
 * name, then answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_PREFIX = "com.brabevik.lagujudika.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // putCacheMap runs only after read returned a whole map, so a failed read registers
            // nothing under the filename.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            // This catch must come before the broader IOException one, since FileNotFoundException
            // is its subclass and would otherwise never be reached.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        FileDownloader.reply(this, BROADCAST_PREFIX + result, intent);
    }
}
