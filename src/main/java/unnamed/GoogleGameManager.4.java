/*
 * Keeps the sign-in, leaderboard, saved-game and multiplayer-invitation state for Google Play
 * Games, and exposes it through public fields that other classes read and write directly.
 * Leaderboard updates read the last submitted totals from default shared preferences, query the
 * player's current score, and then submit a new total or an increment. The invitation methods work
 * on a shared database reference (abortRef) keyed by game id. Declining a game either removes the
 * game node or decrements its invitedPlayers count in a transaction, and retries when the
 * transaction does not commit. Snapshot loading reads a numeric level score from a saved game and
 * hands it to LeaderboardManager.
 */
package unnamed;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import it.dt.assopigliatutto.ui.CustomApplication;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play Games and Firebase manager: sign-in state, leaderboards, snapshots and multiplayer invitations.
 */
public class GoogleGameManager {

    public GoogleSignInAccount signInAccount = null;
    public GameRoom gameRoom = null;
    public String lastMessage = null;
    public String idGameMultiplayerString;
    /**
     * idWhoMasterSlave is compared with the player id stored in preferences by updateLeaderboards,
     * so saved leaderboard totals are reused only when they were stored for this same id.
     */
    public String idWhoMasterSlave = "", currentPlayerId = "";
    /**
     * Both leaderboard updaters set this to 1 when no Google account is signed in, and set it to
     * -1 just before they query the leaderboard.
     */
    public int gameStatus = -1;
    public boolean authFirebase;
    public boolean gameStartBoolean;
    public int counterAbortDeleteMatchMaker, counterAbortDeleteParticipant, counterAbortDeclineInvitePlayer;
    public boolean explicitAbandon;
    public DatabaseReference abortRef;
    public ValueEventListener invitedPlayerRef;
    public DatabaseReference matchGameReference;
    public boolean endGameBoolean;
    /**
     * Raw list whose entries are cast to String by declineInvitePlayerToPlay; an entry is either a
     * plain name or text of the form "prefix - name".
     */
    public List displayNamePlayersInvited;
    public ValueEventListener infoListener;
    public boolean cancelledDirectly = false;
    /**
     * Despite its name, this holds the id of a game waiting to be declined: declineFriendMatch
     * sets it and declineInvitePlayer falls back to it, then clears it to "" once the decline is
     * handled.
     */
    public String chatText;
    /**
     * Last game id passed to declineFriendMatch; a repeat decline of the same id (ignoring case)
     * returns early.
     */
    public String declinedMatchmaker;
    public boolean friendMatchRequested = false;
    public int counterR0;
    public final String sessionId;
    public String inviteIdBuffer = null;
    public Uri avatarUri;
    public boolean isReady = false;
    public ValueEventListener player1BisListener;
    public byte[] snapshotBytes = null;

    public byte activePlayers = 2;
    /**
     * Four slots, any of which may be null; isPlayerReady scans them in index order.
     */
    public Participant[] participants = new Participant[4];
    public final String instanceId;

