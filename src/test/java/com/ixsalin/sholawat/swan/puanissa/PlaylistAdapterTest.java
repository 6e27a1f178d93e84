/*
 * Builds the Audio270703 screen's playlist from its resource arrays and marks index 1 as current.
 * The playlist is bound through PlaylistAdapter into a RecyclerView that the test measures and
 * lays out by hand, so the rows exist without a running frame loop. Both adapter callbacks append
 * "select n" or "menu n" to one list, so the final check covers which callbacks fired and in what
 * order.
 */
package com.ixsalin.sholawat.swan.puanissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A screen's track list: rows in its row layout, the current one marked; tap and long press. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void aTapSelectsARowAndALongPressBuildsItsMenu() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(activity);
        builder.path = "Audio270703/playlist_753929_688754_270703";
        Playlist playlist = builder.fromResources(activity, R.array.Audio270703_track_files, R.array.Audio270703_track_titles,
                R.array.Audio270703_track_descriptions, R.array.Audio270703_track_types).build();
        // The current index is 1, so only the second row should show the activated state.
        playlist.setCurrentIndex(1);
        List<String> calls = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, position -> calls.add("select " + position),
                (ContextMenu menu, int position) -> {
                    calls.add("menu " + position);
                    menu.add(4, position, 0, "Share");
                }, playlist, R.layout.audio_list_row_audio270703));
        activity.setContentView(list);
        // A zero spec is UNSPECIFIED with size 0. Laying out into 480 by 800 gives
        // LinearLayoutManager room to create a child for each of the three tracks.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        // Three children means one row per track in the Audio270703 arrays.
        assertEquals(3, list.getChildCount());
        assertEquals("Track 2", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertTrue(list.getChildAt(1).isActivated());
        assertFalse(list.getChildAt(0).isActivated());
        // A tap on the third row reports position 2. A long press on the first row reports 0, and
        // performLongClick returns true only if a listener handled it.
        list.getChildAt(2).performClick();
        assertTrue(list.getChildAt(0).performLongClick());
        assertEquals("[select 2, menu 0]", calls.toString());
    }
}
