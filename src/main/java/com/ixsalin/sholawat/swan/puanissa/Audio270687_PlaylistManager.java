/*
 * An IntentService that handles playlist load, expand and save requests one at a time on its
 * worker thread. It announces each outcome with a broadcast and records a PlaylistStatus both in a
 * field and in private shared preferences. LOAD reads a file through PlaylistLoader, rejects it as
 * STALE when it is older than a maximum age, and keeps the result in the static currentPlaylist.
 * EXPAND builds a new playlist from that playlist's id, title, artist and description plus four
 * string-array resources, and can save it afterwards; SAVE writes currentPlaylist to a file. A
 * CANCEL intent is handled in onStartCommand ahead of queued work, and static helpers let other
 * components read the playlist and the stored status.
 */
package com.ixsalin.sholawat.swan.puanissa;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.ixsalin.sholawat.swan.puanissa.Playlist.PlaylistExpander;
import com.ixsalin.sholawat.swan.puanissa.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the results by broadcast.
 * The current status is also stored in the shared preferences.
 */
public class Audio270687_PlaylistManager extends IntentService {
  /**
   * These four actions select a branch in onHandleIntent; CANCEL takes effect in onStartCommand.
   */
  public static final String ACTION_LOAD = "com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.action.CANCEL";
  
  /**
   * Every broadcast is sent with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS plus whichever of
   * filename or playlist id the failing branch had.
   */
  public static final String BROADCAST_ERROR = "com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Sent when a LOAD finished without cancellation but produced no playlist.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  // this is the filename of the playlist (used on LOAD, EXPAND and SAVE)
  public static final String EXTRA_FILENAME = "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME";
  // maximum age of playlist in milliseconds
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.MAX_AGE_MILLISECS";
  // this is the id of the playlist, sent with the EXPANDED and ERROR broadcasts
  public static final String EXTRA_PLAYLIST_ID = "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.PLAYLIST_ID";
  // the following are the resource id's of the string arrays to use for expansion (used on EXPAND)
  public static final String EXTRA_FILES_RES_ID = "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILES_RES_ID";
  /**
   * Like the other resource id extras, an absent value is read as 0 in onHandleIntent.
   */
  public static final String EXTRA_TITLES_RES_ID = "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Saving after expansion also needs the filename extra to differ from the empty string.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  // this is the status name sent with the ERROR and PLAYLIST_NOT_LOADED broadcasts
  public static final String EXTRA_STATUS = "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.STATUS";
  
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader or
   * expander while the worker thread uses them. Each load and each save replaces this field, so a
   * cancel reaches only the most recent loader.
   */
  private volatile PlaylistLoader playlistLoader;
  private volatile PlaylistExpander playlistExpander;
  /**
   * Static, so it outlives this service instance and carries the result of one request to the
   * next.
   */
  private static Playlist currentPlaylist;

  /**
   * Mirrors the last value passed to setStatus; broadcasts read it for EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL and never reset within this instance, so every later LOAD or EXPAND it
   * handles takes the cancelled branch.
   */
  private volatile boolean cancelled;
  
