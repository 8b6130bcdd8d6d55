/*
 * Reports whether the device has a connected active network by asking the ConnectivityManager of
 * the application context, as a static check that needs no instance and keeps no state between
 * calls.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import it.dt.assopigliatutto.ui.CustomApplication;

public class NetworkChecker {

    /**
     * True when the device has an active, connected network. False without an application
     * context or on any exception.
     */
    public static boolean isConnected() {
        try
        {
            Context context = CustomApplication.getAppContext();
            if(context == null) {
                return false;
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager == null) {
                return false;
            }
            // getActiveNetworkInfo gives null when no default network exists, so that case counts
            // as offline too instead of throwing.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
