package com.quaridex.callblocker;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that CallReceiver reads when a call comes in.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
