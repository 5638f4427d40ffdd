/*
 * Tests AudioCacheService end to end under Robolectric. A local TrackServer serves the stub
 * tracks, the service is reached through its LocalBinder, and a BroadcastLog records every status
 * and result broadcast. Each test calls binder methods or starts the service with action intents.
 * It then uses PlayerScreenHost.pump, directly or through log.await, to run services and the main
 * looper until the expected broadcast appears. Last, it checks the live cache, the cache maps
 * saved to files, and the files on disk.
 */
package com.brabevik.lagujudika;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubs.TrackServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String TRACK = "http://localhost:8765/morning.wav";
    private static final String PREFIX = AudioCacheService.BROADCAST_ACTION_PREFIX;
    /**
     * The per-URI status stream that statuses() reads.
     */
    private static final String STATUS_CHANGE = PREFIX + "STATUS_CHANGE";
    private final Application app = RuntimeEnvironment.getApplication();
    private TrackServer server;
    private AudioCacheService cache;
    private BroadcastLog log;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        // reset must come first. It drops the services and the broadcast manager left by the
        // previous test, so the service and log made below are fresh and register with the current
        // manager.
        PlayerScreenHost.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = TrackServer.start(TrackServer.PORT, new File("stubs/tracks"));
        // Calling onBind on the host's single instance gives the same service object that started
        // intents reach later.
        cache = ((LocalBinder<AudioCacheService>) PlayerScreenHost.service(AudioCacheService.class.getName()).onBind(null)).getService();
        log = new BroadcastLog(STATUS_CHANGE, PREFIX + "DOWNLOADED", PREFIX + "ALREADY_IN_CACHE", PREFIX + "DELETED",
                PREFIX + "ERROR", PREFIX + "LOADED", PREFIX + "SAVED", FileDownloader.BROADCAST_PREFIX + "CANCELLED",
                FileDownloader.BROADCAST_PREFIX + "ERROR");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<String> statuses(String uri) {
        // The statuses broadcast for one URI, in the order they were sent, such as QUEUED,
        // DOWNLOADING, DOWNLOADED.
        return log.values(STATUS_CHANGE, AudioCacheService.BROADCAST_EXTRA_STATUS, AudioCacheService.BROADCAST_EXTRA_FILE, uri);
    }

    private void start(String action, String extra, String value) {
        // The action makes this intent differ from the bare bind intent, so runStartedServices
        // delivers it to onStartCommand.
        app.startService(new Intent(AudioCacheService.ACTION_PREFIX + action).setClass(app, AudioCacheService.class).putExtra(extra, value));
    }

    @Test
    public void downloadsATrackWithProgressAndAutoplay() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        // The anonymous log registers itself in its constructor and takes a snapshot of the
        // download notification at each progress broadcast.
        new BroadcastLog(FileDownloader.BROADCAST_PREFIX + "PROGRESS") {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        };
        assertTrue(cache.startDownload(TRACK, false, true, autoplay));
        String path = log.await(PREFIX + "DOWNLOADED").getStringExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH);
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(TRACK));
        assertEquals(cache.getFilePath(TRACK), path);
        assertTrue(cache.isCached(TRACK));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/tracks/morning.wav")), Files.readAllBytes(Paths.get(path)));
        // The last snapshot shows progress equal to its maximum, which means the download
        // finished.
        assertEquals(8136, shown.get(shown.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(8136, shown.get(shown.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The autoplay PendingIntent was sent as a broadcast.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void answersACachedTrackAndEndsFailedDownloadsInError() throws Exception {
        cache.downloadFile(TRACK);
        log.await(PREFIX + "DOWNLOADED");
        // A second request for a cached track still returns true. It answers ALREADY_IN_CACHE
        // instead of downloading, and leaves the service out of the foreground.
        assertTrue(cache.downloadFile(TRACK));
        assertNotNull(log.await(PREFIX + "ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Each failing URI must end in ERROR after QUEUED and DOWNLOADING, with neither a cache
        // entry nor a file left behind.
        for (String failing : asList("http://localhost:8765/missing.wav", "http://localhost:8765/index.html")) {
            cache.downloadFile(failing);
            PlayerScreenHost.pump(() -> statuses(failing).contains("ERROR"));
            assertEquals(asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(failing));
            assertFalse(cache.isCached(failing) || new File(cache.getFilePath(failing)).exists());
        }
    }

    @Test
    public void refusesDownloadsWithoutStorageAndStartsEachOnce() {
        // With storage removed, the request is refused before any foreground notification is
        // posted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cache.downloadFile(TRACK));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(cache.downloadFile(TRACK));
        // A repeated request for the same URI returns true, but only one service start is
        // recorded.
        assertTrue(cache.downloadFile(TRACK));
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
    }

    @Test
    public void cancelsAQueuedDownloadAndOnlyThatOne() throws Exception {
        // Pausing the looper held in mServiceLooper keeps the download queued, so the cancel
        // arrives before the download starts.
        Looper worker = ReflectionHelpers.getField(PlayerScreenHost.service(FileDownloader.class.getName()), "mServiceLooper");
        ShadowLooper downloader = shadowOf(worker);
        downloader.pause();
        cache.downloadFile(TRACK);
        // Each runStartedServices hands over the start intents pending so far, so the download
        // request arrives before the cancel.
        PlayerScreenHost.runStartedServices();
        cache.cancelDownload(TRACK);
        PlayerScreenHost.runStartedServices();
        downloader.unPause();
        assertNotNull(log.await(FileDownloader.BROADCAST_PREFIX + "CANCELLED"));
        PlayerScreenHost.pump(() -> statuses(TRACK).contains("CANCELLED"));
        // DOWNLOADING never appears, which shows the cancel took the item out of the queue before
        // work began.
        assertEquals(asList("QUEUED", "CANCELLED"), statuses(TRACK));
        // A later request for the same URI downloads normally, so the cancel does not stick to the
        // URI.
        cache.downloadFile(TRACK);
        assertNotNull(log.await(PREFIX + "DOWNLOADED"));
        assertTrue(cache.isCached(TRACK));
    }

    @Test
    public void deletesACachedFile() throws Exception {
        cache.downloadFile(TRACK);
        log.await(PREFIX + "DOWNLOADED");
        File file = new File(cache.getFilePath(TRACK));
        // The DELETE action names the track by its URI, and the DELETED broadcast must carry the
        // path of the file it removed.
        start("DELETE", AudioCacheService.BROADCAST_EXTRA_FROM_URI, TRACK);
        assertEquals(file.getPath(), log.await(PREFIX + "DELETED").getStringExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH));
        assertFalse(file.exists() || cache.isCached(TRACK));
    }

    @Test
    public void savesTheOldCacheFileAndLoadsTheNewOne() throws Exception {
        // songs becomes the current cache file; the SAVED broadcast after the download shows the
        // map was written to it.
        cache.setCurrentFile("songs");
        cache.downloadFile(TRACK);
        assertEquals("songs", log.await(PREFIX + "SAVED").getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME));
        cache.setItemFlag("http://localhost:8765/a.wav", true);
        // A separate map, with capacity 4 and no eviction listener, written as the file the
        // service will switch to.
        AudioCacheMap next = new AudioCacheMap(4, null);
        next.setFlag("http://localhost:8765/b.wav", true);
        next.write(app, "next");
        // Clearing the log keeps the earlier SAVED broadcast from satisfying the await below.
        log.intents.clear();
        // Switching files saves the old map under songs and loads next, so the live cache now
        // holds only next's items.
        cache.setCurrentFile("next");
        assertEquals("next", log.await(PREFIX + "LOADED").getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME));
        assertEquals("songs", log.await(PREFIX + "SAVED").getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME));
        assertTrue(cache.isCached("http://localhost:8765/b.wav"));
        assertFalse(cache.isCached(TRACK));
        AudioCacheMap songs = AudioCacheMap.read(app, "songs");
        assertTrue(songs.isCached(TRACK) && songs.isCached("http://localhost:8765/a.wav"));
    }

    @Test
    public void savesAndLoadsOnRequest() throws Exception {
        cache.setItemFlag("http://localhost:8765/early.wav", true);
        // The test expects ERROR here, and the flag set before the switch is still kept in the
        // map.
        cache.setCurrentFile("requests");
        log.await(PREFIX + "ERROR");
        cache.setItemFlag("http://localhost:8765/a.wav", true);
        // An empty filename saves to the current file, which is requests.
        start("SAVE_CACHE", AudioCacheService.BROADCAST_EXTRA_FILENAME, "");
        log.await(PREFIX + "SAVED");
        AudioCacheMap saved = AudioCacheMap.read(app, "requests");
        assertTrue(saved.isCached("http://localhost:8765/a.wav") && saved.isCached("http://localhost:8765/early.wav"));
        // The file is changed outside the service, so LOAD_CACHE can only see b.wav by reading the
        // file again.
        saved.setFlag("http://localhost:8765/b.wav", true);
        saved.write(app, "requests");
        start("LOAD_CACHE", AudioCacheService.BROADCAST_EXTRA_FILENAME, "requests");
        log.await(PREFIX + "LOADED");
        assertTrue(cache.isCached("http://localhost:8765/a.wav") && cache.isCached("http://localhost:8765/b.wav"));
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        cache.setCurrentFile("current");
        AudioCacheMap old = new AudioCacheMap(4, null);
        old.setFlag("http://localhost:8765/old.wav", true);
        old.write(app, "old");
        // Merging adds old's items to the current map, deletes the old file, and records it in
        // preferences under notfound_old.
        cache.mergeCacheFile("old");
        assertEquals("old", log.await(PREFIX + "LOADED").getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME));
        assertTrue(cache.isCached("http://localhost:8765/old.wav"));
        // The file may still exist when LOADED arrives, so the test pumps until it is gone.
        assertTrue(PlayerScreenHost.pump(() -> !app.getFileStreamPath("old").exists()));
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
    }

    @Test
    public void recordsADownloadInTheCacheFileItWasStartedFor() throws Exception {
        cache.setCurrentFile("before");
        cache.downloadFile(TRACK);
        // The file is switched while the download runs. The result must go to before, where the
        // download started, not to after.
        cache.setCurrentFile("after");
        String path = log.await(PREFIX + "DOWNLOADED").getStringExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH);
        assertFalse(cache.isCached(TRACK));
        AudioCacheMap before = AudioCacheMap.read(app, "before");
        assertTrue(before.isCached(TRACK));
        assertEquals(path, before.getFilePath(TRACK));
        String missing = "http://localhost:8765/missing.wav";
        cache.downloadFile(missing);
        // A download that fails across a switch must still end: it is no longer pending and the
        // service is out of the foreground.
        cache.setCurrentFile("before");
        log.await(FileDownloader.BROADCAST_PREFIX + "ERROR");
        assertTrue(shadowOf(cache).isForegroundStopped() && !cache.isPending(missing));
    }

    @Test
    public void answersQueriesThroughItsBinder() throws Exception {
        String uri = "http://localhost:8765/some/track.wav";
        // Progress, flag and status are set in turn; the item keeps the last progress, 60, and the
        // status ERROR.
        cache.setProgressWithState(uri, 40, CacheItem.Status.DOWNLOADING);
        cache.setProgress(uri, 60);
        cache.setItemFlag(uri, true);
        cache.setItemStatus(uri, CacheItem.Status.ERROR);
        CacheItem item = cache.getCacheItem(uri);
        assertEquals(60, item.progress);
        assertEquals(CacheItem.Status.ERROR, item.status);
        assertTrue(cache.containsItem(uri) && cache.isCached(uri));
        // The item name is the last segment of the URI path.
        assertEquals("track.wav", cache.getItemName(uri));
        assertFalse(cache.containsItem(TRACK) || cache.isCached(TRACK));
        // An unknown URI gives an empty path, not null.
        assertEquals("", cache.getFilePath(TRACK));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "lagujudika").getPath(), cache.getCacheDirectory());
        // Only the two status calls broadcast a status change; the progress and flag updates add
        // none.
        PlayerScreenHost.pump(() -> statuses(uri).size() == 2);
        assertEquals(asList("DOWNLOADING", "ERROR"), statuses(uri));
    }

    @Test
    public void evictsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that logs each evicted URI and whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        File kept = new File(app.getFilesDir(), "kept");
        File busy = new File(app.getFilesDir(), "busy/file");
        assertTrue(busy.getParentFile().mkdirs() && busy.createNewFile() && kept.createNewFile());
        map.setPath("a", kept.getPath());
        // b points at a directory that is not empty and so cannot be deleted, which is why its
        // eviction reports false.
        map.setPath("b", busy.getParent());
        // Reading a makes it the more recent of the two, so b is evicted first.
        map.getItem("a");
        map.setPath("c", "");
        // Adding c evicts b, and adding d evicts a, keeping the map at two items.
        map.setPath("d", "");
        PlayerScreenHost.pump(() -> deleted.size() == 2);
        assertEquals(asList("b false", "a true"), deleted);
        assertFalse(kept.exists() || map.containsItem("a") || map.containsItem("b"));
    }
}
