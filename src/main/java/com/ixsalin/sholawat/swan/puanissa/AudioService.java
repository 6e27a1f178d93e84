package com.ixsalin.sholawat.swan.puanissa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Plays a Playlist's tracks through a MediaPlayer: the screens bind it ("...audio.action.START")
 * and hand it their list, then start it with its actions (TRACK_INDEX picks the track). It
 * broadcasts its state, and keeps a foreground notification with the title while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    static final String EXTRA = "com.ixsalin.sholawat.swan.puanissa.extra.";
    static final String BROADCAST = "com.ixsalin.sholawat.swan.puanissa.broadcast.";
    private static final String ACTION = "com.ixsalin.sholawat.swan.puanissa.audio.action.";
    private static final String CHANNEL = "playback";

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Ready when the resolver can open the track to play; play actions wait for it (updateStage). */
    enum Stage { Idle, Ready }

    /** The player's controls that a caller may use while a track is loaded. */
    class PlaybackControls {
        enum Action { SEEK_TO }

        /** A track seeks when it is loaded and has a length (a live stream has none). */
        boolean supports(Action action) {
            return isPrepared() && player.getDuration() > 0;
        }

        void seekTo(int position) {
            player.seekTo(position);
        }
    }

    /** Opens a track's source on the player: an asset under the playlist's folder, or a URL. */
    class Resolver {
        /** The kinds of source that canResolve asks for, as bits. */
        static final int ASSET = 1, WEB_URL = 2;

        /** Whether the playlist's current track, the one to play, has a source of the kinds asked for. */
        boolean canResolve(int kinds) {
            AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
            return item != null && ((kinds & ASSET) != 0 && item.isAsset() || (kinds & WEB_URL) != 0 && item.isWebUrl());
        }

        /** Sets the item's source on the player and returns its path: a downloaded track plays from the cache. */
        String open(MediaPlayer mp, AudioItem item) throws IOException {
            if (!item.isAsset()) {
                String cached = item.isDownloadable() ? new AudioCacheMap().generatePath(item.uri) : "";
                String source = new File(cached).exists() ? cached : item.uri;
                mp.setDataSource(source);
                return source;
            }
            String folder = playlist != null ? playlist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            return path;
        }
    }

    /** Where a track starts, in ms (the screens set 0). */
    public int playbackOffset;
    PlaybackState state = PlaybackState.Stopped;
    Stage stage = Stage.Idle;
    Resolver resolver;
    PlaybackControls controls;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private Notification notification;
    /** The path of the loaded source (setStation) and the positions kept by savePosition. */
    private String station;
    private final HashMap<String, Long> positions = new HashMap<>();
    private boolean autoPlay;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(mp -> onCompleted());
        player.setOnSeekCompleteListener(mp -> onSeekComplete());
        player.setOnErrorListener((mp, what, extra) -> {
            onError();
            return true;
        });
        resolver = new Resolver();
        controls = new PlaybackControls();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    /** Plays the TRACK_INDEX track of the playlist; the paused current track resumes instead. */
    void play(Intent intent) {
        if (playlist == null)
            return;
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        if (isPaused() && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            resume(intent);
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /** Plays the intent's URL (its data), outside the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null)
            open(new AudioItem(url, url, null, AudioItem.TrackType.STREAM));
    }

    /** The paused track plays on. */
    void resume(Intent intent) {
        if (isPaused()) {
            setState(PlaybackState.Playing);
            startForegroundNotification();
        }
    }

    /** Pauses a loaded track; savePosition keeps its position for a later start (setAutoPlay). */
    void pause(boolean savePosition) {
        if (isPrepared()) {
            player.pause();
            if (savePosition)
                savePosition(station, player.getCurrentPosition());
            setState(PlaybackState.Paused);
            stopForeground(true);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying())
            pause(false);
    }

    void stop() {
        player.reset();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    /** The next track (the NEXT action). */
    void skip() {
        if (playlist != null) {
            playlist.next(Playlist.AdvanceType.MANUAL);
            playCurrent();
        }
    }

    /** The previous track (the PREVIOUS action). */
    void rewind() {
        if (playlist != null) {
            playlist.previous();
            playCurrent();
        }
    }

    private void playCurrent() {
        updateStage();
        AudioItem item = playlist.getCurrentItem();
        if (stage == Stage.Ready && item != null)
            open(item);
    }

    void updateStage() {
        stage = resolver.canResolve(Resolver.ASSET | Resolver.WEB_URL) ? Stage.Ready : Stage.Idle;
    }

    private void open(AudioItem item) {
        currentItem = item;
        player.reset();
        sendBroadcast(broadcast("TRACK_CHANGED"));
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle()));
        try {
            setStation(resolver.open(player, item));
            onBuffering();
            player.prepareAsync();
        } catch (IOException e) {
            onError();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Long saved = autoPlay ? positions.get(station) : null;
        int offset = saved != null ? saved.intValue() : playbackOffset;
        if (offset > 0)
            mp.seekTo(offset);
        setState(PlaybackState.Playing);
        updateNotification(getTitle());
        startForegroundNotification();
    }

    /** A track has ended: the next one by the playlist's repeat and shuffle modes, or stop. */
    protected void onCompleted() {
        if (playlist != null)
            playlist.next(Playlist.AdvanceType.AUTOMATIC);
        if (playlist != null && playlist.getCurrentIndex() != -1)
            playCurrent();
        else
            stop();
    }

    /** A source is being loaded. */
    protected void onBuffering() {
        setState(PlaybackState.Preparing);
    }

    protected void onError() {
        stop();
        sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_file_asset_open_error, getTitle())));
    }

    protected void onSeekComplete() {
        sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition()));
    }

    protected void savePosition(String path, long position) {
        positions.put(path, position);
    }

    protected void setStation(String path) {
        station = path;
    }

    /** Playing starts the player: a prepared track, or a paused one that resumes. */
    void setState(PlaybackState newState) {
        state = newState;
        if (newState == PlaybackState.Playing)
            player.start();
        if (playlist != null)
            playlist.playerState = newState;
        sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", getPlaybackType()).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    private Intent broadcast(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }

    void updateNotification(String text) {
        notification = new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text).setOngoing(true).build();
    }

    void startForegroundNotification() {
        startForeground(getNotificationId(), notification);
    }

    /** The id of this service's notification. */
    int getNotificationId() {
        return 2;
    }

    /** The PLAYER_TYPE of the broadcasts: 0 for this player, as the screens send it. */
    int getPlaybackType() {
        return 0;
    }

    /** The loaded track's title, else its uri. */
    String getTitle() {
        if (currentItem == null)
            return "";
        return currentItem.title != null ? currentItem.title : currentItem.uri;
    }

    public String getNowPlayingText() {
        return isStopped() ? "" : getTitle();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** With autoPlay a track starts where savePosition left it, else at playbackOffset. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Played from the network rather than from the app's assets or the download cache. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isWebUrl() && !new File(new AudioCacheMap().generatePath(currentItem.uri)).exists();
    }

    /** In ms, -1 without a loaded track. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (controls.supports(PlaybackControls.Action.SEEK_TO))
            controls.seekTo(position);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getSkipAction() {
        return getNextAction();
    }

    public String getRewindAction() {
        return getPreviousAction();
    }
}
