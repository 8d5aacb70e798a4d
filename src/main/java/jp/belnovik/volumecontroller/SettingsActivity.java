/*
 * Builds its preference list from R.xml.preferences whenever it is created; the framework saves
 * each edit itself, so no save call is needed.
 */
package jp.belnovik.volumecontroller;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The PC's address, its OS and a link row, stored in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
