/*
 * Checks that AndromoPreferencesFragment, added to a bare AppCompatActivity that Robolectric
 * builds, puts its view under the content frame and shows nothing: no preference screen is set and
 * its list has no rows.
 */
package com.ixsalin.sholawat.swan.puanissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoPreferencesFragmentTest {

    @Test
    public void hostedByAnActivityShowsAnEmptyScreen() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow runs the transaction at once, so the fragment's view exists for the asserts
        // below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals(activity.findViewById(android.R.id.content), fragment.getView().getParent());
        assertNull(fragment.getPreferenceScreen());
        assertEquals(0, fragment.getListView().getChildCount());
    }
}
