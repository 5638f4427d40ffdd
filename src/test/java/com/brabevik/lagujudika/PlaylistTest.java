/*
 * Checks two pieces of state directly, without starting services. The first test shows that
 * cancelling a Playlist.PlaylistBuilder or a Playlist.PlaylistFile sticks through later calls. The
 * second shows that both managers' status helpers read the STATUS string kept in their shared
 * preferences.
 */
package com.brabevik.lagujudika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aCancelledBuildOrLoadStopsAndStaysCancelled() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("bundled", "Songs");
        builder.cancel();
        // Tracks added after cancel() are dropped, so build() gives a playlist with no tracks.
        Playlist built = builder.addTracks(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {""}).build();
        assertTrue(builder.isCancelled() && built.tracks.isEmpty());
        new Playlist.PlaylistFile(built).save(app, "songs.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // The state is set before load, and load does not clear it: the file still reports
        // cancelled, and toPlaylist gives null.
        file.state = Playlist.PlaylistFile.FileState.CANCELLED;
        file.load(app, "songs.json");
        assertTrue(file.isCancelled());
        assertNull(file.toPlaylist(app));
    }

    @Test
    public void theManagersStatusHelpersReadTheStoredStatus() {
        // With nothing stored yet, both managers report UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1580015772_5efa24332f_PlaylistManager.getStatus(app));
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1580015664_d2717504bf_PlaylistManager.readStatus(app));
        for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.EXPANDING, PlaylistStatus.LOADING,
                PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
            // The first manager's preferences name is written out in full, while the second's
            // comes from getPreferencesName(); each must match the name its helpers read.
            for (String preferences : new String[] {"com.brabevik.lagujudika.Audioplayer_1580015772_5efa24332f.PlaylistManager",
                    Audioplayer_1580015664_d2717504bf_PlaylistManager.getPreferencesName()}) {
                // The status is stored as the enum constant's name, and commit() writes
                // synchronously, so the reads below see it at once.
                app.getSharedPreferences(preferences, 0).edit().putString("STATUS", status.name()).commit();
            }
            boolean expanding = status == PlaylistStatus.EXPANDING;
            assertEquals(status, Audioplayer_1580015772_5efa24332f_PlaylistManager.getStatus(app));
            assertEquals(expanding, Audioplayer_1580015772_5efa24332f_PlaylistManager.isExpanding(app));
            assertEquals(expanding || status == PlaylistStatus.LOADING,
                    Audioplayer_1580015772_5efa24332f_PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(expanding || status == PlaylistStatus.SAVING,
                    Audioplayer_1580015772_5efa24332f_PlaylistManager.isSavingOrExpanding(app));
            assertEquals(status, Audioplayer_1580015664_d2717504bf_PlaylistManager.readStatus(app));
            assertEquals(expanding, Audioplayer_1580015664_d2717504bf_PlaylistManager.isExpanding(app));
            // On the second manager, isLoading also counts EXPANDING, just as isLoadingOrExpanding
            // does on the first; SAVING, for example, gives false here but true from
            // isSavingOrExpanding.
            assertEquals(expanding || status == PlaylistStatus.LOADING,
                    Audioplayer_1580015664_d2717504bf_PlaylistManager.isLoading(app));
            assertEquals(expanding || status == PlaylistStatus.SAVING,
                    Audioplayer_1580015664_d2717504bf_PlaylistManager.isSavingOrExpanding(app));
        }
    }
}
