package unnamed;

/**
 * Holds the level score of the signed-in player, read from the "livelloDiGioco" saved game by
 * GoogleGameManager.loadLivelloSnapshot. loggedIn tells whether it has been loaded for this
 * sign-in; signing out clears it, so the next sign-in loads it again.
 */
public class LeaderboardManager {

    public boolean loggedIn = false;

    public long livelloScore = 0;

    public static LeaderboardManager instance;

    public static synchronized LeaderboardManager getInstance()
    {
        if(instance == null) {
            instance = new LeaderboardManager();
        }
        return instance;
    }

    public boolean isEnabled() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setLivelloScore(long livelloScore) {
        DebugLog.log("LeaderboardManager setLivelloScore: " + livelloScore);
        this.livelloScore = livelloScore;
        setLoggedIn(true);
    }
}
