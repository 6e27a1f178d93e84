/*
 * Exercises Playlist as built by PlaylistExpander, either from a screen's resource arrays or from
 * plain arrays through tracks. The tests then check how next and previous move under the shuffle
 * and repeat modes. Navigation state lives on the list itself: the tests set shuffleMode and
 * repeatMode directly and read the result through getCurrentIndex.
 */
package com.ixsalin.sholawat.swan.puanissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The list that a screen builds from its arrays, and the rules that its controls move by. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds count asset tracks named track_0.wav, track_1.wav and so on, using each file name as
     * title and description as well.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track_" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("Test/list", null).addTracks(files, files, files, types).build();
    }

    /** As a screen builds a fixed list: assets in its folder, remote entries at media_server_url. */
    @Test
    public void aFixedListIsBuiltFromTheScreensArrays() throws Exception {
        assertFalse(Playlist.isExpandable(context, R.array.Audio270679_track_types, R.array.Audio270679_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio270687_track_types, R.array.Audio270687_track_files));
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.path = "Audio270679/playlist_753929_688754_270679";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist playlist = builder.fromResources(context, R.array.Audio270679_track_files, R.array.Audio270679_track_titles,
                R.array.Audio270679_track_descriptions, R.array.Audio270679_track_types).build();

        assertEquals(3, playlist.size());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        AudioItem asset = playlist.getItem(0);
        assertTrue(asset.isAsset());
        // Opening the asset at folder plus uri throws IOException if the file is absent, which
        // fails the test.
        context.getAssets().open(playlist.folder + "/" + asset.uri).close();
        assertEquals("http://127.0.0.1:8089/Audio270679/track_3.wav", playlist.getItemUri(2));
        // The third entry is remote: its URI is the server address plus the folder and file.
        assertTrue(playlist.getItem(2).isDownloadable() && playlist.getItem(2).isWebUrl());
    }

    @Test
    public void shuffleKeepsEveryTrackAndSequentialRestoresTheOrder() {
        Playlist playlist = tracks(8);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Eight automatic advances on eight tracks must hit eight distinct indexes and never -1,
        // so the shuffled order visits every track once without reaching an end.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            playlist.next(Playlist.AdvanceType.AUTOMATIC);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(8, played.size());
        assertFalse(played.contains(-1));
        // Item 0 is still track_0.wav after the shuffle, so shuffling changes the play order, not
        // the stored order.
        assertEquals("track_0.wav", playlist.getItemUri(0));

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(3);
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousAtTheListsEndsFollowTheRepeatMode() {
        Playlist playlist = tracks(3);
        playlist.setCurrentIndex(2);
        // This block runs under the list's starting repeat mode. From the last index a manual next
        // stays put, while an automatic next ends play with index -1.
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // Under ONE_TRACK an automatic advance repeats track 1, but a manual next still moves on
        // to 2.
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS an automatic next from 2 wraps to 0, and previous from 0 wraps back to
        // 2.
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat OFF, previous at the first track stays at 0.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }
}
