/*
 * Checks that StatisticsManager keeps two records in the "statistics" SharedPreferences, one for
 * the current day and one overall, each holding eight counters. updateStatistics adds a match to
 * both records after first clearing the day's record if the stored reference date differs from
 * today. The tests also cover resetting, the semicolon-separated "key=value" string used for the
 * cloud save, and the one-time percentage correction. setUp gives each test a fresh manager, and
 * setReference moves the stored date back so a rollover can be forced without waiting a day.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.dt.assopigliatutto.ui.CustomApplication;

/** Job 4 of issue 7 (statistics), then the statistics arithmetic. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    Context context;
    StatisticsManager statistics;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // no activity and no account: nothing goes to the cloud save
        CustomApplication.mainActivity = null;
        // Clearing both singletons makes getInstance build a new manager, so no state carries over
        // from an earlier test in the same JVM.
        GoogleGameManager.instance = null;
        StatisticsManager.instance = null;
        statistics = StatisticsManager.getInstance();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("statistics", 0);
    }

    /** played, won, lost, win %, lose %, current streak, best streak, worst streak */
    void assertRecord(String scope, int... values) {
        String[] keys = {"match", "match_winner", "match_lose", "match_win_percent", "match_lose_percent",
                "serie_corrente", "max_serie_positiva", "max_serie_negativa"};
        for (int i = 0; i < keys.length; i++) {
            // The default of -99 makes a missing key fail the check instead of passing as 0.
            assertEquals(scope + " " + keys[i], values[i], prefs.getInt("stat_" + scope + "_" + keys[i], -99));
        }
    }

    void setReference(Calendar day) {
        // commit writes synchronously, so the manager's next read of the reference date sees the
        // new value.
        prefs.edit().putInt("stat_today_day_of_month_reference", day.get(Calendar.DAY_OF_MONTH))
                .putInt("stat_today_month_reference", day.get(Calendar.MONTH))
                .putInt("stat_today_year_reference", day.get(Calendar.YEAR)).commit();
    }

    void play(boolean... results) {
        for (boolean won : results) {
            statistics.updateStatistics(context, won);
        }
    }

    @Test
    public void resultsAreRecordedTodayAndOverallThenANewDayTheResetAndTheCloudString() {
        play(true, true, false);
        // Two wins and one loss give a win rate of 2/3 = 66.7, rounded to 67, and a loss rate of
        // 33. The current streak is -1 because the last match was a loss, and the best winning run
        // is 2.
        assertRecord("today", 3, 2, 1, 67, 33, -1, 2, -1);
        assertRecord("general", 3, 2, 1, 67, 33, -1, 2, -1);
        // The string is taken before the rollover, so it still holds today's three matches for the
        // restore at the end.
        String saved = statistics.getStatisticsToString(context);

        // the next day: today's record starts again, the overall one goes on
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        setReference(yesterday);
        play(true);
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), prefs.getInt("stat_today_day_of_month_reference", 0));
        // The older reference date clears the day's record before this win is counted, so it shows
        // 1 played and 1 won at 100%. The overall record goes on to 4 played and 3 won, which is
        // 75%.
        assertRecord("today", 1, 1, 0, 100, 0, 1, 1, 0);
        assertRecord("general", 4, 3, 1, 75, 25, 1, 2, -1);

        statistics.resetAllStatistics(context);
        assertRecord("today", 0, 0, 0, 0, 0, 0, 0, 0);
        assertRecord("general", 0, 0, 0, 0, 0, 0, 0, 0);

        // the string of the cloud save brings the record back (saved today: today's part too)
        statistics.setStatisticsFromString(context, saved);
        assertRecord("today", 3, 2, 1, 67, 33, -1, 2, -1);
        assertRecord("general", 3, 2, 1, 67, 33, -1, 2, -1);
        // The round trip gives back the same string, so loading and saving agree key for key.
        assertEquals(saved, statistics.getStatisticsToString(context));
        // once loaded, a later string is ignored until the next sign-in
        statistics.setStatisticsFromString(context, "stat_general_match=9");
        assertEquals(3, prefs.getInt("stat_general_match", 0));
    }

    // ---------------------------------------------------------------- statistics arithmetic

    @Test
    public void percentagesAreRoundedAndAnEmptyRecordHasNone() {
        play(false, true, false);
        // One win in three matches gives 33 and 67. The single win is the best run, and the
        // current streak ends on a loss.
        assertRecord("general", 3, 1, 2, 33, 67, -1, 1, -1);
        // the one-time correction of the percentages an older version stored: no matches gives 0 and 0
        prefs.edit().remove("statistics_correct_bug_percent").putInt("stat_today_match", 0).putInt("stat_today_match_winner", 0).putInt("stat_today_match_lose", 0)
                .putInt("stat_today_match_win_percent", 50).putInt("stat_today_match_lose_percent", 50)
                .putInt("stat_general_match", 4).putInt("stat_general_match_winner", 3).commit();
        // With 0 matches, today's percentages become 0 and 0 rather than a division by zero. The
        // overall 3 wins of 4 give 75 and 25.
        statistics.correctPercentages(prefs);
        assertEquals(0, prefs.getInt("stat_today_match_win_percent", -1));
        assertEquals(0, prefs.getInt("stat_today_match_lose_percent", -1));
        assertEquals(75, prefs.getInt("stat_general_match_win_percent", -1));
        assertEquals(25, prefs.getInt("stat_general_match_lose_percent", -1));
        // it runs once
        prefs.edit().putInt("stat_general_match_winner", 1).commit();
        // Winners was changed to 1, but the rate stays 75, which shows the correction did not run
        // a second time.
        statistics.correctPercentages(prefs);
        assertEquals(75, prefs.getInt("stat_general_match_win_percent", -1));
    }

    @Test
    public void streaksCountRunsOfWinsAndLossesAndKeepTheLongest() {
        play(false, false, false, true, true, false);
        // The runs here are -3, then +2, then -1, so the worst run is -3 and the best is 2.
        assertRecord("general", 6, 2, 4, 33, 67, -1, 2, -3);
        play(true, true, true);
        // Five wins in nine matches give 55.6, rounded to 56, and 44.
        assertRecord("general", 9, 5, 4, 56, 44, 3, 3, -3);
        assertRecord("today", 9, 5, 4, 56, 44, 3, 3, -3);
    }

    @Test
    public void todayRollsOverOnAnotherDateOnly() {
        play(true);
        // the same date: kept
        assertFalse(statistics.resetTodayIfNewDay(context));
        assertEquals(1, prefs.getInt("stat_today_match", 0));
        // the same day and month of last year, then of last month: a new day
        Calendar other = Calendar.getInstance();
        // The same day and month one year earlier still counts as a new day, so the year is part
        // of the comparison.
        other.add(Calendar.YEAR, -1);
        setReference(other);
        assertTrue(statistics.resetTodayIfNewDay(context));
        assertEquals(0, prefs.getInt("stat_today_match", -1));
        play(true);
        other = Calendar.getInstance();
        // The month is compared in the same way.
        other.add(Calendar.MONTH, -1);
        setReference(other);
        assertTrue(statistics.resetTodayIfNewDay(context));
        assertEquals(0, prefs.getInt("stat_today_match_winner", -1));
        assertEquals(2, prefs.getInt("stat_general_match", 0));
        // The previous reset stored today as the reference date, so the next check finds no new
        // day.
        assertFalse(statistics.resetTodayIfNewDay(context));
    }

    @Test
    public void aCloudStringWithABadValueStoresNothing() {
        // One value that is not a number causes the whole string to be rejected, including the
        // valid match count, and the loading flag stays off.
        statistics.setStatisticsFromString(context, "stat_general_match=5;stat_general_match_winner=x");
        assertEquals(0, prefs.getInt("stat_general_match", 0));
        assertFalse(statistics.isLoading());
        // entries that are not "key=value" are skipped
        statistics.setStatisticsFromString(context, "stat_general_match=5;stat_general_match_lose=;a=b=c");
        assertEquals(5, prefs.getInt("stat_general_match", 0));
        assertFalse(prefs.contains("stat_general_match_lose"));
        assertTrue(statistics.isLoading());
    }
}
