/*
 * On creation it asks the playlist manager service to load the saved playlist, falling back to
 * expanding one from resource arrays, and binds AudioCacheService for track files. Taps go through
 * TrackLoader, whose result lands in play(), which swaps in the new MediaPlayer. Long-presses read
 * the cached file's tags on a background thread and hand them to a listener on the main thread,
 * while a delayed Runnable on the shared handler turns a slow or failed read into a toast. The
 * info fields hold what dialog 2 shows and must be set before it is created.
 */
package com.brabevik.lagujudika;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks in a grid, plays a track when it is tapped and
 * shows its info when it is long-pressed. The playlist comes from the playlist manager, and the
 * tracks' files from the bound AudioCacheService. Dialog 2 shows a track's info, dialog 3 that the
 * info is being read.
 */
public class Audioplayer_1580015772_5efa24332f extends Activity {
    /**
     * Used both to load the saved playlist and, through EXTRA_FILENAME, to save it after
     * expanding.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * Made the current cache file of AudioCacheService each time the service connects.
     */
    static final String CACHE_FILENAME = "audio_cache";
    private static final String PLAYLIST_ID = "bundled";
    /**
     * How long dialog 3 may stay up before TrackInfoFailure closes it: 10000 ms, ten seconds.
     */
    private static final long INFO_TIMEOUT_MILLISECS = 10000;

    /**
     * Set only by TrackLoadListener.onStatus; nothing in this class reads it.
     */
    String sessionId;
    /**
     * infoTitle through infoPath are filled by TrackInfoListener or UncachedTrackInfo just before
     * showDialog(2), which reads them.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoDetails;
    String infoPath;
    /**
     * True while dialog 2 is built, so it is dropped before it shows another track.
     */
    boolean infoDialogShown;

    /**
     * Null until the cache service connects and again after it disconnects, so every use checks
     * for null first.
     */
    private AudioCacheService cacheService;
    /**
     * The single player holding audio resources; released before it is replaced and in onDestroy.
     */
    private MediaPlayer player;
    /**
     * Created on the main thread, so every Runnable posted to it, including those from the info
     * thread, runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Closes dialog 3 with a toast unless the info arrives first.
     */
    private Runnable infoTimeout;
    private final TrackAdapter adapter = new TrackAdapter();

