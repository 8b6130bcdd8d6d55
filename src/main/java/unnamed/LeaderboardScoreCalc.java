package unnamed;

import it.dt.assopigliatutto.ui.R;

/**
 * The string resources that hold the Play Games leaderboard ids: the points leaderboard and the
 * leader (matches won) leaderboard. GoogleGameManager stores the id last submitted to and
 * compares it with these.
 */
public class LeaderboardScoreCalc {

    public static LeaderboardScoreCalc instance;

    public static synchronized LeaderboardScoreCalc getInstance()
    {
        if(instance == null) {
            instance = new LeaderboardScoreCalc();
        }
        return instance;
    }

    public int getLeaderboardId() {
        return R.string.leaderboard_id;
    }

    public int getLeaderLeaderboardId() {
        return R.string.leader_leaderboard_id;
    }
}