    /**
     * The returned listener drops every failure silently, with no logging and no state change.
     */
    public final OnFailureListener getOnFailureListener(String tag) {
        // Listener that ignores failures
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {}
        };
    }

    public boolean isGameStarted() {
        return friendMatchRequested;
    }

    /**
     * Synchronized, so concurrent callers see a consistent buffer. The buffer is passed to
     * receiveMessage first, and the result reflects the buffer as it stands after that call: true
     * only when it is non-null and non-empty.
     */
    public synchronized boolean hasPendingOpponentCard() {
        if (inviteIdBuffer != null) {
            DebugLog.log("GoogleGameManager ultimoMessaggioCartaGiocataAvversarioRicevuto: " + new String(inviteIdBuffer));
        }

        receiveMessage(inviteIdBuffer);

        if (inviteIdBuffer != null && inviteIdBuffer.length() != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends a notification about the created match to the topic of the given game
     *
     * @param idGame id of the created match
     */
    public final void createNotification(final String idGame) {
        // Each game gets its own topic, made by appending idGame to a fixed prefix; for example,
        // game id "42" targets the fixed prefix followed by "42".
        final String topic = "/topics/assopigliatutto" + idGame;
        final JSONObject notification = new JSONObject();
        final JSONObject data = new JSONObject();
        final JSONObject android = new JSONObject();

        try {
            DebugLog.log("GoogleGameManager createNotification NOTIFICATION_VARIANT_GAME: " + getGameVariant());

            // The game id sent in the data block comes from matchGameReference's key, not from the
            // idGame parameter, so matchGameReference must already point at the created game.
            data.put("idGame", matchGameReference.getKey());
            data.put("namePlayer", this.getNameUserPlayer());
            data.put("displayNamePlayer", this.getDisplayName());
            data.put("variantGame", this.getGameVariant());
            data.put("minVersioneAppConsentitaPerGiocareInMultiplayer", -1);

            android.put("priority", "high");
            android.put("ttl", "1800s");

            notification.put("to", topic);
            notification.put("data", data);
            notification.put("android", android);
        } catch (JSONException e) {
            Log.e("NOTIFICATION TAG", "onCreate: " + e.getMessage());
            e.printStackTrace();
        }

        sendNotification(notification);
    }

    /**
     * Finds the first non-null participant whose type equals playerType and returns its isMaster()
     * value. For example, with slots [null, A(type 1), B(type 2), null] and playerType 2, the loop
     * stops at index 2 and returns B.isMaster(). Returns false when no participant matches or any
     * exception occurs.
     */
    public boolean isPlayerReady(byte playerType) {
        int i = 0;
        try {
            while (i < participants.length) {
                if (participants[i] != null && participants[i].getType() == playerType) {
                    break;
                }
                i++;
            }

            if (i >= participants.length) {
                return false;
            }

            return participants[i].isMaster();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads the stored state for two leaderboards, the normal one and the leader one, and passes
     * it to updateLeaderboardScore and updateLeaderLeaderboard. For each leaderboard the last
     * submitted total is reused only when it was stored for the current idWhoMasterSlave and for
     * the leaderboard id currently returned by LeaderboardScoreCalc; otherwise the total counts as
     * 0. Any exception is logged, and no submission is made.
     */
    public void updateLeaderboards() {
        try {
            int valueLastLeaderboardId = 0;
            String idPlayerLastSubmitLeaderboard = "";
            long lastSubmitScoreLeaderboard = 0;

            SharedPreferences sharedPref;
            sharedPref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
            idPlayerLastSubmitLeaderboard = sharedPref.getString("id_player_last_submit_score_leaderboard", "");
            // An empty stored id never matches, so a fresh install starts from a last submitted
            // total of 0.
            if (!idPlayerLastSubmitLeaderboard.equals("") && idPlayerLastSubmitLeaderboard.equals(idWhoMasterSlave)) {
                lastSubmitScoreLeaderboard = sharedPref.getLong("last_submit_score_leaderboard", 0);
            }

            sharedPref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
            valueLastLeaderboardId = sharedPref.getInt("last_id_leaderboard", -1);
            // The default of -1 means no leaderboard id was stored yet. Whenever the stored id
            // differs from the current one, the saved total belongs to another leaderboard and is
            // reset to 0.
            if (valueLastLeaderboardId != LeaderboardScoreCalc.getInstance().getLeaderboardId()) {
                lastSubmitScoreLeaderboard = 0;
            }

            int valueLastIncrementLeaderboard = 0;

            sharedPref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
            valueLastIncrementLeaderboard = sharedPref.getInt("last_increment_score_leaderboard", 0);

            // For example, a stored total of 500 and a stored increment of 30 are passed through,
            // and updateLeaderboardScore then decides the final value from the live score.
            updateLeaderboardScore(LeaderboardScoreCalc.getInstance().getLeaderboardId(), valueLastIncrementLeaderboard, lastSubmitScoreLeaderboard);


            String idPlayerLastSubmitLeaderLeaderboard = "";
            long lastSubmitScoreLeaderLeaderboard = 0;
            sharedPref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
            idPlayerLastSubmitLeaderLeaderboard = sharedPref.getString("leader_id_player_last_submit_score_leaderboard", "");
            // Uses the same rule as the normal leaderboard, applied to the separate "leader_"
            // preference keys.
            if (!idPlayerLastSubmitLeaderLeaderboard.equals("") && idPlayerLastSubmitLeaderLeaderboard.equals(idWhoMasterSlave)) {
                lastSubmitScoreLeaderLeaderboard = sharedPref.getLong("leader_last_submit_score_leaderboard", 0);
            }

            sharedPref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
            valueLastLeaderboardId = sharedPref.getInt("leader_last_id_leaderboard", -1);
            if (valueLastLeaderboardId != LeaderboardScoreCalc.getInstance().getLeaderLeaderboardId()) {
                lastSubmitScoreLeaderLeaderboard = 0;
            }

            int valueLastIncrementLeaderLeaderboard = 0;

            sharedPref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
            valueLastIncrementLeaderLeaderboard = sharedPref.getInt("leader_last_increment_score_leaderboard", 0);

            // The winner flag is read only for the leader leaderboard and is forwarded unchanged
            // to its increment submission.
            boolean leaderMatchWinner = sharedPref.getBoolean("leader_match_winner_leaderboard", false);

            updateLeaderLeaderboard(LeaderboardScoreCalc.getInstance().getLeaderLeaderboardId(), valueLastIncrementLeaderLeaderboard, lastSubmitScoreLeaderLeaderboard, leaderMatchWinner);
        } catch (Exception e) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager updateLeaderboard()");
            e.printStackTrace();
        }
    }

    /**
     * Handles a decline of the game gameId. Empty ids and repeats of the last declined id are
     * ignored. Otherwise it stops listening to that game's invitedPlayers node and records the id
     * in chatText. If gameId is the game this device owns and that game has not started, the game
     * is deleted and the activity gets event 7. If that game has already started, nothing else is
     * done. For any other game, declineInvitePlayer performs the actual decline.
     */
    public void declineFriendMatch(String gameId) {
        try {
            DebugLog.log("GoogleGameManager declineFriendMatchOnline matchmaker: " + gameId);

            if (gameId == null || gameId.equals("")) {
                return;
            }

            if (declinedMatchmaker != null && declinedMatchmaker.equalsIgnoreCase(gameId)) {
                return;
            }

            // The id is recorded before the work below, so a second call for the same game returns
            // early even if this one later fails.
            declinedMatchmaker = gameId;

            // The listener can be removed only when both the listener and the reference exist;
            // counterR0 is set to -1 at the same moment the listener is detached.
            if (invitedPlayerRef != null && abortRef != null && abortRef.child(gameId) != null) {
                counterR0 = -1;

                abortRef.child(gameId).child("invitedPlayers").removeEventListener(invitedPlayerRef);

                invitedPlayerRef = null;
            }

            authFirebase = false;

            // declineInvitePlayer reads chatText when the own game has started or
            // idGameMultiplayerString is empty, so the id must be stored here before that call.
            chatText = gameId;

            DebugLog.log("GoogleGameManager declineFriendMatchOnline idGameMultiplayerString: " + idGameMultiplayerString);

            // When gameId is the current game, the method returns here whether or not the game has
            // started, so declineInvitePlayer is never reached for it.
            if (idGameMultiplayerString != null && idGameMultiplayerString.equals(gameId)) {
                if (gameStartBoolean == false) {
                    deleteMe(true);
                    if (getActivity2()  != null) {
                        getActivity2().onMultiplayerEvent(7);
                    }
                }

                return;
            }

            declineInvitePlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Whether a Google account is currently signed in
    public boolean isSignedIn2() {
        try {
            // GoogleSignIn needs the activity as its context, so without an activity the user
            // counts as signed out. Any exception also yields false.
            if (getActivity2() == null) {
                return false;
            }

            if (GoogleSignIn.getLastSignedInAccount(getActivity2()) != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Asynchronously merges an increment into the player's score on leaderboardId, a string
     * resource id resolved to the leaderboard key. The base value is the larger of the live raw
     * score and the last submitted total, and the increment is added to it. For example, live 500,
     * last 520 and increment 30 submit 550. Without a signed-in account, gameStatus becomes 1 and
     * nothing is sent.
     */
    public final void updateLeaderboardScore(final int leaderboardId, final int valueLastIncrementLeaderboard, final long valueLastSubmitLeaderboard) {
        try {
            // Zero or negative increments have nothing to add, so no query is made and gameStatus
            // is left unchanged.
            if (valueLastIncrementLeaderboard <= 0) {
                return;
            }

            if (!isSignedIn2()) {
                gameStatus = 1;
                return;
            }
            gameStatus = -1;

            GamesClients.getLeaderboardsClient(getActivity2(), GoogleSignIn.getLastSignedInAccount(getActivity2()))
                    .loadCurrentPlayerLeaderboardScore(CustomApplication.getAppContext().getResources().getString(leaderboardId), 2, 0)
                    .addOnSuccessListener(getActivity2(), new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                        @Override
                        public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScore) {
                            if (leaderboardScore != null) {
                                // A raw score of 0 is handled like a missing score and goes to the
                                // increment branch instead of the total computed here.
                                if (leaderboardScore.get() != null && leaderboardScore.get().getRawScore() != 0) {
                                    long valoreScore = leaderboardScore.get().getRawScore();
                                    // Taking the larger value keeps a total already submitted from
                                    // this device, but not yet visible in the live score, from
                                    // being lost. For example, live 500 and last 520 give a base
                                    // of 520.
                                    if (valoreScore <= valueLastSubmitLeaderboard) {
                                        valoreScore = valueLastSubmitLeaderboard;
                                    }

                                    valoreScore += valueLastIncrementLeaderboard;
                                    GoogleGameManager.submitLeaderboardScore(GoogleGameManager.this, leaderboardId, valoreScore);
                                } else {
                                    // With no live score, only the increment is submitted; the
                                    // last submitted total is ignored on this path.
                                    GoogleGameManager.submitLeaderboardIncrement(GoogleGameManager.this, leaderboardId, valueLastIncrementLeaderboard);
                                }
                            } else {
                                // Without any result, the stored total stands in for the live
                                // score. For example, last 520 and increment 30 submit 550.
                                long valoreScore = 0 + valueLastSubmitLeaderboard;

                                valoreScore += valueLastIncrementLeaderboard;
                                GoogleGameManager.submitLeaderboardScore(GoogleGameManager.this, leaderboardId, valoreScore);
                            }
                        }
                    })
                    .addOnFailureListener(getActivity2(), new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // A failed query falls back to the same stored-total computation as a
                            // null result, so the increment is still submitted.
                            long valoreScore = 0 + valueLastSubmitLeaderboard;

                            valoreScore += valueLastIncrementLeaderboard;
                            GoogleGameManager.submitLeaderboardScore(GoogleGameManager.this, leaderboardId, valoreScore);
                        }
                    });
        } catch (Exception e) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager updateLeaderboard");
            e.printStackTrace();
        }
    }

    // Declines the invitation to a match, decrementing its count of invited players
    public void declineInvitePlayer() {
        try {
            DebugLog.log("GoogleGameManager declineInvitePlayer nextMatchmaker: " + chatText);
            DebugLog.log("GoogleGameManager declineInvitePlayer gameStartBoolean: " + gameStartBoolean);
            DebugLog.log("GoogleGameManager declineInvitePlayer idGameMultiplayerString: " + idGameMultiplayerString);

            // The target game is chosen in order of preference. If the game has not started and
            // idGameMultiplayerString is non-empty, that id is used. Otherwise chatText is used,
            // and if that is empty too, the MultiplayerSession game id.
            String gameIdToDeclineInvite = null;
            if (gameStartBoolean == false && !idGameMultiplayerString.equals("")) {
                gameIdToDeclineInvite = idGameMultiplayerString;
            } else {
                gameIdToDeclineInvite = chatText;

                if (gameIdToDeclineInvite == null || gameIdToDeclineInvite.equals("")) {
                    gameIdToDeclineInvite = MultiplayerSession.getInstance().getIdGame();
                }
            }

            DebugLog.log("GoogleGameManager declineInvitePlayer matchGameDeclineFriendReference gameIdToDeclineInvite: " + gameIdToDeclineInvite);

            if (gameIdToDeclineInvite == null || gameIdToDeclineInvite.equals("")) {
                return;
            }

            final String gameIdToDeclineInviteFinal = gameIdToDeclineInvite;
            DebugLog.log("GoogleGameManager declineInvitePlayer matchGameDeclineFriendReference gameIdToDeclineInviteFinal: " + gameIdToDeclineInviteFinal);

            if (abortRef == null) {
                return;
            }

            // In a two-player game one decline ends the match, so the whole game node is removed
            // at once with no transaction, and the decline state is reset directly.
            if (getPlayerCount() == 2) {
                DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false mGamesReference != null: " + (abortRef != null));

                if (abortRef != null && abortRef.child(gameIdToDeclineInviteFinal) != null) {
                    DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false removeValue");
                    abortRef.child(gameIdToDeclineInviteFinal).removeValue();
                }

                declinedMatchmaker = gameIdToDeclineInviteFinal;
                counterAbortDeclineInvitePlayer = 0;

                chatText = "";

                return;
            } else {
                DebugLog.log("GoogleGameManager declineInvitePlayer matchGameDeclineFriendReference mGamesReference == null: " + (abortRef == null));
            }

            // Atomically decrements the invitedPlayers count of the chosen game; the result is
            // handled in onComplete below.
            abortRef.child(gameIdToDeclineInviteFinal).child("invitedPlayers").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    try {
                        DebugLog.log(" transaction mutableData: " + mutableData);

                        // The decline timer is stopped as soon as the transaction body runs,
                        // before the count is checked.
                        CustomApplication.stopDeclineInvitePlayersTimer();

                        // A missing or non-integer count aborts the transaction, so onComplete
                        // sees commit false. For example, a count of 3 is written back as 2.
                        if (mutableData != null && mutableData.getValue(Integer.class) != null) {
                            int players = mutableData.getValue(Integer.class);
                            mutableData.setValue(players - 1);

                            return Transaction.success(mutableData);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return Transaction.abort();
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean commit, DataSnapshot dataSnapshot) {
                    try {
                        DebugLog.log("GoogleGameManager declineInvitePlayer onComplete commit: " + commit);
                        DebugLog.log("GoogleGameManager declineInvitePlayer onComplete dataSnapshot: " + dataSnapshot);

                        // After a commit, the local session is cleared only if it refers to the
                        // declined game.
                        if (commit) {
                            if (MultiplayerSession.getInstance().getIdGame() != null && MultiplayerSession.getInstance().getIdGame().equalsIgnoreCase(gameIdToDeclineInviteFinal)) {
                                MultiplayerSession.getInstance().clearSession();
                            }

                            // The snapshot holds the value after the decrement. When it is 1, only
                            // one invited player is left, for example after 2 became 1, so the
                            // game node is removed.
                            if (dataSnapshot != null && dataSnapshot.getValue(Integer.class) != null
                                    && dataSnapshot.getValue(Integer.class) == 1) {
                                DebugLog.log("GoogleGameManager declineInvitePlayer onComplete removeValue");
                                DebugLog.log("GoogleGameManager declineInvitePlayer onComplete removeValue getIdGame() == null? " + (MultiplayerSession.getInstance().getIdGame() == null));

                                if (MultiplayerSession.getInstance().getIdGame() != null) {
                                    DebugLog.log("GoogleGameManager declineInvitePlayer onComplete removeValue getIdGame(): " + MultiplayerSession.getInstance().getIdGame());
                                }

                                // The activity is told about the decline only when no session game
                                // id remains, that is, when the session was the declined game and
                                // was just cleared, or when none was set.
                                if (GoogleGameManager.getMainActivity(GoogleGameManager.this) != null && (MultiplayerSession.getInstance().getIdGame() == null || MultiplayerSession.getInstance().getIdGame().equals(""))) {
                                    GoogleGameManager.getMainActivity(GoogleGameManager.this).onInviteDeclined();
                                }

                                GoogleGameManager.getGamesReference(GoogleGameManager.this).child(gameIdToDeclineInviteFinal).removeValue();
                            }

                            // These three resets run on every committed decline, whatever the
                            // remaining count.
                            GoogleGameManager.setInviteId(GoogleGameManager.this, gameIdToDeclineInviteFinal);

                            GoogleGameManager.setDrawCount(GoogleGameManager.this, 0);

                            GoogleGameManager.setChatText(GoogleGameManager.this, "");

                        } else {
                            DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false removeGameBoolean: " + GoogleGameManager.isPaused(GoogleGameManager.this));
                            DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false randomMatchMultiplayerBoolean: " + GoogleGameManager.isActive(GoogleGameManager.this));
                            DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false counterAbortDeclineInvitePlayer: " + GoogleGameManager.getDrawCount(GoogleGameManager.this));

                            // When the transaction did not commit, a two-player game is ended by
                            // removing its node, just like the early path above.
                            if (getPlayerCount() == 2) {
                                DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false mGamesReference != null: " + (GoogleGameManager.getGamesReference(GoogleGameManager.this) != null));

                                if (GoogleGameManager.getGamesReference(GoogleGameManager.this) != null && GoogleGameManager.getGamesReference(GoogleGameManager.this).child(gameIdToDeclineInviteFinal) != null) {
                                    DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false removeValue");
                                    GoogleGameManager.getGamesReference(GoogleGameManager.this).child(gameIdToDeclineInviteFinal).removeValue();
                                }

                                GoogleGameManager.setInviteId(GoogleGameManager.this, gameIdToDeclineInviteFinal);

                                GoogleGameManager.setDrawCount(GoogleGameManager.this, 0);

                                GoogleGameManager.setChatText(GoogleGameManager.this, "");
                            } else {
                                // The decline is given up, with its state reset, only when all of
                                // these hold: the manager is paused or not active, the snapshot is
                                // non-null, its e() returns null, and the draw count is exactly
                                // 10. In every other case the decline is scheduled again.
                                if (((GoogleGameManager.isPaused(GoogleGameManager.this) == false && GoogleGameManager.isActive(GoogleGameManager.this) == true) ||
                                        dataSnapshot == null || dataSnapshot.e() != null ||
                                        GoogleGameManager.getDrawCount(GoogleGameManager.this) != 10) == false) {
                                    GoogleGameManager.setInviteId(GoogleGameManager.this, gameIdToDeclineInviteFinal);

                                    GoogleGameManager.setDrawCount(GoogleGameManager.this, 0);

                                    GoogleGameManager.setChatText(GoogleGameManager.this, "");

                                    return;

                                }

                                // The retry is handed to scheduleDeclineInvitePlayer with the same
                                // game id and the arguments 2 and 4.
                                GoogleGameManager.scheduleDeclineInvitePlayer(GoogleGameManager.this, gameIdToDeclineInviteFinal, 2, 4);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager declineInvitePlayer");
            e.printStackTrace();
        }
    }

    /**
     * Accepts exactly the values 0 through 3 inclusive. For example, -1 and 4 both return false.
     */
    public boolean isValidStatus(int status) {
        if (status == 0 || status == 1 ||
                status == 2 ||
                status == 3) {
            return true;
        }

        return false;
    }

    /**
     * Works like updateLeaderboardScore, except that a positive live score goes through
     * submitLeaderLeaderboardIncrement together with the winner flag, and is not submitted as a
     * total. For example, live 200, last 150 and increment 10 pass the increment 10 and the base
     * 200.
     */
    public final void updateLeaderLeaderboard(final int leaderboardId, final int valueLastIncrementLeaderboard, final long valueLastSubmitLeaderboard, final boolean matchWinner) {
        try {
            if (valueLastIncrementLeaderboard <= 0) {
                return;
            }

            if (!isSignedIn2()) {
                gameStatus = 1;
                return;
            }
            gameStatus = -1;

            GamesClients.getLeaderboardsClient(getActivity2(), GoogleSignIn.getLastSignedInAccount(getActivity2()))
                    .loadCurrentPlayerLeaderboardScore(CustomApplication.getAppContext().getResources().getString(leaderboardId), 2, 0)
                    .addOnSuccessListener(getActivity2(), new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                        @Override
                        public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScore) {
                            if (leaderboardScore != null) {
                                if (leaderboardScore.get() != null) {
                                    long valoreScore = leaderboardScore.get().getRawScore();

                                    // A raw score of 0 or less counts as no score, so the stored
                                    // total plus the increment is submitted. For example, last 150
                                    // and increment 10 submit 160.
                                    if (valoreScore <= 0) {
                                        GoogleGameManager.submitLeaderLeaderboardScore(GoogleGameManager.this, leaderboardId, 0 + valueLastSubmitLeaderboard + valueLastIncrementLeaderboard);
                                    } else {
                                        if (valoreScore <= valueLastSubmitLeaderboard) {
                                            valoreScore = valueLastSubmitLeaderboard;
                                        }

                                        // The base is the larger of the live and last submitted
                                        // values. The increment and the winner flag are applied by
                                        // submitLeaderLeaderboardIncrement, not added here.
                                        GoogleGameManager.submitLeaderLeaderboardIncrement(GoogleGameManager.this, leaderboardId, valueLastIncrementLeaderboard, valoreScore, matchWinner);
                                    }
                                } else {
                                    // Both a missing score object and a null result fall back to
                                    // the stored total plus the increment.
                                    long valoreScore = 0 + valueLastSubmitLeaderboard;
                                    valoreScore += valueLastIncrementLeaderboard;
                                    GoogleGameManager.submitLeaderLeaderboardScore(GoogleGameManager.this, leaderboardId, valoreScore);
                                }
                            } else {
                                long valoreScore = 0 + valueLastSubmitLeaderboard;
                                valoreScore += valueLastIncrementLeaderboard;
                                GoogleGameManager.submitLeaderLeaderboardScore(GoogleGameManager.this, leaderboardId, valoreScore);
                            }
                        }
                    })
                    .addOnFailureListener(getActivity2(), new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // A failed query is treated like a missing score, so the stored total
                            // plus the increment is still submitted.
                            long valoreScore = 0 + valueLastSubmitLeaderboard;
                            valoreScore += valueLastIncrementLeaderboard;
                            GoogleGameManager.submitLeaderLeaderboardScore(GoogleGameManager.this, leaderboardId, valoreScore);
                        }
                    });
        } catch (Exception e) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager updateLeaderboardLeader");
            e.printStackTrace();
        }
    }

    // Sends a decline notification to each player invited to the current match
    public void declineInvitePlayerToPlay() {
        try {
            String namePlayer = null;
            String killAppdeclineOtherPlayerString = "";

            DebugLog.log("GoogleGameManager declineInvitePlayerToPlay displayNamePlayersInvited: " + displayNamePlayersInvited);
            // Nothing is sent once the game has started or when there is no one to notify.
            if (gameStartBoolean == true || displayNamePlayersInvited == null || displayNamePlayersInvited.size() == 0) {
                return;
            }
           
            // Only for an explicit abandon, every invited name is joined with "_" and sent to each
            // player. Otherwise the joined string stays "". For example, the entries "x - p1" and
            // "p2" give "p1_p2".
            if (explicitAbandon) {
                for (final Object displayNameActivePlayer : displayNamePlayersInvited) {
                    if (!killAppdeclineOtherPlayerString.equals("")) {
                        killAppdeclineOtherPlayerString += "_";
                    }

                    // For an entry of the form "prefix - name", only the part after the first " -
                    // " is kept. For "a - b - c" this is "b".
                    if (((String) displayNameActivePlayer).trim().contains(" - ")) {
                        killAppdeclineOtherPlayerString += ((String) displayNameActivePlayer).trim().split(" - ")[1];
                    } else {
                        killAppdeclineOtherPlayerString += ((String) displayNameActivePlayer).trim();
                    }

                    DebugLog.log("GoogleGameManager declineInvitePlayerToPlay killAppdeclineOtherPlayerString: " + killAppdeclineOtherPlayerString);
                }
            }

            // Each invited player gets a separate notification carrying the same game id and the
            // same joined string.
            for (final Object displayNameActivePlayer : displayNamePlayersInvited) {
                if (((String) displayNameActivePlayer).trim().contains(" - ")) {
                    namePlayer = ((String) displayNameActivePlayer).trim().split(" - ")[1];
                } else {
                    namePlayer = ((String) displayNameActivePlayer).trim();
                }

                DebugLog.log("GoogleGameManager declineInvitePlayerToPlay displayNameSinglePlayer: " + namePlayer);

                sendDeclineNotification(namePlayer, idGameMultiplayerString, killAppdeclineOtherPlayerString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asynchronously reads the saved game used for the level score and stores its numeric value in
     * LeaderboardManager. It does nothing when there is no activity, no signed-in account or no
     * snapshots client. Errors while reading are logged, and the stored score is left unchanged.
     */
    public final void loadLivelloSnapshot() {
        try {
            if (getActivity2() == null) {
                return;
            }
            if (GoogleSignIn.getLastSignedInAccount(getActivity2()) == null) {
                return;
            }

            SnapshotsClient snapshotsClient = GamesClients.getSnapshotsClient(getActivity2(), GoogleSignIn.getLastSignedInAccount(getActivity2()));

            if (snapshotsClient == null) {
                return;
            }

            String snapshotName = "livelloDiGioco";

            // The second argument, true, asks the client to create the snapshot if it does not
            // exist yet.
            snapshotsClient.open(snapshotName, true, 3)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            DebugLog.log("GoogleGameManager loadLivelloSnapshot onFailure");
                            Log.e("NOTIFICATION TAG", "Error while opening Snapshot.", exception);
                            if (GoogleGameManager.getMainActivity(GoogleGameManager.this) != null) {
                                GoogleGameManager.getMainActivity(GoogleGameManager.this).reportError(true, "GoogleGameManager loadLivelloSnapshot onFailure");
                            }
                        }
                    })
                    .continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
                        @Override
                        public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                            Snapshot snapshot = null;

                            try {
                                if (task != null && task.getResult() != null) {
                                    // When the open reports a conflict, getData() returns null, so
                                    // null is returned and no score is set.
                                    snapshot = task.getResult().getData();

                                    if (snapshot != null) {
                                        byte[] bytes = snapshot.getSnapshotContents().readFully();
                                        return bytes;
                                    } else {
                                        return null;
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("AssoPigliaTutto", "Exception GoogleGameManager executeLivelloGameSaving");
                                e.printStackTrace();
                            }

                            return null;
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                        @Override
                        public void onSuccess(byte[] bytes) {
                            DebugLog.log("GoogleGameManager loadSnapshot bytes: " + bytes);

                            // Stays 0, as logged below, when the snapshot is empty or missing or
                            // its text is not a number.
                            long valoreLong = 0;

                            if (bytes != null && bytes.length > 0) {
                                String valoreString = new String(bytes);
                                DebugLog.log("GoogleGameManager loadLivelloSnapshot valoreString: *" + valoreString + "*");
                                if (!valoreString.equals("")) {
                                    try {
                                        // The bytes are read as decimal text. For example, the
                                        // bytes of "1250" become 1250. Text that is not a number
                                        // throws, the exception is caught, and the level score is
                                        // left as it was.
                                        valoreLong = Long.parseLong(valoreString);
                                        LeaderboardManager.getInstance().setLivelloScore(valoreLong);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            DebugLog.log("GoogleGameManager loadLivelloSnapshot valoreLong: " + valoreLong);
                        }
                    });
        } catch (Exception e) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager loadLivelloSnapshot");
            e.printStackTrace();
        }
    }


}