  public Audio270687_PlaylistManager() {
    // The name is given to the worker thread that runs onHandleIntent.
    super("Audio270687_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * The IntentService calls this method from the default worker thread with
   * the intent that started the service. When this method returns, IntentService
   * stops the service, as appropriate.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      
      if (ACTION_LOAD.equals(action)) {
        // load the playlist
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // One day by default. A value of 0 or less turns off the age check in loadPlaylist.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        // A null or empty filename skips loading and reports ERROR_LOADING; broadcastError leaves
        // out a null filename.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        
          // Checked after the load returns because a CANCEL handled on the main thread can arrive
          // while the load is running.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            
          } else if ((playlistLoader == null || !(playlistLoader.isCancelled())) &&
                     (playlistExpander == null || !(playlistExpander.isCancelled()))) {
            
            // now, broadcast the playlist if available
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Only a successful load replaces the static playlist, so a stale or failed load
              // leaves the previous one for EXPAND and SAVE.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            } else {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Holds what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
              notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
              notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(notLoadedIntent);
            }
          } else {
            // Reached when the loader or an expander left from an earlier EXPAND reports cancelled
            // although the flag is unset, for example after onDestroy cancelled it.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // expand the currently loaded playlist
        setStatus(PlaylistStatus.EXPANDING);
        // Read once so the whole expansion works from one playlist even if the static field is
        // replaced meanwhile.
        final Playlist pl = currentPlaylist;
        if (pl != null) {
          String playlistId = pl.id;
          Playlist playlist = null;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          boolean saveAfterExpand = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          
          // When already cancelled no expander is built and playlist stays null, so the check
          // below reports CANCELLED_EXPANDING.
          if (cancelled) {
            
          } else {
            final Resources res = getResources();
            if (res != null) {
              playlistExpander = new PlaylistExpander(pl.id, pl.title);
              if (playlistExpander != null) {
                // The four arrays go to addTracks in this order; how their entries pair up is
                // decided by PlaylistExpander.
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);
                playlistExpander.title = pl.title;
                playlistExpander.artist = pl.artist;
                playlistExpander.description = pl.description;
                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // && binds tighter than ||, so this is the cancel flag or the expander's own cancelled
          // state.
          if (cancelled || playlistExpander != null && (playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // The id was taken before expanding, so the error names the playlist that was being
            // expanded.
            broadcastError(null, playlistId);
            
          } else {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
            
              // send broadcast intent that the playlist is expanded
              if (playlist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast, so a receiver calling getCurrentPlaylist gets the
                // expanded playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                sendBroadcast(broadcastIntent);
              }
            
              // now save if desired
              if (saveAfterExpand) {
                // savePlaylist moves the status on from EXPANDED to SAVING and then SAVED or
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          // Nothing has been loaded, so the error carries neither filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        
      } else if (ACTION_SAVE.equals(action)) {
        // save the currently loaded playlist
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
        
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }      
    }
  }

  /**
   * Handles a CANCEL request at once, before the queued intents are worked off,
   * then passes every intent on to the IntentService.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread while the worker may be mid-load or mid-expansion, so cancelling
    // here takes effect at once instead of after the queue. The CANCEL intent is still passed to
    // super and queued, and onHandleIntent ignores it.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // Ending the service leads to onDestroy, which cancels any loader or expander still pending
      // or running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onDestroy() {
    // While the status is SAVING the loader is left alone, so a save under way is not cut short.
    if ((status != PlaylistStatus.SAVING) &&
        (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;

    // Stored in the field before loading so a CANCEL arriving meanwhile can mark it cancelled.
    playlistLoader = new PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // Taken before the load, so the time spent reading does not add to the file's age.
        final long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // A cancel without failure leaves the status at LOADING and returns null; onHandleIntent
        // then takes one of its cancelled branches.
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed() ) {
          // loading was stopped, so no playlist is returned
          if (playlistLoader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          // Example: now 100000000 and timestamp 10000000 give an age of 90000000 ms. That is
          // over the 86400000 default, so the result is STALE. A negative age (modified time in
          // the future) is also STALE.
          final long lastUpdated = now - (playlistLoader.timestamp);
          // The bound is inclusive: an age of exactly 86400000 against the default maximum is
          // still FRESH.
          if (maxAgeMillisecs > 0 && (lastUpdated < 0L || lastUpdated > maxAgeMillisecs)) {
            // the file is too old, so no playlist is returned
            setStatus(PlaylistStatus.STALE);
          } else {
            // get the playlist from the loaded file
            playlist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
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
  
  private void savePlaylist(Playlist playlist, String filename) {
    // Starts true so a rejected argument or an exception both fall through to the error report
    // below.
    boolean saveFailed = true;

    if (playlist != null && filename != null && !("".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so a CANCEL during the save marks this writer as cancelled.
      playlistLoader = new PlaylistLoader(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          // Reached only when save returned without throwing.
          saveFailed = false;
          setStatus(PlaylistStatus.SAVED);
          
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcastIntent);
          
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    if (saveFailed) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      // The filename may be null here; broadcastError then leaves that extra out.
      broadcastError(filename, null);
    }
  }

  /**
   * commit() writes synchronously, and callers broadcast only after this returns, so a receiver
   * calling getStatus sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // The preferences name and the "STATUS" key must match those read in getStatus.
    SharedPreferences sharedPref = getSharedPreferences("com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager", MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor ed = sharedPref.edit();
      if (ed != null) {
        ed.putString("STATUS", newStatus.name());
        ed.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Taken from the field, so callers set the status before broadcasting.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(errorIntent);
  }
  
  // static accessors
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Lets other code supply the playlist that EXPAND and SAVE work on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Reads the preferences, so it works while the service is not running and returns UNKNOWN until
   * a status has been written. A stored name that matches no constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPref = context.getSharedPreferences("com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager", MODE_PRIVATE);
    if (sharedPref != null) {
      if (sharedPref.contains("STATUS")) {
        status = PlaylistStatus.valueOf(sharedPref.getString("STATUS",
                                                            PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  /**
   * EXPANDING also counts as loading here.
   */
  static boolean isLoading(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSaving(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    // EXPANDING also counts as saving, so during an expansion both isLoading and isSaving return
    // true.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

}
