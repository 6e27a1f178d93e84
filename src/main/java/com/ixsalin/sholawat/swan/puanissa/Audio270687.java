/*
 * Runs a screen that lists one playlist of audio tracks and lets the user play them through a
 * bound AudioService. It builds the playlist from resource arrays or has a playlist manager
 * service load, expand and save it, and shows it in a RecyclerView through PlaylistAdapter.
 * Buttons, list rows and menus become intents or direct calls to the playback service, an
 * AudioCacheService and the manager. Four inner receivers, registered in onStart and unregistered
 * in onStop, turn those services' broadcasts back into seek bar, title, play/pause and row
 * updates. Repeat and shuffle modes are kept in a shared preferences file and pushed to both the
 * screen's and the service's playlist. A per-track context menu adds a track-info dialog, setting
 * a track as a system sound behind permission checks, sharing, and download-cache actions.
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the control buttons and receives row taps and row
 * context menus from PlaylistAdapter, which is created in setupTrackList with this activity passed
 * as both listeners.
 */
public class Audio270687 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackMenuListener {
	
	//
	// Broadcast receiver to handle messages from the audio playback service
	//
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Acts only while the service holds this screen's playlist, as tested by
		 * serviceHoldsThisPlaylist. Broadcasts from playback of another screen's list are dropped,
		 * so this screen's controls keep their own state.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			boolean playingAlbum = serviceHoldsThisPlaylist();
			
			if (playingAlbum) {
				if ("com.ixsalin.sholawat.swan.puanissa.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.STATE");
					intent.getIntExtra("com.ixsalin.sholawat.swan.puanissa.extra.PLAYER_TYPE", 0);
					
					// valueOf throws IllegalArgumentException for a name outside PlaybackState and
					// NullPointerException when the STATE extra is absent, so every STATE_CHANGED
					// sender must set it to one of the enum's names.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						// A track is about to start. The title comes from the service, the pause
						// button is shown, the blinking of the current-time view ends with the
						// view left visible, and progress goes back to zero so the new track
						// starts at 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							
							updatePlayPauseVisibility(true);
							
							if (statusBlinker != null && currentTimeView != null) {
								statusBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
							
						// onStop sets seekBar to null, so it is looked up again before the reset.
						// A stop also shows the play button.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							
							updatePlayPauseVisibility(false);
							
							if (statusBlinker != null && currentTimeView != null) {
								statusBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							// The title is blanked only when it is not already the no-track
							// placeholder, so a stop leaves that placeholder on screen.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
							
						// updateSeekBar sets the bar's maximum from the track duration and starts
						// the once-a-second progress refresh while the service reports it is
						// playing.
						case Playing:
							updateSeekBar();
							
							updatePlayPauseVisibility(true);
							
							if (statusBlinker != null && currentTimeView != null) {
								statusBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
							
						// Paused starts the blinker, which toggles the current-time view between
						// visible and invisible until a Preparing, Stopped or Playing state stops
						// it.
						case Paused:
							updatePlayPauseVisibility(false);
							
							if (statusBlinker != null) {
								statusBlinker.start();
							}
							break;
					}
					
					// After any state change every row is rebound, because rows can depend on
					// which track is current and on the player state.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.ixsalin.sholawat.swan.puanissa.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position has the same units as the bar's maximum, which
						// updateSeekBar takes from getDuration, so setProgress and the time text
						// stay consistent.
						int currentPosition = intent.getIntExtra("com.ixsalin.sholawat.swan.puanissa.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
				}
				else if ("com.ixsalin.sholawat.swan.puanissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.NOW_PLAYING_TEXT");
					// A missing or empty text falls back to the no-track string. A non-empty text
					// is turned into an empty title when the service is already stopped and the
					// title is not the placeholder, so late text after a stop does not bring back
					// the old title.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					}
					else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						} 
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.ixsalin.sholawat.swan.puanissa.broadcast.TRACK_CHANGED".equals(action)) {
					
				}
				else if ("com.ixsalin.sholawat.swan.puanissa.broadcast.ERROR".equals(action)) {
					// An error message replaces the title. A missing message leaves the title as
					// it was.
					String errorMessage = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
		
	}
	
	//
	// Broadcast receiver to handle messages from the audio cache service
	//
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * The filter registered in onStart lets three cache actions reach this receiver. LOADED
		 * reruns the status task. ALREADY_IN_CACHE and DOWNLOADED start a track only when they
		 * carry AUTOPLAY true and their FROM_URI matches a track in the current playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The screen's cache file is in: its rows' records are brought in line with the files and the player.
			if ("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheTask();
			}
			else if (playlist != null && intent.getBooleanExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUTOPLAY", false)) {
				// "download and play": the track plays once it is in the cache (DOWNLOADED or ALREADY_IN_CACHE)
				int index = playlist.indexOfUri(intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI"));
				// indexOfUri gives -1 when no track has that uri, and then nothing is played.
				if (index != -1) {
					playTrackAt(index);
				}
			}
		}
	}
	
	//
	// Broadcast receiver to handle messages from the SetRingtoneService
	//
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
	
	//
	// Broadcast receiver to handle messages from the PlaylistManager service
	//
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both replace the screen's playlist with the manager's current one,
		 * keep the user's repeat and shuffle modes, pass it to the service and rebind the list.
		 * NOT_LOADED starts an expansion, and an expansion error only stops the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isPlaying is computed before the playlist is replaced, so it compares the
				// service's list with the old screen list. It is also true when the service has no
				// list at all.
				boolean isPlaying = (audioService != null && 
									 ((audioService.getPlaylist() == null
									   || audioService.getPlaylist().isSamePlaylist(playlist))));
				
				// The modes are read from preferences before the swap and written into the new
				// list, so a loaded or expanded list follows the user's current choice and not
				// what it carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist p = Audio270687_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Runs before the adapter is given the new list, so the service's current
					// track is mapped into the new list and its player state copied onto it before
					// the rows are drawn.
					syncServicePlaylist(playlist);
					
					setupTrackList();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// After a load the list is written back through the manager. savePlaylistFile
					// also makes this object the manager's current playlist again.
					savePlaylistFile();
					
