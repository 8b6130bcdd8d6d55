package unnamed;

import android.util.Log;

import it.dt.assopigliatutto.ui.CustomApplication;

/**
 * Start-up work of the application. CustomApplication.onCreate calls initialize once, after
 * getAppContext is set and before the settings are loaded.
 */
public class AppInitializer {

    public static AppInitializer instance;

    public static synchronized AppInitializer getInstance()
    {
        if(instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    public void initialize() {
        try
        {
            DebugLog.log("AppInitializer initialize");
            // On a new day today's statistics start again from zero; the one-time correction of
            // the stored percentages runs here too.
            StatisticsManager.getInstance().resetTodayIfNewDay(CustomApplication.getAppContext());
        }
        catch(Exception e)
        {
            Log.e("AssoPigliaTutto", "Exception AppInitializer initialize");
            e.printStackTrace();
        }
    }
}
