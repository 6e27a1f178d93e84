/*
 * Drives Audio270679 through the paths a user takes: playing rows, the transport buttons, shuffle
 * and repeat, sharing, the track-info dialog, and ringtone settings with permissions granted or
 * refused. Setup registers two tone assets, binds both services and opens the screen. Each later
 * action goes through run(), which hands over the commands the screen queued and then moves the
 * main looper on 100 ms, so the service state and views are settled before the asserts. AsyncTask
 * work runs inline on the calling thread, so tag reads take no separate thread.
 */
package com.ixsalin.sholawat.swan.puanissa;

import static com.ixsalin.sholawat.swan.puanissa.StartApp.assertRows;
import static com.ixsalin.sholawat.swan.puanissa.StartApp.pick;
import static com.ixsalin.sholawat.swan.puanissa.StartApp.row;
import static com.ixsalin.sholawat.swan.puanissa.StartApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio270679 as a user meets it: opened from the launcher, with AudioService and AudioCacheService
 * bound for real; the commands that the screen starts are handed to AudioService as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio270679Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StartApp.Services services = new StartApp.Services(AudioService.class);
    /**
     * The bound AudioService instance, queried directly for isPlaying, isPaused,
     * getCurrentPosition and the modes.
     */
    private AudioService service;
    /**
     * Kept so that a test can recreate this same activity through its saved state.
     */
    private ActivityController<Audio270679> controller;
    private Audio270679 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        // Replaces the AsyncTask executor with one that runs each task in the calling thread, so
        // background reads finish inside the action that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Durations are in ms and are shown as minutes and seconds, so 5000 shows as 0:05 and 6000
        // as 0:06. Track 3 gets no asset here.
        StartApp.addAsset("Audio270679/track_1.wav", 5000);
        StartApp.addAsset("Audio270679/track_2.wav", 6000);
        service = services.bind(AudioService.class, "audio.action.START");
        services.bind(AudioCacheService.class, "AudioCache.action.START");
        controller = StartApp.open(Audio270679.class, R.string.Audio270679_activity_title);
        screen = controller.get();
        // Commands that the screen started while opening are handed to the service before any test
        // starts.
        run();
    }

    /** Hands AudioService the commands that the screen started and lets it run; returns the last other service started. */
    private Intent run() {
        Intent other = services.run();
        // 100 ms of main-looper time runs posted updates due in that window. Longer waits, such as
        // the one-second step in the playback test, need their own idle.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return other;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Every click is followed by run(), so that the asserts see the service's answer and not
        // just the tap.
        run();
    }

    private void menu(int id) {
        // clickMenuItem calls the activity's options-item handler with that id; run() then lets
        // the command reach the service.
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void theListShowsItsTitles() {
        assertRows(screen, "Track 1", "Track 2", "Track 3");
    }

    /** A tapped row plays; the title, buttons, times and bar follow the service; a drag seeks. */
    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        row(screen, 1).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals("Track 2", text(screen, R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // 6000 ms, the duration registered for track 2 in setup, shows as 0:06.
        assertEquals("0:06", text(screen, R.id.time_total));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // The bar's maximum is the duration in ms, so a progress value is a position in ms.
        assertEquals(6000, bar.getMax());
        // After one more second of clock time the position is at least 1000 ms. The check uses >=
        // because run() has already moved the clock 100 ms.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("0:01", text(screen, R.id.time_current));
        assertTrue(bar.getProgress() >= 1000);
        assertTrue(row(screen, 1).isActivated());

        // Calls the listener as a user drag does (fromUser true) with 4000 ms. The position is
        // again checked with >= since the clock moves on during run().
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        run();
        assertTrue(service.getCurrentPosition() >= 4000);
        assertEquals("0:04", text(screen, R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndStop() {
        row(screen, 0).performClick();
        run();
        // Pause and play swap visibility, so exactly one of the two buttons shows at a time.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // Shuffle is off at this point (see the indicator check in the next test), so next goes
        // from Track 1 to Track 2 and prev comes back.
        click(R.id.next);
        assertEquals("Track 2", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", text(screen, R.id.track_title));
        // Stop is asserted to empty the title, bring back the play button and reset the bar to 0.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    /** The buttons toast and light their indicators; the menu sets the modes; another screen reads them. */
    @Test
    public void shuffleAndRepeatModes() throws Exception {
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle), repeat = screen.findViewById(R.id.indicator_repeat);
        // The play button's colour filter is the reference for "lit": an indicator is on when its
        // filter equals this one, and off when it differs.
        Object lit = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        assertNotEquals(lit, shuffle.getColorFilter());
        // Shuffle toggles on each tap, each time with its own toast and a change to the
        // indicator's filter.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(lit, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(lit, shuffle.getColorFilter());

        // Repeat cycles through three states, one per tap: one track, all tracks, then off. The
        // first two use different icons and are lit; off is unlit.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(lit, repeat.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(lit, repeat.getColorFilter());

        // The menu sets the same modes; both are read back from the service, not from the views.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // A second screen opened on the same service must show the modes lit, which checks that
        // the indicators take their state from the service when a screen opens.
        screen = StartApp.open(Audio270679.class, R.string.Audio270679_activity_title).get();
        shuffle = screen.findViewById(R.id.indicator_shuffle);
        repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(lit, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    /** The menu's share sends the playing track, the row's share that row's track (with a remote one's address). */
    @Test
    public void shareSendsTheListeningToText() {
        // A row is played first so that the menu's share has a current track to name.
        row(screen, 0).performClick();
        run();
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track 1", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Row 2 is Track 3; its shared text also carries the track's remote address.
        pick(row(screen, 2), app.getString(R.string.audio_context_menu_share));
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Track 3 http://127.0.0.1:8089/Audio270679/track_3.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        // Straight after setup nothing has played, so the toast reports that there is no current
        // track.
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The track-info dialog that a recreated screen shows again from its saved keys. Robolectric's
     * showDialog keeps no managed dialogs for the system to restore, so the test restores dialog 2
     * as the system does: onCreateDialog, onPrepareDialog, show.
     */
    @Test
    public void aRecreatedScreenKeepsItsState() {
        // Opening the info dialog for row 1 sets the state that the recreated screen has to carry
        // over.
        pick(row(screen, 1), app.getString(R.string.audio_context_menu_track_info));
        // recreate saves the instance state, destroys the activity and builds a new one, so
        // showingTrackInfo here can only come from that saved state.
        screen = controller.recreate().get();
        assertTrue(screen.showingTrackInfo);
        Dialog restored = screen.onCreateDialog(2);
        screen.onPrepareDialog(2, restored);
        restored.show();
        View info = restored.findViewById(R.id.scrollview);
        assertEquals("Track 2", text(info, R.id.title_text));
        // The description is track 2's own (494 Hz). No artist tag is registered for it, so that
        // field is hidden.
        assertEquals("A tone of 494 Hz", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /** The tags that the asset holds, read through MediaMetadataRetriever. */
    @Test
    public void anAssetsTagsShowInTheTrackInfoDialog() throws Exception {
        DataSource asset;
        // try-with-resources closes the descriptor; only its start offset is kept.
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio270679/track_1.wav")) {
            // The shadow looks tags up by data source, so they are only found if this key matches
            // what the screen's retriever is pointed at.
            asset = DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Singers");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sholawat");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        pick(row(screen, 0), app.getString(R.string.audio_context_menu_track_info));
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("The Singers", text(info, R.id.artist_text));
        assertEquals("Sholawat", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        // The SHOUTcast field stays hidden for an asset track.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A tone of 440 Hz", text(info, R.id.description_text));
    }

    /** The row's "Set as ringtone", storage permission granted when asked. */
    @Test
    public void ringtoneFromTheRowMenuBecomesTheDefault() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(row(screen, 0), app.getString(R.string.audio_context_menu_ringtone));
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The ringtone entry asks with request code 1 and the notification-sound entry with 2. The
        // answer is fed back under the same code, as the system would deliver it.
        assertEquals(1, asked.requestCode);
        screen.onRequestPermissionsResult(1, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // run() returns the last service started other than AudioService; here that is the intent
        // the grant led to.
        Intent started = run();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service itself, so the intent service is built from
        // that intent and handleIntent does the work.
        Robolectric.buildIntentService(SetRingtoneService.class, started).create().handleIntent();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(row(screen, 0), app.getString(R.string.audio_context_menu_notification_sound));
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, asked.requestCode);
        screen.onRequestPermissionsResult(2, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // A refusal starts no other service and shows no toast, so nothing reports the refusal.
        assertNull(run());
        assertNull(ShadowToast.getLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /** Without the write-settings grant the confirm dialog opens the system screen; still refused there, nothing follows. */
    @Test
    public void refusedWriteSettingsOpensTheSystemSettings() {
        // Puts the write-settings app-op into the errored mode for this app's uid, so the app
        // lacks that grant when the alarm-sound entry is picked.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(row(screen, 0), app.getString(R.string.audio_context_menu_alarm_sound));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that work the button click posted runs before the started activity is read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // receiveResult below finds the pending request by this intent and delivers the result
        // under this code.
        assertEquals(50, settings.requestCode);
        // RESULT_CANCELED arrives with the grant still missing; after it, no permission is asked
        // for and no service starts.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertNull(run());
    }
}
