package com.zenrolia.automobile;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences that Prefs reads, under its keys.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
