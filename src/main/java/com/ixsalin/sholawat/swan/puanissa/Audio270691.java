/*
 * Runs a screen that lists audio tracks above a play/pause/seek control bar and drives playback
 * through a bound AudioService. The track list is either built here from resource arrays or loaded
 * and expanded by the playlist manager service, whose broadcasts replace the activity's list and
 * hand it to the player. A second bound service keeps per-track download records, which a
 * background task reconciles with the files on disk and the player's state. Receivers registered
 * in onStart and removed in onStop keep the title, times and buttons in step with the player.
 * Menus set repeat and shuffle modes, share text, show track info and set a track as ringtone,
 * notification or alarm sound.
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

/**
 * The activity is its own click listener for the control buttons and the row-selection and
 * row-menu listener for PlaylistAdapter, so taps on buttons and rows all arrive in methods of this
 * class.
 */
public class Audio270691 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it about the "material" theme for this
     * activity.
     */
    private static AndromoActivity.ParentReachability themeChecker = new AndromoActivity.ParentReachability();
    /**
     * Written only by onToolbarSwatchReady when the swatch is not -1, and then used as the
     * background of the music_controls layout.
     */
    private int toolbarColor; // currently applied toolbar color
    /**
     * The last text handed to setTitleText, kept even when the title view is missing. It is saved
     * as StatusText and restored in onCreate, and the Stopped state compares it with the no_track
     * string before blanking the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most paths null-check it
     * because taps and broadcasts can arrive before the connection is made.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean cacheServiceBound;
    /**
     * Null until cacheConnection connects. Several context-menu actions fall back to sending an
     * intent to AudioCacheService when it is null, so those actions still work before the bind
     * completes.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one reconciling task is kept here: startCacheTask cancels the previous one before
     * starting a new one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog(2). onPrepareDialog fills its sections and onSaveInstanceState
     * reads its scroll position, so both need this reference to stay set while dialog 2 exists.
     */
    private View infoDialogView;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The track whose info is being fetched. It is set before showDialog(3), read when dialog 3 is
     * prepared, and saved as GettingTrackInfo so onCreate can see that a fetch was under way
     * before recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track's uri before a stream metadata fetch; a match skips the fetch.
     * volatile makes a write from any thread visible to the reads on the main thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView call starts track 0 and then
     * clears the flag; onCreate resets it to false.
     */
    private boolean needsRefresh;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu applies it once the refresh item is found, and it survives recreation as
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable lists
     * and saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen. The OK button and cancel listener clear it, and it is
     * saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStore cacheConnector;
    /**
     * The view fields from here down are looked up lazily by the setters that use them. onStop
     * clears seekBar and titleView so a restarted activity looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate then reads the app label id.
     */
    int appLabelId = -1;
    /**
     * pendingType and pendingIndex carry a sound request across the storage permission prompt and
     * the write-settings screen; -1 in either means no request is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerStreamType playerType = PlayerStreamType.STREAM;
    /**
     * Created on first use by showToast and reused afterwards, so messages go through a single
     * Toast object.
     */
    private Toast toast = null;
    /**
     * The tint used until applyToolbarColors runs at the end of onCreate. Afterwards it holds the
     * toolbar foreground color used on the play, pause, prev and next buttons, the time labels and
     * the title.
     */
    private int defaultTint = -536870913;
    /**
     * Starts equal to defaultTint; applyToolbarColors derives it from the toolbar theme's
     * secondary color. The shuffle and repeat indicators use it for their off states.
     */
    private int activeTint = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrackAt and onStart
     * read it to decide whether to bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService and reset in onStop; together with serviceBound it makes onStop
     * unbind exactly the connections that were requested.
     */
    private boolean bindRequested = false;
    /**
     * The show flags from here down are all initialized to true and are not changed in this class.
     * They gate the row menu entries, their handlers, and the share action in the toolbar.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Holds the visibility the next blink tick applies to the current time label; the blink
     * runnable flips it after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the main thread. Track-info callbacks use it
     * to move dialog changes onto that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Reconciles the activity's list with the service's list when the playback service connects,
     * then refreshes the controls.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder; its serviceReference yields the running
            // AudioService instance that this activity then calls directly.
            Audio270691.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio270691.this.serviceBound = true;
            // The seek bar is refreshed first so the time labels and buttons match the service
            // state even when no playlist is loaded yet.
            Audio270691.this.updateSeekBar();
            if (Audio270691.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio270691.this.startBlinking();
            }
            if (Audio270691.this.playlist != null && Audio270691.this.audioService != null) {
                Playlist servicePlaylist = Audio270691.this.audioService.getPlaylist();
                // A service that already holds a non-empty list keeps it, and the activity adopts
                // that list only when it has the same content. An empty or missing service list is
                // replaced by the activity's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio270691.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // The activity switches to the service's own instance, so later isSamePlaylist
                        // checks and adapter updates refer to the list the service actually
                        // advances.
                        Audio270691.this.playlist = servicePlaylist;
                        // The offset is reset and auto-play is switched off, so adopting the list
                        // by itself does not start a track.
                        Audio270691.this.audioService.playbackOffset = 0;
                        Audio270691.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio270691.this.playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service receives the activity's list with offset 0 and auto-play off,
                    // the same reset as the adopting branch above.
                    Audio270691.this.audioService.setPlaylist(Audio270691.this.playlist);
                    Audio270691.this.audioService.playbackOffset = 0;
                    Audio270691.this.audioService.setAutoPlay(false);
                }
                // needsRefresh is checked only after the list has been handed over, so
                // playTrackAt(0) starts the list the service now holds.
                if (Audio270691.this.needsRefresh) {
                    Audio270691.this.playTrackAt(0);
                    Audio270691.this.needsRefresh = false;
                }
            }
            // The mode icons come from saved preferences rather than from the service, so they
            // appear correctly even when the service held another list.
            Audio270691.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, which is
            // why later code checks serviceBound before binding again.
            Audio270691.this.serviceBound = false;
        }
    };
    /**
     * Connects to the download cache service, asks it for this screen's cache file, and starts the
     * reconciling task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio270691.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio270691.this.cacheServiceBound = true;
            // The record file is requested first; the task is started right away, and the LOADED
            // broadcast from the cache service starts it again once the file has been read.
            Audio270691.this.cacheService.requestFile("Audio270691_cache.dat");
            Audio270691.this.startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio270691.this.cacheServiceBound = false;
            // Only the bound flag and the unused connector are reset; cacheService keeps its last
            // reference after a disconnect.
            Audio270691.this.cacheConnector = null;
        }
    };
    // Toggles the current time label on and off while playback is paused
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio270691.this.currentTimeView != null) {
                // blinkVisible is flipped after the view is set, so successive ticks alternate
                // VISIBLE and INVISIBLE. INVISIBLE keeps the layout width steady.
                if (Audio270691.this.blinkVisible) {
                    Audio270691.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio270691.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio270691.this.blinkVisible = !Audio270691.this.blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and current time once per second. It posts itself again only while the
     * service reports playing, so pausing or stopping ends the chain and updateSeekBar starts a
     * new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio270691.this.audioService != null) {
                if (Audio270691.this.seekBar != null) {
                    int position = Audio270691.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has no position yet; the label then shows
                    // 0:00 and the SeekBar clamps the progress to its minimum.
                    if (position != -1) {
                        Audio270691.this.seekBar.setProgress(position);
                        Audio270691.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio270691.this.seekBar.setProgress(position);
                        Audio270691.this.setCurrentTimeText("0:00");
                    }
                    // Rescheduling goes through the seek bar view, so the chain runs only while
                    // that view is in use.
                    if (Audio270691.this.audioService.isPlaying()) {
                        Audio270691.this.seekBar.postDelayed(Audio270691.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item, wrapped in the listening_to string. With a title, any
     * non-empty artist, album and year are added in parentheses, joined by commas.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist empty, album "A", year "2001" gives "Song (A,
                // 2001)"; with an artist "B" as well it gives "Song (B, A, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String s = text + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    text = s + ")";
                }
                // Web items also get their uri after a space, so a shared stream stays reachable
                // from the text.
                if (audioItem.isWebUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                // An item without a title falls back to its uri, and an empty string is used when
                // that is missing too.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // Even an empty text is passed through listening_to, so callers receive the formatted
        // string rather than an empty one.
        return getString(R.string.listening_to, text);
    }

    /**
     * type is the menu group: 1 ringtone, 2 notification, 3 alarm. setAsSound receives the
     * RingtoneManager type for these. The type is also used as the permission request code, so
     * onRequestPermissionsResult can map the answer back to the same sound type.
     */
    private void setSoundWithPermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        // Writing the sound requires external storage access; when it is already granted the sound
        // is set at once and the pending pair is cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the explanation dialog is shown first and only
            // its OK button leads to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button goes on to the system permission prompt.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio270691.this.pendingType = -1;
                                Audio270691.this.pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored type, 1 to 3, so
                                // onRequestPermissionsResult can pick the matching RingtoneManager
                                // type.
                                ActivityCompat.requestPermissions(Audio270691.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio270691.this.pendingType);
                                break;
                            default:
                                Audio270691.this.pendingType = -1;
                                Audio270691.this.pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio270691.this.pendingType = -1;
                        Audio270691.this.pendingIndex = -1;
                    }
                });
            } else {
                // With no rationale needed, the system prompt is shown directly; pendingIndex
                // stays set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types outside 1 to 3 reach the default branch and do nothing, which keeps
            // getSoundTypeName from throwing inside setAsSound.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pair is cleared after a direct grant so a later settings result cannot replay
            // the request.
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.ixsalin.sholawat.swan.puanissa.Audio270691.PlaylistManager.action.LOAD", null,
                this, Audio270691_PlaylistManager.class);
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME",
                "Audio270691_playlist.json");
        // maxAge is in milliseconds: onCreate passes DateUtils.DAY_IN_MILLIS (86,400,000) normally
        // and 0 when a track info dialog was in progress.
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields from a stream metadata result. Artist, album and year are set empty
     * on both paths, so their dialog sections stay hidden for items shown this way.
     */
    private void fillTrackInfo(AudioItem audioItem, ResultData resultData) {
        // ResultData.empty() is compared by reference, so only that exact placeholder object
        // counts as no data.
        if (resultData != null && resultData != ResultData.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (resultData.getSongTitle().length() > 0) {
                // With a song title the field becomes the track title, two line breaks, then the
                // song title, shown as two paragraphs.
                this.infoTitle = audioItem.title + lineSeparator + lineSeparator + resultData.getSongTitle();
            } else {
                this.infoTitle = audioItem.title;
            }
            // The stream section is five lines: online or offline, current and unique listeners,
            // peak, maximum and bitrate, each taken from the result's integer fields.
            this.infoShoutcast = new StringBuilder()
                    .append(resultData.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(resultData.currentListeners), Integer.valueOf(resultData.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(resultData.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(resultData.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(resultData.bitrate))).toString();
        } else {
            // Without data the title is the item's own and infoShoutcast is empty, which hides
            // that section in onPrepareDialog.
            this.infoTitle = audioItem.title;
            this.infoShoutcast = "";
        }
        // Artist, album and year are blanked on both paths.
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoDescription = audioItem.description;
    }

    /**
     * Called with a stream metadata result. The task fields are cleared at once and the dialog
     * work is posted to the handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ResultData resultData) {
        // Clearing these first means a cancel of the progress dialog no longer finds a task to
        // cancel and onSaveInstanceState stops saving the item.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so it is not kept as a
                    // managed dialog; the info dialog is then filled from scratch with its scroll
                    // at the top.
                    Audio270691.this.removeDialog(3);
                    Audio270691.this.fillTrackInfo(audioItem, resultData);
                    Audio270691.this.infoScrollY = 0;
                    Audio270691.this.showingTrackInfo = true;
                    Audio270691.this.showDialog(2);
                    Audio270691.this.differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The shuffle indicator uses activeTint in sequential mode and defaultTint in shuffle mode;
     * unknown modes get the sequential look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // A missing indicator view makes this a no-op, so screens without the control still
            // work.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, redraws the indicator,
     * saves the mode as PLAYLIST_MODE and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            // Turning shuffle on reorders the activity's list right away; switching it off only
            // changes the mode field and leaves the current order.
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service list is reshuffled only when its order differs from the activity's freshly
        // shuffled list. When both names point to the same list the order already matches, so it
        // is not shuffled twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // With no activity list the service list is always reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit() writes the mode synchronously, so getShuffleMode reads the new value
        // immediately afterwards.
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixsalin.sholawat.swan.puanissa.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off shows the plain repeat icon in activeTint; one-track shows the repeat-one icon and
     * all-tracks the plain icon, both in defaultTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // A missing indicator view makes this a no-op.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, updates the icon, saves it
     * as REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            // The service is told first; when it is not connected yet the saved preference still
            // carries the mode into the next list built or loaded.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixsalin.sholawat.swan.puanissa.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons, so callers tell them apart by the which
     * argument; cancelling by back or outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The dialog is built from the support AlertDialog so it matches the app theme on older
        // platform versions.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playing is true and the service holds this list. Otherwise play is
     * shown. The other one is GONE, so exactly one of the two buttons takes up space.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && serviceHoldsThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used by the reconciling task on its worker thread: true only when the cache service is
     * bound, the uri is non-empty and the cache path for it exists on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * A null uri returns false, so onPrepareDialog shows an empty result for it instead of
     * fetching.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Stores the request and explains why system settings access is needed. OK opens the
     * platform's write-settings screen for this app with request code 50, which onActivityResult
     * handles.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio270691.this.pendingType = -1;
                        Audio270691.this.pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package so the settings screen opens on
                        // its own entry.
                        intent.setData(Uri.parse("package:com.ixsalin.sholawat.swan.puanissa"));
                        // Only the positive button keeps pendingType and pendingIndex; any other
                        // answer or a cancel clears them.
                        Audio270691.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio270691.this.pendingType = -1;
                        Audio270691.this.pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio270691.this.pendingType = -1;
                Audio270691.this.pendingIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track if it plays the same list
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Callers assign the loaded list to this.playlist before calling, so a service
                // list that equals it skips the index work and only takes the player state.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service playing unrelated content keeps its list: the method returns
                    // before anything is handed over.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the loaded list's item there is the item
                    // the service reports as current. Otherwise the item is looked up in the new list,
                    // first as an item, then by its uri. Example: the current track moved from 3
                    // to 5 after a reload; the lookup finds 5 and the new list resumes there.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(loadedPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state so the rows show playing or
                // paused correctly.
                loadedPlaylist.playerState = this.audioService.getState();
            }
            // When the service has no list at all, the loaded list is handed over without any
            // index matching.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playbackOffset = 0;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the one Toast object gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Takes a toolbar title color, or -1 to read the foreground color of the toolbar theme.
     * Playback buttons and time and title labels get defaultTint; the mode indicators get
     * activeTint.
     */
    protected void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.defaultTint = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, themeId));
            }
        } else {
            this.defaultTint = color;
        }
        // activeTint starts equal to defaultTint and is replaced only when a toolbar theme is
        // found. For example, with no toolbar_theme attribute both tints stay equal.
        this.activeTint = this.defaultTint;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.activeTint = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, themeId), this.defaultTint);
        }
        // Each view is looked up by id and skipped when absent, so layouts without some controls
        // still work.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.defaultTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.defaultTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get activeTint here, and updateShuffleIcon and updateRepeatIcon repaint
        // them by mode later.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.defaultTint);
        }
    }

    /**
     * soundType must be a ringtone, notification or alarm type, because getSoundTypeName throws on
     * any other value and is called on the failure paths.
     */
    private void setAsSound(int index, int soundType) {
        // Checks run in order: mounted external storage, a loaded list, a valid index, not a live
        // stream, and telephony for ringtones. Each failure shows a toast naming the sound type;
        // success hands the work to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams have no fixed file to copy, so they are refused for every sound
                    // type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the list's folder and the RingtoneManager
                        // type; its results come back as broadcasts to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes index the current track, gives the list to the service and starts playback with a play
     * intent carrying TRACK_INDEX. Nothing is sent when the adapter has no item there or the
     * service is not connected.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The adapter's item is checked rather than the list's, so a list not yet shown in the
        // view cannot start playback.
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playbackOffset = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes updateSeekBar fetch the view again and set the title from
            // the service's now-playing text.
            this.titleView = null;
            // Binding with the play intent itself covers the case where the service was not bound
            // yet; otherwise the controls are refreshed right away.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Every other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String string;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                string = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                string = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                string = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return string;
    }

    /**
     * Text is stored in statusText even when the view is missing, so onSaveInstanceState still
     * saves it.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The descriptor
     * is parked in the manager, the EXPAND intent carries the array ids and file name, and the
     * refresh spinner is shown until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixsalin.sholawat.swan.puanissa.Audio270691.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio270691_PlaylistManager.class);
        // The descriptor takes the saved shuffle and repeat modes and this class's name, so the
        // expanded list keeps the user's modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio270691/playlist_753929_688754_270691";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The descriptor goes to the manager's static slot before the service is started, so it is
        // in place when the intent arrives.
        Audio270691_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio270691_track_files);
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio270691_track_titles);
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio270691_track_descriptions);
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio270691_track_types);
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME",
                "Audio270691_playlist.json");
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING asks the service to write the JSON file after expanding, which
        // later lets loadPlaylistFile succeed.
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows this.playlist in the RecyclerView: the adapter is created once and then given new
     * lists, and the scroll position saved by savePlaylistState is restored.
     */
    private void refreshPlaylistView() {
        if (this.playlistView != null) {
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                        R.layout.audio_list_row_audio270691));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // listIndex defaults to 0, so a first run shows the top of the list.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.needsRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Java groups this as isStopped() || (isPaused() && !samePlaylist): track 0 starts
                // if the service is stopped, or paused on another list. A paused service on this
                // same list is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                this.needsRefresh = false;
            }
        }
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when nothing was saved. valueOf needs a
     * stored name matching an enum constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixsalin.sholawat.swan.puanissa.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The saved preference wins over the list and the service. The list and service
            // fallbacks below run only when no preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Fallback order: the activity's list, then the service, then OFF.
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode saved as PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixsalin.sholawat.swan.puanissa.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, plus the list's
     * player state and current index. onPause and the refresh action call it.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example while the list is empty. It is
            // stored as 0 so the restored scroll target is always a valid position.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Player state and track are written only when a list exists; the scroll index
                    // is written either way.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and holds a list with the same content as the
     * activity's. Seeking, prev/next, the play/pause swap and the broadcast receiver all depend on
     * it.
     */
    private boolean serviceHoldsThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /** Runs the cache-status task over the rows, in place of one still running. */
    private void startCacheTask() {
        // cancel(true) may interrupt the old task's thread; its loop also checks isCancelled on
        // every row.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /** The fetch has answered: no task to cancel any more. */
    void clearTrackInfoTask() {
        this.trackInfoTask = null;
    }

    /** The info dialog opens at its top. */
    void resetTrackInfoScroll() {
        this.infoScrollY = 0;
    }

    /** No fetch is pending, so a recreated screen starts none. */
    void clearPendingTrackInfoItem() {
        this.pendingTrackInfoItem = null;
    }

    /**
     * Below Android M (API 23) no separate permission is needed, so the check returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The label is made visible after stopping, so a blink cannot leave it hidden.
     */
    private void stopBlinking() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE. This gates the ringtone menu entry and ringtone setting in setAsSound.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The refresh item's action view is replaced by the progress layout. When the menu has not
     * been created yet the request is remembered in progressPending.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.audio_refresh_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Clearing the action view restores the refresh icon; progressPending is cleared so the menu
     * does not show the spinner later.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressPending = false;
    }

    /**
     * Resets progress and the current time label to zero; the total time label is left as it was.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The seek bar is looked up again on every call because onStop clears the cached reference. It
     * is enabled only while the service holds this activity's list, so dragging cannot seek
     * another screen's playback.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && serviceHoldsThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // A service that is not prepared has no duration yet, so only the progress is
                // zeroed and the title and times stay as they were.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        setTitleText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on every call and replaces the previous one on the same
                // view.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out setProgress calls from the updater and broadcasts,
                        // so those never seek. The label follows the drag even when seeking is not
                        // allowed.
                        if (fromUser && Audio270691.this.audioService != null) {
                            if (Audio270691.this.serviceHoldsThisPlaylist()) {
                                Audio270691.this.audioService.seekTo(progress);
                            }
                            Audio270691.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The play/pause swap is refreshed only on this path; a disabled seek bar leaves
                // the buttons as they were.
                updatePlayPauseVisibility(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Parks this.playlist in the manager and sends SAVE to write it to the playlist JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixsalin.sholawat.swan.puanissa.Audio270691.PlaylistManager.action.SAVE", null,
                this, Audio270691_PlaylistManager.class);
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME",
                "Audio270691_playlist.json");
        // The list must be parked before the service starts, because the intent carries only the
        // file name.
        Audio270691_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * Both indicators are redrawn from the saved preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu item id is the row index, read back as getItemId in onContextItemSelected. The
     * ringtone entry appears only when hasTelephony returns true.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // The track info entry is added only when the row has an item to describe; the
                // others depend only on the show flags.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneMenu && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The download cache's entries (groups 11-19) for a downloadable track, by its record and the player.
            if (audioItem != null && audioItem.isDownloadable()) {
                // Without the cache service a placeholder record is used, so its downloaded and
                // status fields decide the entries shown.
                CacheItem cached = cacheService != null ? cacheService.getItem(audioItem.uri) : CacheItem.empty();
                // current is true only when the service holds this list and the row is that list's
                // current index.
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                // Download entries are offered only for tracks not yet downloaded; cancel appears
                // only while the record says DOWNLOADING.
                if (!cached.downloaded) {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (cached.status == CacheItem.CacheStatus.DOWNLOADING)
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                // Pause replaces play for the track that is playing now. Otherwise play is group
                // 15 for a downloaded track and 14 for the rest; both call playTrackAt.
                if (current && audioService.isPlaying())
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                else
                    contextMenu.add(cached.downloaded ? 15 : 14, position, 0, R.string.audio_context_menu_play);
                // Stop and restart are offered only for the service's current track.
                if (current) {
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                // Delete is offered only when the record marks the track as downloaded.
                if (cached.downloaded)
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270691_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity candidates come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent is reachable under the "material" theme.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // The result code is not read; canWriteSettings gives the actual answer.
        if (requestCode == 50) {
            // With settings access granted the request resumes through setSoundWithPermission,
            // which may still ask for storage access.
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    setSoundWithPermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's list to the service and starts it at the list's current
            // index, or 0 when there is no list. Nothing happens before the service connects.
            if (id == R.id.play) {
                // The list is always handed over here, so pressing play switches the service to
                // this screen's list.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playbackOffset = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 is the same value sent when binding in onStart.
                    intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop send the service's own actions and need only a connected service,
                // whichever list it plays.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, it moves the track. Otherwise only the list's
                // cursor moves, and the rows are redrawn to show the new selection.
                if (serviceHoldsThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (serviceHoldsThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between sequential and shuffle and names the new
                // state in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index and the group id carries the action. The groups
        // match those added in onCreateTrackMenu. An id of -1 has no track and goes to the
        // superclass.
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.showRingtoneMenu) {
                        // Sound entries first need settings write access on API 23 and up; without
                        // it the settings screen is requested and the sound is set on return.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                            break;
                        }
                        // This line is reached only when canWriteSettings returned false, because
                        // the granted path breaks out above.
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.showNotificationMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.showAlarmMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.showShareMenu) {
                        Intent intent;
                        // The share text is built from the row's item; without a list or an item a
                        // toast is shown and nothing is shared.
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                // The app label fallback applies only if the built text is empty.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getLabel(this, this.appLabelId))
                                        : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored and the progress dialog opened; the fetch itself
                            // starts when dialog 3 is prepared.
                            this.pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        // Download-and-play applies only to downloadable tracks that are not live
                        // streams. The AudioCacheServiceReceiver plays the track when the cache
                        // reports it downloaded or already cached.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The bound service is called directly with true as its third
                            // argument; without it the DOWNLOAD intent carries AUTOPLAY true.
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        // Plain download follows the same rules with auto-play off on both paths.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Both play groups start the row's track the same way; the cache decides
                    // whether the file or the stream is used.
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is still the service's current track,
                    // since the menu can stay open while playback moves on.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playbackOffset = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playbackOffset = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restart seeks to 0 for the track playing now and resets its stored progress;
                    // for other rows only the stored progress is reset, which needs the cache
                    // service.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // The rows are redrawn only when something was reset.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playbackOffset = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deleting uses the bound cache service when available; otherwise the DELETE
                    // intent carries the uri.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.removeCachedFile(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass and return its answer directly.
                    return super.onContextItemSelected(menuItem);
            }
            // Every listed group counts as handled, even when a guard skipped the action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio270691_activity_title);
        // The stub is replaced by the music controls layout. When inflating yields no view the
        // stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id given in their own layout.
            viewStub.setInflatedId(View.NO_ID);
            // inflate() returns the new view, so null here means no controls were created.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view: it is used without a null check here and in
        // several handlers.
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // The label id is resolved once and used for the app-label share fallback.
        if (this.appLabelId == -1) {
            this.appLabelId = AppInfo.getLabelId(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // trackInfoPending is true when the track info dialog was open or its data was still
            // being fetched.
            // It picks the zero max age for the playlist load below.
            boolean restoredShowing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            trackInfoPending = this.pendingTrackInfoItem != null ? true : restoredShowing;
            this.infoTitle = bundle.getString("TrackInfoTitle");
            this.infoAlbum = bundle.getString("TrackInfoAlbum");
            this.infoArtist = bundle.getString("TrackInfoArtist");
            this.infoYear = bundle.getString("TrackInfoYear");
            this.infoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.infoDescription = bundle.getString("TrackInfoDescription");
            this.infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        this.needsRefresh = false;
        // When the manager is not already loading, the list comes either from the manager for
        // expandable lists or is built here synchronously.
        if (!Audio270691_PlaylistManager.isLoading(this)) {
            // Playlist.isExpandable inspects the track type and file arrays; true routes the list
            // through the manager service and enables the refresh action.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio270691_track_types,
                    R.array.Audio270691_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day is the maximum age of the saved playlist file. When a track info dialog
                // was showing or being fetched before recreation, 0 is passed instead.
                loadPlaylistFile(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable lists are built directly from the resource arrays with the saved
                // modes and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio270691/playlist_753929_688754_270691";
                // fromResources returns a second builder; the later settings go on that returned
                // object, which is the one built.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio270691_track_files,
                        R.array.Audio270691_track_titles, R.array.Audio270691_track_descriptions,
                        R.array.Audio270691_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is already loading, only a fresh start recomputes the flags; a
            // recreated activity keeps the restored ones. The result arrives through the receiver
            // registered in onStart.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio270691_track_types, R.array.Audio270691_track_files);
            }
            // An expansion already running shows the spinner again, or defers it until the menu
            // exists.
            if (Audio270691_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner goes into the contentAdLayout container.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded once at creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog ids: 2 is the track info dialog and 3 the indeterminate progress shown while info
        // is fetched. Other ids go to the superclass.
        switch (id) {
            case 2:
                // The inflated view is kept in infoDialogView so onPrepareDialog can fill it each
                // time the dialog is shown.
                this.infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not treated
                        // as open after recreation.
                        Audio270691.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio270691.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // The progress dialog is indeterminate because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch. It also clears
                        // pendingTrackInfoItem so a recreated activity does not restart it.
                        if (Audio270691.this.trackInfoTask != null) {
                            Audio270691.this.trackInfoTask.cancel(true);
                            Audio270691.this.trackInfoTask = null;
                            Audio270691.this.pendingTrackInfoItem = null;
                            Audio270691.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon, or removed from the menu
        // entirely.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share always shows as an action, so it sits in the toolbar rather than the
                // overflow menu.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists; a deferred spinner request is
        // applied now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch and clearing the pending item stop a late callback from acting on
        // this destroyed activity.
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        // The service reference is dropped; unbinding has already happened in onStop.
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list reopens at the
                // same row.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat menu entries act only when a list is loaded; otherwise they are passed to the
            // superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // A prepared service supplies the text: its now-playing text, unless empty or
                // no_track, plus the uri of a web item.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(this.playlist.getCurrentItem());
                }
                // When nothing could be built, the share falls back to listening_to with the app
                // label.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getLabel(this, this.appLabelId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Shuffle entries apply the mode and still report unhandled, so the superclass is
                // consulted as well.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop counts as handled even when the service is not connected.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // An unhandled item is offered to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are stored every time the activity leaves the
        // foreground.
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of dialog 2 is a heading, a line and a text; the three are shown together
        // only when the field is non-empty and hidden with GONE otherwise.
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (this.showingTrackInfo && this.infoDialogView != null) {
                TextView titleText = (TextView) this.infoDialogView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.infoTitle != null && this.infoTitle.length() > 0) {
                        titleText.setText(this.infoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = this.infoDialogView.findViewById(R.id.artist_heading);
                View line = this.infoDialogView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.infoDialogView.findViewById(R.id.artist_text);
                // The artist, album, year, stream and description sections all repeat this
                // visible-or-gone pattern.
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.infoDialogView.findViewById(R.id.album_heading);
                line = this.infoDialogView.findViewById(R.id.album_line);
                textView = (TextView) this.infoDialogView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.infoDialogView.findViewById(R.id.year_heading);
                line = this.infoDialogView.findViewById(R.id.year_line);
                textView = (TextView) this.infoDialogView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.infoDialogView.findViewById(R.id.shoutcast_heading);
                line = this.infoDialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.infoDialogView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.infoDialogView.findViewById(R.id.description_heading);
                line = this.infoDialogView.findViewById(R.id.description_line);
                textView = (TextView) this.infoDialogView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out; an earlier scroll could be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio270691.this.infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch when it is prepared. Every path ends in removeDialog(3)
            // posted on the handler. Dialog 2 follows, except for a failed stream fetch (toast).
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                // Streams use the metadata fetch unless the uri matches lastBadHtml; a match shows
                // the empty result straight away.
                if (audioItem.type.isLiveStream()) {
                    // The fetch's answer comes through Audio270691_StreamStatsCallback, which
                    // holds this activity and the item.
                    if (differsFromLastBadHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio270691_StreamStatsCallback(this, audioItem));
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        // showTrackInfo clears the task fields and posts the dialog switch just as
                        // a finished fetch would.
                        showTrackInfo(audioItem, ResultData.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = audioItem;
                    // Files and assets use a TrackInfo fetch; the listener turns its answer into
                    // the dialog fields.
                    TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null answer becomes an empty TrackInfo, so the dialog still opens
                            // with the item's own title and description.
                            if (info == null)
                                info = new TrackInfo();
                            onTrackInfoLoaded(info.title, info.artist, info.album, info.year);
                        }

                        public void onTrackInfoLoaded(final String title, final String artist, final String album,
                                final String year) {
                            // The task fields are cleared on the calling thread, and the dialog
                            // work is posted to the main thread.
                            Audio270691.this.trackInfoTask = null;
                            Audio270691.this.pendingTrackInfoItem = null;
                            Audio270691.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio270691.this.removeDialog(3);
                                    // An empty fetched title falls back to the item's title.
                                    Audio270691.this.infoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    Audio270691.this.infoArtist = artist;
                                    Audio270691.this.infoAlbum = album;
                                    Audio270691.this.infoYear = year;
                                    Audio270691.this.infoShoutcast = "";
                                    Audio270691.this.infoDescription = audioItem.description;
                                    Audio270691.this.infoScrollY = 0;
                                    Audio270691.this.showingTrackInfo = true;
                                    Audio270691.this.showDialog(2);
                                }
                            });
                        }
                    };
                    // Assets are opened from the list's folder. Example: folder "music" and uri
                    // "a.mp3" give "music/a.mp3"; an empty or null folder uses the uri alone.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio270691.this.removeDialog(3);
                                        Audio270691.this.fillTrackInfo(audioItem, null);
                                        Audio270691.this.infoScrollY = 0;
                                        Audio270691.this.showingTrackInfo = true;
                                        Audio270691.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are fetched from their uri.
                        RemoteInfoTask urlTask = new RemoteInfoTask(trackInfoListener);
                        this.trackInfoTask = urlTask;
                        urlTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // Without a pending item there is nothing to fetch, so only the progress dialog is
                // removed.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio270691.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle and repeat submenus check the entries that match the saved modes each time
        // the menu is about to show.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId;
                // Unknown repeat modes check the off entry.
                switch (repeatMode) {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(checkedItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the type sent by setSoundWithPermission: 1 maps to the ringtone, 2
        // to the notification and 3 to the alarm type. grantResults can be empty when the prompt
        // is interrupted, so the length is checked before index 0 is read.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pair is cleared after any request code, including codes passed to the superclass.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart: an expanded list is expanded again and a
        // saved one reloaded with the one-day limit.
        if (this.playlistExpandable) {
            // The ad is refreshed only on this expandable path.
            AdManager.refresh();
            // Other statuses leave the list as it is.
            PlaylistStatus status = Audio270691_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance is being retained; onPause resets the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is written only when present; onCreate then reads null and treats no
        // fetch as pending.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        // lastBadHtml is saved even when null.
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate reads 0.
        if (this.showingTrackInfo && this.infoDialogView != null) {
            View scrollView = this.infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        // The dialog fields are saved so a recreated dialog 2 can be filled again without a new
        // fetch.
        bundle.putString("TrackInfoTitle", this.infoTitle);
        bundle.putString("TrackInfoAlbum", this.infoAlbum);
        bundle.putString("TrackInfoArtist", this.infoArtist);
        bundle.putString("TrackInfoYear", this.infoYear);
        bundle.putString("TrackInfoShoutcast", this.infoShoutcast);
        bundle.putString("TrackInfoDescription", this.infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is refreshed on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested guards the window between bindService and onServiceConnected, so repeated
        // onStart calls do not bind twice. BIND_AUTO_CREATE makes sure the service is created
        // if it is not running.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.ixsalin.sholawat.swan.puanissa.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matched by the unbind in onStop.
        bindService(new Intent("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so each start registers it once.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixsalin.sholawat.swan.puanissa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixsalin.sholawat.swan.puanissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixsalin.sholawat.swan.puanissa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixsalin.sholawat.swan.puanissa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixsalin.sholawat.swan.puanissa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixsalin.sholawat.swan.puanissa.Audio270691.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixsalin.sholawat.swan.puanissa.Audio270691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixsalin.sholawat.swan.puanissa.Audio270691.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixsalin.sholawat.swan.puanissa.Audio270691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixsalin.sholawat.swan.puanissa.Audio270691.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // The cache receiver hears LOADED, DOWNLOADED and ALREADY_IN_CACHE.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }
        // The seek bar is refreshed so a restarted screen shows the current position.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved on stop unless a save is already running.
        if (this.playlistExpandable && !Audio270691_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The reconciling task is cancelled because its results would redraw rows that are no
        // longer visible.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding only when a bind was asked for keeps unbindService from throwing for a
        // connection that was never bound. Both flags are reset so onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // The cache connection is unbound unconditionally, pairing with the bind made in every
        // onStart.
        unbindService(cacheConnection);
        // Receivers are unregistered and nulled so the next onStart registers fresh ones.
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The cached views are dropped so the next lookups find the current views.
        this.titleView = null;
        this.seekBar = null;
        // The spinner is removed; an expansion still running shows it again through onCreate or
        // onRestart.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch of -1 means no color was found, so the controls' background is left as it was.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The title color is always applied; -1 there makes applyToolbarColors use the theme
        // colors.
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // pushToService decides whether the loaded list is pushed into the service. It is computed before
            // this.playlist is replaced, so it compares the service against the previous list. It
            // is true only when a service exists and either has no list or plays the same content
            // as the old one.
            boolean pushToService = true;
            String action = intent.getAction();
            // A loaded list replaces the activity's list with the saved modes, is reconciled with
            // the service, shown, saved and then handed over when pushToService allows.
            if ("com.ixsalin.sholawat.swan.puanissa.Audio270691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio270691.this.audioService == null || (Audio270691.this.audioService.getPlaylist() != null
                        && !Audio270691.this.audioService.getPlaylist().isSamePlaylist(Audio270691.this.playlist))) {
                    pushToService = false;
                }
                // The modes are read from preferences before the swap, so the loaded list takes
                // the user's saved modes rather than those in the file.
                Playlist.RepeatMode repeatMode = Audio270691.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio270691.this.getShuffleMode();
                Playlist currentPlaylist = Audio270691_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio270691.this.playlist = currentPlaylist;
                    Audio270691.this.playlist.repeatMode = repeatMode;
                    Audio270691.this.playlist.shuffleMode = shuffleMode;
                    // Syncing runs before the view refresh so the rows show the service's current
                    // track and state.
                    Audio270691.this.syncServicePlaylist(Audio270691.this.playlist);
                    Audio270691.this.refreshPlaylistView();
                    Audio270691.this.updateModeIcons();
                    // The loaded list is saved again right away.
                    Audio270691.this.savePlaylist();
                    // pushToService can be true only when audioService was non-null, so the calls
                    // below cannot meet a null service.
                    if (pushToService) {
                        Audio270691.this.audioService.setPlaylist(Audio270691.this.playlist);
                        Audio270691.this.audioService.playbackOffset = 0;
                    }
                    Audio270691.this.updateSeekBar();
                    // A paused service on this list restarts the time blink that a recreated
                    // screen would lack.
                    if (Audio270691.this.audioService != null && Audio270691.this.serviceHoldsThisPlaylist()
                            && Audio270691.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio270691.this.startBlinking();
                    }
                }
            } else if ("com.ixsalin.sholawat.swan.puanissa.Audio270691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved file to load, the list is rebuilt from the resource arrays.
                Audio270691.this.expandPlaylist();
            } else if ("com.ixsalin.sholawat.swan.puanissa.Audio270691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded list is handled like a loaded one, except that it is not saved here;
                // the expand request asks the service to save it.
                if (Audio270691.this.audioService == null || (Audio270691.this.audioService.getPlaylist() != null
                        && !Audio270691.this.audioService.getPlaylist().isSamePlaylist(Audio270691.this.playlist))) {
                    pushToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio270691.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio270691.this.getShuffleMode();
                Playlist currentPlaylist = Audio270691_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio270691.this.playlist = currentPlaylist;
                    Audio270691.this.playlist.repeatMode = repeatMode;
                    Audio270691.this.playlist.shuffleMode = shuffleMode;
                    Audio270691.this.syncServicePlaylist(Audio270691.this.playlist);
                    Audio270691.this.refreshPlaylistView();
                    Audio270691.this.updateModeIcons();
                    if (pushToService) {
                        Audio270691.this.audioService.setPlaylist(Audio270691.this.playlist);
                        Audio270691.this.audioService.playbackOffset = 0;
                    }
                }
                // The spinner is hidden whether or not a list arrived.
                Audio270691.this.hideRefreshAction();
            } else if (!"com.ixsalin.sholawat.swan.puanissa.Audio270691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixsalin.sholawat.swan.puanissa.Audio270691.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Save confirmations are ignored; for errors only ERROR_EXPANDING changes the
                // screen, by hiding the spinner.
                String statusName = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name must match a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio270691.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen's cache file is in: its rows' records are brought in line with the files and the player.
            if ("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheTask();
            } else if (playlist != null && intent.getBooleanExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUTOPLAY", false)) {
                // "download and play": the track plays once it is in the cache (DOWNLOADED or ALREADY_IN_CACHE)
                int index = playlist.indexOfUri(intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI"));
                // Rows are matched by uri, so a track missing from the current list is not played.
                if (index != -1)
                    playTrackAt(index);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All broadcasts are ignored unless the service holds this activity's list, so another
            // list's playback cannot change this screen.
            if (Audio270691.this.serviceHoldsThisPlaylist()) {
                // State changes update the title, the play/pause swap, the blink and the seek bar,
                // and then redraw the rows.
                if ("com.ixsalin.sholawat.swan.puanissa.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.STATE");
                    intent.getIntExtra("com.ixsalin.sholawat.swan.puanissa.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button and zeroes the time
                        // before playback starts.
                        case Preparing:
                            if (Audio270691.this.audioService != null) {
                                Audio270691.this.setTitleText(Audio270691.this.audioService.getNowPlayingText());
                            }
                            Audio270691.this.updatePlayPauseVisibility(true);
                            Audio270691.this.stopBlinking();
                            if (Audio270691.this.seekBar != null) {
                                Audio270691.this.seekBar.setProgress(0);
                            }
                            Audio270691.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the seek bar, shows play and stops the blink.
                        case Stopped:
                            Audio270691.this.resetSeekBar();
                            Audio270691.this.updatePlayPauseVisibility(false);
                            Audio270691.this.stopBlinking();
                            // The title is blanked unless it already shows no_track.
                            if (Audio270691.this.statusText != null
                                    && !Audio270691.this.statusText.equals(Audio270691.this.getString(R.string.no_track))) {
                                Audio270691.this.setTitleText("");
                            }
                            break;
                        // updateSeekBar reads the duration and restarts the once-per-second
                        // updater.
                        case Playing:
                            Audio270691.this.updateSeekBar();
                            Audio270691.this.updatePlayPauseVisibility(true);
                            Audio270691.this.stopBlinking();
                            break;
                        // Paused shows play and blinks the time label until playback resumes.
                        case Paused:
                            Audio270691.this.updatePlayPauseVisibility(false);
                            Audio270691.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn so their play state icons follow the new state.
                    RecyclerView.Adapter adapter = Audio270691.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ixsalin.sholawat.swan.puanissa.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio270691.this.seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0.
                        int position = intent.getIntExtra("com.ixsalin.sholawat.swan.puanissa.extra.SEEK_POSITION", 0);
                        Audio270691.this.seekBar.setProgress(position);
                        Audio270691.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ixsalin.sholawat.swan.puanissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A real text arriving while stopped is
                    // blanked, unless the title already shows no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio270691.this.audioService != null
                                && Audio270691.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio270691.this.statusText != null
                                && !Audio270691.this.statusText.equals(Audio270691.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio270691.this.getString(R.string.no_track);
                    }
                    Audio270691.this.setTitleText(nowPlayingText);
                } else if (!"com.ixsalin.sholawat.swan.puanissa.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ixsalin.sholawat.swan.puanissa.broadcast.ERROR".equals(action)) {
                    // Errors show their message in the title; TRACK_CHANGED is not acted on here.
                    String errorMessage = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio270691.this.setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache entries' states in line with the files on disk and the service's playback
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheTask before execute; the task reads the activity's list and services
         * from its worker thread.
         */
        Audio270691 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a list or a bound cache service there is nothing to reconcile and the result
            // is false.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Network availability is read once per run and applied to every row.
                boolean networkConnected = NetworkUtil.isAvailable();
                boolean downloadAllowed = NetworkUtil.canDownload();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // currentItem is the service's track only when the service holds this list;
                    // otherwise an empty placeholder is used for matching.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every row, so a cancelled task stops early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // isCurrentItem marks the row the service is playing, if any.
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A download is unmarked when its file is gone or no network is
                                // connected.
                                if (cacheItem.downloaded && !(networkConnected && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued downloads start only when downloading is allowed, and
                                // only for downloadable tracks that are not live streams.
                                if (downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                                        || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING status left on a row that is no
                                    // longer the service's current track is reset to STOPPED.
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged otherwise.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only the downloaded mark is checked against the
                    // network and the file on disk.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).downloaded
                                    && !(networkConnected && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The result reports whether any record changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground.
            Boolean changed = (Boolean) result;
            // The rows are redrawn on the main thread only when the task was not cancelled and a
            // record changed.
            if (!isCancelled() && changed && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
