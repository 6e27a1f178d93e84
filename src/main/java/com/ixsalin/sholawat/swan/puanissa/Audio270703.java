/*
 * Shows an audio playlist in a RecyclerView with transport buttons, shuffle and repeat indicators,
 * a seek bar and a per-track context menu, and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. Both services are bound in onStart and unbound in
 * onStop, and four broadcast receivers registered in between carry player, cache, playlist-manager
 * and ringtone events back into the views. The playlist is either built directly from resource
 * arrays or, when it is expandable, loaded, expanded and saved by Audio270703_PlaylistManager,
 * which hands lists over through a static slot and answers with broadcasts. Each loaded list is
 * reconciled with the list the player service already holds. Shuffle and repeat modes are stored
 * in shared preferences and read back whenever they are needed, and track-info dialogs are filled
 * by background tasks whose results survive recreation through the saved-instance bundle.
 */
package com.ixsalin.sholawat.swan.puanissa;

import android.Manifest;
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
import android.media.MediaMetadataRetriever;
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

public class Audio270703 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabledByDefault = true;

    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. onSaveInstanceState captures
     * it from the live dialog, onPrepareDialog scrolls back to it, and it is reset to 0 whenever
     * new track info is shown.
     */
    int trackInfoScrollY;

    /**
     * Created in onCreate and used without null checks by the click, menu and receiver code, so
     * the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists. onCreateOptionsMenu
     * checks it and shows the spinner once the item has been found. It is saved and restored under
     * "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Null when the options menu has not been built yet, or when needRefreshAction was false and
     * the refresh item was removed. showRefreshProgress and hideRefreshProgress only touch the
     * action view while it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the track-info dialog (id 2) is showing. The dialog's OK and cancel listeners
     * clear it, onPrepareDialog fills the views only while it is set, and onCreate treats it as a
     * pending dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * These six strings are the contents of the track-info dialog. They are written by the info
     * callbacks and showTrackInfo before showDialog(2), read by onPrepareDialog, and saved and
     * restored with the instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * When true, refreshList and the player connection start track 0 and then clear it. onCreate
     * resets it to false on every creation.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Whether the track arrays describe a playlist that the manager service must expand. It
     * selects the load-or-build path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved in the instance
     * state and set from playlistExpandable.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * -1 until onCreate resolves it through AppInfo. The label is the fallback share text when no
     * track text can be built.
     */
    int appLabelId = -1;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and is compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * The list this screen shows. It is replaced by the manager's loaded list on PLAYLIST_LOADED
     * or PLAYLIST_EXPANDED, and by the service's own object when both represent the same playlist.
     */
    private         Playlist        playlist;
    private         PlaylistManagerReceiver playlistReceiver;
    private         CacheStore      pendingSession;
    /**
     * Set when cacheConnection connects, and null until then. Callers fall back to startService
     * intents or CacheItem.empty() while it is null.
     */
    private         AudioCacheService audioCacheService;
    private         boolean         cacheBound;
    /**
     * Both pending fields use -1 for nothing pending. The type 1, 2 or 3 stands for ringtone,
     * notification or alarm. It matches the context-menu group and is also used as the permission
     * request code.
     */
    private         int             pendingPermissionType = -1;
    private         int             pendingTrackIndex = -1;
    private         SetRingtoneReceiver ringtoneReceiver;
    /**
     * The cache status task currently running. startCacheTask cancels and replaces it, and onStop
     * cancels it.
     */
    private         CacheSyncTask   cacheSyncTask;
    /**
     * Looked up again by updateSeekBar and set to null in onStop. progressUpdater checks it for
     * null, so the periodic updates end once the activity stops.
     */
    private         SeekBar         seekBar;
    /**
     * Obtained from the binder's serviceReference in playerConnection and cleared in onDestroy. It
     * stays null until the bind completes, so every caller checks it first.
     */
    private         AudioService    audioService;
    private         AudioServiceReceiver audioServiceReceiver;
    private         AudioCacheServiceReceiver cacheReceiver;

    private         TextView        currentTimeView;
    private         TextView        totalTimeView;
    /**
     * Cached title view. playTrack and onStop set it to null, and updateSeekBar only rewrites the
     * title from the service's now-playing text while it is null.
     */
    private         TextView        trackTitleView;
    private         ImageButton     playButton;
    private         ImageButton     pauseButton;

    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll position.
     */
    private         View            trackInfoView;
    /**
     * A single Toast reused by showToast, so repeated shuffle and repeat taps update one toast
     * object instead of creating new ones.
     */
    private         Toast           toast = null;

    /**
     * The item whose info dialog 3 is fetching. It is saved as a Parcelable under
     * "GettingTrackInfo" so the fetch can resume after recreation, and it is cleared on success,
     * error, cancel and destroy.
     */
    AudioItem       pendingTrackInfoItem;

    /**
     * Colour from the toolbar palette, applied to the music controls' background by
     * onToolbarSwatchReady.
     */
    private int toolbarSwatchColor;
    /**
     * themeColor tints the active controls and inactiveColor tints shuffle and repeat when they
     * are off. applyThemeColors in onCreate replaces both initial values.
     */
    private int themeColor = -0x20000001;
    private int inactiveColor = -0x20000001;
    /**
     * Compared against stream URIs by isDifferentFromLastHtml. When it equals the item's URI,
     * dialog 3 shows the stream's info without fetching metadata. It is restored from
     * "LastBad7Html".
     */
    volatile String         lastBadHtml;
    /**
     * serviceBound is set by the connection callback, while bindRequested marks a bindService call
     * that may not have connected yet. Together they prevent a second bind, and onStop unbinds
     * when either is set and then resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu and the share action, read by onCreateTrackMenu,
     * onContextItemSelected and onCreateOptionsMenu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private PlayerStreamType playerType = PlayerStreamType.STREAM;
    private boolean blinkState = false;
    /**
     * The running info or metadata task. It is cancelled with interruption when dialog 3 is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Built with the no-argument constructor during construction on the main thread, so it posts
     * to the main looper. Background callbacks use it to touch dialogs, views and toasts.
     */
    private final Handler handler   = new Handler();

    /**
     * Screen rotation recorded in onCreate. It stays -1 when no default display is returned.
     */
    private int displayRotation = -1;



    private static String getEventKey() {
        // Lowercases "Audio" and appends a suffix, giving "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270703_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the R.array.activity_000_classes resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this screen's list before playing, so play always
                    // targets the list shown here. The index defaults to 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playbackOffset = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                if (serviceHoldsThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (serviceHoldsThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other
                // saved value becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = getSavedShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // describing the new mode.
                Playlist.RepeatMode mode = getSavedRepeatMode();

                switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
            case 1:
                // Ringtone, notification and alarm (groups 1 to 3) first need write-settings
                // access, which is always granted before API 23. Without it,
                // requestWriteSettingsPermission records the request and resumes it in
                // onActivityResult.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }

                handled = true;
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, index);

                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }

                handled = true;
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, index);

                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }

                handled = true;
                break;

            case 4:
                // Share sends the track's listening text as plain text through ACTION_SEND. If the
                // text is empty, the app label is used in the same listening_to format.
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                handled = true;
                break;

            case 6:
                // Group 6 stores the item and shows dialog 3, and onPrepareDialog starts the
                // actual fetch for pendingTrackInfoItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                handled = true;
                break;

            case 11:
                // Download-and-play is offered only for downloadable non-stream items. Without a
                // bound cache service, the DOWNLOAD intent starts the service with AUTOPLAY true,
                // and AudioCacheServiceReceiver plays the track when the DOWNLOADED or
                // ALREADY_IN_CACHE broadcast echoes that flag. The direct call's third argument is
                // true here and false for group 12, matching each path's AUTOPLAY extra.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);

                        } else {
                            Intent cacheIntent = new Intent("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }

                handled = true;
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);

                        } else {
                            Intent cacheIntent = new Intent("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                handled = true;
                break;

            case 13:
                // Cancel only works through the bound cache service. There is no intent fallback
                // as there is for download and delete.
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }

                handled = true;
                break;

            case 14:
                // Groups 14 and 15 both play the track. The menu uses 15 when the track is already
                // downloaded and 14 otherwise.
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case 15:
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case 16:
                // Pause and stop act only when this list is the service's list and the chosen row
                // is its current track. The playback offset and autoplay are reset first.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playbackOffset = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                handled = true;
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playbackOffset = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                handled = true;
                break;

            case 18:
                // Restart of the current track seeks the player to 0 and clears its stored
                // progress. For any other row only the cache progress is cleared, and the rows
                // redraw when either happened.
                if (audioService != null && playlist != null) {
                    boolean updateList = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playbackOffset = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            String uri = playlist.getItemUri(index);
                            audioCacheService.setProgress(uri, 0);
                        }

                        updateList = true;

                    } else if (audioCacheService != null) {
                        String uri = playlist.getItemUri(index);
                        audioCacheService.setProgress(uri, 0);
                        updateList = true;
                    }

                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                handled = true;
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.removeCachedFile(audioItem.uri);

                        } else {
                            Intent cacheIntent = new Intent("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }

                handled = true;
                break;

            default:
                handled = super.onContextItemSelected(item);

                break;
            }

        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio270703_activity_title);

        ViewStub stub = (android.view.ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);

            // inflate() returns the inflated root; a null result hides the stub.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appLabelId as not yet set.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        // True while a track info dialog was open or being prepared before the restart
        boolean trackInfoPending = false;

        // Restores the fields that onSaveInstanceState wrote. A saved pending item or an open info
        // dialog marks track info as pending, which shortens the playlist load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsPlaylistRefresh = false;

        if (!Audio270703_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio270703_track_types, R.array.Audio270703_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // One day, or a max age of 0 when a track info dialog was open or being prepared
                // before the restart.
                long age = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(age);

            } else {
                // A fixed playlist: the expander reads files, titles, descriptions and types from
                // the resource arrays under the Audio270703 path, takes the saved shuffle and
                // repeat modes, and records this class as the owner before build() creates the
                // list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio270703/playlist_753929_688754_270703";

                expander = expander.fromResources(this, R.array.Audio270703_track_files,
                    R.array.Audio270703_track_titles, R.array.Audio270703_track_descriptions,
                    R.array.Audio270703_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                expander.shuffleMode = shuffleMode;

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                expander.repeatMode = repeatMode;

                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }

        } else {
            // With saved state the flags already came from the bundle, so they are only recomputed
            // on a fresh start. The spinner is shown only while the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio270703_track_types, R.array.Audio270703_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio270703_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors resolve the colours from the toolbar_theme attribute.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 2:{
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }})
                    .create();
            break;
        }



        case 3: {
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;

            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);

            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Cancelling the progress dialog interrupts the fetch, forgets the pending item
                // and removes the dialog. A later showDialog(3) then builds a new one and starts a
                // new fetch.
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }});

            break;
        }

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshProgress();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
            break;

        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();

            handled = true;
            break;

        // The share text prefers the prepared service's now-playing text, skipping it when it
        // equals no_track, and adds the current item's URI when that is a web URL. Without a
        // prepared service it uses this list's current item, and the app label is the last
        // fallback.
        case R.id.share:
            String listeningToText = "";
            AudioService service = audioService;
            AudioItem currentItem = null;

            if (service != null && service.isPrepared()) {
                String text = audioService.getNowPlayingText();

                if (text != null && text.length() > 0) {
                    if (!text.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, text);
                    }
                }

                currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isWebUrl()) {
                    if (listeningToText.length() > 0) {
                        listeningToText += " ";
                    }

                    listeningToText += currentItem.uri;
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningToText = buildListeningText(playlist.getCurrentItem());
            }

            if (listeningToText.length() == 0) {
                listeningToText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
            startActivity(intent);

            handled = true;
            break;

        // The shuffle items leave handled false, so they also reach the superclass.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            // The repeat items count as handled only when a playlist exists, although
            // setRepeatMode itself accepts a null list.
            Playlist pList = playlist;

            if (pList != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            pList = playlist;

            if (pList != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            pList = playlist;

            if (pList != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.stop:
            service = audioService;

            if (service != null) {
                Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(stopIntent);
            }

            handled = true;
            break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);

                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out. Scrolling before layout would be limited to the old
                            // content height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
                        }
                    }

                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String uri = item.uri;

                    if (isDifferentFromLastHtml(uri)) {
                        pendingTrackInfoItem = item;

                        final MetadataFetchTask.ResultCallback listener = new MetadataFetchTask.ResultCallback() {
                            public final void onResult(final ResultData resultData) {
                                showTrackInfo(item, resultData);
                            }

                            // Errors are passed to Audio270703_StreamStatsCallback with the item.
                            // The dialog is then removed and a toast shown through the handler, on
                            // the thread that created the activity.
                            public final void onError(String url, int code) {
                                new Audio270703_StreamStatsCallback(Audio270703.this, item).onError(url, code);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio270703.this, getString(R.string.unable_to_get_track_info), Toast.LENGTH_LONG).show();
                                        }});
                                }
                            }};

                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });

                    } else {
                        showTrackInfo(item, ResultData.empty());
                    }

                } else {
                    pendingTrackInfoItem = item;

                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        // A null TrackInfo is treated the same as a failure.
                        public final void onTrackInfo(final TrackInfo info) {
                            if (info == null) {
                                onFailure(null);
                                return;
                            }

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);

                                        // hasInfo becomes false only when neither the tag title
                                        // nor the item title exists, and it returns to true if any
                                        // of album, artist, year, genre or track number is set.
                                        // For example, a track with no tags but the item title
                                        // "Song" shows "Song" with no toast. Genre and track
                                        // number affect only this flag and are not displayed.
                                        boolean hasInfo = true;
                                        String value = info.title;

                                        if (value == null || value.length() == 0) {
                                            value = item.title;
                                        }

                                        if (value != null && value.length() > 0) {
                                            trackInfoTitle = value;

                                        } else {
                                            hasInfo = false;
                                            trackInfoTitle = getString(R.string.track_has_no_title);
                                        }

                                        value = info.album;

                                        if (value != null && value.length() > 0) {
                                            trackInfoAlbum = value;
                                            hasInfo = true;

                                        } else {
                                            trackInfoAlbum = "";
                                        }

                                        value = info.artist;

                                        if (value != null && value.length() > 0) {
                                            trackInfoArtist = value;
                                            hasInfo = true;

                                        } else {
                                            trackInfoArtist = "";
                                        }

                                        value = info.year;

                                        if (value != null && value.length() > 0) {
                                            trackInfoYear = value;
                                            hasInfo = true;

                                        } else {
                                            trackInfoYear = "";
                                        }

                                        value = info.genre;

                                        if (value != null && value.length() > 0) {
                                            hasInfo = true;
                                        }

                                        value = info.trackNumber;

                                        if (value != null && value.length() > 0) {
                                            hasInfo = true;
                                        }

                                        if (!hasInfo) {
                                            Toast.makeText(Audio270703.this, getString(R.string.track_has_no_info), Toast.LENGTH_LONG).show();
                                        }

                                        // File tracks have no stream statistics, so that section
                                        // is blanked and hidden.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }});
                            }
                        }

                        public final void onFailure(Exception exc) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio270703.this, getString(R.string.unable_to_get_track_info), Toast.LENGTH_LONG).show();
                                    }});
                            }
                        }};

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed. That case removes the dialog and shows a toast naming
                            // the URI.
                            AssetFileDescriptor fileDes = getAssets().openFd(uri);

                            assetTask.execute(new AssetFileDescriptor[] { fileDes });

                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio270703.this, getString(R.string.error_file_asset_open_error, item.uri), Toast.LENGTH_LONG).show();
                                    }});
                            }
                        }

                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }

            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed on a later pass of the main loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }});
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();

                shuffleItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int id;

                switch (mode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    id = R.id.repeat_mode_off;
                }

                repeatItem = repeatMenu.findItem(id);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. EXPANDED starts a new expand; SAVED
        // reloads and accepts a file up to one day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio270703_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration-change retain is in progress. onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        Playlist pl = playlist;

        if (pl != null) {
            if (pl.isValidIndex(index)) {
                AudioItem audioItem = pl.getItem(index);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }

                // The download cache's entries (groups 11-19) for a downloadable track, by its record and the player.
                if (audioItem != null && audioItem.isDownloadable()) {
                    // Without a bound cache service the record is CacheItem.empty(). current is
                    // true only when the service holds this list and this row is its current
                    // index.
                    CacheItem cached = audioCacheService != null ? audioCacheService.getItem(audioItem.uri) : CacheItem.empty();
                    boolean current = audioService != null && pl.isSamePlaylist(audioService.getPlaylist()) && pl.isCurrentIndex(index);

                    if (!cached.downloaded) {
                        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                    }

                    if (cached.status == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Pause replaces Play while the current row is playing. Play uses group 15 for
                    // downloaded tracks and 14 otherwise, and Stop and Restart appear only for the
                    // current row.
                    if (current && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);

                    } else {
                        menu.add(cached.downloaded ? 15 : 14, index, 0, R.string.audio_context_menu_play);
                    }

                    if (current) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        menu.add(18, index, 0, R.string.audio_context_menu_restart);
                    }

                    if (cached.downloaded) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0, the same extra the play
            // button sends.
            Intent intent = new Intent("com.ixsalin.sholawat.swan.puanissa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        bindService(new Intent("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixsalin.sholawat.swan.puanissa.broadcast.STATE_CHANGED");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio270703_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        CacheSyncTask cst = cacheSyncTask;

        if (cst != null) {
            cst.cancel(true);

            cacheSyncTask = null;
        }

        // Unbinds while only bindRequested is set too, because the bind call was made even if its
        // connection has not arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int theme) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(theme);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColors(int theme) {
        // A theme of -1 means the colour is resolved from the toolbar_theme attribute's
        // foreground. Any other value is used directly as themeColor. inactiveColor is the theme's
        // secondary colour derived from themeColor, and stays equal to themeColor when the
        // attribute is missing. Shuffle and repeat start inactive, and the update*Indicator
        // methods later tint the active states.
        if (theme == -1) {
            theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                int themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, theme));
                this.themeColor = themeColor;
            }

        } else {
            themeColor = theme;
        }

        inactiveColor = themeColor;
        theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, theme), themeColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);

        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);

        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(themeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }

        ImageView prevNextButton = (ImageView)findViewById(R.id.prev);

        if (prevNextButton != null) {
            prevNextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        prevNextButton = (ImageView)findViewById(R.id.next);

        if (prevNextButton != null) {
            prevNextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        prevNextButton = (ImageView)findViewById(R.id.indicator_shuffle);

        if (prevNextButton != null) {
            prevNextButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        prevNextButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (prevNextButton != null) {
            prevNextButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connection: keep the service, refresh the seek bar, and start the time blink if it is
        // paused. An empty service list receives this list without autoplay. A service already on
        // the same playlist lends its own object, so index and state are shared with the adapter.
        // The indicators are then redrawn from the saved modes.
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();

                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playbackOffset = 0;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(activePlaylist)) {
                    // Adopting the service's object means index changes made by the service show
                    // up in this screen's list without copying.
                    Audio270703.this.playlist = activePlaylist;
                    audioService.playbackOffset = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (plAdapter != null) {
                        plAdapter.setPlaylist(activePlaylist);
                    }
                }

                if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private void playTrack(int index) {
        // The item is looked up through the adapter, so nothing plays until refreshList has
        // installed one. The service receives this list with autoplay off and a play intent for
        // the index. If not yet bound, the same intent is used to bind; otherwise the seek bar is
        // refreshed.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playbackOffset = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);

            } else {
                updateSeekBar();
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load this playlist's JSON file, passing maxAge as MAX_AGE_MILLISECS.
        // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
        // PLAYLIST_NOT_LOADED starts an expansion.
        Intent loadIntent = new Intent("com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.action.LOAD", null, this, Audio270703_PlaylistManager.class);
        loadIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME", "Audio270703_playlist.json");
        loadIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view cannot be found, so the title survives
        // recreation through the saved state.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Builds an empty-mode playlist with the current saved modes and passes it to the manager
        // through the static setLoadedPlaylist before the EXPAND intent. The resource ids tell the
        // service what to expand, and SAVE_AFTER_EXPANDING writes the result to the same JSON
        // file. The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        final Intent expandIntent = new Intent("com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio270703_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio270703/playlist_753929_688754_270703";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        expander.shuffleMode = shuffleMode;

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        expander.repeatMode = repeatMode;

        expander.ownerClassName = getClass().getName();

        Playlist expanded = expander.build();

        Audio270703_PlaylistManager.setLoadedPlaylist(expanded);

        expandIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270703_track_files);
        expandIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270703_track_titles);
        expandIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270703_track_descriptions);
        expandIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270703_track_types);
        expandIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME", "Audio270703_playlist.json");
        expandIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshProgress();
    }

    private void refreshList() {
        // Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls
        // to the listIndex written by saveListState, defaulting to row 0.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio270703));

            } else {
                PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (plAdapter != null) {
                    plAdapter.setPlaylist(playlist);
                }
            }

            int listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A requested refresh plays track 0 only when the service is stopped, or paused on a
            // different list, so playback of this list is not interrupted.
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                AudioService service = audioService;
                boolean playlistMatches = playlist.isSamePlaylist(service.getPlaylist());

                if (service.isStopped() || (service.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }

                needsPlaylistRefresh = false;
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updateSeekBar() {
        // The seek bar is enabled only while the service holds this playlist. When prepared, its
        // maximum is the duration and its progress is the position, with -1 shown as 0 and "0:00".
        // The once-per-second updater starts only while playing. Drags by the user seek the
        // player, while programmatic updates do not.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            AudioService service = audioService;

            if (service != null && serviceHoldsThisPlaylist()) {
                seekBar.setEnabled(true);

                if (!service.isPrepared()) {
                    seekBar.setProgress(0);

                } else {
                    seekBar.setMax(service.getDuration());

                    // The title is only filled from the service when it has not been set since
                    // playTrack or onStop cleared the view.
                    if (trackTitleView == null) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    int pos = service.getCurrentPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = service.getDuration();

                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));

                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            AudioService service = audioService;

                            if (service != null) {
                                if (serviceHoldsThisPlaylist()) {
                                    service.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }});

                boolean playing = service.isPlaying();
                updatePlayPauseButtons(playing);

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Each run copies the player position to the bar and the time text, then schedules itself
        // 1000 ms later while the service is playing. It stops rescheduling once playback stops or
        // onStop sets seekBar to null.
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));

                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }};

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only tints the button with themeColor and keeps its drawable. Every other mode
        // restores the shuffle icon and tints it with inactiveColor.
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            switch (mode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, String toastMsg) {
        // The mode is applied to this list and, separately, to the service's list. Each is
        // shuffled when SHUFFLE is chosen, and the choice is persisted under PLAYLIST_MODE with a
        // synchronous commit. A null toast message shows nothing, which the menu path relies on.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        AudioService service = audioService;
        Playlist activePlaylist = service != null ? service.getPlaylist() : null;

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;

            // The service's list is shuffled too, unless hasSameOrder reports it already matches
            // this list's order, so it is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ? true : !activePlaylist.hasSameOrder(playlist))) {
                activePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.ixsalin.sholawat.swan.puanissa.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK shows the repeat-one icon, and ALL_TRACKS and OFF show the plain repeat icon.
        // The active modes are tinted with themeColor (ALL_TRACKS through the last of its two
        // filter calls) and OFF with inactiveColor.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, String toastMsg) {
        // The service receives the mode through its setter and this list through its field. The
        // mode is then persisted under REPEAT_MODE in the same preferences file as the shuffle
        // mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.ixsalin.sholawat.swan.puanissa.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Reads PLAYLIST_MODE, defaulting to the name SEQUENTIAL. Enum.valueOf throws
        // IllegalArgumentException for a stored name that is not a ShuffleMode. The playlist and
        // service fallbacks apply only when the preferences object is null.
        Playlist.ShuffleMode savedMode = null;

        SharedPreferences prefs = getSharedPreferences("com.ixsalin.sholawat.swan.puanissa.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            savedMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.shuffleMode;

            } else if (audioService != null) {
                savedMode = audioService.getShuffleMode();

            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return savedMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // Same scheme as the shuffle mode: REPEAT_MODE defaults to OFF, valueOf throws on an
        // unknown name, and the list and service fallbacks are used only without preferences.
        Playlist.RepeatMode savedMode = null;

        SharedPreferences prefs = getSharedPreferences("com.ixsalin.sholawat.swan.puanissa.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            savedMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.repeatMode;

            } else if (audioService != null) {
                savedMode = audioService.getRepeatMode();

            } else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }

        return savedMode;
    }

    private void saveListState() {
        // Writes to the activity's own getPreferences file, not the shared "AudioActivity" file
        // that holds the modes. listIndex is read back by refreshList, and playerState and
        // currentTrack are stored only when a playlist exists.
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // The list is passed through the static setLoadedPlaylist before the SAVE intent, so the
        // manager can reach the object. Completion is reported by the PLAYLIST_SAVED broadcast,
        // which this screen ignores.
        Intent saveIntent = new Intent("com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.action.SAVE", null, this, Audio270703_PlaylistManager.class);
        saveIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME", "Audio270703_playlist.json");
        Audio270703_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void saveWithPermission(int type, final int index) {
        // Records the pending action, then checks storage access. With permission it applies the
        // ringtone at once and clears the pending state. Without it, the request code is the type
        // (1, 2 or 3), either directly or after a rationale dialog, and onRequestPermissionsResult
        // finishes the job.
        pendingPermissionType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Cancel, back or any non-OK answer clears the pending state. OK requests the
                // permission with the stored type as its code.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio270703.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }}, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }});

            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }

        } else {
            switch (type) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int type, final int index) {
        // Explains the need, then on OK opens the system screen for this package's write-settings
        // access with request code 50. onActivityResult resumes from there, and every other answer
        // clears the pending state.
        pendingPermissionType = type;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.ixsalin.sholawat.swan.puanissa"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }}, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }});
    }

    private void setRingtone(int index, int type) {
        // Needs mounted external storage. Live streams are refused, as are ringtones on devices
        // without telephony. Otherwise SetRingtoneService receives the item, the playlist folder
        // and the RingtoneManager type, and reports back with a RINGTONE_SET or ERROR broadcast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            Playlist pl = playlist;

            if (pl != null) {
                if (pl.isValidIndex(index)) {
                    audioItem = pl.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeLabel = getTypeLabel(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeLabel);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.AUDIO_FOLDER", pl.folder);
                        setRingtoneIntent.putExtra("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String typeLabel = getTypeLabel(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before API 23, WRITE_SETTINGS is granted at install time, so there is nothing to ask
        // for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);

        } else {
            return true;
        }
    }

    private String getTypeLabel(int type) {
        // Only the three RingtoneManager types used by the ringtone code are accepted, and any
        // other value throws IllegalArgumentException.
        String typeLabel;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeLabel = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeLabel = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            typeLabel = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeLabel;
    }

    private String buildListeningText(AudioItem item) {
        // Formats "title (artist, album, year)" using only the parts that are present, then adds
        // the URI after a space for web items. For example, title "Song", artist "A" and album "B"
        // give "Song (A, B)". Without a title the URI alone is used. The result is always wrapped
        // in the listening_to string.
        String shareText = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                shareText = trackTitle;

                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";

                    if (hasArtist) {
                        shareText += trackArtist;

                        if (hasAlbum) {
                            shareText += ", " + trackAlbum;
                        }

                        if (hasYear) {
                            shareText += ", " + trackYear;
                        }

                    } else if (hasAlbum) {
                        shareText += trackAlbum;

                        if (hasYear) {
                            shareText += ", " + trackYear;
                        }

                    } else if (hasYear) {
                        shareText += trackYear;
                    }

                    shareText += ")";
                }

                if (item.isWebUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += item.uri;
                }

            } else {
                String trackUri = item.uri;

                if (trackUri != null && trackUri.length() > 0) {
                    shareText = item.uri;

                } else {
                    shareText = "";
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports a
        // device without a phone radio.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshProgress() {
        // Replaces the refresh icon with the progress layout. If the menu is not built yet, the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            progressWhenReady = false;

        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressWhenReady = false;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The single toast is created lazily and its text
        // replaced on each call.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, and callers tell them apart by the which
        // argument. Cancelling the dialog goes to the separate cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    private boolean serviceHoldsThisPlaylist() {
        // True only when both this screen's list and the service exist and the service holds the
        // same playlist. Most player updates in this screen depend on it.
        AudioService service = audioService;
        return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: Pause only while playing a list that the
        // service shares with this screen, and Play otherwise.
        boolean showPauseButton = playing && serviceHoldsThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each run toggles the elapsed-time text between visible and invisible. It is started when
     * playback pauses, and callers that stop it force the text visible again so it is not left
     * hidden.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);

                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }});

    private boolean isDifferentFromLastHtml(String html) {
        // A null URI counts as not different.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String uri) {
        // True only when the cache service is bound, the URI is non-empty, and the path the
        // service maps it to exists on disk.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Runs the cache-status task over the rows, in place of one still running.
     */
    private void startCacheTask() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.audio = this;
        cacheSyncTask.execute();
    }

    /**
     * Brings every cache record of this playlist in line with disk and player. Records flagged
     * downloaded without a file are cleared, queued downloads restart when downloading is allowed,
     * and stale PLAYING or STREAMING records become STOPPED. The current item's record gets the
     * player's state. The Boolean result says whether anything changed, and onPostExecute redraws
     * the rows only then and only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheTask before execute, and used to reach the activity's playlist and
         * services.
         */
        Audio270703 audio;

        protected final Object doInBackground(Object[] params) {
            boolean pendingRefresh = false;
            Playlist pl = audio.playlist;
            AudioCacheService cacheService = audio.audioCacheService;

            if (pl != null && cacheService != null) {
                boolean networkConnected = NetworkUtil.isAvailable();
                boolean downloadAllowed = NetworkUtil.canDownload();
                AudioService service = audio.audioService;

                if (service != null) {
                    boolean isCurrentPlaylist = pl.isSamePlaylist(service.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is compared instead of
                    // the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int count = pl.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = pl.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        if (cacheService.contains(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);

                            if (cacheItem.downloaded) {
                                boolean fileExists = networkConnected && audio.cachedFileExists(uri);

                                if (!fileExists) {
                                    cacheService.setDownloaded(uri, false);
                                    pendingRefresh = true;
                                }
                            }

                            CacheItem.CacheStatus status = cacheItem.status;

                            // Queued downloads restart only when canDownload allows it.
                            // PLAYING or STREAMING records are reset to STOPPED unless they belong
                            // to the service's current item on this list.
                            if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri, false, false);
                                }

                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                pendingRefresh = true;
                            }
                        }

                        // For the current item, a playing service gives STREAMING or PLAYING
                        // depending on isStreaming, and a paused service gives PAUSED. A stopped
                        // service leaves the record as it is.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    pendingRefresh = true;

                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    pendingRefresh = true;
                                }

                            } else if (service.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                pendingRefresh = true;
                            }
                        }
                    }

                } else {
                    // Without a bound player only the downloaded flags are checked, because there
                    // is no current item to compare.
                    int count = pl.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = pl.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (cacheService.contains(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);

                            if (cacheItem.downloaded) {
                                boolean fileExists = networkConnected && audio.cachedFileExists(uri);

                                if (!fileExists) {
                                    cacheService.setDownloaded(uri, false);
                                    pendingRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return pendingRefresh;
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                boolean refresh = (Boolean)result;

                if (refresh) {
                    RecyclerView musicRecycler = audio.recyclerView;

                    if (musicRecycler != null) {

                        RecyclerView.Adapter adapter = musicRecycler.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the cache service, asks it for this screen's cache file and runs the sync task at
        // once. The LOADED broadcast for that file runs the task again.
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestFile("Audio270703_cache.dat");
            startCacheTask();
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingSession = null;
        }
    };

    /**
     * Receives LOADED, ALREADY_IN_CACHE and DOWNLOADED from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // The screen's cache file is in: its rows' records are brought in line with the files and the player.
            if ("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheTask();

            } else if (playlist != null && intent.getBooleanExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUTOPLAY", false)) {
                // "Download and play": the track plays once it is in the cache (DOWNLOADED or ALREADY_IN_CACHE).
                int index = playlist.indexOfUri(intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI"));

                if (index != -1) {
                    playTrack(index);
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED carries
         * the state's enum name, and valueOf throws for an unknown name. Each state change ends by
         * redrawing the rows so their status icons follow the player.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingCurrent = serviceHoldsThisPlaylist();

            if (playingCurrent) {
                if ("com.ixsalin.sholawat.swan.puanissa.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.STATE");
                    intent.getIntExtra("com.ixsalin.sholawat.swan.puanissa.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);

                    switch (newState) {
                    // Preparing shows the new track's text and the Pause button, stops the blink
                    // and zeroes the progress before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing calls updateSeekBar, which sets the new duration and restarts
                        // the once-per-second updater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }

                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked unless it already reads no_track. For
                        // example, a title "Song" becomes "" and "no track" stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.ixsalin.sholawat.swan.puanissa.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ixsalin.sholawat.swan.puanissa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                } else if ("com.ixsalin.sholawat.swan.puanissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.NOW_PLAYING_TEXT");

                    // An empty text shows no_track. A non-empty text that arrives while the player
                    // is stopped blanks the title instead, unless it already reads no_track.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);

                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }

                    setTrackTitle(title);

                } else if ("com.ixsalin.sholawat.swan.puanissa.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.ixsalin.sholawat.swan.puanissa.broadcast.ERROR".equals(action)) {
                    // Player errors replace the title text and are not shown as toasts. A missing
                    // message is ignored.
                    String message = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);

                    }
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track when the content matches
    private void syncLoadedPlaylist(Playlist loadedList) {
        AudioService service = audioService;

        if (service != null && loadedList != null) {
            Playlist servicePlaylist = service.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.sync();

                // When the service's list equals this screen's list, the index is left alone. When
                // it differs and is not even the same playlist, the method returns without handing
                // anything to the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedList)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only when the new list's item there is the
                    // item the service reports as current. Otherwise the current item is looked up in the
                    // new list, first as an item and then by URI, so a reloaded list made of new
                    // objects still finds the playing track.
                    if (trackIndex == -1 || !AudioItem.areSame(loadedList.getItem(trackIndex), service.getCurrentItem())) {
                        AudioItem activeItem = service.getCurrentItem();

                        if (activeItem != null) {
                            trackIndex = loadedList.indexOf(activeItem);

                            if (trackIndex == -1) {
                                trackIndex = loadedList.indexOfUri(activeItem.uri);
                            }

                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (loadedList.isValidIndex(trackIndex)) {
                        loadedList.setCurrentIndex(trackIndex);
                    }
                }

                // The loaded list takes on the player's state, and then becomes the service's list
                // with the playback offset reset.
                loadedList.playerState = service.getState();
            }

            service.setPlaylist(loadedList);
            service.playbackOffset = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @SuppressWarnings("unchecked")
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                AudioService service = audioService;
                boolean replace;

                // replace is decided before playlist is reassigned, comparing the service's list
                // with the list shown until now. The service is switched only if it was empty or
                // on that same playlist.
                if (service == null) {
                    replace = false;

                } else {
                    Playlist activePlaylist = service.getPlaylist();
                    replace = activePlaylist == null || activePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedList = Audio270703_PlaylistManager.getLoadedPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncLoadedPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Writes the loaded list back to the playlist file, passing the object through
                    // the manager's static slot.
                    savePlaylist();

                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackOffset = 0;
                    }

                    updateSeekBar();
                    service = audioService;

                    if (service != null && serviceHoldsThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }

            } else if ("com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                AudioService service = audioService;
                boolean replace;

                if (service == null) {
                    replace = false;

                } else {
                    Playlist activePlaylist = service.getPlaylist();
                    replace = activePlaylist == null || activePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedList = Audio270703_PlaylistManager.getLoadedPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncLoadedPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackOffset = 0;
                    }
                }

                hideRefreshProgress();

            } else if ("com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixsalin.sholawat.swan.puanissa.Audio270703.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus, and only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService. Neither branch takes any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    void showTrackInfo(final AudioItem item, final ResultData resultData) {
        // Called with the metadata result or ResultData.empty(). The work is posted through the
        // handler so the dialogs run on the activity's thread. With a result, the song title goes
        // two line breaks below the item title, and a five-line statistics block lists online
        // status, listeners, peak, maximum and bitrate. Artist, album and year are always blank
        // for streams.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");

                    // The empty result is detected by reference comparison with
                    // ResultData.empty(), the same call the no-fetch path passes in.
                    if (resultData != null && resultData != ResultData.empty()) {
                        if (resultData.getSongTitle().length() > 0) {

                            trackInfoTitle = item.title + lineSeparator + lineSeparator + resultData.getSongTitle();

                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast =
                            (resultData.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +

                            getString(R.string.metadata_current_listeners, Integer.valueOf(resultData.currentListeners), Integer.valueOf(resultData.uniqueListeners)) + lineSeparator +

                            getString(R.string.metadata_peak_listeners, Integer.valueOf(resultData.peakListeners)) + lineSeparator +

                            getString(R.string.metadata_max_listeners, Integer.valueOf(resultData.maxListeners)) + lineSeparator +

                            getString(R.string.metadata_bitrate, Integer.valueOf(resultData.bitrate));

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }});
        }
    }
}
