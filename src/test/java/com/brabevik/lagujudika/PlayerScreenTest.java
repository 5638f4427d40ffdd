/*
 * Drives the player activity Audioplayer_1580015772_5efa24332f under Robolectric against a real
 * HTTP track server on the loopback address. Each test starts from PlayerScreenHost.reset() and a
 * fresh TrackServer serving stubs/tracks, then opens the screen through PlayerScreenHost. It then
 * taps or long-presses rows of the track RecyclerView and checks the views, the private media
 * player, broadcasts, dialogs and toasts. The helpers shown and columns read the list's laid-out
 * rows and its grid span. The server must be stopped after every test, because the next setUp
 * binds the same fixed port again.
 */
package com.brabevik.lagujudika;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.TrackServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TrackServer server;

    @Before
    public void setUp() throws IOException {
        PlayerScreenHost.reset();
        // The folder path is relative to the working directory, so the tests must run from the
        // directory that holds stubs/tracks; PORT matches the localhost:8765 URLs these tests
        // expect.
        server = TrackServer.start(TrackServer.PORT, new File("stubs/tracks"));
    }

    @After
    public void tearDown() {
        // Frees the fixed port; without this, the next setUp's start fails because the port is
        // still bound.
        server.stop();
    }

    /**
     * Collects the text of the rows the RecyclerView has laid out as child views. That can be
     * fewer than the adapter's items, so comparing it with the full title list assumes every track
     * fits on screen. Every row view must be a TextView or the cast throws.
     */
    private static List<String> shown(Audioplayer_1580015772_5efa24332f activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView tracks = PlayerScreenHost.trackViews(activity);
        for (int i = 0; i < tracks.getChildCount(); i++) {
            titles.add(((TextView) tracks.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Gives the number of grid columns; throws ClassCastException if the list does not use a
     * GridLayoutManager.
     */
    private static int columns(Audioplayer_1580015772_5efa24332f activity) {
        return ((GridLayoutManager) PlayerScreenHost.trackViews(activity).getLayoutManager()).getSpanCount();
    }

    @Test
    public void listsTheBundledPlaylistThenTheSavedOne() throws Exception {
        List<String> titles = asList(app.getResources().getStringArray(R.array.track_titles));
        ActivityController<Audioplayer_1580015772_5efa24332f> screen = PlayerScreenHost.open();
        assertEquals(titles, shown(screen.get()));
        assertEquals(2, columns(screen.get()));
        // After the first open the manager's stored status is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1580015772_5efa24332f_PlaylistManager.getStatus(app));
        // Walks the activity through pause, stop and destroy in Android's order before reopening;
        // the second open shows the same titles, while the status now reads FRESH instead of
        // SAVED.
        screen.pause().stop().destroy();
        screen = PlayerScreenHost.open();
        assertEquals(titles, shown(screen.get()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1580015772_5efa24332f_PlaylistManager.getStatus(app));
    }

    /**
     * The w800dp-h480dp qualifier gives an 800 dp wide screen, where the grid has 5 columns
     * against 2 at the default size checked in the first test.
     */
    @Test
    @Config(qualifiers = "w800dp-h480dp")
    public void addsColumnsOnAWiderScreen() throws Exception {
        Audioplayer_1580015772_5efa24332f activity = PlayerScreenHost.open().get();
        assertEquals(5, columns(activity));
        RecyclerView tracks = PlayerScreenHost.trackViews(activity);
        // Detaching the list and attaching it again must keep the span count at 5, so the column
        // count is not lost on reattach.
        ViewGroup content = (ViewGroup) tracks.getParent();
        content.removeView(tracks);
        content.addView(tracks);
        assertEquals(5, columns(activity));
    }

    @Test
    public void tapDownloadsAndPlaysATrackThenPlaysItFromTheCache() throws Exception {
        Audioplayer_1580015772_5efa24332f activity = PlayerScreenHost.open().get();
        // Records AudioCacheService status-change broadcasts: the first tap must send one, and the
        // repeated tap none.
        BroadcastLog queued = new BroadcastLog(AudioCacheService.BROADCAST_CATEGORY_STATUS_CHANGE);
        PlayerScreenHost.tap(activity, 0);
        // The player is read from the private field by its name, so renaming that field breaks
        // this test only at run time.
        MediaPlayer first = ReflectionHelpers.getField(activity, "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
        assertEquals("Morning Tone", activity.getTitle());
        assertNotNull(queued.find(AudioCacheService.BROADCAST_CATEGORY_STATUS_CHANGE));
        queued.intents.clear();
        PlayerScreenHost.tap(activity, 0);
        MediaPlayer second = ReflectionHelpers.getField(activity, "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(second).getState());
        // The second tap makes a new player, and the first must have reached END, the state
        // ShadowMediaPlayer enters after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(queued.intents.isEmpty());
    }

    @Test
    public void trackLoaderTellsWhereTheFileCameFromOrThatItFailed() throws Exception {
        // Calls onBind directly on the service instance and unwraps the binder; the cast is
        // unchecked because the binder's generic type is erased.
        @SuppressWarnings("unchecked")
        AudioCacheApi cache = ((LocalBinder<AudioCacheService>) PlayerScreenHost.service(AudioCacheService.class.getName()).onBind(null)).getService();
        PlayerScreenHost.open();
        List<String> heard = new ArrayList<>();
        // Each load adds two entries: first the status code, then either "player" or the simple
        // class name of the error. A result with neither a player nor an error would throw here.
        TrackLoader.ResultListener listener = new TrackLoader.ResultListener() {
            @Override
            public void onResult(LoadResult result) {
                heard.add(result.player != null ? "player" : result.error.getClass().getSimpleName());
            }

            @Override
            public void onStatus(String sessId, int statusCode) {
                heard.add(String.valueOf(statusCode));
            }
        };
        for (String track : asList("morning.wav", "morning.wav", "missing.wav", "damaged.wav")) {
            // before is a new local on every pass, so the lambda can capture it; pump is given the
            // condition that this load has added both of its entries.
            int before = heard.size();
            new TrackLoader(app, cache, "http://localhost:8765/" + track, listener).load();
            PlayerScreenHost.pump(() -> heard.size() == before + 2);
        }
        // Traced: the first morning.wav reports -3 then a player, and the repeat of the same URL
        // reports -1 then a player, so the code differs on the repeat. missing.wav gives -2 with
        // an IOException, and damaged.wav gives -2 with an IllegalArgumentException.
        assertEquals(asList("-3", "player", "-1", "player", "-2", "IOException", "-2", "IllegalArgumentException"), heard);
    }

    @Test
    public void longPressShowsTheTrackInfoOrTellsWhyNot() throws Exception {
        Audioplayer_1580015772_5efa24332f activity = PlayerScreenHost.open().get();
        // Item 0 is tapped before its long press, so its file is fetched; item 1 is long-pressed
        // without a tap and gets only a title and a path.
        PlayerScreenHost.tap(activity, 0);
        PlayerScreenHost.longPress(activity, 0);
        assertEquals(asList("Morning Tone", "Test Tones", "Track Server", "Ambient", "http://localhost:8765/morning.wav"),
                asList(activity.infoTitle, activity.infoAlbum, activity.infoArtist, activity.infoGenre, activity.infoPath));
        // 8136 is the byte length of morning.wav as served from stubs/tracks, so replacing that
        // file changes this check; only the end of the details is compared.
        assertTrue(activity.infoDetails.endsWith("_morning.wav, 8136 bytes"));
        assertTrue(activity.infoDialogShown && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Album: Test Tones\n"));
        PlayerScreenHost.longPress(activity, 1);
        assertEquals(asList("Evening Tone", "", "", "", "http://localhost:8765/evening.wav"),
                asList(activity.infoTitle, activity.infoAlbum, activity.infoArtist, activity.infoGenre, activity.infoPath));
        assertEquals("", activity.infoDetails);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("evening.wav"));
        // Item 2 is tapped and long-pressed, yet its info title stays null and a toast reports the
        // failure.
        PlayerScreenHost.tap(activity, 2);
        PlayerScreenHost.longPress(activity, 2);
        assertNull(activity.infoTitle);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        // Advancing the main looper by 20 seconds must show no further toast, so nothing scheduled
        // after the failure repeats it.
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
