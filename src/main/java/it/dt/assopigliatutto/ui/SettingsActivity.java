package it.dt.assopigliatutto.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen (res/xml/preferences.xml, default SharedPreferences). loadSettings copies
 * the stored values into the static fields the app reads:
 * <ul>
 *     <li>"Music": music and sounds on (CustomApplication turns it on again at every new
 *     version);</li>
 *     <li>"OnlineStatus": the player is published among the online users
 *     (GoogleGameManager.updateUserOnline), so that others can invite him.</li>
 * </ul>
 */
public class SettingsActivity extends PreferenceActivity {

    public static boolean music = true;
    public static boolean onlineStatus = true;

    /** Legge le impostazioni salvate; all'avvio da CustomApplication.onCreate. */
    public static void loadSettings(final SharedPreferences p) {
        music = p.getBoolean("Music", true);
        onlineStatus = p.getBoolean("OnlineStatus", true);
    }

    public static boolean isOnlineStatusEnabled() {
        return onlineStatus;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The changed values take effect as soon as the screen is left.
        loadSettings(PreferenceManager.getDefaultSharedPreferences(this));
    }
}
