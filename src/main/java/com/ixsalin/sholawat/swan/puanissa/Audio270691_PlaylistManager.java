/*
 * Runs playlist work in the background as an IntentService. It loads a saved playlist and checks
 * its age, expands the current playlist with tracks from string-array resources and can save it,
 * and saves on request. Each step writes a PlaylistStatus both to a volatile field and to private
 * SharedPreferences, so the static getStatus, isLoading, isSaving and isExpanding queries can read
 * it from any context. Results go out as broadcasts with the default category, and a loaded or
 * expanded playlist becomes the shared static currentPlaylist. Expanding needs a current playlist,
 * so a load or setCurrentPlaylist must come first.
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

public class Audio270691_PlaylistManager extends IntentService {
	/**
	 * Prefix for action and broadcast names; it is also reused as the SharedPreferences file name.
	 */
	private static final String BROADCAST_DOMAIN = "com.ixsalin.sholawat.swan.puanissa.Audio270691.PlaylistManager";
	
	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_DOMAIN = "com.ixsalin.sholawat.swan.puanissa.PlaylistManager";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_DOMAIN
			+ ".extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILENAME = EXTRA_DOMAIN
			+ ".extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_DOMAIN
			+ ".extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_DOMAIN
			+ ".extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = EXTRA_DOMAIN
			+ ".extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_DOMAIN
			+ ".extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_DOMAIN
			+ ".extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_DOMAIN
			+ ".extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = EXTRA_DOMAIN
			+ ".extra.STATUS";
    
    private static final String ACTION_LOAD = BROADCAST_DOMAIN
			+ ".action.LOAD";
    
    private static final String ACTION_EXPAND = BROADCAST_DOMAIN
			+ ".action.EXPAND";
    
    private static final String ACTION_CANCEL = BROADCAST_DOMAIN
			+ ".action.CANCEL";
    
    private static final String ACTION_SAVE = BROADCAST_DOMAIN
			+ ".action.SAVE";
	
	private static final String BROADCAST_ERROR = BROADCAST_DOMAIN
			+ ".broadcast.ERROR";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_DOMAIN
			+ ".broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_DOMAIN
			+ ".broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_DOMAIN
			+ ".broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_DOMAIN
			+ ".broadcast.PLAYLIST_SAVED";
    
    private static final String PREFS_NAME = BROADCAST_DOMAIN;
    /**
     * The single preferences key under which setStatus stores the status name.
     */
    private static final String PLAYLIST_STATUS = "STATUS";
    
    /**
     * Shared by every caller in the process; replaced only after a successful load or expand, or
     * through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these
     * cancelled while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and checked by the load and expand steps.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts read this field rather
     * than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio270691_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audio270691_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the result is
	 * fresh, otherwise null, with the reason left in status. A cancelled load sets no status here,
	 * so LOADING remains until the caller handles it.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeMillis) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
    		try {
    			// Time is taken before the read, so the age is measured from the start of the
    			// request.
    			long currentMillis = System.currentTimeMillis();
    			store.load(this, playlistFilename);
    			if (!store.isCancelled() && !store.hasFailed()) {
    				long ageMillis = currentMillis - store.timestamp;
    				// A maximum of zero or less turns off the age check. A negative age (saved
    				// time later than now) counts as stale. Example: saved 7200000 ms ago with the
    				// one-day default is fresh.
    				if ((maxPlaylistAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxPlaylistAgeMillis))) {
    					// we have a playlist and it's fresh
    					playlist = store.toPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    				} else {
    					setStatus(PlaylistStatus.STALE);
    				}
        		} else if (store.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	} catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
		}
		return playlist;
	}

	/**
	 * Reads the stored status, so it works from any component even when the service is not
	 * running; returns UNKNOWN if nothing has been stored yet. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	 /**
	  * Writes the playlist to filename and broadcasts PLAYLIST_SAVED with the filename. A null
	  * playlist, a null or empty filename, or an IOException sets ERROR_SAVING and broadcasts an
	  * error.
	  */
	 private void savePlaylist(Playlist playlist, String filename) {
	    	boolean error = false;
	    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
	    		setStatus(PlaylistStatus.SAVING);
		    	// Assigning store lets onDestroy see the saver, but onDestroy leaves it alone
		    	// while status is SAVING.
		    	store = new Playlist.PlaylistLoader(playlist);
		    	if (store != null) {
		    		try {
						store.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} catch (IOException e) {
						e.printStackTrace();
						error = true;
					}
		    	} else {
		    		return;
		    	}
	    	} else {
	    		error = true;
	    	}
	    	
	    	if (error) {
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(filename, null);
	    	}
	    }
	
	/**
	 * commit blocks until the value is written; every call comes from the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, since an expand can end with a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked cancelled, but not while status is
		// SAVING; a pending or running expander is cancelled.
		if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time in arrival order.
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// one day by default
				long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once with ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeMillis);
					
					// A cancel that arrived during the load, through the flag or the loader state,
					// gives CANCELLED_LOADING even if a playlist was read.
					if (!cancelled && ((store == null) || !store.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent modifiedPlaylistIntent = new Intent();
								modifiedPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								modifiedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist see the new one.
								currentPlaylist = loadedPlaylist;
								modifiedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(modifiedPlaylistIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
			    			// ERROR_LOADING.
			    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    			sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist with the current playlist's id and title from four
				// parallel string arrays, given as resource ids.
				setStatus(PlaylistStatus.EXPANDING);
    			Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					Playlist expandedPlaylist = null;
					String basePlaylistId = basePlaylist.id;
    	    		// A missing extra defaults to 0, which is not a valid resource id, so
    	    		// getStringArray throws Resources.NotFoundException.
    	    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    	    		// Only an empty filename turns saving off. A missing filename still allows it,
    	    		// and savePlaylist then reports ERROR_SAVING.
    	    		boolean saveAfterExpand = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    	    		if (cancelled) {
    	    			expandedPlaylist = null;
    	    		} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String[] basePlaylistFiles = resources.getStringArray(filesResId);
								String[] basePlaylistTitles = resources.getStringArray(titlesResId);
								String[] basePlaylistDescriptions = resources.getStringArray(descriptionsResId);
								String[] basePlaylistTrackTypes = resources.getStringArray(trackTypesResId);
								expandedPlaylist = expander.addTracks(basePlaylistFiles, basePlaylistTitles, basePlaylistDescriptions, basePlaylistTrackTypes).build();
							}	
						}
					}
    	    		
    	    		// Cancellation is checked before success, so a cancel during expansion
    	    		// discards the built playlist and keeps the old currentPlaylist.
    	    		if (cancelled || (expander != null) && expander.isCancelled()) {
    	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, basePlaylistId);
    	    		} else if (expandedPlaylist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent modifiedPlaylistIntent = new Intent();
							modifiedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							modifiedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							modifiedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(modifiedPlaylistIntent);
			    		}
						// The save runs after EXPANDED is broadcast, so the stored status then
						// moves on to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, basePlaylistId);
					}
				} else {
	    			// With no current playlist, ERROR_EXPANDING is reported with neither filename
	    			// nor id.
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			} else if (ACTION_SAVE.equals(action)) {
				// A null current playlist or filename ends in ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		    }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
		// effect while an earlier intent is still being handled on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		    	if (store != null) {
		    		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (expander != null) {
		    		expander.cancel();
		    	}
		    	// Stopping the service means intents still waiting in the queue are not handled;
		    	// onDestroy then cancels anything still running.
		    	stopSelf();
			}
		}
		
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