					// When the service held the old list or none, it is given the new list
					// directly and its playback offset is reset to zero.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playbackOffset = 0;
					}
					
					updateSeekBar();
					
					// A service that is paused on this list gets the blinking time display again
					// after the reload.
					if (audioService != null && serviceHoldsThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (statusBlinker != null) {
								statusBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				//
				// The playlist was not loaded, so expand it.
				//
				expandPlaylist();
			}
			else if ("com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Follows the same steps as a load but does not save, because the EXPAND intent
				// built in expandPlaylist asks the manager to save after expanding. The spinner is
				// hidden even when no playlist came back.
				boolean isPlaying = (audioService != null
									 && ((audioService.getPlaylist()) == null
										 || audioService.getPlaylist().isSamePlaylist(playlist)));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist p = Audio270687_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					setupTrackList();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playbackOffset = 0;
					}
				}
				
				hideRefreshAction();
			}
			else if ("com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus, and valueOf throws when it names none.
				// Only ERROR_EXPANDING stops the refresh spinner. Other errors leave the screen
				// unchanged.
				String statusString = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
		
	}
	
	// Hands the new playlist to the service, carrying over the service's current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens until the service is bound and a new list exists. A service without a
		// list simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.sync();
				// When the service's list equals the screen's list, the index is not remapped.
				// When the two differ and the service's list is another playlist altogether, the
				// method returns and leaves that playback alone.
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					// The service's index is reused only while the new list's item at that index is the
					// service's current item. Otherwise the current item is looked up in the new
					// list, first by item and then by uri, because expanding can reorder or
					// rebuild the entries.
					int track = currentPlaylist.getCurrentIndex();
					// Example: the service is at index 3. If item 3 of the new list is the
					// service's current item, index 3 is kept. Otherwise the item is searched for
					// in the new list, first as an item and then by uri. If neither search finds
					// it, track stays -1 and the new list's current index is not set.
					if (track == -1 || !AudioItem.areSame(newPlaylist.getItem(track), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							track = newPlaylist.indexOf(item);
							if (track == -1) {
								track = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							track = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(track)) {
						newPlaylist.setCurrentIndex(track);
					}
				}
				
				// The new list takes the service's player state, so rows drawn from it show the
				// right playing or paused state.
				newPlaylist.playerState = audioService.getState();
			}
			
			// The hand-over also resets the service's playback offset to zero.
			audioService.setPlaylist(newPlaylist);
			audioService.playbackOffset = 0;
		}
	}
	
	/**
	 * Builds "title (artist, album, year)" and leaves out empty parts. Example: title "A", artist
	 * empty, album "B", year "2000" gives "A (B, 2000)". For a web URL the uri is added after a
	 * space. With no title, the uri is used alone, without the details. The result is always
	 * passed through the listening_to string, even for a null item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		
		if (item != null) {
			nowPlayingText = item.title;
			if (nowPlayingText != null && nowPlayingText.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlayingText += year;
					}
					
					nowPlayingText += ")";
				}
				
				if (item.isWebUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					
					nowPlayingText += item.uri;
				}
			}
			else {
				if (item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				}
				else {
					nowPlayingText = "";
				}
			}
		}
		
		String listeningToText = getString(R.string.listening_to, nowPlayingText);
		return listeningToText;
	}
	
	/**
	 * Lower-cases the literal, so the key is always "audio_event".
	 */
	private static String getEventKey() {
		return "Audio" .toLowerCase() + "_event";
	}
	
	/**
	 * Maps the three RingtoneManager types to their labels for toasts. Any other type throws
	 * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getSoundTypeName(int type) {
		String result;
		
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return result;
	}
	
	/**
	 * The manager gets the list through its static setter before the SAVE intent starts. The
	 * intent carries only the file name, the same one that loadPlaylist and expandPlaylist use.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.action.SAVE", null,
				this, Audio270687_PlaylistManager.class);
		intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME",
				"Audio270687_playlist.json");
		
		Audio270687_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, under listIndex in
	 * this activity's own preferences, where setupTrackList reads it back. When a playlist exists
	 * it also stores the player state name and the current index. Nothing is saved before
	 * layoutManager exists. commit writes synchronously.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
				firstCompletelyVisibleItem = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompletelyVisibleItem);
					
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * maxAge is in milliseconds. onCreate passes one day or 0, and onRestart passes one day. The
	 * result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the receiver above
	 * answers NOT_LOADED by expanding the playlist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.action.LOAD", null,
				this, Audio270687_PlaylistManager.class);
		intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME",
				"Audio270687_playlist.json");
		intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
		
		startService(intent);
	}
	
	/**
	 * On connection the service is taken from the binder's reference and the seek bar is
	 * refreshed. The two playlists are then reconciled so the screen and the service agree on
	 * which list object is in use.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			
			serviceBound = true;
			
			updateSeekBar();
			
			// A service that was already paused when the screen returns starts the blinking time
			// display at once.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (statusBlinker != null) {
					statusBlinker.start();
				}
			}
			
			// If the service already holds a non-empty copy of this playlist, the screen adopts
			// the service's object, with its current index and state, and the adapter is pointed
			// at it. If the service's list is missing or empty, the service gets the screen's
			// list. A different non-empty playlist in the service is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playbackOffset = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playbackOffset = 0;
					audioService.setAutoPlay(false);
				}
				
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			
			// The icons are redrawn from the stored modes once the service is known, since the
			// layout starts with default tints.
			updateShuffleIcon(getShuffleMode());
			
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * The cache file is loaded by name and the status task runs at once. The LOADED broadcast
	 * later runs it again, and startCacheTask cancels the earlier run.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			
			cacheBound = true;
			
			audioCacheService.loadCache("Audio270687_cache.dat");
			startCacheTask();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cachedItem = null;
		}
	};
	
	/**
	 * False when either the service or the playlist is missing. isSamePlaylist is the same test
	 * syncServicePlaylist and the context menu use to tell this screen's list from another one.
	 */
	private boolean serviceHoldsThisPlaylist() {
		boolean playingPlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return playingPlaylist;
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			
			// Play always makes the service take this screen's list, even if another playlist was
			// playing, and asks it to play the list's current index, or 0 when there is no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playbackOffset = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, 
												this, audioService.getClass());
					intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.TRACK_INDEX",
									playlist != null ? playlist.getCurrentIndex()  : 0);
					intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.PLAYER_TYPE",
									0);
					
					startService(intent);

					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, 
												this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, 
											   this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service is on this list, the service moves to the previous track.
				// Otherwise only the local current index moves back and the rows are redrawn, so
				// the next Play starts from the new position.
				boolean isPlaying = serviceHoldsThisPlaylist();
				if (isPlaying) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, 
											   this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, 
									   R.string.error_no_playlist, 
									   Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				// This is the same split as for previous. The local move is marked MANUAL, so the
				// Playlist can treat it as a user step.
				boolean isPlaying = serviceHoldsThisPlaylist();
				if (isPlaying) {
					Intent intent = new Intent(audioService.getNextAction(), null, 
											   this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, 
									   R.string.error_no_playlist, 
									   Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL switches to SEQUENTIAL, and SEQUENTIAL switches
				// to SHUFFLE. Each switch shows a toast that states the new mode.
				Playlist.ShuffleMode current = getShuffleMode();
				if (current == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
								   getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
								   getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// The button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// showing a toast at each step.
				Playlist.RepeatMode mode = getRepeatMode();
				
				switch (mode) {
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									  getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, 
									  getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
									  getString(R.string.repeating_current_song));
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Below Android 6.0 (API 23) write access to system settings is granted at install, so the
	 * check returns true. From API 23 on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSystemSettings() {
		boolean canWriteSettings = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		
		return canWriteSettings;
	}
	
	/**
	 * The request and the track are kept in the pending fields while the user leaves for the
	 * system settings screen. onActivityResult picks them up under REQUEST_WRITE_SETTINGS and goes
	 * on to the storage step. Cancel, back and dismissal all reset both fields to -1.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		showPermissionRationale(getString(R.string.write_settings_permission_request),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
												// The data uri points the settings screen at this
												// app's own package entry.
												intent.setData(Uri.parse("package:com.ixsalin.sholawat.swan.puanissa"));
												startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
												break;
											
											case DialogInterface.BUTTON_NEGATIVE:
											default:
												pendingRequestCode = -1;
												pendingTrackIndex = -1;
												break;
										}
									}
								},
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
									}
								});
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 * Dismissal without a button goes to the cancel listener.
	 */
	private void showPermissionRationale(String message,
										 DialogInterface.OnClickListener clickListener,
										 DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * There are three paths. If permission is missing and a rationale is due, a dialog comes first
	 * and then the request. If permission is missing with no rationale, the request goes out
	 * directly and onRequestPermissionsResult gets the answer. If permission is already granted,
	 * the sound is set at once and the pending fields are cleared.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, 
																			   Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												switch (which) {
													case DialogInterface.BUTTON_POSITIVE:
														String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
														ActivityCompat.requestPermissions(Audio270687.this,
																						  permissions,
																						  pendingRequestCode);
														break;
													
													case DialogInterface.BUTTON_NEGATIVE:
													default:
														pendingRequestCode = -1;
														pendingTrackIndex = -1;
														break;
												}
											}
										},
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												pendingRequestCode = -1;
												pendingTrackIndex = -1;
											}
										});
			}
			else {
				String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		}
		else {
			// Request codes 1 to 3 pick the sound type.
			switch (requestCode) {
				case REQUEST_RINGTONE:
					// pendingTrackIndex was set from trackIndex at the top of this method.
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case REQUEST_NOTIFICATION:
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case REQUEST_ALARM:
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
				
			case REQUEST_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}
				
			case REQUEST_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
				
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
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
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int resId;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					resId = R.id.shuffle_mode_off;
				}
				else {
					resId = R.id.shuffle_mode_on;
				}
				MenuItem item = subMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				
				switch (mode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				
				MenuItem item = subMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The mode goes to the service, the screen's list and the icon. It is then stored under
	 * REPEAT_MODE in the shared AudioActivity preferences file, where getRepeatMode reads it. A
	 * null or empty toast text, as the options menu passes, changes the mode without a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
							   String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getSharedPreferences("com.ixsalin.sholawat.swan.puanissa.AudioActivity", 
												   MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * Switching to SHUFFLE reshuffles the screen's list. The service's list is reshuffled only
	 * when its order differs from the screen's. Example: after onServiceConnected both hold the
	 * same object, so hasSameOrder is true and that list is not shuffled twice. Switching to
	 * SEQUENTIAL changes only the mode fields.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
								String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean randomize = true;
				if (playlist != null) {
					randomize = !servicePlaylist.hasSameOrder(playlist);
				}
				if (randomize) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(shuffleMode);
		
		SharedPreferences prefs = getSharedPreferences("com.ixsalin.sholawat.swan.puanissa.AudioActivity", 
												   MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				
				getEventKey();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.repeat_mode_off:
				// The repeat entries act only when a playlist exists. Without one they fall
				// through to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			// This entry only shows a toast and is always reported as handled.
			case R.id.goto_current_track:
				Toast.makeText(this,
							   R.string.no_current_track, 
							   Toast.LENGTH_LONG).show();
				handled = true; 
				break;
				
			// The share text comes from the service's now-playing text when a track is prepared,
			// including a paused one. Otherwise it comes from the playlist's last current track.
			// When the text is empty it falls back to "listening to" with the app label.
			case R.id.share:
				String text = "";
				
				boolean playing = false;
				if (audioService != null) {
					playing = audioService.isPrepared();
				}
				
				if (playing) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && 
						trackTitle.length() > 0 && 
						!trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					// For a web URL the stream address follows the title after a space.
					if (currentItem != null && currentItem.isWebUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else {
					if (playlist != null && (playlist.getCurrentIndex() != -1)) {
						// Share the last track that was playing
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				
				String androidText = text;
				if (androidText.length() == 0) {
					androidText = getString(R.string.listening_to,
											AppInfo.getLabel(this, appLabelId));
				}
				
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, androidText);
				
				startActivity(sharingIntent);
				
				handled = true;
				break;
				
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, 
											   this, audioService.getClass());
					startService(intent);
				}
				
				handled = true;
				break;
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * SHUFFLE only retints the current drawable with the highlight color. SEQUENTIAL and any other
	 * mode reset the plain shuffle drawable and tint it with the secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * ONE_TRACK shows the repeat-one drawable, and ALL_TRACKS and OFF show the plain repeat
	 * drawable. The two repeat modes end up tinted with highlightColor, and OFF with defaultColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this,
														   R.attr.colorPrimary));
					repeatIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * getSharedPreferences does not return null, so the stored PLAYLIST_MODE, or SEQUENTIAL when
	 * nothing is stored, is the answer. The playlist and then the service are asked only if no
	 * preferences object comes back. A stored name that matches no ShuffleMode makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.ixsalin.sholawat.swan.puanissa.AudioActivity", 
												   MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		
		return mode;
	}
	
	/**
	 * The same lookup as for shuffle, under REPEAT_MODE with OFF as the default. A stored name
	 * outside RepeatMode makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.ixsalin.sholawat.swan.puanissa.AudioActivity", 
												   MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				}
				else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		
		return mode;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}
	
	/**
	 * State of the track-info dialog. It is saved in onSaveInstanceState and restored in onCreate,
	 * so a recreated screen can show the same texts at the same scroll position.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Holds the item whose info is being fetched while the progress dialog runs. onPrepareDialog
	 * reads it to start the fetch, and it is kept across recreation as a Parcelable.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares a live stream's uri with this value. A matching uri skips the metadata
	 * fetch and opens the dialog with an empty result. It is volatile because background callbacks
	 * may run at the same time as the main thread.
	 */
	volatile String lastBadHtml;
	
	/** The running track-info fetch has answered. */
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}
	
	/**
	 * Once the item is cleared, onSaveInstanceState stops storing it and onPrepareDialog has no
	 * item to fetch for.
	 */
	void clearGettingTrackInfoItem() {
		gettingTrackInfoItem = null;
	}
	
	/** The info dialog opens at its top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",
								   gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html",
						   lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio270687_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the ids from their own layout, so
			// findViewById(R.id.play) and the others below resolve.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that changes to the rows do not change the list's own
		// size, so it can skip measuring itself again.
		trackList.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		
		// -1 marks a label id not yet looked up.
		if (appLabelId == -1) {
			appLabelId = AppInfo.getLabelId(this);
		}
		
		boolean trackInfoPending;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was running or the info dialog was open when the screen was saved.
			trackInfoPending = gettingTrackInfoItem != null ? true : showingTrackInfo;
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
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		
		pendingRefresh = false;
		// While the manager is still loading, no second load starts here. The running job's
		// broadcast fills the list once the receiver is registered in onStart.
		boolean loading = Audio270687_PlaylistManager.isLoading(this);
		if (!loading) {
			// An expandable playlist comes from the manager asynchronously and the refresh entry
			// is offered. Any other playlist is built here synchronously from four resource arrays
			// and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio270687_track_types, R.array.Audio270687_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// A saved playlist up to one day old is accepted unless track info is being restored
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same path string is used in expandPlaylist, so both ways of building the
				// list give it the same path.
				expander.path = "Audio270687" 
					+ "/" 
					+ "playlist_753929_688754_270687";
				expander = expander.fromResources(this,
						   R.array.Audio270687_track_files,
						   R.array.Audio270687_track_titles,
						   R.array.Audio270687_track_descriptions,
						   R.array.Audio270687_track_types);
				
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				
				setupTrackList();
			}
		}
		else {
			// If there is no saved data, it means we just created the activity. 
			// In that case, we need to initialize playlistExpandable.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio270687_track_types, R.array.Audio270687_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// If an expansion is still running from before recreation, the spinner is shown again,
			// or kept pending until the menu exists.
			if (Audio270687_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, bannerLayout);
		
		// The rotation at creation is stored in lastRotation, which starts at -1.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 tells applyThemeColor to take the colors from the toolbar theme.
		applyThemeColor(-1);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio270687_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// The same freshness limit as in onCreate.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		playbackSource = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			
			Intent intent = new Intent("com.ixsalin.sholawat.swan.puanissa.audio.action.START", null,
									   this, AudioService.class);
			// The player type extra is 0, the same value the play button sends.
			intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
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
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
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
		
		// If the service is already connected, this brings the bar up to date before the first
		// broadcast arrives.
		updateSeekBar();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio270687_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		
		// serviceBinding counts too, because a bind request that has not yet connected must also
		// be released.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// A null titleView makes updateSeekBar fetch the title from the service again.
		titleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	private static boolean trackingEnabled = true;
	/**
	 * Each flag enables one context-menu entry and is checked again in its handler. All start
	 * true.
	 */
	private boolean ringtoneMenuEnabled = true;
	
	private boolean notificationMenuEnabled = true;
	
	private boolean alarmMenuEnabled = true;
	
	private boolean shareMenuEnabled = true;
	
	private boolean shareActionEnabled = true;
	
	/**
	 * -1 means no request is waiting. The two values carry a sound request through the rationale
	 * dialog, the permission request and the settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	@Override
	public void onTrackSelected(int index) {
		if (index >= 0) {
			playTrackAt(index);
			
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int selectedIndex) {
		if (playlist != null && playlist.isValidIndex(selectedIndex)) {
			AudioItem item = playlist.getItem(selectedIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_INFO,
						 selectedIndex,
						 0,
						 R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry appears only on devices that report a phone radio.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, 
						 selectedIndex, 
						 0, 
						 R.string.audio_context_menu_ringtone);
			}
			
			if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, 
						 selectedIndex, 
						 0, 
						 R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled) {
				menu.add(MENU_GROUP_ALARM, 
						 selectedIndex, 
						 0, 
						 R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, 
						 selectedIndex, 
						 0, 
						 R.string.audio_context_menu_share);
			}
			
			// The download cache's entries (groups 11-19) for a downloadable track, by its record and the player.
			if (item != null && item.isDownloadable()) {
				// With no cache service bound, CacheItem.empty stands in, so the row is offered
				// the download entries.
				CacheItem cached = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
				// True only when the service holds this playlist and the row is its current track.
				// Stop, restart and pause depend on it.
				boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
				if (!cached.downloaded) {
					menu.add(MENU_GROUP_DOWNLOAD_START_PLAYBACK, selectedIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(MENU_GROUP_DOWNLOAD, selectedIndex, 0, R.string.audio_context_menu_download);
				}
				if (cached.status == CacheItem.CacheStatus.DOWNLOADING) {
					menu.add(MENU_GROUP_DOWNLOAD_STOP, selectedIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				// The current row of a playing service gets Pause. Every other row gets Play,
				// filed under START for a downloaded file and PREVIEW otherwise. Both groups play
				// the same way.
				if (current && audioService.isPlaying()) {
					menu.add(MENU_GROUP_PAUSE_PLAYBACK, selectedIndex, 0, R.string.audio_context_menu_pause);
				}
				else {
					menu.add(cached.downloaded ? MENU_GROUP_START_PLAYBACK : MENU_GROUP_PREVIEW_START_PLAYBACK, selectedIndex, 0, R.string.audio_context_menu_play);
				}
				if (current) {
					menu.add(MENU_GROUP_STOP_PLAYBACK, selectedIndex, 0, R.string.audio_context_menu_stop);
					menu.add(MENU_GROUP_RESET_PLAYBACK, selectedIndex, 0, R.string.audio_context_menu_restart);
				}
				if (cached.downloaded) {
					menu.add(MENU_GROUP_CLEAR, selectedIndex, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		gettingTrackInfoItem = null;
		
		audioService = null;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A color of -1 takes the foreground color of the toolbar theme as highlightColor. Any other
	 * value is used as given. defaultColor is then derived from it as the theme's secondary color.
	 * Shuffle and repeat use defaultColor, and the other controls and texts use highlightColor.
	 * With -1 and no toolbar theme, highlightColor keeps its previous value.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Resources.Theme t = ThemeUtils.getTheme(this, toolbarThemeId);
				highlightColor = ThemeUtils.getForegroundColor(t);
			}
		}
		else {
			highlightColor = color;
		}
		
		defaultColor = highlightColor;
		
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Resources.Theme t = ThemeUtils.getTheme(this, toolbarThemeId);
			defaultColor = ThemeUtils.getSecondaryColor(t, highlightColor);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
		
		ImageView controlView = (ImageView) findViewById(R.id.prev);
		if (controlView != null) {
			controlView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		
		controlView = (ImageView) findViewById(R.id.next);
		if (controlView != null) {
			controlView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		
		controlView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (controlView != null) {
			controlView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		
		controlView = (ImageView) findViewById(R.id.indicator_repeat);
		if (controlView != null) {
			controlView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColor(textColor);
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when show is true and the service
	 * holds this playlist.
	 */
	private void updatePlayPauseVisibility(boolean show) {
		boolean showPause = show && serviceHoldsThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}	
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}
	
	/**
	 * False for null, and false when the uri equals lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		boolean newHtml = (html != null && !html.equals(lastBadHtml));
		return newHtml;
	}
	
	private View trackInfoView;
	
	/**
	 * One Toast object is created on first use and its text replaced afterwards. Empty or null
	 * messages show nothing.
	 */
	private void showToast(String message) {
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
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			switch (item.getGroupId()) {
				// Stores the item and opens the progress dialog. onPrepareDialog then starts the
				// matching fetch for it.
				case MENU_GROUP_INFO:
					if (playlist != null) {
						AudioItem infoItem = playlist.getItem(itemIndex);
						if (infoItem != null) {
							infoItem.type.isLiveStream();
							gettingTrackInfoItem = infoItem;
							showDialog(DIALOG_GETTING_INFO);
						}
					}
					break;
				case MENU_GROUP_RINGTONE:
					// Setting a sound has three steps. The app needs system-settings write access
					// first, then storage permission, and only then does setAsSound run.
					if (ringtoneMenuEnabled) {
						if (canWriteSystemSettings()) {
							requestStoragePermission(REQUEST_RINGTONE, itemIndex);
						}
						else {
							requestWriteSettingsPermission(REQUEST_RINGTONE, itemIndex);
						}
					}
					break;
					
				case MENU_GROUP_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSystemSettings()) {
							requestStoragePermission(REQUEST_NOTIFICATION, itemIndex);
						}
						else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemIndex);
						}
					}
					break;
					
				case MENU_GROUP_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSystemSettings()) {
							requestStoragePermission(REQUEST_ALARM, itemIndex);
						}
						else {
							requestWriteSettingsPermission(REQUEST_ALARM, itemIndex);
						}
					}
					break;
					
				case MENU_GROUP_SHARE:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						
						if (playlist != null) {
							AudioItem itemShare = playlist.getItem(itemIndex);
							if (itemShare != null) {
								// buildNowPlayingText always passes its text through the
								// listening_to string.
								String text = buildNowPlayingText(itemShare);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this,
											   R.string.error_could_not_get_selected_item, 
											   Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this,
										   R.string.error_no_playlist, 
										   Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
					
				case MENU_GROUP_DOWNLOAD_START_PLAYBACK:
					if (playlist != null) {
						AudioItem itemStart = playlist.getItem(itemIndex);
						if (itemStart != null) {
							// Only downloadable items that are not live streams are fetched.
							// Without a bound cache service the request goes as an intent with
							// AUTOPLAY true, and the cache receiver plays the track when the
							// cached file is ready.
							if (itemStart.isDownloadable() && !itemStart.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(itemStart.uri, false, true);
								}
								else {
									Intent intent = new Intent("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.DOWNLOAD", null,
															   getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI", itemStart.uri);
									intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUTOPLAY", true);
									startService(intent);
								}
								
								getEventKey();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;

				// The same checks as download-and-play, but the intent sends AUTOPLAY false.
				case MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem itemDownload = playlist.getItem(itemIndex);
						if (itemDownload != null) {
							if (itemDownload.isDownloadable() && !itemDownload.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(itemDownload.uri, false, false);
								}
								else {
									Intent intent = new Intent("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.DOWNLOAD", null,
															   getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI", itemDownload.uri);
									intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
					
				case MENU_GROUP_DOWNLOAD_STOP:
					// Cancelling needs a bound cache service. Without one nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem itemStop = playlist.getItem(itemIndex);
						if (itemStop != null) {
							audioCacheService.cancelDownload(itemStop.uri);
						}
					}
					break;
					
				// Both play groups take the same path and differ only in the label's origin.
				case MENU_GROUP_PREVIEW_START_PLAYBACK:
				case MENU_GROUP_START_PLAYBACK:
					playTrackAt(itemIndex);
					
					getEventKey();
					getActivityTitleForAnalytics();
					break;
					
				case MENU_GROUP_PAUSE_PLAYBACK:
					// Pausing acts only when the chosen row is the service's current track of this
					// playlist.
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean playingPlaylist = playlist.isSamePlaylist(servicePlaylist);

						boolean itemValid = false;
						if (playingPlaylist) {
							itemValid = playlist.isCurrentIndex(itemIndex);
						}

						if (itemValid) {
							audioService.playbackOffset = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
					
				case MENU_GROUP_STOP_PLAYBACK:
					// Stopping has the same guard as pausing.
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean playingPlaylist = playlist.isSamePlaylist(servicePlaylist);
						
						boolean itemValid = false;
						if (playingPlaylist) {
							itemValid = playlist.isCurrentIndex(itemIndex);
						}
						
						if (itemValid) {
							audioService.playbackOffset = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null,
													   this, audioService.getClass());
							startService(intent);
						}
					}
					break;
					
				case MENU_GROUP_RESET_PLAYBACK:
					// On the current track, restart seeks the service to 0 and zeroes the cached
					// progress. On any other row it only zeroes the cached progress, which needs
					// the cache service. Rows are redrawn only when something was reset.
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean playingPlaylist = playlist.isSamePlaylist(servicePlaylist);
						
						boolean itemValid = false;
						boolean cleared = false;
						
						if (playingPlaylist) {
							itemValid = playlist.isCurrentIndex(itemIndex);
						}
						
						if (itemValid) {
							audioService.playbackOffset = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
							}
							cleared = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
								cleared = true;
							}
						}
						if (cleared) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
					
				case MENU_GROUP_CLEAR:
					// With a bound cache service the cached file is removed directly. Otherwise a
					// DELETE intent carries the uri.
					if (playlist != null) {
						AudioItem itemClear = playlist.getItem(itemIndex);
						if (itemClear != null) {
							if (audioCacheService != null) {
								audioCacheService.removeCachedFile(itemClear.uri);
							}
							else {
								Intent intent = new Intent("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.DELETE", null,
														   getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI", itemClear.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * The handler is created with the activity on the main thread, so work posted to it runs
	 * there.
	 */
	private final Handler handler = new Handler();
	
	private int lastRotation = -1;
	
	/**
	 * Can be called from a background fetch callback. The fetch fields are cleared at once, and
	 * all dialog and text work is posted to the main thread.
	 */
	void showTrackInfo(final AudioItem item, final ResultData result) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);
					
					String newLine = System.getProperty("line.separator");
					
					// ResultData.empty is compared by reference, so only that exact object counts
					// as no result.
					if (result != null && result != ResultData.empty()) {
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						
						String statusString;
						// Any non-zero online counts as online.
						if (result.online != 0) {
							statusString = getString(R.string.metadata_status_online);
						}
						else {
							statusString = getString(R.string.metadata_status_offline);
						}
						
						StringBuilder sb = new StringBuilder(statusString);
						// Each line is a status or stream figure pulled from the result through a
						// format string.
						sb.append(newLine)
						  .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
						  .append(newLine)
						  .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
						  .append(newLine)
						  .append(getString(R.string.metadata_max_listeners, result.maxListeners))
						  .append(newLine)
						  .append(getString(R.string.metadata_bitrate, result.bitrate));
						
						trackInfoShoutcast = sb.toString();
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blank on this path, so onPrepareDialog
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog always opens at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
				
			case DIALOG_GETTING_INFO: {
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running fetch and clears its item.
				// Nothing happens when no task is running.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							
							gettingTrackInfoItem = null;
							
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				break;
			}
				
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
				
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView labelView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (labelView != null) {
						labelView.setText(trackInfoArtist);
						labelView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				labelView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (labelView != null) {
						labelView.setText(trackInfoAlbum);
						labelView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				labelView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (labelView != null) {
						labelView.setText(trackInfoYear);
						labelView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				labelView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (labelView != null) {
						labelView.setText(trackInfoShoutcast);
						labelView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				labelView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (labelView != null) {
						labelView.setText(trackInfoDescription);
						labelView.setVisibility(View.VISIBLE);

						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// The scroll is posted so it takes effect after the new text is laid
							// out.
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_INFO) {
			// There are three ways to fetch. Live streams use MetadataFetchTask unless isNewHtml
			// rejects the uri. Asset items use AssetInfoTask on a file descriptor from the assets
			// folder. Other items use RemoteInfoTask on their uri. A missing item only posts an
			// error toast.
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						gettingTrackInfoItem = item;
						
						MetadataFetchTask.ResultCallback listener = new MetadataFetchTask.ResultCallback() {
							
							@Override
							public void onResult(final ResultData result) {
								// These callbacks may run off the main thread, so every dialog and
								// toast change is posted to handler.
								if (result != null && result != ResultData.empty()) {
									showTrackInfo(item, result);
								}
								else {
									if (handler != null) {
										handler.post(new Runnable() {
											
											@Override
											public void run() {
												removeDialog(DIALOG_GETTING_INFO);
												
												Toast.makeText(Audio270687.this,
															   R.string.error_could_not_get_live_stream_metadata,
															   Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							}
							
							@Override
							public void onError(String url, int code) {
								new Audio270687_StreamStatsCallback(Audio270687.this, item).onError(url, code);
								if (handler != null) {
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_INFO);
											
											Toast.makeText(Audio270687.this,
														   R.string.error_could_not_get_live_stream_metadata,
														   Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						
						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						trackInfoTask = fetchTask;
						
						fetchTask.execute(new String[] {item.uri});
					}
					else {
						// A rejected uri skips the fetch and opens the dialog with an empty
						// result, so only the title and description show.
						showTrackInfo(item, ResultData.empty());
					}
				}
				else {
					gettingTrackInfoItem = item;
					
					TrackInfoCallback listener = new TrackInfoCallback() {
						
						@Override
						public void onTrackInfo(TrackInfo info) {
							// A null info takes the error path: a toast, and both fetch fields
							// cleared.
							if (info == null) {
								onMetadataError(null);
							}
							else {
								new Audio270687_TrackInfoCallback(Audio270687.this, item).onTrackInfo(info);
							}
						}
						
						public void onMetadataError(String errorMessage) {
							if (handler != null) {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_INFO);
										
										Toast.makeText(Audio270687.this,
													   R.string.unable_to_get_track_info,
													   Toast.LENGTH_LONG).show();
										
										gettingTrackInfoItem = null;
										trackInfoTask = null;
									}
								});
							}
						}
					};
					
					if (item.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(listener);
						trackInfoTask = infoTask;
						
						try {
							String name = item.uri;
							
							// The playlist's folder, when set and non-empty, prefixes the asset
							// name. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
							String folderName = playlist != null ? playlist.folder : null;
							if (folderName != null && !"" .equals(folderName)) {
								name = folderName + "/" + name;
							}
							
							AssetFileDescriptor assetFd = getAssets().openFd(name);
							infoTask.execute(new AssetFileDescriptor[] {assetFd});
						}
						catch (IOException e) {
							e.printStackTrace();
							
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							
							if (handler != null) {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										String message = getString(R.string.unable_to_get_track_info);
										
										removeDialog(DIALOG_GETTING_INFO);
										
										Toast.makeText(Audio270687.this,
													   message,
													   Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask infoTask = new RemoteInfoTask(listener);
						trackInfoTask = infoTask;
						
						infoTask.execute(new String[] {item.uri});
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							String message = getString(R.string.unable_to_get_track_info);
							
							removeDialog(DIALOG_GETTING_INFO);
							
							Toast.makeText(Audio270687.this,
										   message,
										   Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSystemSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * External storage must be mounted. Live streams are refused, and a
	 * ringtone needs a phone radio, while notification and alarm sounds do not.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem selectedItem = null;
			
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream,
												 getSoundTypeName(soundType)),
									   Toast.LENGTH_LONG).show();
					}
					else {
						boolean hasTelephony = hasTelephony();
						
						// A ringtone needs a phone radio. Notification and alarm sounds are set
						// either way.
						if (hasTelephony || soundType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The item and the playlist folder go to SetRingtoneService as extras,
							// and its result comes back as a broadcast.
							intent.putExtra("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
						else {
							Toast.makeText(this,
										   R.string.unable_to_set_ringtone_on_wifi,
										   Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this,
								   R.string.error_could_not_get_selected_item, 
								   Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
							   R.string.error_no_playlist, 
							   Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, 
						   getString(R.string.unable_to_set_no_external_storage, 
									 getSoundTypeName(soundType)), 
						   Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Tests for a phone radio, not for the active connection. A missing TelephonyManager counts as
	 * one.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = false;
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		else {
			hasTelephony = true;
		}
		
		return hasTelephony;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio270687_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The parent class names come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The check is delegated to the shared static parentChecker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// Called by the base class to set this screen's layout.
		setContentView(R.layout.audio_main);
	}
	
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * startProgressWhenReady records a spinner request made before the refresh menu item existed.
	 * needRefreshAction decides whether that entry stays in the menu, and both are saved with the
	 * instance.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	
	private MenuItem refreshMenuItem;
	
	/**
	 * Removes the spinner view from the refresh item and drops any pending request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Before the menu exists the request is only recorded, and onCreateOptionsMenu applies it
	 * later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	private boolean pendingRefresh;
	
	private boolean playlistExpandable;
	
	private AudioCacheService audioCacheService;
	
	private boolean cacheBound;
	
	/**
	 * Runs in the background to bring the cache records in line with the files on disk and with
	 * the player, then redraws the rows if anything changed. owner must be set before execute,
	 * because doInBackground reads its fields.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio270687 owner;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changesMade = false;
			
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean networkConnected = NetworkUtil.isAvailable();
				boolean downloadAllowed = NetworkUtil.canDownload();
				
				if (owner.audioService != null) {
					boolean playingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					
					// When the service is on another list, AudioItem.empty stands in so that no
					// row matches as now playing.
					AudioItem nowPlaying = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					
					int playlistSize = owner.playlist.size();
					for (int playlistIndex = 0; playlistIndex < playlistSize; playlistIndex++) {
						// The loop checks for cancellation on every row, so a restart from
						// startCacheTask ends it early.
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = owner.playlist.getItem(playlistIndex);
						if (item != null) {
							String uri = item.uri;
							boolean isNowPlaying = item.matches(nowPlaying);
							
							if (owner.audioCacheService.contains(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								
								// Check whether the file has been downloaded
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (networkConnected) {
										if (owner.audioCacheService != null && 
												uri != null &&
												uri.length() > 0) {
											File f = new File(owner.audioCacheService.getPath(uri));
											fileExists = f.exists();
										}
									}
									if (!fileExists) {
										// File was deleted, fix status
										owner.audioCacheService.setDownloaded(uri, false);
										changesMade = true;
									}
								}
								
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued downloads start once downloading is allowed, and only for
								// downloadable items that are not live streams.
								if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.download(item.uri, false, false);
									}
								}
								else {
									// A row still marked PLAYING or STREAMING that is no longer
									// the service's current track is set to STOPPED.
									if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
										if (!playingPlaylist || !isNowPlaying) {
											owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
											changesMade = true;
										}
									}
								}
							}
							
							// Check now_playing status
							if (playingPlaylist && isNowPlaying) {
								// The current row is set to STREAMING or PLAYING while playing, or
								// to PAUSED. A stopped service leaves its status as it is.
								boolean playing = owner.audioService.isPlaying();
								if (playing) {
									boolean streaming = owner.audioService.isStreaming();
									if (streaming) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										changesMade = true;
									}
									else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										changesMade = true;
									}
								}
								else {
									boolean paused = owner.audioService.isPaused();
									if (paused) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
										changesMade = true;
									}
								}
							}
						}
					}
				}
				else {
					// With no service bound, only the downloaded flags are checked.
					int playlistSize = owner.playlist.size();
					for (int playlistIndex = 0; playlistIndex < playlistSize; playlistIndex++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = owner.playlist.getItem(playlistIndex);
						if (item != null) {
							String uri = item.uri;

							if (owner.audioCacheService.contains(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								
								// Check whether the file has been downloaded
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (networkConnected) {
										if (owner.audioCacheService != null && 
												uri != null &&
												uri.length() > 0) {
											File f = new File(owner.audioCacheService.getPath(uri));
											fileExists = f.exists();
										}
									}
									if (!fileExists) {
										// File was deleted, fix status
										owner.audioCacheService.setDownloaded(uri, false);
										changesMade = true;
									}
								}
							}
						}
					}
				}
			}
			else {
				if (owner.playlist != null) {
					AudioCacheService service = owner.audioCacheService;
				}
			}
			
			return changesMade;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changesMade = (Boolean) result;
			
			if (!isCancelled() && changesMade.booleanValue()) {
				if (owner.trackList != null) {
					RecyclerView.Adapter adapter = owner.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	private CacheStatusTask cacheStatusTask;
	
	/** Runs the cache-status task over the rows, in place of one still running. */
	private void startCacheTask() {
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
		}
		cacheStatusTask = new CacheStatusTask();
		// The owner must be set before execute, because doInBackground reads it on the worker
		// thread.
		cacheStatusTask.owner = this;
		cacheStatusTask.execute();
	}
	
	/**
	 * The adapter is created on the first call and later only pointed at the new list. The saved
	 * listIndex is restored each time.
	 */
	private void setupTrackList() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
														 R.layout.audio_list_row_audio270687));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			//
			// Restore the saved scroll position
			//
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int firstCompletelyVisibleItem = prefs.getInt("listIndex", 0);
				
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstCompletelyVisibleItem);
				}
			}
			
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// A waiting refresh starts track 0 only when the service is stopped, or paused on
				// another list. The flag is then cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}
	
	/**
	 * The manager is seeded with a freshly built list that carries the current modes and the owner
	 * class name. It is then asked to expand from the four resource arrays and save to the same
	 * JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixsalin.sholawat.swan.puanissa.Audio270687.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio270687_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio270687" 
			+ "/" 
			+ "playlist_753929_688754_270687";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		
		Audio270687_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio270687_track_files);
		intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio270687_track_titles);
		intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio270687_track_descriptions);
		intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio270687_track_types);
		intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.FILENAME",
						"Audio270687_playlist.json");
		intent.putExtra("com.ixsalin.sholawat.swan.puanissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		showRefreshAction();
	}
	
	// Reused so that repeated messages replace each other
	private Toast toast = null;
	
	/**
	 * Starting colors, replaced by applyThemeColor once the theme or the toolbar swatch is known.
	 */
	private int highlightColor = 0xdfffffff;
	private int defaultColor = 0xdfffffff;
	
	private int toolbarColor;
	
	/**
	 * Views are looked up on first use and cached. onStop drops titleView and seekBar.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private AudioService audioService;
	
	/**
	 * serviceBinding is true from the bind request until onStop, so onStart does not send a second
	 * request.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	private CacheRequest cachedItem;
	
	private Playlist playlist;
	
	/**
	 * The last title shown, saved with the instance and restored in onCreate.
	 */
	private String statusText;
	
	private boolean retainingInstance;
	
	private PlayerStreamType playbackSource = PlayerStreamType.STREAM;
	
	private boolean blinkVisible = false; 
	
	/**
	 * Each tick toggles the current-time view between visible and invisible. Start and stop come
	 * from the playback states and the service connection.
	 */
	private BlinkController statusBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible ? true : false;
			}
		}
	});
	
	/**
	 * The seek bar is looked up again on every call. It is enabled only while the service holds
	 * this playlist. The maximum is the track duration and -1 shows as 0:00. While playing,
	 * progressUpdater is scheduled 1000 ms later. The change listener is set again on each call.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar); 
		if (seekBar != null) {
			if (audioService != null && serviceHoldsThisPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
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
					
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// Only user drags seek, and only when the service is on this list. The
						// time text follows the drag either way.
						if (fromUser && audioService != null) {
							if (serviceHoldsThisPlaylist()) {
								audioService.seekTo(progress);
							}
							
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
				
				// The play and pause buttons follow the service's playing flag.
				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Updates the bar once a second and schedules itself again only while the service is playing,
	 * so the chain ends at the first tick after playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						// ProgressBar clamps -1 to its minimum, so the bar shows zero.
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	private SetRingtoneReceiver setRingtoneReceiver;
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private AudioServiceReceiver audioServiceReceiver;
	
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Sets the current index first, so the service's play request and the row highlight agree. The
	 * item comes from the adapter. When both the item and the service exist, the service takes
	 * this list and plays that index. Without a binding, the same intent is used to bind;
	 * otherwise the seek bar is refreshed.
	 */
	private void playTrackAt(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(track);
		}
		
		if (item != null && audioService != null) { 
			audioService.setPlaylist(playlist);
			audioService.playbackOffset = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, 
									   Audio270687.this, audioService.getClass());
			intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.TRACK_INDEX", track);
			startService(intent);
			
			// Forces the title to be refreshed
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * -1 until onCreate looks up the label id.
	 */
	int appLabelId = -1;
	
	/**
	 * The two ids of the managed dialogs handled in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_INFO = 3;
	
	/**
	 * Menu.NONE is 0, so the groups are 1 to 4, 6 and 11 to 19. The group says what to do, and the
	 * item id says which track.
	 */
	private static final int MENU_GROUP_RINGTONE = Menu.NONE + 1;
	private static final int MENU_GROUP_NOTIFICATION = Menu.NONE + 2;
	private static final int MENU_GROUP_ALARM = Menu.NONE + 3;
	private static final int MENU_GROUP_SHARE = Menu.NONE + 4;
	private static final int MENU_GROUP_INFO = Menu.NONE + 6;
	private static final int MENU_GROUP_DOWNLOAD_START_PLAYBACK = Menu.NONE + 11;
	private static final int MENU_GROUP_DOWNLOAD = Menu.NONE + 12;
	private static final int MENU_GROUP_DOWNLOAD_STOP = Menu.NONE + 13;
	private static final int MENU_GROUP_PREVIEW_START_PLAYBACK = Menu.NONE + 14;
	private static final int MENU_GROUP_START_PLAYBACK = Menu.NONE + 15;
	private static final int MENU_GROUP_PAUSE_PLAYBACK = Menu.NONE + 16;
	private static final int MENU_GROUP_STOP_PLAYBACK = Menu.NONE + 17;
	private static final int MENU_GROUP_RESET_PLAYBACK = Menu.NONE + 18;
	private static final int MENU_GROUP_CLEAR = Menu.NONE + 19;
	
	/**
	 * Codes 1 to 3 serve both as permission request codes and as the choice of sound type. 50
	 * marks the return from the system settings screen.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
	
	/**
	 * The view is looked up on first use and then cached. A missing view makes the call do
	 * nothing.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * statusText is updated even when the view is missing, so the saved instance state still
	 * carries the latest title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
}
