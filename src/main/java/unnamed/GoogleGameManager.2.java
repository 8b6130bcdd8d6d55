/*
 * Runs an online card-game session on Firebase Realtime Database, and uses Google Play Games for
 * sign-in, leaderboards and player profiles. The public fields hold state that the methods share:
 * database references and the listeners attached to them during a match, a four-slot participant
 * table, the cached local participant, the last message handled and several counters and flags.
 * cancelGame tears the session down once, detaching every listener, resetting game data and the
 * UI, and removeGameBoolean then makes the listeners ignore later events. Actions requested before
 * sign-in are stored as a numeric code and replayed by the check methods, which reset the code to
 * -1. Incoming match messages pass through handleMessageSnapshot, which drops repeats and the
 * player's own echoes before receiveMessage.
 */
package unnamed;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import unnamed.ValueEventListener;

import it.dt.assopigliatutto.ui.CustomApplication;
import it.dt.assopigliatutto.ui.MainActivity;
import it.dt.assopigliatutto.ui.SettingsActivity;
import java.util.Iterator;
import java.util.List;

public class GoogleGameManager {
    public DatabaseReference matchGameReference;
    public DatabaseReference messageGameReference;
    public ValueEventListener messageValueEventListener;
    public ValueEventListener infoValueEventListener;
    public ValueEventListener gameValueEventListener;
    public ValueEventListener invitedPlayersValueEventListener;
    public ValueEventListener readyToPlayValueEventListener;
    public ValueEventListener player1ValueEventListener;
    public ValueEventListener player2ValueEventListener;
    public ValueEventListener player1BisValueEventListener;
    public ValueEventListener player2BisValueEventListener;
    public MainActivity mainActivity;
    public Uri uriPhotoUserPlayer;
    public MultiplayerSession multiplayerSession = null;
    public GoogleSignInAccount googleSignInAccount = null;
    /**
     * Last message string passed to receiveMessage; a snapshot with the same text is skipped as
     * already handled, and cancelGame clears it so the next match starts fresh.
     */
    public String lastReceivedMessage = null;
    public String invitationId = null;
    public byte[] savedGameData = null;
    public int savedGameCounter = 0;
    /**
     * Recounted by cancelGame as the number of online participants other than the local player;
     * the initial value 2 holds until then.
     */
    public byte onlinePlayersCount = 2;
    public String matchId = "";
    /**
     * Deferred action code replayed after sign-in: -1 none, 0 submit pending scores and show all
     * leaderboards, 1 submit pending scores only, 2 open the create-table dialog, 3 open the table
     * list dialog, 4 join the table in pendingActionParameter, 5 open section 10.
     */
    public int actionGooglePlayGamesPostSignIn = -1;
    /**
     * Argument for deferred action 4; checkActionMultiplayerGooglePlayGame passes it to joinTable.
     */
    public String pendingActionParameter = "";
    /**
     * Up to four seats, indexed by array slot; entries may be null, and each carries its own room
     * position and table position, which are looked up separately below.
     */
    public Participant[] participants = new Participant[4];
    /**
     * Cached lazily from the participant at table position 1, which the code treats as the local
     * player; cancelGame clears it on a non-direct cancel.
     */
    public Participant localParticipant = null;
    /**
     * Game variant from 0 to 3; setGameVariant rejects any other value, and both string getters
     * map it to a resource.
     */
    public int variantMode = 0;
    public boolean cancelledDirectly = false;
    public boolean roomReady = false;
    public final String sessionId;
    public FirebaseUser userFirebase;
    public DatabaseReference abortActionReference;
    public DatabaseReference allMessageMultiplayerGameReference;
    /**
     * Set by cancelGame before any teardown and never cleared in this class; while true,
     * cancelGame returns at once and the listeners below ignore their events.
     */
    public boolean removeGameBoolean;
    public int abortRetryCounter;
    public int deleteRetryCounter;
    public int participantRetryCounter;
    /**
     * Reset to 0 whenever a message snapshot carries a string value.
     */
    public int missingMessageCounter;
    public int invitedPlayersStatus;
    public boolean isMaster;
    public boolean waitingFlag;
    public boolean signInRequestFlag;
    public List invitedPlayersList;

