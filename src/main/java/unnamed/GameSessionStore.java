package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import it.dt.assopigliatutto.ui.CustomApplication;

/**
 * The opponents met online ("sfidanti"), kept in the "sfidanti" preferences under the key
 * "sfidanti": one opponent per line, "id;sessionId;displayName". The same text is saved to the
 * "sfidanti" saved game (GoogleGameManager.saveSfidantiGame) and read back from it at sign-in
 * (GoogleGameManager.loadSfidanti -> loadFromString).
 */
public class GameSessionStore {

    public boolean loggedIn = false;

    public static GameSessionStore instance;

    public static synchronized GameSessionStore getInstance()
    {
        if(instance == null) {
            instance = new GameSessionStore();
        }
        return instance;
    }

    // True once the saved game has been applied for this sign-in
    public boolean isLoaded() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * Replaces the local list with the text of the "sfidanti" saved game. As with the statistics,
     * once a text has been applied later ones are ignored until setLoggedIn(false).
     */
    public void loadFromString(Context context, String sfidantiString) {
        try
        {
            DebugLog.log("GameSessionStore loadFromString sfidantiString: " + sfidantiString);
            if(isLoaded() || context == null || sfidantiString == null || sfidantiString.equals("")) {
                return;
            }
            context.getSharedPreferences("sfidanti", 0).edit().putString("sfidanti", sfidantiString).commit();
            setLoggedIn(true);
        }
        catch(Exception e)
        {
            Log.e("AssoPigliaTutto", "Exception GameSessionStore loadFromString");
            e.printStackTrace();
        }
    }

    /**
     * Records an opponent, keyed by display name. An opponent already listed moves to the end; an
     * empty id keeps the id already known. When the list changes and the player is signed in, it
     * is also saved to the "sfidanti" saved game.
     */
    public void addParticipant(String id, String sessionId, String displayName) {
        try
        {
            Context context = CustomApplication.getAppContext();
            if(context == null || displayName == null || displayName.equals("")) {
                return;
            }
            SharedPreferences sfidantiPrefs = context.getSharedPreferences("sfidanti", 0);
            String sfidantiString = sfidantiPrefs.getString("sfidanti", "");
            String result = "";
            for(String line : sfidantiString.split("\n"))
            {
                // The display name is last, so a ';' inside it stays part of the name
                String[] sfidante = line.split(";", 3);
                if(sfidante.length != 3) {
                    continue;
                }
                if(sfidante[2].equals(displayName)) {
                    if(id == null || id.equals("")) {
                        id = sfidante[0];
                    }
                    continue;
                }
                result += line + "\n";
            }
            result += (id == null ? "" : id) + ";" + (sessionId == null ? "" : sessionId) + ";" + displayName;
            DebugLog.log("GameSessionStore addParticipant sfidantiString: " + result);
            if(result.equals(sfidantiString)) {
                return;
            }
            sfidantiPrefs.edit().putString("sfidanti", result).commit();
            if (GoogleGameManager.getInstance().isSignedIn()) {
                GoogleGameManager.getInstance().saveSfidantiGame(result.getBytes(), "Sfidanti");
            }
        }
        catch(Exception e)
        {
            Log.e("AssoPigliaTutto", "Exception GameSessionStore addParticipant");
            e.printStackTrace();
        }
    }
}
