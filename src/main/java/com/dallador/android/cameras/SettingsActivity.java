/*
 * Shows the preference screen from R.xml.preferences and, while the screen exists, sets
 * MainActivity.restart on every preference change it is told about.
 */
package com.dallador.android.cameras;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    SharedPreferences preferences;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs before super.onCreate and before the preferences are inflated, so whatever it
        // changes is in place when the screen is built; a null language is passed through as is.
        MainActivity.changeLanguage(this, preferences.getString(getString(R.string.pref_key_language), null));
        super.onCreate(savedInstanceState);
        // addPreferencesFromResource is deprecated on PreferenceActivity, which is why the warning
        // is suppressed above.
        addPreferencesFromResource(R.xml.preferences);
        // Paired with the unregister in onDestroy, so no change is reported after the activity is
        // gone.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // MainActivity clears cookies and SSL choices and starts afresh when it comes back.
        MainActivity.restart = true;
    }
}
