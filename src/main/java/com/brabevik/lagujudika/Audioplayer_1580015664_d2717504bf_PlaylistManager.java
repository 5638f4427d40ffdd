/*
 * Runs playlist work on a background worker queue: loading a playlist file, expanding the current
 * playlist with tracks taken from string-array resources, and saving it. onHandleIntent takes one
 * action at a time. Each step records a PlaylistStatus in a private SharedPreferences file through
 * updateStatus, so the static helpers can query progress from any component. Each step then
 * reports its result with a local broadcast. The loaded or expanded playlist is kept in a static
 * field that later EXPAND and SAVE requests work on. A CANCEL intent is caught in onStartCommand
 * on the calling thread and raises flags that the worker checks between steps.
 */
package com.brabevik.lagujudika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580015664_d2717504bf_PlaylistManager extends IntentService {
	/**
	 * The same preferences file holds the status for every instance; getPreferencesName exposes it
	 * so other components can open it too.
	 */
	private static final String PREFERENCES_NAME = "com.brabevik.lagujudika.Audioplayer_1580015664_d2717504bf.PlaylistManager";
	private static final class PrefsKeys {
		public static final String STATUS = "STATUS" ;
	}
	
	public static final class Actions {
		public static final String LOAD = "com.brabevik.lagujudika.Audioplayer_1580015664_d2717504bf.PlaylistManager.action.LOAD";
		public static final String EXPAND = "com.brabevik.lagujudika.Audioplayer_1580015664_d2717504bf.PlaylistManager.action.EXPAND";
		public static final String SAVE = "com.brabevik.lagujudika.Audioplayer_1580015664_d2717504bf.PlaylistManager.action.SAVE";
		public static final String CANCEL = "com.brabevik.lagujudika.Audioplayer_1580015664_d2717504bf.PlaylistManager.action.CANCEL";
	}

	public static final class Broadcasts {
		public static final String PLAYLIST_LOADED = "com.brabevik.lagujudika.Audioplayer_1580015664_d2717504bf.PlaylistManager.broadcast.PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = "com.brabevik.lagujudika.Audioplayer_1580015664_d2717504bf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_EXPANDED = "com.brabevik.lagujudika.Audioplayer_1580015664_d2717504bf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		public static final String PLAYLIST_SAVED = "com.brabevik.lagujudika.Audioplayer_1580015664_d2717504bf.PlaylistManager.broadcast.PLAYLIST_SAVED";
		public static final String ERROR = "com.brabevik.lagujudika.Audioplayer_1580015664_d2717504bf.PlaylistManager.broadcast.ERROR";
	}
	
	public static final class Extras {
		public static final String FILENAME = "com.brabevik.lagujudika.PlaylistManager.extra.FILENAME";
		public static final String MAX_AGE_MILLISECS = "com.brabevik.lagujudika.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String FILES_RES_ID = "com.brabevik.lagujudika.PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = "com.brabevik.lagujudika.PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = "com.brabevik.lagujudika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = "com.brabevik.lagujudika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = "com.brabevik.lagujudika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		public static final String PLAYLIST_ID = "com.brabevik.lagujudika.PlaylistManager.extra.PLAYLIST_ID";
		public static final String STATUS = "com.brabevik.lagujudika.PlaylistManager.extra.STATUS";
	}

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	// Mutable variables.
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and write these fields on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Audioplayer_1580015664_d2717504bf_PlaylistManager() {
		super("Audioplayer_1580015664_d2717504bf_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Actions.LOAD, null, context, Audioplayer_1580015664_d2717504bf_PlaylistManager.class);
		intent.putExtra(Extras.FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its age. The one-day default
		// applies only when an intent carries no MAX_AGE_MILLISECS extra at all.
		intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null when the load was cancelled, failed, the file was
	 * missing or too old. The reason is left in the status for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistFile();
		if (loader == null)
			return playlist;
		
		try {
			// The clock is read before loading, so age is measured from the start of the request
			// and not from when the read finished.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				// Cancelled or failed: leave the status unchanged.
			}
			else {
				long age = now - loader.timestamp;

				// Example with the one-day limit of 86,400,000 ms: a file stamped 25 hours earlier
				// has an age of 90,000,000 and is marked STALE. A timestamp later than now gives a
				// negative age, which is stale unless the limit is 0 or less.
				if (maxAgeInMilliseconds <= 0
						|| (age >= 0 && age <= maxAgeInMilliseconds)) {
					playlist = loader.toPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					updateStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, falling back to UNKNOWN when none was stored. Enum valueOf
	 * throws IllegalArgumentException for a stored string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PrefsKeys.STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(PrefsKeys.STATUS, PlaylistStatus.UNKNOWN.name())
			);
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty or null filename ends with ERROR_SAVING and an error
		// broadcast, and no file is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);

		this.loader = new Playlist.PlaylistFile(playlist);

		if (loader == null)
			return;
		
		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the in-memory copy and the stored copy in step. commit writes synchronously, so a
	 * readStatus call made right after sees the new value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PrefsKeys.STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Broadcasts.PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The key parameter is always PrefsKeys.STATUS in this class.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				Audioplayer_1580015664_d2717504bf_PlaylistManager.PREFERENCES_NAME, 
				Context.MODE_PRIVATE
		);
		
		if (prefs == null)
			return;
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		
		editor.putString(key, status.name());
		editor.commit();
	}
	
	/**
	 * Carries the current status name, so it must be called after updateStatus for receivers to
	 * learn which step failed and how.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Broadcasts.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.STATUS, status.name());
		if (filename != null)
			intent.putExtra(Extras.FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(Extras.PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	public static String getPreferencesName() {
		return PREFERENCES_NAME;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading too, so callers treat both as the playlist still being built.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent reaches onHandleIntent, because every broadcast method
		// depends on it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save under way is not interrupted, so a half-written file is not marked cancelled.
		// Otherwise a pending or running load is flagged CANCELLED and a running expansion is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Actions.LOAD.equals(action)) {
				// Status is set before the filename is checked, so it shows LOADING from the start
				// of the request until it ends in a final state.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Extras.FILENAME);
				final long maxAgeInMilliseconds = intent.getLongExtra(
						Extras.MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLISECS
				);

				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
				// Any cancel flag wins over the result: a playlist loaded just before a cancel is
				// dropped and reported as CANCELLED_LOADING.
				if (cancelled 
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				}
				else {
					// Also reached when the load failed without a cancel. The broadcast then
					// carries the status left by loadPlaylist, for example STALE, NOT_FOUND or
					// LOADING.
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (Actions.EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist last stored by a load or an earlier expansion.
				// With none stored it ends with ERROR_EXPANDING.
				Playlist current = getCurrentPlaylist();
				if (current == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = current.playlistId;
				
				// Each id must name an existing string-array resource, since all four are passed
				// to getStringArray.
				int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						Extras.DESCRIPTIONS_RES_ID, 0
				);
				int trackTypesResId = intent.getIntExtra(
						Extras.TRACK_TYPES_RES_ID, 0
				);
				String filename = intent.getStringExtra(Extras.FILENAME);
				// A missing filename still passes this test, because "".equals(null) is false. The
				// later savePlaylist call then rejects it with ERROR_SAVING.
				boolean saveAfterExpansion = 
						intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false)
						&& !"".equals(filename);
				
				Playlist playlist = null;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(
								current.playlistId, 
								current.name
						);
						
						if (expander != null) {
							String[] trackFiles = resources.getStringArray(filesResId);
							String[] trackTitles = resources.getStringArray(titlesResId);
							String[] trackDescriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// These values are taken from the current playlist so the expanded
							// playlist keeps the same settings and extras alongside the new
							// tracks.
							expander.metadata = current.metadata;
							expander.properties = current.properties;
							expander.settings = current.settings;
							expander.extras = current.extras;
							playlist = expander.addTracks(
									trackFiles, 
									trackTitles, 
									trackDescriptions, 
									trackTypes
							).build();
						}
					}
				}
				
				// Checked after build because a CANCEL received while tracks were being added
				// reaches the builder through expander.cancel.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					updateStatus(PlaylistStatus.EXPANDED);

					// The audio service is told before the broadcast, and
					// broadcastPlaylistExpanded replaces the static playlist before receivers are
					// notified.
					AudioService.onPlaylistExpanded(playlist);
					
					broadcastPlaylistExpanded(playlist);
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// Saving runs only after a successful expansion, so the saved file holds the
				// expanded playlist.
				if (saveAfterExpansion) {
					savePlaylist(playlist, filename);
				}
			}
			else if (Actions.SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(Extras.FILENAME);

				// Saves whatever the static playlist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (Actions.CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so cancellation takes effect while the worker is still
		// busy with an earlier intent. The intent is still passed to super, so it is queued and
		// later reaches onHandleIntent, which does nothing for it.
		if (intent != null
				&& Audioplayer_1580015664_d2717504bf_PlaylistManager.Actions.CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.STATUS, status.name());
		intent.putExtra(Extras.FILENAME, filename);
		
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(Broadcasts.PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The playlist is stored before sending, so a receiver that calls getCurrentPlaylist in
		// response sees the newly loaded one.
		Audioplayer_1580015664_d2717504bf_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(Extras.FILENAME, filename);
		intent.putExtra(Extras.PLAYLIST_ID, playlist.playlistId);
		
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(Broadcasts.PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		Audioplayer_1580015664_d2717504bf_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(Extras.PLAYLIST_ID, playlist.playlistId);
		
		broadcaster.sendBroadcast(intent);
	}
}
