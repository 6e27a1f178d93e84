/*
 * Runs playlist work one intent at a time on the IntentService worker thread. A load intent reads
 * a playlist file and checks its age, an expand intent adds tracks from string-array resources to
 * the playlist already in memory, and a save intent writes the in-memory playlist to a file. The
 * static loadedPlaylist links these actions, so expand and save act on whatever an earlier load or
 * expand left there. Each step stores its status in shared preferences, which the static is*
 * queries read from any context, and results go out as broadcasts. A cancel intent is acted on in
 * onStartCommand and flags the active loader or expander.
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

public class Audio270703_PlaylistManager extends IntentService
{
    /**
     * Action strings that onHandleIntent dispatches on; ACTION_CANCEL is also checked in
     * onStartCommand, which runs on the main thread, so it can take effect while another intent is
     * still being handled on the worker thread.
     */
    private static final String ACTION_LOAD =
            "com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.action.CANCEL";

    /**
     * Preference file and key under which setStatus stores the status constant's name; getStatus
     * turns it back into the enum with valueOf.
     */
    private static final String SHARED_PREFERENCES_NAME =
            "com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager";
    private static final String SHARED_PREFERENCES_STATUS = "STATUS";

    /**
     * One day. Used when a load intent carries no max age.
     */
    private static final long DEFAULT_VALIDITY_THRESHOLD_MILLIS = DateUtils.DAY_IN_MILLIS;

    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT; receivers find details in
     * EXTRA_FILENAME, EXTRA_PLAYLIST_ID or EXTRA_STATUS.
     */
    public static final String PLAYLIST_LOADED_ACTION =
            "com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION =
            "com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_ACTION =
            "com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_ACTION =
            "com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_ACTION =
            "com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra keys. The four resource-id extras name string-array resources used by an
     * expand, and read as 0 when absent.
     */
    public static final String EXTRA_FILENAME =
            "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_TRACK_FILES_RES_ID =
            "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TITLES_RES_ID =
            "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_DESCRIPTIONS_RES_ID =
            "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a long; zero or a negative value turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS =
            "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the expand intent's filename is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.STATUS";

    /**
     * Static, so a playlist stored by one request stays available to later expand and save
     * requests and to other classes in the package through the getter and setter.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name. Volatile because onDestroy reads it on the main thread while onHandleIntent writes
     * it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read by the worker after a load and during an
     * expand.
     */
    private volatile boolean cancelled;

    /**
     * The most recent loader and expander, kept in fields so onStartCommand and onDestroy can
     * signal cancellation to whichever one is in use.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;

    //===============================================

    public Audio270703_PlaylistManager()
    {
        super("Audio270703_PlaylistManager");
    }

    //===============================================

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    //===============================================

    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Returns null unless the file opens and is young enough. A maxAge of zero or less turns
        // off the age check. A negative age, with the modification time after now, counts as
        // stale. With the default limit, a file modified 25 hours ago has age 90000000 > 86400000
        // and gives STALE. A load that fails without an exception gives ERROR_LOADING; a cancelled
        // one leaves the status as the caller left it (LOADING).
        Playlist playlist = null;

        // Assigned to the field before load runs, so a cancel arriving during the read reaches
        // this loader.
        fileStore = new Playlist.PlaylistLoader();

        if (fileStore != null)
        {
            try
            {
                // Read the playlist only if the file is not older than maxAge.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!fileStore.isCancelled() && !fileStore.hasFailed())
                {
                    long age = now - fileStore.timestamp;
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge))
                    {
                        playlist = fileStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                        setStatus(PlaylistStatus.STALE); // Playlist file too old -> Invalid now.
                }
                else if (fileStore.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status so the not-loaded broadcast can tell it apart
                // from other read errors.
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

    //===============================================

    private void savePlaylist(Playlist playlist, String filename)
    {
        // start saving
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // Reached only with a non-null playlist and a non-empty filename; any other input
            // skips straight to ERROR_SAVING and an error broadcast.
            setStatus(PlaylistStatus.SAVING);

            fileStore = new Playlist.PlaylistLoader(playlist);

            if (fileStore != null)
            {
                try
                {
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Notify that the playlist has been saved.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);

                    // Returning here skips the shared failure path below; an IOException from save
                    // falls through to it after the stack trace.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
                return;
        }

        // The error broadcast carries the filename as given, and omits it when it is null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    //===============================================

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has been stored yet. valueOf throws
        // IllegalArgumentException if the stored text is not a constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFERENCES_STATUS))
            status = PlaylistStatus.valueOf(
                    prefs.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    //===============================================

    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first, and commit writes synchronously, so a getStatus call from
        // another component sees the new value once this returns.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(SHARED_PREFERENCES_STATUS, status.name());
                editor.commit();
            }
        }
    }

    //===============================================

    private void broadcastError(String filename, String playlistID)
    {
        // Sends the current status field, so each caller sets the failure status before calling;
        // the filename and id extras are added only when non-null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        sendBroadcast(broadcastIntent);
    }

    //===============================================

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    //===============================================

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts here and also in isSaving, so both queries report true during an
        // expand.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    //===============================================

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //===============================================

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    //===============================================

    @Override
    public void onDestroy()
    {
        // Stop the loader if it's currently working and
        // we're not in the process of saving the playlist.
        if (status != PlaylistStatus.SAVING)
        {
            // A save in progress is left to finish, and only a pending or running loader is marked
            // cancelled.
            if (fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Signal cancellation.
        }

        // The expander is cancelled in any status, including during a save that follows an expand.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel(); // Signal cancellation.

        super.onDestroy();
    }

    //===============================================

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so other components see it for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS,
                        DEFAULT_VALIDITY_THRESHOLD_MILLIS);

                // A null or empty filename fails without touching the file system.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist stores FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, depending
                // on the outcome.
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after the load, so a cancel replaces whatever status loadPlaylist set
                // and no playlist is published, even one that was read in full.
                if (cancelled ||
                        (fileStore != null && fileStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())
                    )
                {
                    // Operation has been cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    // Reply to indicate that the playlist was successfully loaded.
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published in the static field before the broadcast is sent, so receivers
                        // can fetch it with getLoadedPlaylist. The status stays FRESH, as
                        // loadPlaylist set it.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Failed to load playlist.
                    Intent broadcastIntent = new Intent();
                    // With no playlist, the status that loadPlaylist left, such as STALE or
                    // NOT_FOUND, travels with this broadcast as the reason.
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The Service's status contains detailed info about why the playlist failed to load.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Stored before the loaded playlist is checked, so the ERROR_EXPANDING paths below
                // always follow an EXPANDING entry.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;

                // Expand playlist starting from the one loaded already.
                final Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist != null)
                {
                    // Get the string arrays corresponding to the resource IDs received in the intent extras.
                    final String currentPlaylistID = currentPlaylist.id;

                    // Each id must name a string-array resource, since getStringArray throws
                    // Resources.NotFoundException for an id that does not, and a missing extra
                    // reads as 0.
                    final int trackFilesResID = intent.getIntExtra(EXTRA_TRACK_FILES_RES_ID, 0);
                    final int trackTitlesResID = intent.getIntExtra(EXTRA_TRACK_TITLES_RES_ID, 0);
                    final int trackDescriptionsResID = intent.getIntExtra(EXTRA_TRACK_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so the flag can be true;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        // Operation has been cancelled: reported below.
                        newPlaylist = null;
                    }
                    else if (currentPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null)
                            {
                                final String[] trackFiles =
                                        resources.getStringArray(trackFilesResID);
                                final String[] trackTitles =
                                        resources.getStringArray(trackTitlesResID);
                                final String[] trackDescriptions =
                                        resources.getStringArray(trackDescriptionsResID);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResID);

                                // Carries the repeat and shuffle modes over to the expanded playlist.
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.shuffleMode = currentPlaylist.shuffleMode;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, types; build() yields the playlist published
                                // below.
                                newPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel wins over a finished expansion: the static field keeps the old
                    // playlist, and the error broadcast carries the old playlist's id.
                    if (cancelled || expander != null && expander.isCancelled())
                    {
                        // Operation has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                        return;
                    }

                    if (newPlaylist != null)
                    {
                        // EXPANDED is final unless a save follows, which moves the status to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so a later save intent writes the expanded version.
                            loadedPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            // The save runs on the same worker thread before the next queued
                            // intent, and sends its own saved or error broadcast.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    }
                }
                else
                {
                    // No playlist has been loaded, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action))
            {
                // start saving
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the last load or expand stored; with nothing loaded, savePlaylist
                // gets null and reports ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    //===============================================

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand already running on the worker thread. The intent is still passed to super, and
        // later reaches the empty cancel branch in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (fileStore != null)
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Signal cancellation.
            if (expander != null)
                expander.cancel(); // Signal cancellation.

            // Stopping the service leads to onDestroy, which signals the loader and expander again
            // based on the current status.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
