package com.ixsalin.sholawat.swan.puanissa;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	protected void onCompleted() {
	}

	@Override
	protected void savePosition(String path, long position) {
		// no position is saved for this service
	}

	@Override
	protected void setStation(String path) {
		// no path is saved for this service
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setState(PlaybackState.Playing);
		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startForegroundNotification();
	}

	@Override
	final void updateStage() {
		// Moves to Ready only when a resolver exists and can resolve an asset or a web URL;
		// otherwise the stage is left as it is.
		if (stage != Stage.Ready && resolver != null && resolver.canResolve(Resolver.ASSET | Resolver.WEB_URL)) {
			stage = Stage.Ready;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ixsalin.sholawat.swan.puanissa.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.ixsalin.sholawat.swan.puanissa.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.ixsalin.sholawat.swan.puanissa.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.ixsalin.sholawat.swan.puanissa.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.ixsalin.sholawat.swan.puanissa.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.ixsalin.sholawat.swan.puanissa.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.ixsalin.sholawat.swan.puanissa.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.ixsalin.sholawat.swan.puanissa.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				resume(intent);
			}
		}
		// If the process is killed, the service is not restarted unless start intents are still
		// pending.
		return START_NOT_STICKY;
	}

	@Override
	protected void onBuffering() {
		// no buffering is performed for this service
	}

	@Override
	protected void onError() {
		// no error handling is performed for this service
	}

	@Override
	protected void onSeekComplete() {
		// no seek is implemented for this service
	}

	@Override
	final void play(Intent intent) {
		// automatically seek to 0 if the player is already playing
		if (state == PlaybackState.Playing && controls != null
				&& controls.supports(PlaybackControls.Action.SEEK_TO)) {
			controls.seekTo(0);
		}
		super.play(intent);
	}

	@Override
	final int getNotificationId() {
		return 1;
	}

	/**
	 * These strings must match the ones compared in onStartCommand, or intents built from them are
	 * ignored.
	 */
	@Override
	public String getPlayAction() {
		return "com.ixsalin.sholawat.swan.puanissa.soundboard.action.PLAY";
	}
	@Override
	public String getPauseAction() {
		return "com.ixsalin.sholawat.swan.puanissa.soundboard.action.PAUSE";
	}
	@Override
	public String getStopAction() {
		return "com.ixsalin.sholawat.swan.puanissa.soundboard.action.STOP";
	}
	@Override
	public String getSkipAction() {
		return "com.ixsalin.sholawat.swan.puanissa.soundboard.action.SKIP";
	}
	@Override
	public String getRewindAction() {
		return "com.ixsalin.sholawat.swan.puanissa.soundboard.action.REWIND";
	}

	@Override
	final int getPlaybackType() {
		return 2;
	}
}
