/*
 * Requests are queued on an IntentService worker, and every stage is answered with a local
 * broadcast that repeats the request's extras so the receiver can tell which item it concerns.
 * Cancellation goes through the shared synchronized set: onStartCommand adds a URI on the main
 * thread, the worker checks it before starting and after each chunk, and the queued CANCEL removes
 * it once earlier requests are done. A failed or cancelled download deletes the partial file at
 * TO_PATH.
 */
package com.brabevik.lagujudika;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the worker thread, and answers
 * with DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the request's
 * extras. CANCEL is handled at once on the main thread: it stops the running download of its URI
 * and the ones queued before it.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.brabevik.lagujudika.FileDownloader.action.CANCEL";
    static final String BROADCAST_PREFIX = "com.brabevik.lagujudika.FileDownloader.broadcast.";
    /**
     * Prefix of the extra keys shared with callers and the updater, such as ACCEPT_HEADER,
     * PROGRESS_BYTES and KEY.
     */
    static final String EXTRA_PREFIX = "com.brabevik.lagujudika.extra.";

    /**
     * URIs cancelled on the main thread. Each CANCEL is queued too, behind the downloads it
     * cancels, and takes its URI out again when the worker reaches it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Sends the answer to a request of the cache's services, with all the request's extras.
     */
    static void reply(Context context, String action, Intent request) {
        // putExtras copies every extra of the request, so the answer carries FROM_URI, TO_PATH and
        // any caller keys back; the action is a prefix plus a result such as DOWNLOADED.
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a download already running on
        // the worker sees the URI after its next chunk.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI));
        }
        // super queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String from_uri = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Reaching the queued CANCEL means every request queued before it was handled, so the
            // URI is removed and later downloads of it run normally.
            cancelled.remove(from_uri);
            return;
        }
        // A request cancelled while still queued answers CANCELLED without opening a connection.
        if (cancelled.contains(from_uri)) {
            reply(this, BROADCAST_PREFIX + "CANCELLED", intent);
            return;
        }
        reply(this, BROADCAST_PREFIX + "DOWNLOADING", intent);
        final File file = new File(intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        String error;
        try {
            connection = (HttpURLConnection) new URL(from_uri).openConnection();
            // The header must be set before getContentType, which connects; request properties
            // cannot be changed after connecting.
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            // Parameters are cut off, so audio/mpeg; charset=x gives audio/mpeg; a missing type
            // becomes the string null through String.valueOf, so split never sees null.
            final String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Any code other than 200 becomes an error text such as HTTP 404 Not Found, checked
            // before the type.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            } else if (unacceptable != null && unacceptable.contains(type)) {
                error = "Unacceptable type " + type;
            } else {
                // -1 when the server sends no length, and that -1 is passed on as TOTAL_BYTES.
                final long total = connection.getContentLength();
                long progress = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // The cancel check runs after each read of up to 8192 bytes, so a cancel stops
                    // the copy within one chunk; n is -1 at end of stream.
                    for (int n = in.read(buffer); n >= 0 && !cancelled.contains(from_uri); n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        progress += n;
                        // A copy of the request carries the counts, leaving the request itself
                        // without progress extras; for a 20000-byte body read in full buffers,
                        // progress goes 8192, 16384, 20000.
                        reply(this, BROADCAST_PREFIX + "PROGRESS", new Intent(intent)
                            .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress)
                            .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                    }
                }
                // A cancel during the copy deletes the partial file; the URI stays in the set
                // until its CANCEL intent is handled.
                if (cancelled.contains(from_uri)) {
                    file.delete();
                    reply(this, BROADCAST_PREFIX + "CANCELLED", intent);
                } else {
                    reply(this, BROADCAST_PREFIX + "DOWNLOADED", intent);
                }
                // Returning here skips the error path below, while finally still disconnects.
                return;
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached on a bad status, an unacceptable type or an IOException; deleting a file that
        // was never created only returns false.
        file.delete();
        reply(this, BROADCAST_PREFIX + "ERROR", new Intent(intent)
            .putExtra(AudioCacheService.BROADCAST_EXTRA_ERROR_MESSAGE, error));
    }
}
