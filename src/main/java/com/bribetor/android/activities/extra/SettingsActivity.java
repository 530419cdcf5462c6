/*
 * Hosts one PreferenceFragment that merges three preference XML files into a single screen, and
 * broadcasts a streaming-quality change on the application's bus.
 */
package com.bribetor.android.activities.extra;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import com.bribetor.android.R;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.events.parties.QualityUpdate;

/**
 * Shows the app, server and developer settings. A new streaming quality is posted on the bus as a
 * QualityUpdate, which QCastService writes to the party's state.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation; after a recreation the framework restores
        // the existing one, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The three resources are appended in this order, so general settings come first and
            // developer settings last.
            addPreferencesFromResource(R.xml.preferences);
            addPreferencesFromResource(R.xml.endpoint_settings);
            addPreferencesFromResource(R.xml.dev_settings);

            // The quality preference's key comes from a string resource, and the new value is cast
            // to String, so that preference must store a string.
            findPreference(getString(R.string.playmusic_quality)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ((QCastApplication) getActivity().getApplication()).getBus().post(new QualityUpdate((String) newValue));
                    // Returning true lets the preference save the value. The event is posted
                    // before that save, so receivers should use the value it carries.
                    return true;
                }
            });
        }
    }
}
