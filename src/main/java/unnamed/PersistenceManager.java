package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import it.dt.assopigliatutto.ui.CustomApplication;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the match in the SharedPreferences "partita_in_corso", so that
 * AppSession.restoreGameState(...) can bring it back after the app is closed. The match is the
 * five GameState strings that restoreGameState takes; it is written at every deal (endSave) and
 * by saveMatch. The table of the deal and the last trick are kept beside it.
 */
public class PersistenceManager {

    public static final String PREFS_NAME = "partita_in_corso";
    public static final String KEY_ANDROID_PLAYED = "giocate_sistema";
    public static final String KEY_USER_PLAYED = "giocate_utente";
    public static final String KEY_STRINGS = "valori_stringa";
    public static final String KEY_BOOLEANS = "valori_booleani";
    public static final String KEY_INTEGERS = "valori_interi";
    public static final String KEY_BOARD_CARDS = "carte_tavolo";
    public static final String KEY_TRICK = "ultima_presa";

    public static PersistenceManager instance;

    public static synchronized PersistenceManager getInstance() {
        if ( instance == null ) {
            instance = new PersistenceManager();
        }
        return instance;
    }

    private SharedPreferences.Editor editor = null;

    private SharedPreferences getPreferences() {
        Context context = CustomApplication.getAppContext();
        return context == null ? null : context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
    }

    /** Opens a save; saveBoardCards adds to it and endSave writes it together with the match. */
    public synchronized void beginSave() {
        try {
            SharedPreferences preferences = getPreferences();
            editor = preferences == null ? null : preferences.edit();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /** The table of the deal, as a JSON array of [suit, rank] pairs. */
    public synchronized void saveBoardCards( List cards ) {
        try {
            if ( editor == null || cards == null ) {
                return;
            }
            editor.putString( KEY_BOARD_CARDS, toJson( cards ).toString() );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /** Closes the save opened by beginSave, with the match as it is after the deal. */
    public synchronized void endSave() {
        try {
            if ( editor == null ) {
                return;
            }
            putMatch( editor );
            editor.apply();
            editor = null;
            DebugLog.log( "PersistenceManager endSave" );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * The last trick, copied at once (TrickState.reset clears its lists): the played card (null
     * for the end-of-hand collection), the player, the chosen combination and its cards.
     */
    public synchronized void saveTrickState( AppSession.TrickState trickState ) {
        try {
            SharedPreferences preferences = getPreferences();
            if ( preferences == null || trickState == null ) {
                return;
            }
            JSONObject json = new JSONObject();
            AppSession.Card card = trickState.getCard();
            if ( card != null ) {
                json.put( "carta", toJson( card ) );
            }
            json.put( "giocatore", trickState.getTurnPlayer() );
            json.put( "combinazione", trickState.getWinnerIndex() );
            json.put( "scopa", trickState.isPendingCapture() );
            List candidates = trickState.getCandidates();
            if ( candidates != null && trickState.getWinnerIndex() >= 0 &&
                 trickState.getWinnerIndex() < candidates.size() ) {
                json.put( "presa", toJson( ( List ) candidates.get( trickState.getWinnerIndex() ) ) );
            }
            preferences.edit().putString( KEY_TRICK, json.toString() ).apply();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /** Stores the five strings that AppSession.restoreGameState takes. */
    public synchronized void saveMatch() {
        try {
            SharedPreferences preferences = getPreferences();
            if ( preferences == null ) {
                return;
            }
            SharedPreferences.Editor matchEditor = preferences.edit();
            putMatch( matchEditor );
            matchEditor.apply();
            DebugLog.log( "PersistenceManager saveMatch" );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * The saved match in the order of AppSession.restoreGameState (android played, user played,
     * strings, booleans, integers), or null when no match is saved.
     */
    public synchronized String[] getSavedMatch() {
        try {
            SharedPreferences preferences = getPreferences();
            if ( preferences == null || ! preferences.contains( KEY_INTEGERS ) ) {
                return null;
            }
            return new String[] { preferences.getString( KEY_ANDROID_PLAYED, "" ),
                                  preferences.getString( KEY_USER_PLAYED, "" ),
                                  preferences.getString( KEY_STRINGS, "" ),
                                  preferences.getString( KEY_BOOLEANS, "" ),
                                  preferences.getString( KEY_INTEGERS, "" ) };
        } catch ( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }

    /** Forgets the saved match, when the match is over. */
    public synchronized void clearMatch() {
        try {
            SharedPreferences preferences = getPreferences();
            if ( preferences != null ) {
                preferences.edit().clear().apply();
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    private void putMatch( SharedPreferences.Editor target ) {
        AppSession.GameState state = AppSession.GameState.getInstance();
        target.putString( KEY_ANDROID_PLAYED, state.getAndroidCardsJson() );
        target.putString( KEY_USER_PLAYED, state.getUserCardsJson() );
        target.putString( KEY_STRINGS, state.getStringsJson() );
        target.putString( KEY_BOOLEANS, state.getBooleansJson() );
        target.putString( KEY_INTEGERS, state.getIntegersJson() );
    }

    private JSONArray toJson( AppSession.Card card ) {
        JSONArray pair = new JSONArray();
        pair.put( ( int ) card.getSuit() );
        pair.put( ( int ) card.getRank() );
        return pair;
    }

    private JSONArray toJson( List cards ) {
        JSONArray array = new JSONArray();
        for ( int i = 0; i < cards.size(); i++ ) {
            array.put( toJson( ( AppSession.Card ) cards.get( i ) ) );
        }
        return array;
    }
}
