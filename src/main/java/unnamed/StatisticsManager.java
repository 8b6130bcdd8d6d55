/*
 * Keeps the player's match statistics as integer keys in the "statistics" SharedPreferences file,
 * split into a "today" set and a "general" set. updateStatistics records one finished match. It
 * first calls resetTodayIfNewDay, which runs correctPercentages and clears the today set when the
 * stored reference date is not the current date; it then updates counts, percentages and streaks.
 * When signed in, it uploads the record through GoogleGameManager. getStatisticsToString and
 * setStatisticsFromString convert the record to and from a "key=value;key=value" string, and
 * migrateStatistics copies the values out of AppSession.GameState while statistics_create_flag is
 * unset. The singleton holds one piece of state, the loading flag, which gates imports.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import it.dt.assopigliatutto.ui.CustomApplication;

import java.util.Calendar;

public class StatisticsManager {

    /**
     * While true, setStatisticsFromString returns without writing anything. It only becomes true
     * at the end of an import that did not throw, and setLoading(false) allows another import.
     */
    public boolean loading = false;

    /**
     * Created lazily by getInstance. Because the field is public, a direct assignment here
     * replaces the shared object without taking the lock.
     */
    public static StatisticsManager instance;

    /**
     * Synchronized so that two threads calling this for the first time at once still get one
     * shared instance.
     */
    public static synchronized StatisticsManager getInstance()
    {
        if(instance == null) {
            instance = new StatisticsManager();
        }
        return instance;
    }

    // Recomputes the win/lose percentages once, then marks them as corrected
    public final void correctPercentages(SharedPreferences statisticsPrefs) {
        try
        {
            // A null prefs object does nothing. Once the flag has been committed as true, later
            // calls skip the recompute.
            if(statisticsPrefs != null && !statisticsPrefs.getBoolean("statistics_correct_bug_percent", false)) {
                int today_match = statisticsPrefs.getInt("stat_today_match", 0);
                int today_match_winner = statisticsPrefs.getInt("stat_today_match_winner", 0);
                int today_match_lose = statisticsPrefs.getInt("stat_today_match_lose", 0);
                int general_match = statisticsPrefs.getInt("stat_general_match", 0);
                int general_match_winner = statisticsPrefs.getInt("stat_general_match_winner", 0);
                int general_match_lose = statisticsPrefs.getInt("stat_general_match_lose", 0);
                SharedPreferences.Editor editPrefs = statisticsPrefs.edit();
                // With no matches stored, 0f / 0f is NaN and Math.round(NaN) is 0, so an empty
                // record gets a win percent of 0, and its lose percent is set to 0 as well.
                // Example: 3 wins of 4 gives 75 and 25.
                int percentageWin = Math.round((float)today_match_winner / (float)today_match * 100f);
                editPrefs.putInt("stat_today_match_win_percent", percentageWin);
                editPrefs.putInt("stat_today_match_lose_percent", today_match == 0 ? 0 : 100 - percentageWin);
                percentageWin = Math.round((float)general_match_winner / (float)general_match * 100f);
                editPrefs.putInt("stat_general_match_win_percent", percentageWin);
                editPrefs.putInt("stat_general_match_lose_percent", general_match == 0 ? 0 : 100 - percentageWin);
                // The flag is committed together with the new percentages. If an exception is
                // thrown before the commit, nothing is stored and the next call tries again.
                editPrefs.putBoolean("statistics_correct_bug_percent", true);
                editPrefs.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies nineteen integer keys from the game state into the statistics file, then marks the
     * copy done and strips the statistics from the game state. resetAllStatistics sets the same
     * flag, so after a reset the old game-state values are never migrated back.
     */
    public void migrateStatistics(Context context, AppSession.GameState stateGame)
    {
        if(context != null && stateGame != null) {
            try
            {
                // Mode 0 is Context.MODE_PRIVATE. Every method here opens the same "statistics"
                // file this way.
                SharedPreferences statisticsPrefs = context.getSharedPreferences("statistics", 0);
                boolean statistics_create_flag = statisticsPrefs.getBoolean("statistics_create_flag", false);
                if(statistics_create_flag) {
                    return;
                }
                SharedPreferences.Editor editPrefs = statisticsPrefs.edit();
                editPrefs.putInt("stat_today_day_of_month_reference", stateGame.getInteger("stat_today_day_of_month_reference"));
                editPrefs.putInt("stat_today_month_reference", stateGame.getInteger("stat_today_month_reference"));
                editPrefs.putInt("stat_today_year_reference", stateGame.getInteger("stat_today_year_reference"));
                editPrefs.putInt("stat_today_match", stateGame.getInteger("stat_today_match"));
                editPrefs.putInt("stat_today_match_winner", stateGame.getInteger("stat_today_match_winner"));
                editPrefs.putInt("stat_today_match_lose", stateGame.getInteger("stat_today_match_lose"));
                editPrefs.putInt("stat_today_match_win_percent", stateGame.getInteger("stat_today_match_win_percent"));
                editPrefs.putInt("stat_today_match_lose_percent", stateGame.getInteger("stat_today_match_lose_percent"));
                editPrefs.putInt("stat_today_serie_corrente", stateGame.getInteger("stat_today_serie_corrente"));
                editPrefs.putInt("stat_today_max_serie_positiva", stateGame.getInteger("stat_today_max_serie_positiva"));
                editPrefs.putInt("stat_today_max_serie_negativa", stateGame.getInteger("stat_today_max_serie_negativa"));
                editPrefs.putInt("stat_general_match", stateGame.getInteger("stat_general_match"));
                editPrefs.putInt("stat_general_match_winner", stateGame.getInteger("stat_general_match_winner"));
                editPrefs.putInt("stat_general_match_lose", stateGame.getInteger("stat_general_match_lose"));
                editPrefs.putInt("stat_general_match_win_percent", stateGame.getInteger("stat_general_match_win_percent"));
                editPrefs.putInt("stat_general_match_lose_percent", stateGame.getInteger("stat_general_match_lose_percent"));
                editPrefs.putInt("stat_general_serie_corrente", stateGame.getInteger("stat_general_serie_corrente"));
                editPrefs.putInt("stat_general_max_serie_positiva", stateGame.getInteger("stat_general_max_serie_positiva"));
                editPrefs.putInt("stat_general_max_serie_negativa", stateGame.getInteger("stat_general_max_serie_negativa"));
                editPrefs.putBoolean("statistics_create_flag", true);
                editPrefs.commit();
                // This runs only after the commit, so the game-state copy is removed only once the
                // values are stored. If getInteger throws earlier, nothing is committed, the game
                // state is kept, and the next call retries.
                stateGame.removeStatistics();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes each ';'-separated "key=value" entry as an int, with no check that the key is a known
     * statistic. For example, "stat_general_match=5;bad;x=1=2" stores stat_general_match=5 and
     * skips "bad" (no '=') and "x=1=2" (three parts). A value that is not an integer makes
     * parseInt throw, so the commit is skipped, nothing from the string is stored, and loading
     * stays false.
     */
    public void setStatisticsFromString(Context context, String statisticsString){
        try
        {
            DebugLog.log("StatisticsManager createStatistics statisticsString: " + statisticsString);
            // The loading check means only the first successful import writes; later strings are
            // ignored until setLoading(false).
            if(isLoading() || context == null || statisticsString == null || statisticsString.equals("")) {
                return;
            }
            SharedPreferences statisticsPrefs = context.getSharedPreferences("statistics", 0);
            String[] statisticsArray = statisticsString.split(";");
            SharedPreferences.Editor statisticsSet = statisticsPrefs.edit();
            for(int i=0;i<statisticsArray.length;i++)
            {
                if(statisticsArray[i] != null && statisticsArray[i].contains("=")) {
                    String[] statistics = statisticsArray[i].split("=");
                    // Requiring exactly two parts also skips "key=" entries, because split drops
                    // the trailing empty string and leaves one part.
                    if(statistics.length == 2) {
                        statisticsSet.putInt(statistics[0], Integer.parseInt(statistics[1]));
                    }
                }
            }
            statisticsSet.commit();

            // Runs after the commit, so imported today counts from a different day are cleared
            // against the local date, and the one-time percentage repair is applied to the
            // imported values.
            resetTodayIfNewDay(context);
            if (CustomApplication.getCurrentActivity() != null) {
                CustomApplication.getCurrentActivity().updateStatisticsView();
            }

            // Reached only if nothing above threw, so a failed import leaves the next string free
            // to load.
            setLoading(true);
        }
        catch(Exception e)
        {
            Log.e("AssoPigliaTutto", "Exception StatisticsManager getStatisticsToString");
            e.printStackTrace();
        }
    }

    /**
     * Reads the nineteen keys in a fixed order, using 0 for any that are missing, and joins them
     * in the same format that setStatisticsFromString parses. A round trip therefore restores
     * every key. A null context, a null prefs object, or an exception returns "" instead of a
     * partial string.
     */
    public String getStatisticsToString(Context context) {
        String statisticsString = "";
        if(context == null){
            return statisticsString;
        }
        try
        {
            SharedPreferences statisticsPrefs = context.getSharedPreferences("statistics", 0);
            if(statisticsPrefs == null) {
                return statisticsString;
            }
            // Built apart so that a failure leaves the result empty
            String result = "stat_today_day_of_month_reference=" + statisticsPrefs.getInt("stat_today_day_of_month_reference", 0);
            result += ";stat_today_month_reference=" + statisticsPrefs.getInt("stat_today_month_reference", 0);
            result += ";stat_today_year_reference=" + statisticsPrefs.getInt("stat_today_year_reference", 0);
            result += ";stat_today_match=" + statisticsPrefs.getInt("stat_today_match", 0);
            result += ";stat_today_match_winner=" + statisticsPrefs.getInt("stat_today_match_winner", 0);
            result += ";stat_today_match_lose=" + statisticsPrefs.getInt("stat_today_match_lose", 0);
            result += ";stat_today_match_win_percent=" + statisticsPrefs.getInt("stat_today_match_win_percent", 0);
            result += ";stat_today_match_lose_percent=" + statisticsPrefs.getInt("stat_today_match_lose_percent", 0);
            result += ";stat_today_serie_corrente=" + statisticsPrefs.getInt("stat_today_serie_corrente", 0);
            result += ";stat_today_max_serie_positiva=" + statisticsPrefs.getInt("stat_today_max_serie_positiva", 0);
            result += ";stat_today_max_serie_negativa=" + statisticsPrefs.getInt("stat_today_max_serie_negativa", 0);
            result += ";stat_general_match=" + statisticsPrefs.getInt("stat_general_match", 0);
            result += ";stat_general_match_winner=" + statisticsPrefs.getInt("stat_general_match_winner", 0);
            result += ";stat_general_match_lose=" + statisticsPrefs.getInt("stat_general_match_lose", 0);
            result += ";stat_general_match_win_percent=" + statisticsPrefs.getInt("stat_general_match_win_percent", 0);
            result += ";stat_general_match_lose_percent=" + statisticsPrefs.getInt("stat_general_match_lose_percent", 0);
            result += ";stat_general_serie_corrente=" + statisticsPrefs.getInt("stat_general_serie_corrente", 0);
            result += ";stat_general_max_serie_positiva=" + statisticsPrefs.getInt("stat_general_max_serie_positiva", 0);
            statisticsString = result + ";stat_general_max_serie_negativa=" + statisticsPrefs.getInt("stat_general_max_serie_negativa", 0);
        }
        catch(Exception e)
        {
            Log.e("AssoPigliaTutto", "Exception StatisticsManager getStatisticsToString");
            e.printStackTrace();
        }
        // Logged on every path after the null-context check, including when the result is empty.
        DebugLog.log("StatisticsManager getStatisticsToString: " + statisticsString);
        return statisticsString;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Writes 0 to all nineteen keys and sets statistics_create_flag in one commit. The zero
     * reference date makes the next resetTodayIfNewDay treat the record as undated and stamp the
     * current date. The method then clears the game-state copy, refreshes the view, and uploads
     * the zeroed record when signed in.
     */
    public void resetAllStatistics(Context context){
        if(context == null){
            return;
        }
        try
        {
            SharedPreferences statisticsPrefs = context.getSharedPreferences("statistics", 0);
            if(statisticsPrefs == null) {
                return;
            }
            SharedPreferences.Editor editPrefs = statisticsPrefs.edit();
            editPrefs.putInt("stat_today_day_of_month_reference", 0);
            editPrefs.putInt("stat_today_month_reference", 0);
            editPrefs.putInt("stat_today_year_reference", 0);
            editPrefs.putInt("stat_today_match", 0);
            editPrefs.putInt("stat_today_match_winner", 0);
            editPrefs.putInt("stat_today_match_lose", 0);
            editPrefs.putInt("stat_today_match_win_percent", 0);
            editPrefs.putInt("stat_today_match_lose_percent", 0);
            editPrefs.putInt("stat_today_serie_corrente", 0);
            editPrefs.putInt("stat_today_max_serie_positiva", 0);
            editPrefs.putInt("stat_today_max_serie_negativa", 0);
            editPrefs.putInt("stat_general_match", 0);
            editPrefs.putInt("stat_general_match_winner", 0);
            editPrefs.putInt("stat_general_match_lose", 0);
            editPrefs.putInt("stat_general_match_win_percent", 0);
            editPrefs.putInt("stat_general_match_lose_percent", 0);
            editPrefs.putInt("stat_general_serie_corrente", 0);
            editPrefs.putInt("stat_general_max_serie_positiva", 0);
            editPrefs.putInt("stat_general_max_serie_negativa", 0);
            editPrefs.putBoolean("statistics_create_flag", true);
            editPrefs.commit();
            // Runs after the commit. If this line throws, the zeroed values stay stored, but the
            // view refresh and upload are skipped.
            AppSession.getInstance().getStateGame().removeStatistics();
            DebugLog.log("StatisticsManager resetAllStatistics CustomApplication.getMainActivity() != null? " + (CustomApplication.getCurrentActivity() != null));
            if (CustomApplication.getCurrentActivity() != null) {
                CustomApplication.getCurrentActivity().updateStatisticsView();
            }
            // Given its own try so that an upload failure is logged apart from the local reset,
            // which is already committed.
            if (GoogleGameManager.getInstance().isSignedIn()) {
                try {
                    GoogleGameManager.getInstance().saveStatisticsGame(getStatisticsToString(context).getBytes(),"Statistiche di gioco");
                } catch (Exception e)
                {
                    Log.e("AssoPigliaTutto", "Exception StatisticsManager resetAllStatistics");
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e)
        {
            Log.e("AssoPigliaTutto", "Exception StatisticsManager resetAllStatistics");
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when it cleared the today set. It returns false for a null context, a null
     * prefs object, a matching date, or an exception. The general set is never touched here.
     */
    public boolean resetTodayIfNewDay(Context context){
        if(context == null){
            return false;
        }
        try
        {
            SharedPreferences statisticsPrefs = context.getSharedPreferences("statistics", 0);
            if(statisticsPrefs == null) {
                return false;
            }
            // Runs before the date test, so the one-time percentage repair happens even on calls
            // that find the date unchanged.
            correctPercentages(statisticsPrefs);
            int stat_today_day_of_month_reference = statisticsPrefs.getInt("stat_today_day_of_month_reference", 0);
            int stat_today_month_reference = statisticsPrefs.getInt("stat_today_month_reference", 0);
            int stat_today_year_reference = statisticsPrefs.getInt("stat_today_year_reference", 0);
            Calendar calendarToday = Calendar.getInstance();
            // Calendar.set leaves the time-of-day fields at the current time, but only day, month
            // and year are compared. set is lenient by default, so an out-of-range stored day or
            // month rolls over into another date, and the comparison uses the normalized fields
            // rather than the raw numbers.
            Calendar calendarReference = Calendar.getInstance();
            calendarReference.set(stat_today_year_reference, stat_today_month_reference, stat_today_day_of_month_reference);
            // Reset today's statistics when no reference date is stored yet or the day has changed
            if((stat_today_day_of_month_reference == 0 && stat_today_month_reference == 0 && stat_today_year_reference == 0)
                    || calendarToday.get(Calendar.DAY_OF_MONTH) != calendarReference.get(Calendar.DAY_OF_MONTH)
                    || calendarToday.get(Calendar.MONTH) != calendarReference.get(Calendar.MONTH)
                    || calendarToday.get(Calendar.YEAR) != calendarReference.get(Calendar.YEAR)) {
                SharedPreferences.Editor editPrefs = statisticsPrefs.edit();
                // The month is stored as Calendar.MONTH returns it, counting from 0.
                // setStatisticsFromString writes these keys as plain ints in that same form.
                editPrefs.putInt("stat_today_day_of_month_reference", calendarToday.get(Calendar.DAY_OF_MONTH));
                editPrefs.putInt("stat_today_month_reference", calendarToday.get(Calendar.MONTH));
                editPrefs.putInt("stat_today_year_reference", calendarToday.get(Calendar.YEAR));
                editPrefs.putInt("stat_today_match", 0);
                editPrefs.putInt("stat_today_match_winner", 0);
                editPrefs.putInt("stat_today_match_win_percent", 0);
                editPrefs.putInt("stat_today_match_lose", 0);
                editPrefs.putInt("stat_today_match_lose_percent", 0);
                editPrefs.putInt("stat_today_serie_corrente", 0);
                editPrefs.putInt("stat_today_max_serie_positiva", 0);
                editPrefs.putInt("stat_today_max_serie_negativa", 0);
                editPrefs.commit();
                return true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Records one match as won or lost in both sets. For example, with 3 wins in 4 matches today,
     * a loss gives today_match 5 and 3 winners, so win percent is round(60.0) = 60 and lose
     * percent is 40. The lose percent is always written as 100 minus the win percent.
     */
    public void updateStatistics(Context context, boolean youWon){
        if(context == null){
            return;
        }
        try
        {
            SharedPreferences statisticsPrefs = context.getSharedPreferences("statistics", 0);
            if(statisticsPrefs == null) {
                return;
            }
            // Must come before the counts are read. Otherwise the first match of a new day would
            // add to the previous day's today counts.
            resetTodayIfNewDay(context);
            // The +1 is applied before the division below, so the match count used as a divisor is
            // never 0 and the NaN case in correctPercentages cannot arise here.
            int today_match = statisticsPrefs.getInt("stat_today_match", 0) + 1;
            int today_match_winner = statisticsPrefs.getInt("stat_today_match_winner", 0);
            int today_match_lose = statisticsPrefs.getInt("stat_today_match_lose", 0);
            int general_match = statisticsPrefs.getInt("stat_general_match", 0) + 1;
            int general_match_winner = statisticsPrefs.getInt("stat_general_match_winner", 0);
            int general_match_lose = statisticsPrefs.getInt("stat_general_match_lose", 0);
            // Edits made through the editor are not visible through statisticsPrefs until the
            // commit. The reads below therefore see the values from before this match, and the
            // streak logic relies on that.
            SharedPreferences.Editor editPrefs = statisticsPrefs.edit();
            editPrefs.putInt("stat_today_match", today_match);
            editPrefs.putInt("stat_general_match", general_match);
            if (youWon) {
                editPrefs.putInt("stat_today_match_winner", today_match_winner + 1);
                editPrefs.putInt("stat_general_match_winner", general_match_winner + 1);
            } else {
                editPrefs.putInt("stat_today_match_lose", today_match_lose + 1);
                editPrefs.putInt("stat_general_match_lose", general_match_lose + 1);
            }
            // The winner count is raised by one on a win because the value just put into the
            // editor is not read back.
            int percentageWin = Math.round((float)(youWon?today_match_winner+1:today_match_winner) / (float)today_match * 100f);
            editPrefs.putInt("stat_today_match_win_percent", percentageWin);
            editPrefs.putInt("stat_today_match_lose_percent", 100 - percentageWin);
            percentageWin = Math.round((float)(youWon?general_match_winner+1:general_match_winner) / (float)general_match * 100f);
            editPrefs.putInt("stat_general_match_win_percent", percentageWin);
            editPrefs.putInt("stat_general_match_lose_percent", 100 - percentageWin);
            // Positive values count consecutive wins, negative values consecutive losses
            if(youWon) {
                // A win after a losing streak, or with no streak, starts at 1; a win after a
                // positive streak extends it. For example, a current streak of -3 becomes 1, and a
                // current streak of 2 becomes 3.
                int stat_today_serie_corrente = 1;
                int stat_general_serie_corrente = 1;
                if (statisticsPrefs.getInt("stat_today_serie_corrente", 0) > 0) {
                    stat_today_serie_corrente = statisticsPrefs.getInt("stat_today_serie_corrente", 0) + 1;
                    editPrefs.putInt("stat_today_serie_corrente", stat_today_serie_corrente);
                } else {
                    editPrefs.putInt("stat_today_serie_corrente", 1);
                }
                if (statisticsPrefs.getInt("stat_general_serie_corrente", 0) > 0) {
                    stat_general_serie_corrente = statisticsPrefs.getInt("stat_general_serie_corrente", 0) + 1;
                    editPrefs.putInt("stat_general_serie_corrente", stat_general_serie_corrente);
                } else {
                    editPrefs.putInt("stat_general_serie_corrente", 1);
                }
                // Compares against the new streak held in the local variable, which stays 1 when
                // the streak restarted. A stored best of 0 therefore becomes 1 on the first win.
                if (stat_today_serie_corrente > statisticsPrefs.getInt("stat_today_max_serie_positiva", 0)) {
                    editPrefs.putInt("stat_today_max_serie_positiva", stat_today_serie_corrente);
                }
                if (stat_general_serie_corrente > statisticsPrefs.getInt("stat_general_max_serie_positiva", 0)) {
                    editPrefs.putInt("stat_general_max_serie_positiva", stat_general_serie_corrente);
                }
            }else {
                // This mirrors the win branch with negative numbers. A current streak of 2 becomes
                // -1, and a current streak of -2 becomes -3.
                int stat_today_serie_corrente = -1;
                int stat_general_serie_corrente = -1;
                if (statisticsPrefs.getInt("stat_today_serie_corrente", 0) < 0){
                    stat_today_serie_corrente = statisticsPrefs.getInt("stat_today_serie_corrente", 0) - 1;
                    editPrefs.putInt("stat_today_serie_corrente", stat_today_serie_corrente);
                } else {
                    editPrefs.putInt("stat_today_serie_corrente", -1);
                }
                if (statisticsPrefs.getInt("stat_general_serie_corrente", 0) < 0) {
                    stat_general_serie_corrente = statisticsPrefs.getInt("stat_general_serie_corrente", 0) - 1;
                    editPrefs.putInt("stat_general_serie_corrente", stat_general_serie_corrente);
                } else {
                    editPrefs.putInt("stat_general_serie_corrente", -1);
                }
                // The best losing streak is stored as the most negative value, hence the < test. A
                // stored -2 is replaced by a new -3.
                if (stat_today_serie_corrente < statisticsPrefs.getInt("stat_today_max_serie_negativa", 0)) {
                    editPrefs.putInt("stat_today_max_serie_negativa", stat_today_serie_corrente);
                }
                if (stat_general_serie_corrente < statisticsPrefs.getInt("stat_general_max_serie_negativa", 0)) {
                    editPrefs.putInt("stat_general_max_serie_negativa", stat_general_serie_corrente);
                }
            }
            // A single commit writes the counts, percentages and streaks together, so a failure
            // above leaves the match unrecorded rather than half recorded.
            editPrefs.commit();
            // Runs after the commit, so getStatisticsToString serializes the values that now
            // include this match. The inner try keeps an upload failure from affecting the local
            // record.
            if (GoogleGameManager.getInstance().isSignedIn()) {
                try {
                    GoogleGameManager.getInstance().saveStatisticsGame(getStatisticsToString(context).getBytes(),"Statistiche di gioco");
                } catch (Exception e)
                {
                    Log.e("AssoPigliaTutto", "Exception StatisticsManager updateStatistics");
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
