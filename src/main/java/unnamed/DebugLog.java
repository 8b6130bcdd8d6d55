package unnamed;

import android.util.Log;

/**
 * Debug logging of the game, under the tag "AssoPigliaTutto".
 */
public class DebugLog {

    public static final String TAG = "AssoPigliaTutto";

    public static void log( String message ) {
        Log.d( TAG, message == null ? "null" : message );
    }
}
