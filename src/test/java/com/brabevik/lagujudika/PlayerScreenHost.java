/*
 * Drives the app's player screen under Robolectric, with one static table of service instances
 * shared by every call. open binds the screen's cache service to the instance in that table, and
 * tells ShadowMediaPlayer the length of each cached WAV file. tap and longPress clear the field
 * they wait on, press a track view, and pump until that field is set or a new toast appears. pump
 * is the only thing that moves work on: it feeds started intents to services through
 * runStartedServices and runs main-looper tasks one at a time. reset clears the shared state
 * between tests.
 */
package com.brabevik.lagujudika;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.TrackServer;

/**
 * The start of the player screen, with Robolectric as the device. It starts the track server from
 * stubs/, opens the screen and prints the tracks it lists, then performs the actions named in the
 * system property "actions" and prints what follows each: "tap N" and "long N" tap or long-press
 * track N (from 1), "reopen" closes the screen and opens it again. As the device it runs the
 * services that the app starts or binds, and gives the media player and the metadata retriever
 * what they would read off a WAV file: its length, and the album, artist and genre of its INFO list.
 * mvn -B -q test -Dtest=PlayerScreenHost -Dactions="tap 1,long 1"
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenHost {
    /**
     * One service per class name for the whole process, kept until reset, so starts and binds
     * reach the same instance.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * Counts up across all starts, giving each onStartCommand call a distinct start id.
     */
    private static int startId;

    @Test
    public void start() throws Exception {
        TrackServer server = TrackServer.start(TrackServer.PORT, new File("stubs/tracks"));
        try {
            ActivityController<Audioplayer_1580015772_5efa24332f> screen = open();
            for (String action : System.getProperty("actions", "").split(",")) {
                String[] words = action.trim().split(" ");
                // reopen needs no track number and prints the track list again through open.
                if (words[0].equals("reopen")) {
                    screen.pause().stop().destroy();
                    screen = open();
                    continue;
                }
                Audioplayer_1580015772_5efa24332f activity = screen.get();
                // Actions count tracks from 1 and views from 0, so "tap 3" uses view 2.
                int track = Integer.parseInt(words[1]) - 1;
                // Counting toasts first lets the check below print only a toast shown by this
                // action.
                int toasts = ShadowToast.shownToastCount();
                // The track is found by child index, so only tracks whose views are laid out can
                // be reached.
                System.out.println("> " + action.trim() + " (" + ((TextView) trackViews(activity).getChildAt(track)).getText() + ")");
                if (words[0].equals("tap")) {
                    tap(activity, track);
                    if (activity.sessionId != null) {
                        System.out.println("Playing " + activity.getTitle() + ", audio session " + activity.sessionId);
                    }
                } else {
                    longPress(activity, track);
                    if (activity.infoTitle != null) {
                        ShadowAlertDialog info = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
                        System.out.println("Dialog \"" + info.getTitle() + "\":\n" + info.getMessage());
                    }
                }
                if (ShadowToast.shownToastCount() > toasts) {
                    System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Taps the track and runs the app until it plays or a toast says why not.
     */
    static void tap(Audioplayer_1580015772_5efa24332f activity, int track) throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        // Cleared first, so a session from an earlier track cannot end the wait at once.
        activity.sessionId = null;
        trackViews(activity).findViewHolderForAdapterPosition(track).itemView.performClick();
        // Loading may need a download first, so the wait runs services and the looper instead of
        // sleeping for a fixed time.
        pump(() -> activity.sessionId != null || ShadowToast.shownToastCount() > toasts);
    }

    /**
     * Long-presses the track and runs the app until its info is filled in or a toast says why not.
     */
    static void longPress(Audioplayer_1580015772_5efa24332f activity, int track) throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        activity.infoTitle = null;
        // Tags are registered before the press, so the retriever knows files downloaded since the
        // last call.
        describeCachedFiles();
        trackViews(activity).findViewHolderForAdapterPosition(track).itemView.performLongClick();
        pump(() -> activity.infoTitle != null || ShadowToast.shownToastCount() > toasts);
    }

    static RecyclerView trackViews(Audioplayer_1580015772_5efa24332f activity) {
        // The track grid is the first child of the content view.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Opens the screen as the launcher would, waits for its tracks and prints them.
     */
    static ActivityController<Audioplayer_1580015772_5efa24332f> open() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        // Binding the component to the hosted service's binder makes the screen's bindService
        // return the same service that runStartedServices feeds.
        shadowOf(app).setComponentNameAndServiceForBindService(cache, service(cache.getClassName()).onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (File file : cachedFiles()) {
                Map<String, byte[]> chunks = chunks(file);
                if (DataSource.toDataSource(file.getPath()).equals(source)) {
                    if (chunks == null) {
                        throw new IllegalArgumentException(file.getName() + " is not audio");
                    }
                    // The byte rate sits at offset 8 of the fmt chunk, as in the WAV format.
                    int bytesPerSecond = ByteBuffer.wrap(chunks.get("fmt ")).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
                    // The length in milliseconds is the data bytes times 1000, divided by the byte
                    // rate, computed in long so it cannot overflow int. For example, 88200 bytes
                    // at 44100 bytes per second gives 2000.
                    return new ShadowMediaPlayer.MediaInfo((int) (chunks.get("data").length * 1000L / bytesPerSecond), 0);
                }
            }
            // Returning null leaves other sources unknown to the shadow player.
            return null;
        });
        ActivityController<Audioplayer_1580015772_5efa24332f> screen =
                Robolectric.buildActivity(Audioplayer_1580015772_5efa24332f.class).setup();
        RecyclerView tracks = trackViews(screen.get());
        // Waits until the adapter has laid out at least one track view.
        pump(() -> tracks.getChildCount() > 0);
        // Prints the title, the grid's column count and the playlist manager's stored status.
        System.out.println(screen.get().getTitle() + ", " + ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount()
                + " columns, playlist " + Audioplayer_1580015772_5efa24332f_PlaylistManager.getStatus(app) + ":");
        for (int i = 0; i < tracks.getChildCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + ((TextView) tracks.getChildAt(i)).getText());
        }
        return screen;
    }

    /**
     * Runs the app's services and its main looper, a task at a time, until done holds, for at most
     * 20 seconds. The looper's clock stands still, so delayed tasks wait.
     */
    static boolean pump(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // done is checked before any work, so a condition that already holds returns at once.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Intents started by the last task are delivered before the next task runs.
            runStartedServices();
            if (main.isIdle()) {
                // An idle looper means any remaining work is on other threads; the short sleep
                // gives that work time to advance.
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
        }
        return true;
    }

    /**
     * Hands each intent that the app started to its service, one instance a class, as Android does.
     * Robolectric records the screen's bindService among them, which starts nothing on Android.
     */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            // The bare AudioCacheService intent is the screen's bind request and is skipped;
            // action intents to the same service still get through.
            if (!intent.filterEquals(new Intent(app, AudioCacheService.class))) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    static Service service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                // create() runs onCreate only once, when the class is first asked for.
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                // A class name that cannot be found surfaces as an unchecked error that ends the
                // test.
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Ends what the app's process kept from an earlier test, whose application is gone: its
     * services, the broadcast manager they registered with and the cache maps of AudioCacheService.
     */
    static void reset() {
        // onDestroy runs on every instance before the table is emptied, so the next service call
        // builds new ones.
        services.values().forEach(Service::onDestroy);
        services.clear();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // what they started as they ended goes nowhere
        }
        // Nulling the broadcast manager's singleton makes the next getInstance build one for the
        // current application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // cacheMaps is a static field of AudioCacheService, so without this it would outlive the
        // test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    private static File[] cachedFiles() {
        File[] files = new File(AudioCacheMap.EMPTY.getDirectory()).listFiles();
        // listFiles gives null when the directory does not exist yet, before any download.
        return files != null ? files : new File[0];
    }

    /**
     * Gives the metadata retriever the tags of each cached WAV file, and an error for any other.
     */
    static void describeCachedFiles() {
        for (File file : cachedFiles()) {
            Map<String, byte[]> chunks = chunks(file);
            if (chunks == null) {
                // A non-WAV file makes the retriever throw, and TrackInfo.read passes that on as a
                // RuntimeException.
                ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()),
                        new IllegalArgumentException(file.getName() + " is not audio"));
                continue;
            }
            // Pairs each INFO chunk id with the retriever key it fills.
            String[][] tags = {{"IPRD", "" + MediaMetadataRetriever.METADATA_KEY_ALBUM},
                    {"IART", "" + MediaMetadataRetriever.METADATA_KEY_ARTIST}, {"IGNR", "" + MediaMetadataRetriever.METADATA_KEY_GENRE}};
            for (String[] tag : tags) {
                if (chunks.containsKey(tag[0])) {
                    ShadowMediaMetadataRetriever.addMetadata(file.getPath(), Integer.parseInt(tag[1]),
                            new String(chunks.get(tag[0]), StandardCharsets.UTF_8).replace("\0", ""));
                }
            }
        }
    }

    /**
     * The chunks of a RIFF WAVE file by id, those of its INFO list among them; null for any other file.
     */
    private static Map<String, byte[]> chunks(File file) {
        ByteBuffer data;
        try {
            // A file that cannot be read counts as not WAV.
            data = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        } catch (IOException e) {
            return null;
        }
        // Fewer than 12 bytes, or a header that fails either check, means no chunks.
        if (data.limit() < 12 || data.getInt(0) != 0x46464952 || data.getInt(8) != 0x45564157) {
            return null;
        }
        Map<String, byte[]> chunks = new HashMap<>();
        for (int at = 12; at + 8 <= data.limit(); ) {
            String id = new String(data.array(), at, 4, StandardCharsets.US_ASCII);
            // Each chunk starts with a 4-byte id and a 4-byte little-endian size. The size is
            // capped at the bytes left, so a truncated file gives a shorter last chunk instead of
            // an exception.
            int size = Math.min(data.getInt(at + 4), data.limit() - at - 8);
            boolean info = id.equals("LIST") && size >= 4 && data.getInt(at + 8) == 0x4f464e49;
            // The LIST chunk is stored as well, and for a repeated id only the last chunk is kept.
            chunks.put(id, java.util.Arrays.copyOfRange(data.array(), at + 8, at + 8 + size));
            // For an INFO list, only its 12-byte header is skipped, so its subchunks are walked
            // and stored like top-level ones. Any other chunk skips its body, plus one pad byte
            // when the size is odd: a chunk of size 101 at 36 moves the walk to 146.
            at = info ? at + 12 : at + 8 + size + (size & 1);
        }
        return chunks;
    }
}
