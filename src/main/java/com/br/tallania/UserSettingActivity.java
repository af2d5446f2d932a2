/*
 * Hosts a preference screen built from R.xml.preferences, with an up arrow that finishes the
 * activity. While the screen is resumed, a change to "prefNotificacao" calls
 * UserController.removeToken. Between its onResume and onPause, the activity also sets the static
 * running flag and marks the user online through PresenceController.
 */
package com.br.tallania;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.UserController;

/**
 * The settings kept in the default SharedPreferences: "prefNotificacao", "hide_talked_setting"
 * and "prefSearchLanguage" (res/xml/preferences.xml).
 */
public class UserSettingActivity extends AppCompatActivity {

    /**
     * True only between this activity's onResume and onPause. It is static, so other code can read
     * it without holding the activity.
     */
    public static boolean running = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_user_settings);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the existing fragment, so adding one again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is attached only while the screen is resumed and is removed in onPause,
            // so changes made elsewhere while paused do not reach removeToken.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        /**
         * Runs after the new value is stored, which is what removeToken compares with the
         * in-memory flag before it sends the profile.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("prefNotificacao".equals(key))
                UserController.getInstance().removeToken();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        // Presence follows the activity's foreground state: online on resume and offline again in
        // onPause.
        PresenceController.getInstance().changeOnline(true);
    }

    @Override
    protected void onPause() {
        running = false;
        PresenceController.getInstance().changeOnline(false);
        super.onPause();
    }
}