    /**
     * NOT_LOADED triggers expansion; LOADED and EXPANDED both reach the else branch and replace
     * the adapter's list with the manager's loaded tracks.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1580015772_5efa24332f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                adapter.tracks = Audioplayer_1580015772_5efa24332f_PlaylistManager.getLoadedPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            // Runs on every connect, including a reconnect after the service was lost, so the
            // cache file is always reselected.
            cacheService.setCurrentFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView tracks = new RecyclerView(this);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        tracks.setAdapter(adapter);
        setContentView(tracks);

        IntentFilter filter = new IntentFilter(Audioplayer_1580015772_5efa24332f_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1580015772_5efa24332f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1580015772_5efa24332f_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request is started, so a broadcast from a
        // fast load cannot be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1580015772_5efa24332f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        // BIND_AUTO_CREATE creates the service if needed; until onServiceConnected runs, taps and
        // long-presses find cacheService null.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Dropping every pending callback keeps a queued timeout or info Runnable from touching
        // the activity after it is destroyed.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * No playlist was saved yet, or it could not be loaded: builds it from the bundled arrays and
     * saves it for the next start.
     */
    private void expandPlaylist() {
        // The loaded playlist is first replaced by one built from only the id and the app name;
        // the EXPANDED broadcast later reads the manager's loaded playlist again.
        Audioplayer_1580015772_5efa24332f_PlaylistManager.setLoadedPlaylist(
                new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.app_name)).build());
        Intent intent = new Intent(Audioplayer_1580015772_5efa24332f_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1580015772_5efa24332f_PlaylistManager.class);
        intent.putExtra(Audioplayer_1580015772_5efa24332f_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        intent.putExtra(Audioplayer_1580015772_5efa24332f_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(Audioplayer_1580015772_5efa24332f_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(Audioplayer_1580015772_5efa24332f_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        intent.putExtra(Audioplayer_1580015772_5efa24332f_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1580015772_5efa24332f_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void playTrack(AudioItem item) {
        // Without a bound cache service a tap does nothing; the listener carries this activity and
        // the item so the result reaches play().
        if (cacheService != null) {
            new TrackLoader(this, cacheService, item.path, new TrackLoadListener(this, item)).load();
        }
    }

    /**
     * A track that could not be loaded leaves the one playing as it is.
     */
    private void play(AudioItem item, LoadResult result) {
        // result.error is read only when there is no player, so a failed load must supply it.
        if (result.player == null) {
            Toast.makeText(this, getString(R.string.unable_to_play, item.title, result.error.getMessage()),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The old player is released before the new one is stored, so at most one holds resources.
        if (player != null) {
            player.release();
        }
        player = result.player;
        player.start();
        setTitle(item.title);
    }

    /**
     * Shows dialog 3 while the tags of the track's cached file are read off the main thread; a
     * track that is not cached shows its title and path only.
     */
    private void showTrackInfo(final AudioItem item) {
        // The timeout is posted before branching, so every path below has a Runnable to cancel or
        // rerun.
        showDialog(3);
        infoTimeout = new TrackInfoFailure(this);
        handler.postDelayed(infoTimeout, INFO_TIMEOUT_MILLISECS);
        if (cacheService == null || !cacheService.isCached(item.path)) {
            // Posted rather than run directly, so the info dialog is built after this method
            // returns.
            handler.post(new UncachedTrackInfo(this, item));
            return;
        }
        final String path = cacheService.getFilePath(item.path);
        final InfoCallback callback = new TrackInfoListener(this, item);
        // Copied into a local so the thread reruns this request's timeout even if a later
        // long-press replaces infoTimeout.
        final Runnable timeout = infoTimeout;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only RuntimeException is caught; on success the callback is posted to the
                    // main thread, where it cancels the timeout.
                    final TrackInfo info = TrackInfo.read(path);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    // Removing the delayed copy and posting it at once shows the failure toast now
                    // instead of after ten seconds, and only once.
                    handler.removeCallbacks(timeout);
                    handler.post(timeout);
                }
            }
        }).start();
    }

    private void fillCacheDetails() {
        // Must run after infoPath is set, and it writes infoDetails only for a cached track, so
        // callers clear it first; a cached song.mp3 of 4096 bytes formats cached_file with
        // song.mp3 and 4096.
        if (cacheService != null && cacheService.isCached(infoPath)) {
            File file = new File(cacheService.getFilePath(infoPath));
            infoDetails = getString(R.string.cached_file, file.getName(), file.length());
        }
    }

    private void dropInfoDialog() {
        // Managed dialogs are built once per id and then reused, so dialog 2 is removed to make
        // onCreateDialog run again with the current fields; the flag skips removing one never
        // shown.
        if (infoDialogShown) {
            removeDialog(2);
            infoDialogShown = false;
        }
    }

    private void cancelInfoTimeout() {
        // Removes only the Runnable now stored in infoTimeout.
        handler.removeCallbacks(infoTimeout);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Dialog 2's title and message are taken from the info fields at creation time only.
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info, infoAlbum, infoArtist, infoGenre, infoDetails, infoPath))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        // Any other id falls back to the platform's handling.
        return super.onCreateDialog(id);
    }

    /**
     * Callback bound to one activity and one item, created per request.
     */
    static final class TrackLoadListener implements TrackLoader.ResultListener {
        final Audioplayer_1580015772_5efa24332f owner;
        final AudioItem item;

        TrackLoadListener(Audioplayer_1580015772_5efa24332f activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onResult(LoadResult result) {
            // Every result, with or without a player, goes to play(), which decides between
            // starting playback and a toast.
            owner.play(item, result);
        }

        @Override
        public final void onStatus(String sessId, int statusCode)
        {
            // Only these two status values store the session id; all others are ignored.
            if (statusCode == TrackLoader.DOWNLOADED || statusCode == TrackLoader.FROM_CACHE) {
                owner.sessionId = sessId;
            }
        }
    }

    /**
     * Fills the activity's info fields for one item and then shows dialog 2 in place of dialog 3.
     */
    static final class TrackInfoListener implements InfoCallback {
        final Audioplayer_1580015772_5efa24332f owner;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1580015772_5efa24332f activity, AudioItem audioItem)
        {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 and any earlier dialog 2 are removed before the fields change, so the new
            // dialog 2 is built from these values.
            owner.removeDialog(3);
            owner.dropInfoDialog();
            owner.infoTitle = item.title;

            // Without track info, album, artist and genre are cleared, so no values from an earlier
            // item remain.
            if (trackInfo != null)
            {
                owner.infoAlbum = trackInfo.album;
                owner.infoArtist = trackInfo.artist;
                owner.infoGenre = trackInfo.genre;
            }
            else
            {
                owner.infoAlbum = "";
                owner.infoArtist = "";
                owner.infoGenre = "";
            }

            owner.infoDetails = "";
            owner.infoPath = item.path;
            owner.fillCacheDetails();
            // The flag is set before dialog 2 is shown.
            owner.infoDialogShown = true;
            // Cancelled before showing, so TrackInfoFailure cannot toast a failure while dialog 2
            // is up.
            owner.cancelInfoTimeout();
            owner.showDialog(2);
        }
    }

    /**
     * Shows the info dialog with only the title and path. Every other field is cleared, so no values
     * from an earlier item remain.
     */
    static final class UncachedTrackInfo implements Runnable {
        final Audioplayer_1580015772_5efa24332f owner;
        final AudioItem item;

        UncachedTrackInfo(Audioplayer_1580015772_5efa24332f activity, AudioItem audioItem)
        {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            owner.dropInfoDialog();
            // Same steps as TrackInfoListener with the timeout cancelled first; fillCacheDetails
            // can still add details if the service connected or the track got cached since the
            // long-press.
            owner.cancelInfoTimeout();
            owner.infoTitle = item.title;
            owner.infoAlbum = "";
            owner.infoArtist = "";
            owner.infoGenre = "";
            owner.infoDetails = "";
            owner.infoPath = item.path;
            owner.fillCacheDetails();
            owner.infoDialogShown = true;
            owner.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and reports that track info could not be fetched.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1580015772_5efa24332f owner;

        TrackInfoFailure(Audioplayer_1580015772_5efa24332f activity)
        {
            owner = activity;
        }

        @Override
        public final void run()
        {
            // Runs after INFO_TIMEOUT_MILLISECS, or at once when the background read throws.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inner rather than static, so clicks reach the activity's playTrack and showTrackInfo; item
     * is reassigned on every bind.
     */
    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            playTrack(item);
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(item);
            // Returning true consumes the long-press, so no click and no playback follow it.
            return true;
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * Starts empty so getItemCount is 0 until a playlist broadcast replaces the whole list.
         */
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // simple_list_item_1 is a single TextView, which is why onBindViewHolder casts
            // itemView.
            return new TrackHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.item = tracks.get(position);
            ((TextView) holder.itemView).setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