    /**
     * Synchronized, so that two threads can't both pass the removeGameBoolean check and tear the
     * match down twice. direct=true shows no main menu and no player-left notices, while
     * direct=false does both and clears localParticipant.
     */
    public synchronized void cancelGame(boolean direct) {
        try {
            DebugLog.log("GoogleGameManager cancelGame direct: " + direct);
            DebugLog.log("GoogleGameManager cancelGame removeGameBoolean: " + removeGameBoolean);
            // The flag is set before any other step, so a second call returns here even if a later
            // step throws and the catch at the end swallows the error.
            if (removeGameBoolean) {
                return;
            }
            removeGameBoolean = true;
            // Online status is pushed only on a direct cancel, with a visible activity and the
            // online-status setting enabled.
            if (getActivity() != null && !getActivity().isPaused() && SettingsActivity.isOnlineStatusEnabled() && direct) {
                updateUserOnline("cancelGame");
            }
            // count the other players still online
            onlinePlayersCount = 0;
            // Counts non-null, online slots whose id differs from getMyPlayerId(); for slots [me
            // online, A online, null, B offline] the result is 1.
            int i1 = 0;
            while (true) {
                Participant[] participantsArray = participants;
                if (participantsArray == null || i1 >= participantsArray.length) {
                    break;
                }
                Participant participant = participantsArray[i1];
                if (participant != null && participant.isOnline() && !participants[i1].getId().equals(getMyPlayerId())) {
                    onlinePlayersCount++;
                }
                i1++;
                i1 = (byte) i1;
            }
            // Refreshes the cached activity before it is used for the dialog and for the later UI
            // calls.
            this.mainActivity = getActivity();
            DebugLog.log(new StringBuilder().append("GoogleGameManager cancelGame mainActivity != null: ")
                    .append(this.mainActivity != null).toString());
            MainActivity mainActivity = this.mainActivity;
            if (mainActivity != null) {
                mainActivity.dismissDialog(21);
            }
            DebugLog.log(new StringBuilder().append("GoogleGameManager cancelGame messageGameReference != null: ")
                    .append(messageGameReference != null).toString());
            DebugLog.log(new StringBuilder().append("GoogleGameManager cancelGame messageValueEventListener != null: ")
                    .append(messageValueEventListener != null).toString());
            // The message listener is detached only when both the reference and the listener
            // exist; after that only the reference field is cleared.
            Query messageQuery = messageGameReference;
            if (messageQuery != null) {
                ValueEventListener listener = messageValueEventListener;
                if (listener != null) {
                    messageQuery.removeEventListener(listener);
                    messageGameReference = null;
                }
            }
            DebugLog.log(new StringBuilder().append("GoogleGameManager cancelGame matchGameReference != null: ")
                    .append(matchGameReference != null).toString());
            // Each child listener is removed from its named child of matchGameReference, and its
            // field is set to null, so a later teardown can't remove it a second time.
            if (matchGameReference != null) {
                DebugLog.log(new StringBuilder().append("GoogleGameManager cancelGame infoValueEventListener != null: ")
                        .append(infoValueEventListener != null).toString());
                if (infoValueEventListener != null) {
                    matchGameReference.child("info").removeEventListener(infoValueEventListener);
                    infoValueEventListener = null;
                }
                DebugLog.log(new StringBuilder().append("GoogleGameManager cancelGame gameValueEventListener != null: ")
                        .append(gameValueEventListener != null).toString());
                ValueEventListener listener = gameValueEventListener;
                if (listener != null) {
                    matchGameReference.removeEventListener(listener);
                    gameValueEventListener = null;
                }
                if (invitedPlayersValueEventListener != null) {
                    // -1 marks that the invited-players list is no longer watched.
                    invitedPlayersStatus = -1;
                    matchGameReference.child("invitedPlayers").removeEventListener(invitedPlayersValueEventListener);
                    invitedPlayersValueEventListener = null;
                }
                if (readyToPlayValueEventListener != null) {
                    matchGameReference.child("readyToPlay").removeEventListener(readyToPlayValueEventListener);
                    readyToPlayValueEventListener = null;
                }
                if (player1ValueEventListener != null) {
                    matchGameReference.child("player1").removeEventListener(player1ValueEventListener);
                    player1ValueEventListener = null;
                }
                if (player2ValueEventListener != null) {
                    matchGameReference.child("player2").removeEventListener(player2ValueEventListener);
                    player2ValueEventListener = null;
                }
                if (player1BisValueEventListener != null) {
                    matchGameReference.child("player1Bis").removeEventListener(player1BisValueEventListener);
                    player1BisValueEventListener = null;
                }
                if (player2BisValueEventListener != null) {
                    matchGameReference.child("player2Bis").removeEventListener(player2BisValueEventListener);
                    player2BisValueEventListener = null;
                }
            }
            if (isMaster && direct && onlinePlayersCount > 1) {
                int i2 = 0;
                while (true) {
                    Participant[] participantsArray = participants;
                    if (participantsArray == null || i2 >= participantsArray.length) {
                        break;
                    }
                    Participant participant = participantsArray[i2];
                    if (participant != null && participant.getTablePosition() == 1) {
                        String playerBranch = "";
                        if (i2 != 0) {
                            if (i2 == 1) {
                                playerBranch = "player2";
                            }
                        } else {
                            playerBranch = "player1";
                        }
                        playerBranch.equals("");
                        String playerBisBranch = "";
                        if (i2 != 0) {
                            if (i2 == 1) {
                                playerBisBranch = "player2Bis";
                            }
                        } else {
                            playerBisBranch = "player1Bis";
                        }
                        playerBisBranch.equals("");
                    }
                    i2++;
                }
            }
            // Timers stop and the shared game data resets before the application state and table
            // UI are updated.
            stopTimers();
            CardGameManager.getInstance().getGameData().reset();
            cancelledDirectly = direct;
            // The saved game is cleared only when the game data reports the game as over;
            // setGameCancelled gets the same direct flag kept in cancelledDirectly.
            if (getActivity().getApplication() != null) {
                ((CustomApplication) getActivity().getApplication()).setGameCancelled(direct);
                if (CardGameManager.getInstance().getGameData().isGameOver()) {
                    ((CustomApplication) getActivity().getApplication()).clearSavedGame();
                }
            }
            getActivity().resetTable();
            getActivity().hideWaitingViews();
            getActivity().onGameCancelled(direct);
            DebugLog.log("GoogleGameManager cancelGame isPartitaFinita: " + CardGameManager.getInstance().getGameData().isGameOver());
            // Only a non-direct cancel sends the user back to the main menu.
            if (!direct && getActivity() != null) {
                getActivity().showMainMenu();
            }
            // Clearing the last message lets the first message of a new match through the repeat
            // filter; the saved game buffer and its counter are dropped too.
            lastReceivedMessage = null;
            clearMessages();
            savedGameData = null;
            savedGameCounter = 0;
            // For each online participant a notice is posted on the UI thread, using the trimmed
            // display name, or the id when the name is null or blank, together with its table
            // position.
            if (!direct) {
                localParticipant = null;
                int i2 = 0;
                while (true) {
                    Participant[] participantsArray = participants;
                    if (i2 >= participantsArray.length) {
                        break;
                    }
                    Participant participant = participantsArray[i2];
                    if (participant != null && participant.isOnline()) {
                        Participant onlineParticipant = participants[i2];
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    GoogleGameManager.mainActivityOf(GoogleGameManager.this)
                                            .showPlayerLeft(onlineParticipant.getDisplayName() != null && !onlineParticipant.getDisplayName().trim().equals("") ? onlineParticipant.getDisplayName().trim() : onlineParticipant.getId(), onlineParticipant.getTablePosition());
                                }
                            });
                        }
                    }
                    i2++;
                    i2 = (byte) i2;
                }
            }
            // The card game manager is reset and then marked inactive, as the last step of a
            // teardown that succeeded.
            CardGameManager.getInstance().resetGame();
            CardGameManager.getInstance().setActive(false);
            return;
        } catch (Exception e1) {
            Log.e("AssoPigliaTutto", "GoogleGameManager cancelGame Exception");
            e1.printStackTrace();
        }
    }

    /**
     * Returns the first participant whose room position equals positionRoom. It returns null for a
     * negative value, for a value of 4 or more (the array length), or when no slot matches, so
     * positionRoom 5 gives null even if a participant holds room position 5.
     */
    public Participant getParticipantMultiplayerPositionRoom(int positionRoom) {
        if (positionRoom >= 0) {
            try {
                Participant[] participantsArray = participants;
                if (participantsArray != null && positionRoom < participantsArray.length) {
                    int index = 0;
                    while (true) {
                        Participant[] current = participants;
                        if (index >= current.length) {
                            return null;
                        }
                        Participant participant = current[index];
                        if (participant != null && participant.getRoomPosition() == positionRoom) {
                            break;
                        }
                        index++;
                        index = (byte) index;
                    }
                    return participants[index];
                }
            } catch (Exception e1) {
                Log.e("AssoPigliaTutto", "Exception GoogleGameManager getParticipantMultiplayerPositonRoom()");
                e1.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Prepares seats for a new hand: online players get a null ready state and are human, and
     * offline ones get ready state "0" and are marked as bots. readyToPlay is then written as 0,
     * so the ready count starts over, and the waiting flag is cleared through getInstance().
     */
    public void resetGamePlayersGoogleGame() {
        int counter = 0;
        try {
            while (true) {
                Participant[] participantsArray = participants;
                if (counter >= participantsArray.length) {
                    break;
                }
                Participant participant = participantsArray[counter];
                if (participant != null) {
                    if (participant.isOnline()) {
                        participants[counter].setReadyState(null);
                        participants[counter].setBot(false);
                    } else {
                        participants[counter].setReadyState("0");
                        participants[counter].setBot(true);
                    }
                }
                counter++;
            }
            DatabaseReference reference = matchGameReference;
            if (reference != null && reference.child("readyToPlay") != null) {
                matchGameReference.child("readyToPlay").setValue(0);
            }
            getInstance().resetWaitingFlag();
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * With no abort reference or an empty key, executeAbort runs at once. Otherwise a listener is
     * passed to abortActionReference.b, and it decides from the children of the snapshot whether
     * the abort is still pending.
     */
    public final void checkAbort(String abortKey, int abortValue, int abortType) {
        try {
            DebugLog.log("GoogleGameManager checkAbort abortType: " + abortType);
            if (abortActionReference == null || abortKey == null || abortKey.equals("")) {
                executeAbort(abortType);
                return;
            }
            DebugLog.log("GoogleGameManager checkAbort Si abortType: " + abortType);
            abortActionReference.b(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {
                    DebugLog.log("GoogleGameManager checkAbort onCancelled: " + error.g());
                    GoogleGameManager.handleAbortPending(GoogleGameManager.this, abortValue, abortType);
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        DebugLog.log("GoogleGameManager checkAbort dataSnapshot: " + dataSnapshot);
                        // Scans the child keys for abortKey; the do-while checks hasNext before
                        // each comparison, so an empty snapshot goes straight to the not-found
                        // branch.
                        Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                        do {
                            if (!iterator.hasNext()) {
                                // the abort key is not among the children
                                int type = abortType;
                                // Key absent: types 1 and 3 remove the game, type 4 resets the
                                // abort value and pending name, and any other type does neither.
                                // completeAbort then runs for every type.
                                if (type != 3 && type != 1) {
                                    if (type == 4) {
                                        GoogleGameManager.setAbortValue(GoogleGameManager.this, 0);
                                        GoogleGameManager.setPendingName(GoogleGameManager.this, "");
                                    }
                                } else {
                                    GoogleGameManager.this.removeGame("switchTypeAbort");
                                }
                                GoogleGameManager.completeAbort(GoogleGameManager.this, abortType);
                                return;
                            }
                        } while (!iterator.next().getKey().equals(abortKey));
                        // Key present, for example keys {"x","k"} with abortKey "k": the abort is
                        // treated as pending, just as in onCancelled.
                        GoogleGameManager.handleAbortPending(GoogleGameManager.this, abortValue, abortType);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns the table position of the first participant whose room position equals the
     * "posizione_master" game-data integer. The result falls back to 2 when nothing matches or
     * when reading the value throws.
     */
    public int getPositionMasterInMultiplayer() {
        int i1 = 0;
        try {
            while (true) {
                Participant[] participantsArray = participants;
                if (i1 >= participantsArray.length) {
                    return 2;
                }
                if (participantsArray[i1] != null) {
                    DebugLog.log("GoogleGameManager getPositionMasterInMultiplayer positionRoom: " + participants[i1].getRoomPosition() + " isOnline? "
                            + participants[i1].isOnline() + " position table: " + GameConstants.positionLabel((byte) participants[i1].getTablePosition()));
                    if (participants[i1].getRoomPosition() == CardGameManager.getInstance().getGameData().getInteger("posizione_master").intValue()) {
                        return participants[i1].getTablePosition();
                    }
                }
                i1++;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return 2;
    }

    public void resetWaitingFlag() {
        waitingFlag = false;
    }

    /**
     * Handles only codes 0 and 1 and resets them to -1; other codes are left for the multiplayer
     * and profile checks.
     */
    public final void checkActionLeaderboardGooglePlayGame() {
        try {
            int action = actionGooglePlayGamesPostSignIn;
            if (action != 0) {
                if (action == 1) {
                    submitPendingScores();
                    actionGooglePlayGamesPostSignIn = -1;
                }
            } else {
                submitPendingScores();
                showAllLeaderboards();
                actionGooglePlayGamesPostSignIn = -1;
            }
        } catch (Exception e1) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager checkActionLeaderboardGooglePlayGame");
            e1.printStackTrace();
        }
    }

    /**
     * Builds a listener on the readyToPlay counter; cancellations are ignored, and so is every
     * event once the game has been removed.
     */
    public final ValueEventListener getReadyToPlayValueEventListener() {
        return new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {}

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    DebugLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange dataSnapshot: " + dataSnapshot);
                    if (GoogleGameManager.isGameRemoved(GoogleGameManager.this)) {
                        return;
                    }
                    if (dataSnapshot != null && dataSnapshot.getValue(Integer.class) != null) {
                        int intValue = dataSnapshot.getValue(Integer.class);
                        DebugLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange value: " + intValue);
                        // A value of zero or null is ignored. A positive value while the
                        // application is in the background makes this player leave the table
                        // instead of waiting.
                        if (intValue > 0) {
                            if (GoogleGameManager.mainActivityOf(GoogleGameManager.this) != null && GoogleGameManager.mainActivityOf(GoogleGameManager.this).getApplication() != null
                                    && ((CustomApplication) GoogleGameManager.mainActivityOf(GoogleGameManager.this).getApplication()).isInBackground()) {
                                GoogleGameManager.this.leaveTable();
                                return;
                            }
                            DebugLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange CONTATORE_SMAZZATE_MULTIPLAYER: "
                                    + CardGameManager.getInstance().getGameData().getInteger("contatore_smazzate_multiplayer"));
                            // Nothing happens while the "contatore_smazzate_multiplayer" game-data
                            // counter is 0.
                            if (CardGameManager.getInstance().getGameData().getInteger("contatore_smazzate_multiplayer").intValue() == 0) {
                                return;
                            }
                            // Counts every online seat, the local player included; with 3 online,
                            // a value of 2 waits and a value of 3 proceeds.
                            int counterOnline = 0;
                            for (int i2 = 0; i2 < GoogleGameManager.participantsOf(GoogleGameManager.this).length; i2++) {
                                if (GoogleGameManager.participantsOf(GoogleGameManager.this)[i2] != null && GoogleGameManager.participantsOf(GoogleGameManager.this)[i2].isOnline()) {
                                    counterOnline++;
                                }
                            }
                            DebugLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange counterOnline: " + counterOnline);
                            // every online player is ready
                            if (intValue >= counterOnline) {
                                // Only the host acts. If the dealer maps to table position 1 it
                                // deals a new hand through the application, and otherwise it
                                // notifies the activity that all players are ready.
                                if (!GoogleGameManager.getInstance().isHost()) {
                                    return;
                                }
                                byte dealerPosition = GameConstants.tablePosition(CardGameManager.getInstance().getGameData().getInteger("giocatore_mazziere").byteValue());
                                boolean playerOnTurn = true;
                                if (dealerPosition != 1) {
                                    playerOnTurn = false;
                                }
                                DebugLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange isPartitaFinita: "
                                        + CardGameManager.getInstance().getGameData().isGameOver());
                                DebugLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange giocatoreDiTurnoBool: "
                                        + playerOnTurn);
                                if (playerOnTurn) {
                                    if (GoogleGameManager.mainActivityOf(GoogleGameManager.this) != null && GoogleGameManager.mainActivityOf(GoogleGameManager.this).getApplication() != null) {
                                        ((CustomApplication) GoogleGameManager.mainActivityOf(GoogleGameManager.this).getApplication()).dealNewHand();
                                        return;
                                    }
                                } else if (GoogleGameManager.mainActivityOf(GoogleGameManager.this) != null) {
                                    GoogleGameManager.mainActivityOf(GoogleGameManager.this).onAllPlayersReady();
                                    return;
                                }
                                // Reached only when the activity, or for dealing the application,
                                // is null; the listener then calls deleteMe(false).
                                DebugLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange deleteMe");
                                GoogleGameManager.this.deleteMe(false);
                            }
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        };
    }

    /**
     * An out-of-range value is ignored, and the previous variant stays.
     */
    public void setGameVariant(int variantModeGoogleGame) {
        if (variantModeGoogleGame == 0 || variantModeGoogleGame == 1 || variantModeGoogleGame == 2 || variantModeGoogleGame == 3) {
            try {
                variantMode = variantModeGoogleGame;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Replays the multiplayer codes: 2 opens the create flow and 3 the table list, both through
     * checkMultiplayer, and 4 joins the table whose parameter was stored before sign-in. Each
     * resets the code to -1 after the call.
     */
    public final void checkActionMultiplayerGooglePlayGame() {
        try {
            DebugLog.log(new StringBuilder()
                    .append("GoogleGameManager checkActionMultiplayerGooglePlayGame actionGooglePlayGamesPostSignIn == GPG_CREA_TAVOLO_MULTIPLAYER? ")
                    .append(actionGooglePlayGamesPostSignIn == 2).toString());
            DebugLog.log(new StringBuilder()
                    .append("GoogleGameManager checkActionMultiplayerGooglePlayGame actionGooglePlayGamesPostSignIn == GPG_TAVOLI_DISPONIBILI_MULTIPLAYER? ")
                    .append(actionGooglePlayGamesPostSignIn == 3).toString());
            int action = actionGooglePlayGamesPostSignIn;
            if (action == 2) {
                checkMultiplayer(true);
                actionGooglePlayGamesPostSignIn = -1;
            } else if (action == 3) {
                checkMultiplayer(false);
                actionGooglePlayGamesPostSignIn = -1;
            } else if (action == 4) {
                joinTable(pendingActionParameter);
                actionGooglePlayGamesPostSignIn = -1;
            }
        } catch (Exception e1) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager checkActionMultiplayerGooglePlayGame");
            e1.printStackTrace();
        }
    }

    /**
     * When no photo URI is cached, refreshPlayerInfo is called and the field is returned right
     * after, so the result can still be null.
     */
    public Uri getUriPhotoUser() {
        DebugLog.log("GoogleGameManager getUriPhotoUser uriPhotoUserPlayer: " + uriPhotoUserPlayer);
        if (uriPhotoUserPlayer == null) {
            refreshPlayerInfo("getUriPhotoUser");
        }
        return uriPhotoUserPlayer;
    }

    /**
     * Stores the flag for later use, then always starts sign-in with false.
     */
    public void requestSignIn(boolean flag) {
        try {
            signInRequestFlag = flag;
            signIn(false);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Opens section 10 after sign-in when the deferred code is 5.
     */
    public final void checkActionProfiloUtenteGooglePlayGame() {
        try {
            if (actionGooglePlayGamesPostSignIn == 5 && getActivity() != null) {
                getActivity().openSection(10);
            }
        } catch (Exception e1) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager checkActionpProfiloUtenteGooglePlayGame");
            e1.printStackTrace();
        }
    }

    public int getGameVariant() {
        return variantMode;
    }

    /**
     * Signed in: clears any deferred code and starts the leaderboard list with request code 9004
     * once the intent arrives. Not signed in: stores code 0, so that after sign-in the pending
     * scores are submitted first and then the list is shown.
     */
    public void showAllLeaderboards() {
        try {
            if (isSignedIn()) {
                actionGooglePlayGamesPostSignIn = -1;
                Games.getLeaderboardsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity())).getAllLeaderboardsIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        GoogleGameManager.mainActivityOf(GoogleGameManager.this).startActivityForResult(intent, 9004);
                    }
                });
            } else {
                // show the leaderboards once signed in
                actionGooglePlayGamesPostSignIn = 0;
                signIn(false);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * When the user is not signed in, stores code 1 and returns without submitting this score now.
     * Otherwise it loads the top score of the given leaderboard and submits a raised score from
     * the callback.
     */
    public final void checkBonusPlayerLeader(int leaderboardResId, int bonus, long currentScore, boolean largeBonus) {
        try {
            if (!isSignedIn()) {
                actionGooglePlayGamesPostSignIn = 1;
                return;
            }
            Games.getLeaderboardsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity())).loadTopScores(getActivity().getString(leaderboardResId), 2, 0, 1)
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                @Override
                public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> data) {
                    try {
                        if (data != null) {
                            Iterator<LeaderboardScore> iterator = data.get().getScores().iterator();
                            long bonusPoints = bonus;
                            int found = 0;
                            // Uses the first score with a positive raw value. The gap to it is
                            // divided by 4 for a large bonus or 8 otherwise, and replaces the
                            // plain bonus when it is positive, larger than the bonus and keeps the
                            // player below the leader.
                            while (found == 0 && iterator.hasNext()) {
                                LeaderboardScore leaderScore = iterator.next();
                                if (leaderScore != null && leaderScore.getRawScore() > 0L) {
                                    long topScore = leaderScore.getRawScore();
                                    long score = currentScore;
                                    // a share of the gap to the leader, if larger than the plain bonus
                                    long gap = (topScore - score) / (largeBonus ? 4 : 8);
                                    if (gap > 0L && bonus < gap && score + gap < topScore) {
                                        bonusPoints = gap;
                                    }
                                    GoogleGameManager.submitScore(GoogleGameManager.this, leaderboardResId, score + bonusPoints);
                                    found = 1;
                                }
                            }
                            // No positive top score, or null data, submits current plus the plain
                            // bonus; an exception in the callback submits the bonus alone.
                            if (found == 0) {
                                GoogleGameManager.submitScore(GoogleGameManager.this, leaderboardResId, currentScore + bonus);
                            }
                        } else {
                            GoogleGameManager.submitScore(GoogleGameManager.this, leaderboardResId, currentScore + bonus);
                        }
                    } catch (Exception e3) {
                        GoogleGameManager.submitScore(GoogleGameManager.this, leaderboardResId, bonus);
                        Log.e("AssoPigliaTutto", "Exception GameHelperManager checkBonusPlayerLeader onResult");
                    }
                }
            });
        } catch (Exception e1) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager checkBonusPlayerLeader");
            e1.printStackTrace();
        }
    }

    /**
     * Maps variantMode 0 to 3 to its string resource and any other value to "". The activity is
     * fetched lazily, and "" is returned when there is none.
     */
    public String getVariantModeMultiplayerGameString() {
        try {
            if (mainActivity == null && (mainActivity = getActivity()) == null) {
                return "";
            }
            int mode = variantMode;
            if (mode != 0) {
                if (mode != 1) {
                    if (mode != 2) {
                        if (mode != 3) {
                            return "";
                        }
                        return mainActivity.getResources()
                                .getString(it.dt.assopigliatutto.ui.R.string.sbarazzino_napola_rebello_mode_multiplayer);
                    }
                    return mainActivity.getResources().getString(it.dt.assopigliatutto.ui.R.string.sbarazzino_mode_multiplayer);
                }
                return mainActivity.getResources()
                        .getString(it.dt.assopigliatutto.ui.R.string.assopigliatutto_napola_rebello_mode_multiplayer);
            }
            return mainActivity.getResources().getString(it.dt.assopigliatutto.ui.R.string.assopigliatutto_mode_multiplayer);
        } catch (Exception e1) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager getVariantModeMultiplayerGameString");
            e1.printStackTrace();
            return "";
        }
    }

    /**
     * A null or blank id is ignored; the trimmed id is compared only when a last signed-in account
     * exists, and the result opens with request code 10000.
     */
    public void showProfilePlayer(String idPlayer) {
        try {
            DebugLog.log("GoogleGameManager showProfilePlayer idPlayer: " + idPlayer);
            if (idPlayer == null || idPlayer.trim().equals("")) {
                return;
            }
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
            DebugLog.log(new StringBuilder().append("GoogleGameManager showProfilePlayer googleSignInAccount != null: ")
                    .append(account != null).toString());
            if (account != null) {
                Games.getPlayersClient(getActivity(), account).getCompareProfileIntent(idPlayer.trim()).addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        DebugLog.log("GoogleGameManager showProfilePlayer onSuccess");
                        GoogleGameManager.mainActivityOf(GoogleGameManager.this).startActivityForResult(intent, 10000);
                    }
                });
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The timeout is cancelled for every snapshot, even one that is then ignored because the game
     * was removed or is not multiplayer.
     */
    public final void handleMessageSnapshot(DataSnapshot dataSnapshot) {
        try {
            if (getActivity() != null && getActivity().getApplication() != null) {
                ((CustomApplication) getActivity().getApplication()).cancelTimeout();
            }
            if (!removeGameBoolean && CardGameManager.getInstance().isMultiplayerGame()) {
                if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null) {
                    missingMessageCounter = 0;
                    String message = dataSnapshot.getValue(String.class);
                    if (localParticipant == null) {
                        localParticipant = getParticipantByTablePosition((byte) 1);
                    }
                    // skip messages already handled and messages sent by this player
                    String lastMessage = lastReceivedMessage;
                    // Skips a repeat of the last handled message and the player's own last sent
                    // message; if the local player sent "A", an incoming "A" is logged as already
                    // received.
                    if (lastMessage == null || !lastMessage.equals(message)) {
                        Participant local = localParticipant;
                        if (local == null || local.getLastMessage() == null || !message.equals(localParticipant.getLastMessage())) {
                            lastReceivedMessage = message;
                            DebugLog.log("GoogleGameManager addMessageListener ultimoMessaggioRicevuto: " + lastReceivedMessage);
                            receiveMessage(message);
                            return;
                        }
                    }
                    DebugLog.log("GoogleGameManager addMessageListener sms gi\u00e0 ricevuto: " + message);
                    return;
                }
                // A null snapshot, or one with no string value, counts as a missing message.
                handleMissingMessage();
                return;
            }
            DebugLog.log("GoogleGameManager addMessageListener 2: " + CardGameManager.getInstance().isMultiplayerGame());
            DebugLog.log("GoogleGameManager addMessageListener 4: RETURN");
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Same mapping as getVariantModeMultiplayerGameString, but for the mode passed in rather than
     * the stored variant.
     */
    public String getVariantModeString(int mode) {
        try {
            if (mainActivity == null && (mainActivity = getActivity()) == null) {
                return "";
            }
            if (mode != 0) {
                if (mode != 1) {
                    if (mode != 2) {
                        if (mode != 3) {
                            return "";
                        }
                        return mainActivity.getResources()
                                .getString(it.dt.assopigliatutto.ui.R.string.sbarazzino_napola_rebello_mode_multiplayer);
                    }
                    return mainActivity.getResources().getString(it.dt.assopigliatutto.ui.R.string.sbarazzino_mode_multiplayer);
                }
                return mainActivity.getResources()
                        .getString(it.dt.assopigliatutto.ui.R.string.assopigliatutto_napola_rebello_mode_multiplayer);
            }
            return mainActivity.getResources().getString(it.dt.assopigliatutto.ui.R.string.assopigliatutto_mode_multiplayer);
        } catch (Exception e1) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager getVariantModeMultiplayerGameString");
            e1.printStackTrace();
            return "";
        }
    }

    /**
     * When the user is not signed in, stores code 5 so section 10 opens after sign-in succeeds.
     */
    public void showProfiloUtente() {
        try {
            if (isSignedIn()) {
                if (getActivity() != null) {
                    getActivity().openSection(10);
                }
            } else {
                DebugLog.log("GoogleGameManager showProfiloUtente isSignedIn(): false");
                actionGooglePlayGamesPostSignIn = 5;
                signIn(false);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * If a connection exists, the multiplayer dialog opens now. Otherwise code 2 (create) or 3
     * (list) is stored and sign-in starts.
     */
    public void checkMultiplayer(boolean createTable) {
        try {
            DebugLog.log(new StringBuilder().append("GoogleGameManager checkMultiplayer userFirebase != null? ")
                    .append(userFirebase != null).toString());
            if (isConnected()) {
                if (getActivity() != null) {
                    getActivity().showMultiplayerDialog(createTable);
                }
            } else {
                actionGooglePlayGamesPostSignIn = createTable ? 2 : 3;
                signIn(false);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Increments the local participant's message counter and returns the new value, so a counter
     * of 4 returns 5. It returns -1 when no participant sits at table position 1.
     */
    public int nextMessageNumber() {
        if (localParticipant == null) {
            localParticipant = getParticipantByTablePosition((byte) 1);
        }
        Participant local = localParticipant;
        if (local != null) {
            local.setMessageCounter(local.getMessageCounter() + 1);
        }
        Participant updated = localParticipant;
        return updated != null ? updated.getMessageCounter() : -1;
    }
}
