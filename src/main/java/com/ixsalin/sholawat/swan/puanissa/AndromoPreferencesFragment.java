/*
 * Preference screen fragment whose onCreatePreferences builds nothing, and because that method is
 * final, subclasses cannot change that step.
 */
package com.ixsalin.sholawat.swan.puanissa;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

}
