/*
 * Runs a screen that lists audio tracks in a RecyclerView, with play, pause, previous, next,
 * shuffle and repeat controls and a seek bar. The playlist comes from one of two places: it is
 * built directly from resource arrays, or a playlist-manager service loads or expands it and
 * announces the result by broadcast, which PlaylistManagerReceiver adopts and reconciles with the
 * player through applyPlaylist. onStart binds AudioService and AudioCacheService and registers the
 * broadcast receivers, and onStop undoes all of this. Shuffle and repeat modes are kept in a named
 * SharedPreferences file and pushed to both the local and the service playlist. Per-row context
 * menus encode the action in the group id and the row in the item id, and onContextItemSelected
 * routes them to ringtone setting, sharing, downloads, playback or the track-info dialogs 2 and 3.
 */
package com.ixsalin.sholawat.swan.puanissa;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button and as the adapter's row-tap and row-menu
 * listener, so the adapter reports taps and menus back through onTrackSelected and
 * onCreateTrackMenu.
 */
public class Audio270679 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so all instances of this activity share it; isParentReachable passes the activity
     * and a fixed key to it.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist on screen. Load and expand broadcasts replace it, and onServiceConnected swaps
     * in the service's own instance when both describe the same list, so both then share one
     * current index.
     */
    private Playlist playlist;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. It stays null until the
     * first bind completes, which is why almost every handler checks it.
     */
    private AudioService audioService;
    /**
     * Set only by onServiceConnected. Together with serviceBinding it stops onStart from binding
     * the player twice.
     */
    private boolean serviceBound = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheRequest;
    /**
     * Set by cacheConnection. When it is null, download and delete requests are sent to the cache
     * service as intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    /**
     * Flipped by cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * Looked up again on every updateSeekBar and nulled in onStop. The position handlers and
     * progressUpdater check it for null, which also ends the progress loop after the screen stops.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Colour for the inactive shuffle and repeat indicators. applyThemeColors derives it from the
     * toolbar theme and normalColor.
     */
    private int accentColor = -0x20000001;
    /**
     * True from the moment bindService is called until onStop, so a second onStart before the
     * connection arrives does not bind again.
     */
    private boolean serviceBinding = false;
    /**
     * Feature switch read by onCreateTrackMenu and onContextItemSelected. When false, the ringtone
     * entry is neither added nor acted on.
     */
    private boolean ringtoneEnabled = true;
    /**
     * Gates the notification-sound entry in the same two places.
     */
    private boolean notificationEnabled = true;
    /**
     * Gates the alarm-sound entry in the same two places.
     */
    private boolean alarmEnabled = true;
    /**
     * Gates the per-row share entry in the same two places.
     */
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu forces the share item into the action bar with its own icon.
     * When false, the item is removed from the menu.
     */
    private boolean shareInActionBar = true;
    /**
     * The visibility the blinker applies on its next run. Each run flips it, so the elapsed-time
     * label alternates between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Used to post the track-info dialog work and removeDialog calls so they run after the current
     * callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * At most one cache-status task runs at a time. startCacheTask cancels the previous task, and
     * onStop cancels and drops the current one.
     */
    private PlaylistCacheTask cacheTask;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270679_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The work runs in order: inflate the control bar, wire the buttons, set up the list, restore
     * saved track-info state, then choose between asking the playlist manager for a load or
     * expansion and building the playlist directly. When the manager is already busy, only the
     * refresh flags are set, and the result arrives later through PlaylistManagerReceiver.
     * applyThemeColors must run after the stub is inflated, because it tints views that live in
     * the control bar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio270679_activity_title);
        // The ViewStub is replaced by the music_controls layout. NO_ID tells the stub not to
        // override the inflated root's id, so the root keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later. The other buttons only need their click listener. A missing button is
        // tolerated; it simply stays unwired.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // Unlike the buttons, the RecyclerView is not null-checked here or later, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the label id as not yet resolved. It is resolved once and then used for
        // share texts.
        if (appLabelId == -1)
            appLabelId = AppInfo.getLabelId(this);
        // True when the saved state held a fetch in progress or an open info dialog. It makes the
        // playlist load below accept no saved copy (maximum age 0).
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here must match the key written in onSaveInstanceState, or the value
            // comes back null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as restoring even if the dialog itself was not yet showing.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last status text is put back into the title view at once, so the control bar
            // does not go blank after recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // Records whether the refresh spinner had been requested before the menu existed.
            // onCreateOptionsMenu starts it when the menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;
        // Cleared on every creation. refreshTrackList and onServiceConnected start track 0 only
        // while it is true, and then reset it.
        pendingAutoPlay = false;
        // If the manager is already loading or expanding, no second request is made. Its broadcast
        // will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio270679_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decides from the track type and file arrays whether the playlist must be expanded by
            // the manager or can be built in place.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio270679_track_types, R.array.Audio270679_track_files);
            if (playlistExpandable) {
                // Keeps the refresh action in the options menu for expandable playlists.
                needRefreshAction = true;
                // A saved playlist up to one day old is accepted here. While track info is shown
                // or being restored, the maximum age is passed as 0 instead.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Builds the playlist synchronously from the file, title, description and type
                // arrays. It carries the stored shuffle and repeat modes and this class's name as
                // owner, and is then shown at once through refreshTrackList.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same path string is used by expandPlaylist, so both routes produce playlists
                // with the same identity.
                builder.path = "Audio270679/playlist_753929_688754_270679";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio270679_track_files,
                        R.array.Audio270679_track_titles, R.array.Audio270679_track_descriptions,
                        R.array.Audio270679_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeSetting();
                resourceBuilder.repeatMode = getRepeatModeSetting();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        else {
            // Only on a first creation are the flags recomputed here. After a recreation they came
            // from the bundle above.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio270679_track_types, R.array.Audio270679_track_files);
            // If the manager is expanding, the spinner is requested. showRefreshItem defers it
            // until onCreateOptionsMenu when the menu item does not exist yet.
            if (Audio270679_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }
        // Makes the hardware volume keys act on the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 makes applyThemeColors read the foreground colour from the toolbar theme instead of
        // using a passed colour.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the same keys onCreate reads. The info-dialog scroll offset is saved only while the
     * dialog shows and its view exists, so otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved only when a fetch is pending, so onCreate sees null and treats the fetch as
        // finished otherwise.
        if (pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is taken from the live view just before saving, because the
                // field is otherwise set only when the dialog is filled.
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change. onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * -1 means no swatch colour was found. The control bar then keeps its own background, while
     * applyThemeColors still runs with the body text colour, where -1 again means the theme's
     * foreground colour.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultBackgroundColor, int defaultBodyTextColor) {
        if (defaultBackgroundColor != -1) {
            toolbarColor = defaultBackgroundColor;
            // The inflated control bar root is looked up by the stub's id and cast to
            // LinearLayout, so its layout root must be a LinearLayout.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(defaultBodyTextColor);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the list scroll position and the current track survive even if
        // the process is later killed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are checked on return. An expanded result is expanded again,
        // and a saved one is reloaded if it is at most one day old.
        if (playlistExpandable) {
            // Banner refresh happens only on this expandable-playlist path.
            AdManager.refresh();
            PlaylistStatus status = Audio270679_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start, so a change made in preferences while the screen was stopped
        // takes effect on return.
        playerMode = PodcastPreferences.getPlayerType(this);
        // The player is bound only when neither bound nor already binding. This pairs with the
        // guarded unbind in onStop.
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.ixsalin.sholawat.swan.puanissa.audio.action.START", null, this, AudioService.class);
            // Sends the same player type extra as the play button's intent.
            startIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbindService in
        // onStop. Its connection loads the cache file and starts the cache-status task.
        bindService(new Intent("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is null after onStop unregisters it. The null checks keep a receiver from
        // being registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixsalin.sholawat.swan.puanissa.broadcast.STATE_CHANGED");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.broadcast.ERROR");
            // The receivers match only broadcasts that carry the default category along with one
            // of the listed actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            // Covers every outcome of load, save and expand requests sent to the playlist manager,
            // including its ERROR action.
            IntentFilter filter = new IntentFilter("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        if (cacheReceiver == null) {
            // LOADED triggers a new cache-status pass. The other two actions matter only for
            // download-and-play requests.
            IntentFilter filter = new IntentFilter("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }
        // On a first start the bind is still pending and audioService is null, so this usually
        // just disables the seek bar. onServiceConnected calls it again once the player is bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved through the manager on every stop, unless the manager is
        // already saving or expanding.
        if (playlistExpandable) {
            if (!Audio270679_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The cache task reads playlist, cacheService and audioService from this activity. It is
        // cancelled before the unbinds below take those services away.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Also unbinds while a bind is still pending, since bindService was already called for it.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Nulling trackTitleView makes the next updateSeekBar fetch the now-playing text from the
        // service again. Nulling seekBar ends the progress loop and makes position broadcasts
        // ignore the bar.
        trackTitleView = null;
        seekBar = null;
        // Clears the spinner and the deferred-start flag, so a stop during an expansion does not
        // leave a spinner behind.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running info fetch is cancelled, and its pending item dropped, so no result reaches a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * refreshItem is stored so showRefreshItem can put a progress view on it later. If the spinner
     * was requested before the menu existed (startProgressWhenReady), it starts here. Without
     * needRefreshAction, the item is removed and refreshItem nulled, so later spinner requests are
     * only remembered.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar == true) {
            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null) {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (miShare != null) {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshItem();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks the on entry, and an unrecognised repeat mode falls
     * through to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                int checkItemId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
                    checkItemId = R.id.shuffle_mode_on;
                MenuItem checkItem = shuffleModeMenu.findItem(checkItemId);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatModeMenu = repeatItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();

                int checkItemId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkItem = repeatModeMenu.findItem(checkItemId);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. The two shuffle cases leave result false, so
     * super.onOptionsItemSelected also receives them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        String toastMessage;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position and current track are stored before expansion replaces the
                // playlist, so refreshTrackList can scroll back to the saved row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                // The stop request goes through startService with the service's own stop action,
                // so the service handles it on its usual command path.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat choices are applied only once a playlist exists. Without one the item
                // is passed on to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                toastMessage = getString(R.string.no_current_track);
                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Builds the share text in this order of preference. First, the service's now-playing
            // text, if the service is prepared and the text is neither empty nor the no_track
            // string, wrapped in listening_to. A web item's URI is then appended after a space. If
            // the service is not prepared, the label of the playlist's current item is used. If
            // all of this yields nothing, listening_to wraps the app label.
            case R.id.share: {
                String listeningToText = "";
                String shareText = null;
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String noTrackText = getString(R.string.no_track);
                        if (!title.equals(noTrackText)) {
                            listeningToText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isWebUrl()) {
                        if (listeningToText.length() > 0)
                            listeningToText += " ";
                        listeningToText += ai.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildTrackLabel already wraps its text in listening_to, so it is not wrapped
                    // again here.
                    listeningToText = buildTrackLabel(playlist.getCurrentItem());
                }
                if (listeningToText.length() == 0)
                    listeningToText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                shareText = listeningToText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            }
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 2 shows the gathered track info and dialog 3 is the indeterminate progress shown
     * while it is fetched. Both are built once and then refilled in onPrepareDialog on each
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                dialogBuilder.setView(trackInfoView);
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later save records the
                        // dialog as closed and onCreate accepts a day-old playlist again.
                        showingTrackInfo = false;
                    }
                });
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = dialogBuilder.create();
                break;
            case 3:
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, drops the pending item so it is
                // not saved or restored, and removes dialog 3 so the next showDialog(3) builds it
                // fresh. Nothing happens when no task is running.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showDialog of 2 or 3. For 2 it copies the trackInfo fields into the view.
     * For 3 it starts the fetch whose callback later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // An empty or null title shows the track_has_no_title text instead.
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        tv.setText(trackInfoTitle);
                    else {
                        String s = getString(R.string.track_has_no_title);
                        tv.setText(s);
                    }
                }
                // Artist, album, year, stream statistics and description each have a heading, a
                // divider and a text view. The three are shown together only when the field is
                // non-empty. An artist of "" or null hides all three.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll offset is restored in a post to the ScrollView, so it is
                        // applied after the view has been laid out with the new description text.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // The item chosen through the context menu (group 6), or the one restored from the
            // bundle.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream is fetched only when its URL differs from lastBadHtml. A
                // repeat shows the info with an empty result instead.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask.ResultCallback listener = new Audio270679_StreamStatsCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] {item.uri});
                    }
                    else
                        showTrackInfo(item, ResultData.empty());
                }
                else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new Audio270679_TrackInfoCallback(this, item);
                    // Asset tracks are read from the app's assets through a file descriptor. Any
                    // other non-stream track is fetched by URI with RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            AssetFileDescriptor afd = null;
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the file name: folder
                            // "music" and uri "a.mp3" open "music/a.mp3". A null or empty folder
                            // opens "a.mp3" as it is.
                            String assetFilename = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            afd = getAssets().openFd(assetFilename);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ResultData.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The item id carries the row position and the group id carries the action, both set by
     * onCreateTrackMenu. Unknown groups go to super. Every known group returns true, even when
     * nothing was done because the service, playlist or item was missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int pos = item.getItemId();
        if (pos != -1) {
            int type = item.getGroupId();
            Intent intent = null;
            switch (type) {
                case 1:
                    // Setting a system sound takes two grants. Write-settings permission is asked
                    // for first and may open the system screen. The storage permission step then
                    // follows, and it finally calls setAsRingtoneOrSound.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(1, pos);
                        else
                            requestWriteSettingsPermission(1, pos);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(2, pos);
                        else
                            requestWriteSettingsPermission(2, pos);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(3, pos);
                        else
                            requestWriteSettingsPermission(3, pos);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // The share text for a row comes from buildTrackLabel. An empty playlist
                        // or a missing item shows an error toast instead of sending.
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(pos);
                            if (ai != null) {
                                String listeningToText = buildTrackLabel(ai);
                                if (listeningToText.length() == 0)
                                    listeningToText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                                String fullText = listeningToText;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, fullText);
                            }
                            else
                                Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(pos);
                        // Only downloadable, non-live tracks are downloaded. Group 11 asks for
                        // playback once the file is in the cache, group 12 does not.
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            // With the cache service bound the call is direct. Otherwise an intent
                            // carries the same URI and autoplay flag to the service. Either way
                            // AudioCacheServiceReceiver plays the track when the completion
                            // broadcast carries AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.download(ai.uri, false, true);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI", ai.uri);
                                cacheIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(pos);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(ai.uri, false, false);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI", ai.uri);
                                cacheIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; without it the selection is ignored.
                    if (playlist != null && cacheService != null) {
                        AudioItem ai = playlist.getItem(pos);
                        if (ai != null) {
                            cacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(pos);
                        if (trackItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads pendingTrackInfoItem to start the fetch.
                            pendingTrackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the row. onCreateTrackMenu picks 15 for cached
                    // tracks and 14 otherwise.
                    playTrackAt(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // A row counts as current only when the service holds this same playlist
                        // and its current index is this row. Pause and stop on any other row do
                        // nothing.
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (isCurrentTrack) {
                            audioService.playbackOffset = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (isCurrentTrack) {
                            audioService.playbackOffset = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        // On the current row the player seeks to 0 and the cached progress is
                        // reset. On another row only the stored progress in the cache is reset,
                        // which needs the cache service. The list redraws whenever something
                        // changed.
                        boolean update = false;
                        if (isCurrentTrack) {
                            audioService.playbackOffset = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            update = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(pos), 0);
                            }
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(pos), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(pos);
                        if (ai != null) {
                            // Deletes the cached copy directly, or by intent when the cache
                            // service is not bound.
                            if (cacheService != null) {
                                cacheService.removeCachedFile(ai.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI", ai.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Only the share group sets an intent. Every other known group returns true without
            // starting an activity.
            if (intent != null) {
                result = true;
                startActivity(intent);
            }
            else
                result = true;
        }
        else
            result = super.onContextItemSelected(item);
        return result;
    }

    /**
     * Play hands this activity's playlist to the service and starts playback at the playlist's
     * current index, or at 0 without a playlist. Previous and next go to the service only while it
     * holds this playlist. Otherwise they just move the local current index and redraw the list,
     * without starting playback. Shuffle toggles between two modes and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playbackOffset = 0;
                    // getCurrentIndex may return -1 when no track is current, and that value is
                    // passed to the service unchanged.
                    int startTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.TRACK_INDEX", startTrackIndex);
                    startIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays another playlist, the buttons only move the selection
                // shown in this list.
                if (serviceHoldsThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (serviceHoldsThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
                // back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id is the row, which
     * onContextItemSelected decodes. A downloadable track not in the cache and not current gets
     * 11, 12 and 14. A cached track that is current and playing gets 16, 17, 18 and 19. The
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The download cache's entries (groups 11-19) for a downloadable track, by its record and the player.
            if (item != null && item.isDownloadable()) {
                // Without a bound cache service, CacheItem.empty() stands in for the track's cache
                // record.
                CacheItem cached = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (!cached.downloaded) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (cached.status == CacheItem.CacheStatus.DOWNLOADING)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                if (current && audioService.isPlaying())
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                else
                    menu.add(cached.downloaded ? 15 : 14, position, 0, R.string.audio_context_menu_play);
                if (current) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                if (cached.downloaded)
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The latter
     * makes PlaylistManagerReceiver fall back to expandPlaylist. A maximum age of 0 rejects any
     * saved copy older than that.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.action.LOAD", null, this, Audio270679_PlaylistManager.class);
        loadIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME", "Audio270679_playlist.json");
        loadIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * This can be reached from a fetch callback. The task fields are cleared at once; the info
     * fields and dialog calls are posted to handler, which runs on the main thread because it was
     * created while the activity was constructed.
     */
    void showTrackInfo(final AudioItem item, final ResultData result) {
        // Both are cleared before the post, so a save made before the post runs no longer records
        // a fetch in progress.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Empty is checked by identity with ResultData.empty(), so only that exact
                    // instance takes the plain branch.
                    if (result != null && result != ResultData.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With a song title, the item title and the song title are joined by a
                        // blank line: item "Radio" and song "Tune" give "Radio", an empty line,
                        // then "Tune".
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        String status = result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        // The stream block has five lines: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = status + newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline + getString(R.string.metadata_max_listeners, result.maxListeners) + newline + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The new info opens scrolled to the top rather than at an older track's
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Every field read by onPrepareDialog is set before this call, because
                    // showDialog triggers that preparation.
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    // The track-info steps that the track-info callbacks take one by one.
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void clearPendingTrackInfoItem() {
        pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * statusText is the copy saved in the bundle and restored in onCreate. The view is looked up
     * only when the cached reference is null, which onStop and playTrackAt force.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * The playlist's current index is set first. The item is then taken from the adapter, and
     * without an adapter or service nothing plays. The playlist is handed to the service, which
     * receives a play intent with the row index. If the player is not bound yet, the same intent
     * is used to bind it; otherwise the seek bar is refreshed now.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playbackOffset = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Nulling the view makes updateSeekBar read the new now-playing text from the service.
            trackTitleView = null;
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    private static String getEventName() {
        // "Audio".toLowerCase() is "audio", so this returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the file name goes in the intent. The playlist itself is passed through the manager's
     * static setter, which is set before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.action.SAVE", null, this, Audio270679_PlaylistManager.class);
        saveIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME", "Audio270679_playlist.json");
        Audio270679_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * A service with no playlist, or an empty one, receives this playlist. If it holds the same
     * list, the activity adopts the service's instance and gives it to the adapter, so current
     * index and order are shared. A different list is left playing untouched. The indicators are
     * refreshed from the stored modes at the end.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playbackOffset = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playbackOffset = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(newPlaylist);
                    }
                }
                // A pending autoplay starts track 0 once the player is available, then is cleared.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // The cache file is loaded before the cache-status task starts. The task also runs
            // again when the cache service broadcasts LOADED.
            cacheService.loadCache("Audio270679_cache.dat");
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending cache request is dropped along with the connection.
            cacheRequest = null;
        }
    };

    // Toggles the elapsed-time label on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Does nothing until currentTimeView has been looked up by setCurrentTimeText.
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Stores three values in the activity's private preferences: the first fully visible row (0
     * when none is fully visible), the player state name and the current track index.
     * refreshTrackList scrolls back to listIndex. commit writes synchronously before the method
     * returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences currentPrefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = (currentPrefs != null) ? currentPrefs.edit() : null;
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    String s = playlist.playerState.name();
                    editor.putString("playerState", s);
                    int playlistPosition = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", playlistPosition);
                }
                editor.commit();
            }
        }
    }

    /**
     * Re-posts itself every 1000 ms only while the service is playing and the seek bar exists. A
     * pause, a stop or onStop's nulling of seekBar ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the player has no position. The bar is given that value and the
                    // label shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

        }
    };

    /**
     * Returns true only for a non-null URL that differs from lastBadHtml. With lastBadHtml null,
     * any non-null URL counts as different. A null URL returns false.
     */
    private boolean isDifferentFromLastHtml(String url) {
        boolean result = false;
        if (url != null) {
            result = url.equals(lastBadHtml) == false;
        }
        return result;
    }

    /**
     * Needs a bound cache service and a non-empty URI, and then checks that the file at the cache
     * path exists on disk.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * The title gets whichever of artist, album and year are non-empty, in brackets, separated by
     * commas. Title "T", artist "Ar" and year "Y" give "T (Ar, Y)". Web items then get their URI
     * after a space. An item without a title falls back to its URI. The result is always passed
     * through listening_to, even when the text is empty.
     */
    private String buildTrackLabel(AudioItem ai) {
        String text = "";
        if (ai != null) {
            String label = ai.title;
            if (label != null && label.length() > 0) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    label = label + details;
                }
                if (ai.isWebUrl()) {
                    if (label.length() > 0)
                        label += " ";
                    label += ai.uri;
                }
                text = label;
            }
            else {
                String fileName = ai.uri;
                if (fileName != null && fileName.length() > 0)
                    text = ai.uri;
            }
        }
        String listeningToText = getString(R.string.listening_to, text);
        return listeningToText;
    }

    /**
     * False when either side is missing. Otherwise the decision rests on Playlist.isSamePlaylist.
     */
    private boolean serviceHoldsThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(servicePlaylist);
        }
        return result;
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while playing and while the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && serviceHoldsThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * The checks run in order: external storage mounted, a playlist, a valid item, not a live
     * stream, and telephony when the type is ringtone. Each failure shows its own toast. Only when
     * all pass does SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int position, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    String errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
            else {
                String errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Foreground colour for the play, pause, previous and next buttons and the time and title
     * text. applyThemeColors sets it, and the indicators use it for their active states.
     */
    private int normalColor = -0x20000001;

    /**
     * -1 takes the colour from the toolbar theme, and it is left unchanged when no toolbar theme
     * is set. The accent is the theme's secondary colour relative to normalColor, or normalColor
     * itself without a theme. The shuffle and repeat buttons get the accent here, but their update
     * methods recolour them again for active modes.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                normalColor = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, toolbarTheme));
        }
        else
            normalColor = textColor;
        accentColor = normalColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarTheme), normalColor);
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(normalColor);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(normalColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(normalColor);
    }

    /**
     * True when no TelephonyManager is available, so only a device reporting PHONE_TYPE_NONE
     * counts as having no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer is
     * always true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Pending action (1 ringtone, 2 notification, 3 alarm) and row, kept across the permission
     * dialogs and the system settings screen. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * The action code doubles as the permission request code, so onRequestPermissionsResult can
     * map the grant back to the sound type. When the permission is already granted, the action
     * runs at once and the pending values are cleared.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        int permCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains the
            // request first. Declining or cancelling it clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio270679.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // A request code outside 1 to 3 does nothing, but still clears the pending values.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Without the menu item, the request is only remembered, and onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void hideRefreshItem() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        startProgressWhenReady = false;
    }

    /**
     * The bar is enabled only while the service holds this playlist. If the service is prepared,
     * its maximum becomes the track duration and the position and time labels are filled, and the
     * progress loop starts while playing. A new change listener is installed on every call, and
     * the play and pause buttons are synced.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean holdsThisPlaylist = audioService != null && serviceHoldsThisPlaylist();
            if (holdsThisPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The now-playing title is taken from the service only when the cached view
                    // was dropped, as after onStop or playTrackAt.
                    if (trackTitleView == null) {
                        String titleText = audioService.getNowPlayingText();
                        setTrackTitle(titleText);
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    // -1 means the duration is unknown, and the total label shows 0:00.
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user are acted on, and seeking happens only while the
                        // service still holds this playlist. The time label follows the drag
                        // either way.
                        if (fromUser && audioService != null) {
                            if (serviceHoldsThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The mode goes to the service and to the local playlist, updates the indicator, and is saved
     * under REPEAT_MODE in the preferences file shared with the shuffle mode. The toast appears
     * only for non-empty text, so menu selections pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.ixsalin.sholawat.swan.puanissa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.ixsalin.sholawat.swan.puanissa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing value defaults to OFF. Enum.valueOf throws IllegalArgumentException for a
            // stored name that is not a RepeatMode constant.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * OFF shows the plain repeat icon in the accent colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    {
                        int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                        repeat.setColorFilter(colorPrimary);
                    }
                    repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button id in which. A
     * back press or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 run the pending action for pendingPosition only when the first result is
     * granted. The pending values are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult then continues with the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixsalin.sholawat.swan.puanissa"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no grant result, so the permission is checked again here. If
        // it is now allowed and an action is pending, the storage step continues; otherwise the
        // pending values are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1)
                    requestStoragePermission(pendingRequestCode, pendingPosition);
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reconciles a newly loaded playlist with the one the service holds. If both are the same list
     * but not equal, the service's current track is found in the new list, so the playing position
     * carries over. It is found by the service's own index if the new list's entry there matches, else by
     * item, else by URI. A different list is left alone and is not handed to the service.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // The comparison is with the field this.playlist, which the receiver has already
                // set to the new list. When the service's list equals it, the index search is
                // skipped and only the player state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (servicePlaylist.isSamePlaylist(playlist)) {
                        int index = -1;
                        int servicePlaylistPosition = servicePlaylist.getCurrentIndex();
                        // The service's index is used directly when the new list holds the same
                        // item at that position.
                        if (servicePlaylistPosition != -1 && AudioItem.areSame(playlist.getItem(servicePlaylistPosition), audioService.getCurrentItem())) {
                            index = servicePlaylistPosition;
                        }
                        else {
                            AudioItem ai = audioService.getCurrentItem();
                            if (ai != null) {
                                index = playlist.indexOf(ai);
                                if (index == -1)
                                    index = playlist.indexOfUri(ai.uri);
                            }
                        }
                        // An index of -1 from a failed search leaves the new list's current index
                        // unchanged.
                        if (playlist.isValidIndex(index))
                            playlist.setCurrentIndex(index);
                    } else {
                        return;
                    }
                }
                // The new list takes the service's playback state, so rows show the same state the
                // player has.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playbackOffset = 0;
        }
    }

    /**
     * Builds an empty shell playlist with the same path, modes and owner as the direct build in
     * onCreate, and hands it to the manager through its static setter. It then asks the manager to
     * expand the four resource arrays and save the result to the playlist JSON file. The answer
     * comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both hide the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio270679_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio270679/playlist_753929_688754_270679";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.ownerClassName = getClass().getName();
        Audio270679_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270679_track_files);
        expandIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270679_track_titles);
        expandIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270679_track_descriptions);
        expandIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270679_track_types);
        expandIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME", "Audio270679_playlist.json");
        expandIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * One Toast instance is created lazily and reused, with its text replaced on each call. Null
     * or empty text is ignored.
     */
    private void showToast(String messageText) {
        if (messageText != null && messageText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * The first call creates the adapter, with this activity as context, row-select listener and
     * row-menu listener. Later calls give the existing adapter the new playlist. The list then
     * scrolls to the saved listIndex, 0 if never saved. A pending autoplay starts track 0 when the
     * player is stopped, or paused on another playlist, and is then cleared.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio270679));
            }
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() == true || (audioService.isPaused() && isPlaying == false))
                    playTrackAt(0);
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist gets the
     * mode too, but is shuffled only when it is not in the same order as the local one. The mode
     * is saved under PLAYLIST_MODE next to the repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean equalPlaylists = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                    if (!equalPlaylists)
                        servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.ixsalin.sholawat.swan.puanissa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.ixsalin.sholawat.swan.puanissa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing value defaults to SEQUENTIAL. Enum.valueOf throws IllegalArgumentException
            // for a stored name that is not a ShuffleMode constant.
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to normalColor. SEQUENTIAL and any
     * other mode reset the icon and use the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * On LOADED or EXPANDED the manager's current playlist replaces the local one and takes the
     * stored modes. applyPlaylist reconciles it with the player, the list and indicators refresh,
     * and the service receives it if it held no list or the old one. LOADED also saves it back and
     * refreshes the seek bar and blinker. EXPANDED hides the spinner even when no playlist came
     * back. NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the swap, because the service's list is compared against the
                // old local playlist.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist loadedPlaylist = Audio270679_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackOffset = 0;
                    }
                    updateSeekBar();
                    // If the player is paused on this playlist, the blinking time label resumes
                    // after the reload.
                    if (audioService != null && serviceHoldsThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load, for example no saved copy young enough, is answered by expanding
                // the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist loadedPlaylist = Audio270679_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackOffset = 0;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.ixsalin.sholawat.swan.puanissa.Audio270679.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be a PlaylistStatus constant name. Only
                    // ERROR_EXPANDING has an effect, which is hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Every broadcast is ignored unless the service holds this playlist, so another screen's
     * playback never changes this control bar. Each STATE_CHANGED ends with a redraw of the list,
     * so rows show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = serviceHoldsThisPlaylist();
            if (isPlaying) {
                if ("com.ixsalin.sholawat.swan.puanissa.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.STATE");
                    int playerType = intent.getIntExtra("com.ixsalin.sholawat.swan.puanissa.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState constant, or valueOf
                    // throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops the blinker
                        // with the label visible, and resets the bar and elapsed time to zero.
                        case Preparing:
                            if (audioService != null) {
                                String titleText = audioService.getNowPlayingText();
                                setTrackTitle(titleText);
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing re-reads duration and position from the service through
                            // updateSeekBar, which also restarts the progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and makes the elapsed time blink.
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                                blinker.start();
                            break;
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // After a stop the title is cleared, unless it already shows the
                            // no_track text.
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                                setTrackTitle("");
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.ixsalin.sholawat.swan.puanissa.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Reuses the seek bar only if it exists, so position broadcasts after
                        // onStop are ignored.
                        int position = intent.getIntExtra("com.ixsalin.sholawat.swan.puanissa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.ixsalin.sholawat.swan.puanissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text becomes the no_track string. Non-empty text is blanked
                    // while the player is stopped and the title shows anything but no_track, so a
                    // stopped player does not bring back a stale title.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            nowPlayingText = "";
                    }
                    else
                        nowPlayingText = getString(R.string.no_track);
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.ixsalin.sholawat.swan.puanissa.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.ixsalin.sholawat.swan.puanissa.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title. A missing message leaves the title as
                    // it was.
                    String error = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.ERROR_MESSAGE");
                    if (error != null)
                        setTrackTitle(error);
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen's cache file is in: its rows' records are brought in line with the files and the player.
            if ("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheTask();
            } else if (playlist != null && intent.getBooleanExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUTOPLAY", false)) {
                // "download and play": the track plays once it is in the cache (DOWNLOADED or ALREADY_IN_CACHE)
                int index = playlist.indexOfUri(intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI"));
                // -1 means the downloaded URI is not in this playlist, so nothing plays.
                if (index != -1)
                    playTrackAt(index);
            }
        }
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /** Runs the cache-status task over the rows, in place of one still running. */
    private void startCacheTask() {
        // A running task is cancelled before the new one starts. It checks isCancelled between
        // rows and then stops.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    // Brings the cache state of every playlist entry in line with the player and the files on disk.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by startCacheTask before execute. doInBackground reads the activity's playlist and
         * services through it on the background thread.
         */
        Audio270679 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Becomes true whenever a cache record is changed. onPostExecute redraws the list only
            // in that case.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Network state is read once per pass, so all rows are judged against the same
                // snapshot.
                boolean networkConnected = NetworkUtil.isAvailable();
                boolean downloadAllowed = NetworkUtil.canDownload();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current track, which every row is matched against.
                    AudioItem currentTrack = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String fileName = ai.uri;
                            boolean currentIsMatch = ai.matches(currentTrack);
                            if (activity.cacheService.contains(fileName)) {
                                CacheItem item = activity.cacheService.getItem(fileName);
                                if (item.downloaded) {
                                    // A record marked downloaded loses that mark when the device
                                    // is offline or the cached file is no longer on disk.
                                    if (networkConnected == false || activity.isCachedFilePresent(fileName) == false) {
                                        activity.cacheService.setDownloaded(fileName, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus status = item.status;
                                // Queued downloadable non-live items are started when downloading
                                // is allowed, in the same way as the menu's download entry (group
                                // 12).
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (ai.isDownloadable() && ai.type.isLiveStream() == false) {
                                        activity.cacheService.download(ai.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A row still marked playing or streaming is set to STOPPED
                                    // when the service plays another list or another track.
                                    if (isPlaying == false || currentIsMatch == false) {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The matching row gets its status from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // the record as it is.
                            if (isPlaying && currentIsMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the downloaded marks are checked; playback
                    // statuses are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String fileName = ai.uri;
                            if (activity.cacheService.contains(fileName)) {
                                CacheItem item = activity.cacheService.getItem(fileName);
                                if (item.downloaded) {
                                    if (networkConnected == false || activity.isCachedFilePresent(fileName) == false) {
                                        activity.cacheService.setDownloaded(fileName, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            // A cancelled pass, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and applied to the control bar
     * background.
     */
    private int toolbarColor;
    /**
     * Last text put in the title view. It is saved in the bundle and compared with no_track by the
     * stop and now-playing handlers.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is reset to 0 for each new track and saved
     * only while the dialog shows.
     */
    int trackInfoScrollY;
    /**
     * Title shown by dialog 2. showTrackInfo sets it, and it survives recreation through the
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics built by showTrackInfo. An empty value hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null only between the menu choice and the
     * result, and it is saved as a parcelable.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isDifferentFromLastHtml before a live stream is fetched. volatile makes a
     * write from any thread visible to that main-thread check.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager rather than being built in onCreate. onRestart
     * and onStop act only in that case.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    /**
     * The refresh menu item, or null before the menu is built or when needRefreshAction is false.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open. It is saved in the bundle and makes onCreate load the playlist
     * with a maximum age of 0.
     */
    boolean showingTrackInfo;
    int appLabelId = -1;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences on every onStart.
     */
    private PlayerStreamType playerMode = PlayerStreamType.STREAM;
    private int displayRotation = -1;
}
