/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome by broadcast. Every status change is written both to the volatile
 * field and to SharedPreferences, so the static helpers can read progress from any component
 * without a service instance. The static currentPlaylist carries results between requests: a
 * successful load or expansion replaces it, and expand and save read it, so one of those (or
 * setCurrentPlaylist) must run first. Cancel requests come through onStartCommand on the main
 * thread and mark the running loader or expander while onHandleIntent is still working.
 */
package com.ixsalin.sholawat.swan.puanissa;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270694_PlaylistManager extends IntentService {
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio270694_PlaylistManager() {
		super("Audio270694_PlaylistManager");
	}

	
	/**
	 * Shared by every instance of the service; it is replaced only after a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	static private Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static public final String 
		PREFS_SETTINGS = "com.ixsalin.sholawat.swan.puanissa.Audio270694.PlaylistManager",
		PREF_STATUS = "STATUS",
		ACTION_LOAD = "com.ixsalin.sholawat.swan.puanissa.Audio270694.PlaylistManager.action.LOAD",
		ACTION_SAVE = "com.ixsalin.sholawat.swan.puanissa.Audio270694.PlaylistManager.action.SAVE",
		ACTION_EXPAND = "com.ixsalin.sholawat.swan.puanissa.Audio270694.PlaylistManager.action.EXPAND",
		ACTION_CANCEL = "com.ixsalin.sholawat.swan.puanissa.Audio270694.PlaylistManager.action.CANCEL",
		BROADCAST_PLAYLIST_LOADED = "com.ixsalin.sholawat.swan.puanissa.Audio270694.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = "com.ixsalin.sholawat.swan.puanissa.Audio270694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED = "com.ixsalin.sholawat.swan.puanissa.Audio270694.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED = "com.ixsalin.sholawat.swan.puanissa.Audio270694.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_ERROR = "com.ixsalin.sholawat.swan.puanissa.Audio270694.PlaylistManager.broadcast.ERROR",
		EXTRA_FILENAME = "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS = "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.STATUS",
		EXTRA_FILES_RES_ID = "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_MAX_AGE_MILLISECS = "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.MAX_AGE_MILLISECS", 
		EXTRA_SAVE_AFTER_EXPANDING = "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * setStatus only ever stores enum names, so valueOf maps the stored string back; with no
	 * stored value the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_SETTINGS, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	/**
	 * Each helper rereads the preference, so it sees status written by the worker thread as soon
	 * as setStatus commits it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The same field holds the loader for both loads and saves, which is why onDestroy checks the
	 * status before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by ACTION_CANCEL and never cleared, so each later load or expansion handled by this
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Kept in a field so onDestroy and onStartCommand can cancel it from another thread. Returns
	 * null on stale, missing, unreadable, failed or cancelled files. A failure that throws nothing
	 * sets ERROR_LOADING; a cancel leaves the status to the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgePermittedMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the default maximum of one day (86,400,000 ms), a file stamped
					// 25 hours ago gives an age of 90,000,000 and is STALE; a timestamp in the
					// future gives a negative age, which is also STALE unless the maximum is
					// non-positive.
					final long age = (now - loader.timestamp);
					// A non-positive maximum age accepts any saved playlist.
					if (maxAgePermittedMillisecs <= 0 || (age >= 0 && age <= maxAgePermittedMillisecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Only a successful save returns early; a missing playlist, a null or empty filename and a
	 * failed write all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Missing playlist and/or filename.
		}
		else {
			// SAVING is set before the loader is replaced, so an onDestroy arriving mid-save sees
			// SAVING and leaves this loader alone.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Respond by broadcasting that the playlist was saved.
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first because broadcastError reads it, and commit writes synchronously, so
	 * getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences settings = getSharedPreferences(PREFS_SETTINGS, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status sent is whatever the field holds, so callers call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Runs on the main thread; marking the loader or expander cancelled makes the worker's later
	 * isCancelled checks report CANCELLED_LOADING or CANCELLED_EXPANDING.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader unless a save is in progress.
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Each branch records an in-progress status first, so the static helpers see the work has
	 * started.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a saved playlist up to one day old is accepted.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					// Missing filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins even when a playlist was loaded; the result is then
					// dropped and currentPlaylist stays unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// Failed to load the playlist.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(Audio270694_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
					else {
						// Respond by broadcasting that the playlist was loaded.
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers calling
							// getCurrentPlaylist get the new playlist; the status stays FRESH.
							currentPlaylist = playlist;
							broadcast.putExtra(Audio270694_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist source = currentPlaylist;
				if (source == null) {
					// No current playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = source.id;
					// Callers must supply all four array resource ids, because getStringArray is
					// called on each one.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the save off here; a null filename passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist playlist = null;
					if (cancelled) {
						// Cancelled: reported below.
					}
					else {
						final Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the source's id, title, description, image
							// URL and artist, and its tracks come from the four resource arrays.
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = source.description;
								expander.imageUrl = source.imageUrl;
								expander.artist = source.artist;
								playlist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Because && binds tighter than ||, this reads as cancelled || (expander !=
					// null && expander.isCancelled()).
					if (cancelled || expander != null && expander.isCancelled()) {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null) {
						// Playlist failed to expand.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						// The status goes EXPANDED, then SAVING and SAVED or ERROR_SAVING if a
						// save was asked for, so receivers hear EXPANDED before any save result.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Respond by broadcasting that the playlist was expanded.
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(Audio270694_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						
						// If requested, save the playlist.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Whatever currentPlaylist holds is saved; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running instead of waiting behind it; the intent is still queued, and onHandleIntent ignores
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	
	/**
	 * Seeds the playlist that ACTION_EXPAND and ACTION_SAVE read, without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
