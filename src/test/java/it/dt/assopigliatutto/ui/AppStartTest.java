package it.dt.assopigliatutto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.GoogleGameManager;
import unnamed.StatisticsManager;

/** Job 1 of issue 7: CustomApplication's start-up and MainActivity's main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        CustomApplication.mainActivity = null;
        GoogleGameManager.instance = null;
        StatisticsManager.instance = null;
    }

    @Test
    public void appStartsWithItsSettingsAndShowsTheMainMenu() {
        CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
        // the first start records the version (the manifest's versionCode 1) with the music on
        assertEquals(1, p.getInt("version_code_app", 0));
        assertTrue(p.getBoolean("Music", false));
        // and dates today's statistics
        SharedPreferences s = app.getSharedPreferences("statistics", 0);
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), s.getInt("stat_today_day_of_month_reference", 0));

        // the user's settings are loaded at the next start of the same version
        p.edit().putBoolean("Music", false).putBoolean("OnlineStatus", false).commit();
        app.onCreate();
        assertFalse(SettingsActivity.music);
        assertFalse(SettingsActivity.isOnlineStatusEnabled());
        // a new version turns the music on again, and only the music
        p.edit().putInt("version_code_app", 0).commit();
        app.onCreate();
        assertEquals(1, p.getInt("version_code_app", 0));
        assertTrue(SettingsActivity.music);
        assertFalse(SettingsActivity.isOnlineStatusEnabled());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(activity, CustomApplication.getMainActivity());
        assertEquals(View.VISIBLE, activity.menu.getVisibility());
        assertEquals(View.GONE, activity.board.getVisibility());
        // signed out: the sign-in button and the guest's name
        assertEquals(View.VISIBLE, activity.signInButton.getVisibility());
        assertEquals(View.GONE, activity.signOutButton.getVisibility());
        assertEquals(activity.getString(R.string.guest), activity.playerName.getText().toString());
        assertTrue(activity.statsText.getText().toString()
                .startsWith(activity.getString(R.string.stats_today, 0, 0, 0, 0, 0, 0, 0)));
    }
}
