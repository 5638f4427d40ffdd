/*
 * Runs every test twice, once per playlist manager, by starting each job with an explicit service
 * intent and waiting for the broadcast that ends it. The parameter rows give each manager's name
 * with the static setter and getter of its current playlist. The name builds that manager's action
 * and broadcast strings, while the extra keys under EXTRA are shared by both. setUp listens for
 * the five ending broadcasts and installs an empty playlist with id bundled and name Songs, which
 * expand and save then work on.
 */
package com.brabevik.lagujudika;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each job of both playlist managers, started by intents as Android starts them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys carry no manager name, unlike actions and broadcasts, so both managers read the
     * same keys.
     */
    private static final String EXTRA = "com.brabevik.lagujudika.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The casts give each method reference the target type it needs inside an Object[]; each
        // row's order matches the constructor's parameters.
        return asList(new Object[] {"Audioplayer_1580015772_5efa24332f",
                (Consumer<Playlist>) Audioplayer_1580015772_5efa24332f_PlaylistManager::setLoadedPlaylist,
                (Supplier<Playlist>) Audioplayer_1580015772_5efa24332f_PlaylistManager::getLoadedPlaylist},
            new Object[] {"Audioplayer_1580015664_d2717504bf",
                (Consumer<Playlist>) Audioplayer_1580015664_d2717504bf_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audioplayer_1580015664_d2717504bf_PlaylistManager::getCurrentPlaylist});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String name;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> playlist;
    private BroadcastLog log;

    public PlaylistManagersTest(String name, Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist) {
        this.name = name;
        this.setPlaylist = setPlaylist;
        this.playlist = playlist;
    }

    @Before
    public void setUp() {
        PlayerScreenHost.reset();
        log = new BroadcastLog(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"),
                broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED"), broadcast("ERROR"));
        setPlaylist.accept(new Playlist.PlaylistBuilder("bundled", "Songs").build());
    }

    private String broadcast(String what) {
        return "com.brabevik.lagujudika." + name + ".PlaylistManager.broadcast." + what;
    }

    private Intent request(String action, String filename) {
        // setClassName makes the intent explicit to the manager class built from name; filename
        // may be null, as the CANCEL request sends it.
        return new Intent("com.brabevik.lagujudika." + name + ".PlaylistManager.action." + action)
                .setClassName(app, "com.brabevik.lagujudika." + name + "_PlaylistManager")
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename, boolean save) {
        // The four array ids name the resources the tracks are built from; with
        // SAVE_AFTER_EXPANDING true a PLAYLIST_SAVED broadcast follows, and with false no file is
        // written.
        return request("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /**
     * Starts the request and returns the status that the broadcast ending it carries.
     */
    private String statusOf(Intent request, String ending) throws InterruptedException {
        app.startService(request);
        return log.await(broadcast(ending)).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandsFromTheArraysSavesAndLoadsThePlaylist() throws Exception {
        Playlist.PlaylistBuilder base = new Playlist.PlaylistBuilder("bundled", "Songs");
        base.metadata = "metadata";
        base.extras = "extras";
        // Metadata and extras are set so the save-and-load round trip can be checked to keep them.
        setPlaylist.accept(base.build());
        app.startService(expand("songs.json", true));
        assertEquals("bundled", log.await(broadcast("PLAYLIST_EXPANDED")).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // After expanding, the manager's playlist is the very object held in AudioService's static
        // playlist field, which is read by name through reflection.
        assertSame(playlist.get(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertEquals("songs.json", log.await(broadcast("PLAYLIST_SAVED")).getStringExtra(EXTRA + "FILENAME"));
        // Clearing the playlist makes the load below show that the data came back from songs.json
        // and not from memory.
        setPlaylist.accept(null);
        app.startService(request("LOAD", "songs.json"));
        assertEquals("bundled", log.await(broadcast("PLAYLIST_LOADED")).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = playlist.get();
        List<String> titles = new ArrayList<>();
        for (AudioItem track : loaded.tracks) {
            titles.add(track.title);
        }
        assertEquals(asList(app.getResources().getStringArray(R.array.track_titles)), titles);
        // The first file entry resolves to a URL on the track server's port.
        assertEquals("http://localhost:8765/morning.wav", loaded.tracks.get(0).path);
        assertEquals(asList("Songs", "metadata", "extras"), asList(loaded.name, loaded.metadata, loaded.extras));
    }

    @Test
    public void tellsWhyALoadGaveNoPlaylist() throws Exception {
        assertEquals("NOT_FOUND", statusOf(request("LOAD", "missing.json"), "PLAYLIST_NOT_LOADED"));
        // An empty filename ends in the ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", statusOf(request("LOAD", ""), "ERROR"));
        // Mode 0 is MODE_PRIVATE, which replaces any earlier broken.json.
        try (OutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // A file that exists but does not parse as a playlist reports LOADING.
        assertEquals("LOADING", statusOf(request("LOAD", "broken.json"), "PLAYLIST_NOT_LOADED"));
        // Saves the empty playlist from setUp; sleeping 20 ms makes the file older than the 10 ms
        // MAX_AGE_MILLISECS limit, so the load reports STALE.
        new Playlist.PlaylistFile(playlist.get()).save(app, "old.json");
        Thread.sleep(20);
        assertEquals("STALE", statusOf(request("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L),
                "PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void savesOnRequestAndFailsWithoutAPlaylist() throws Exception {
        app.startService(expand("unsaved.json", false));
        log.await(broadcast("PLAYLIST_EXPANDED"));
        app.startService(request("SAVE", "saved.json"));
        assertEquals("saved.json", log.await(broadcast("PLAYLIST_SAVED")).getStringExtra(EXTRA + "FILENAME"));
        // The expand had already finished when EXPANDED arrived, yet it wrote no unsaved.json,
        // because its save flag was false.
        assertFalse(app.getFileStreamPath("unsaved.json").exists());
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(app, "saved.json");
        // Three tracks, one for each entry of the arrays that expand read.
        assertEquals(3, saved.toPlaylist(app).tracks.size());
        // With no current playlist, both expand and save end in the ERROR broadcast.
        setPlaylist.accept(null);
        assertEquals("ERROR_EXPANDING", statusOf(expand("x.json", true), "ERROR"));
        assertEquals("ERROR_SAVING", statusOf(request("SAVE", "x.json"), "ERROR"));
    }

    @Test
    public void cancelStopsTheLoadThatFollowsIt() throws Exception {
        new Playlist.PlaylistFile(playlist.get()).save(app, "songs.json");
        // CANCEL is sent before the load starts and still makes that load end as
        // CANCELLED_LOADING, so the cancel carries over to the next load.
        app.startService(request("CANCEL", null));
        assertEquals("CANCELLED_LOADING", statusOf(request("LOAD", "songs.json"), "ERROR"));
    }
}
