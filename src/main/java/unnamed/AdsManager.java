package unnamed;

/**
 * Ads are not rebuilt: this is a plain stand-in for the ad service, and it shows nothing.
 */
public class AdsManager {

    public static AdsManager instance;

    public static synchronized AdsManager getInstance()
    {
        if(instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    // Called once when an online match starts; with no ad service there is nothing to do.
    public void onGameStarting() {
    }
}
