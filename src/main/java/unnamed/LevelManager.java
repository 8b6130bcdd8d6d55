package unnamed;

/**
 * The local player's level, sent to the other players in the info token (getInfoParticipant).
 * It is the value of the "livelloDiGioco" saved game, which LeaderboardManager holds once loaded.
 */
public class LevelManager {

    public static LevelManager instance;

    public static synchronized LevelManager getInstance()
    {
        if(instance == null) {
            instance = new LevelManager();
        }
        return instance;
    }

    public int getLivello() {
        return (int) LeaderboardManager.getInstance().livelloScore;
    }
}
