/*
 * IntentService that loads, expands and saves the shared Playlist on its worker thread, one intent
 * at a time, and reports each outcome with broadcasts. LOAD reads a saved playlist file and
 * rejects it as STALE when it is older than a maximum age. EXPAND builds a new playlist from the
 * current one's id, title and metadata plus four string-array resources, and can save it
 * afterwards. SAVE writes the current playlist to a file. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, which the static helpers read back. CANCEL
 * is handled in onStartCommand on the main thread, where it flags cancellation, cancels the active
 * loader or expander and stops the service.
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

public class Audio270679_PlaylistManager
  extends IntentService
{
  /**
   * Process-wide and shared with callers of getCurrentPlaylist and setCurrentPlaylist. This service replaces it
   * only after a successful load or expand.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread, and both reach the loader or expander in flight to
   * cancel it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never cleared within this service instance. Once it is set, a
   * load ends as CANCELLED_LOADING and an expansion is skipped and ends as CANCELLED_EXPANDING.
   */
  private volatile boolean cancelled;
  /**
   * Holds the last status written by setStatus. Error and not-loaded broadcasts copy its name into
   * their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio270679_PlaylistManager()
  {
    super("Audio270679_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Returns a playlist only when the loader finished without cancel or failure and the file's
   * timestamp is within maxAgeMillis. Otherwise it returns null and sets STALE, NOT_FOUND or
   * ERROR_LOADING, or leaves the status unchanged when the loader was cancelled.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        // The current time is taken before loading, so time spent reading the file does not count
        // toward the age.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // A maxAgeMillis of 0 or less disables the age check, and a negative age (a timestamp in
          // the future) counts as stale. Example: a one-day maximum of 86,400,000 ms and a file
          // saved 25 hours earlier give an age of 90,000,000, so the status is STALE.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status, so it reports the latest step to any component, even after the
   * service has stopped. It returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager", MODE_PRIVATE);
    return (sharedPreferences != null) && (sharedPreferences.contains("STATUS"))
        ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
        : defaultStatus;
  }
  
  /**
   * Replaces the shared playlist directly. A later SAVE or EXPAND intent works on whatever
   * playlist is set here.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Writes the playlist through a PlaylistLoader that wraps it. Success ends with SAVED and a
   * PLAYLIST_SAVED broadcast. A null playlist, a null or empty name, or an IOException falls
   * through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(intent);
        // Returning here skips the error path below, which handles invalid arguments and a failed
        // save alike.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * commit writes synchronously, so the stored status is in place before any broadcast that
   * follows is sent.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The ERROR broadcast carries the current status name, which tells receivers which step failed,
   * plus the file name or playlist id when known.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * These checks read the persisted status, so LOADING, SAVING or EXPANDING keeps being reported
   * until a later step overwrites it.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish. Only a pending or running load is marked cancelled,
    // along with a pending or running expansion.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean saveAfterExpanding = false;
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME");
        // The default maximum age is one day.
        long maxAge = intent.getLongExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A missing or empty file name fails at once with ERROR_LOADING and an error broadcast.
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // Any cancellation, whether of the service, the loader or an expander, turns the outcome
          // into CANCELLED_LOADING, even when a playlist was read.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast so receivers can read it through getCurrentPlaylist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(loadedIntent);
              }
            }
            else
            {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status extra tells receivers why the load failed: STALE, NOT_FOUND or
              // ERROR_LOADING.
              notLoadedIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(notLoadedIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works from the playlist already in memory. With none set, it fails with
        // ERROR_EXPANDING and an error broadcast that has no playlist id.
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          // Each of the four ids names a string-array resource read below, in the order files,
          // titles, descriptions, track types. An absent extra gives 0.
          int filesResId = intent.getIntExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME");
          // Saving afterwards happens only when the extra asks for it, and an empty file name
          // turns it off. A null name passes this test and then ends in ERROR_SAVING inside
          // savePlaylist.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist playlist;
          if (this.cancelled)
          {
            playlist = null;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander starts from the source's id and title and copies its description,
              // album, artist and image URL before the tracks from the four arrays are added.
              this.expander = new Playlist.PlaylistExpander(source.id, source.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                playlistExpander.description = source.description;
                playlistExpander.album = source.album;
                playlistExpander.artist = source.artist;
                playlistExpander.imageUrl = source.imageUrl;
                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                playlist = null;
              }
            }
            else
            {
              playlist = null;
            }
          }
          else
          {
            playlist = null;
          }
          // Cancellation takes priority over a built playlist, and the error broadcast names the
          // source playlist's id.
          if (this.cancelled || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // As in LOAD, the shared playlist is replaced before the broadcast so receivers can
              // read it.
              currentPlaylist = playlist;
              expandedIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(expandedIntent);
            }
            // Saving starts only after the EXPANDED broadcast, so the status then moves on to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.action.SAVE".equals(action))
      {
        // The save uses whichever playlist is current at this moment. When none is set, it ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        // Cancelling is handled in onStartCommand.
        "com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before an intent is queued, so CANCEL takes effect at
    // once rather than waiting behind earlier work. The CANCEL intent is still passed on to
    // onHandleIntent, which does nothing with it.
    if ((intent != null) && ("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf ends the service, so onDestroy then runs its own cancellation checks.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
