/*
 * Shows one list row per title in TITLES. A tap starts the screen class at the same index in
 * SCREENS, and any row past the end of SCREENS runs the store intent instead.
 */
package com.ixsalin.sholawat.swan.puanissa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher, and the parent screen that R.array.activity_000_classes names: it lists the audio
 * screens and the store link, and opens the one chosen.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {
    static final Class<?>[] SCREENS = {Audio270679.class, Audio270687.class, Audio270691.class, Audio270694.class, Audio270703.class};
    /**
     * Entry i here titles SCREENS[i], and the one extra entry at the end is the store row, so the
     * two arrays must change together and keep the same order.
     */
    static final int[] TITLES = {R.string.Audio270679_activity_title, R.string.Audio270687_activity_title, R.string.Audio270691_activity_title, R.string.Audio270694_activity_title, R.string.Audio270703_activity_title, R.string.Market230212_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With five screens, positions 0 to 4 start an activity, and position 5, the sixth row,
        // falls through to the store link.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Market230212().runIntent(this);
        }
    }
}
