package unnamed;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import java.util.Arrays;

/**
 * Transaction on the "info" value of the game being joined (GoogleGameManager.readGameInfo).
 * "info" holds the players' "name_id_1" tokens joined by "_assopigliatutto_", or "none" while the
 * game has no player yet; the local token (getInfoParticipantBase) is added to it. On commit the
 * game listeners start, and the info listener then fills the seats from the new value; otherwise
 * abortAddInfoPlayer retries with the same randomMatch flag.
 */
public class ReadInfoListener implements Transaction.Handler {

    public final GoogleGameManager googleGameManager;

    // true for a game found by the matchmaker (findMatchOnline), false for a friend's game
    public final boolean randomMatch;

    public ReadInfoListener(GoogleGameManager googleGameManager, boolean randomMatch) {
        this.googleGameManager = googleGameManager;
        this.randomMatch = randomMatch;
    }

    @Override
    public Transaction.Result doTransaction(MutableData mutableData) {
        try
        {
            DebugLog.log("ReadInfoListener doTransaction mutableData: " + mutableData);
            // A game without an info value has been removed, so there is nothing to join
            if (mutableData == null || mutableData.getValue(String.class) == null) {
                return Transaction.abort();
            }
            String info = mutableData.getValue(String.class);
            String token = googleGameManager.getInfoParticipantBase();
            if (info.equals("none") || info.equals("")) {
                mutableData.setValue(token);
            } else if (!Arrays.asList(info.split("_assopigliatutto_")).contains(token)) {
                mutableData.setValue(info + "_assopigliatutto_" + token);
            }
            return Transaction.success(mutableData);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return Transaction.abort();
    }

    @Override
    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
        try
        {
            DebugLog.log("ReadInfoListener onComplete committed: " + committed + " randomMatch: " + randomMatch);
            if (committed) {
                googleGameManager.counterAddInfo = 0;
                googleGameManager.attachGameListeners();
            } else {
                googleGameManager.abortAddInfoPlayer(randomMatch);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
