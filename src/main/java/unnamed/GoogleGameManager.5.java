/*
 * Tracks the players of an online match and takes the local player out of it. updateParticipants
 * parses a participant string joined by SEPARATOR: before the start it refills the participant
 * slots, after it marks missing or offline players and cancels when too few remain. Leaving runs
 * leaveGame, then deleteMe, which calls cancelGame, then deleteMMatchMaker only before the start,
 * then deleteMeInInfo; both delete steps use transactions whose failures go to retryDeletion.
 * gameStartBoolean, removeGameBoolean and the game id string are shared by all of these and choose
 * the path taken. Two snapshot loaders read saved bytes into GameSessionStore and
 * StatisticsManager.
 */
package unnamed;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import it.dt.assopigliatutto.ui.CustomApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

public class GoogleGameManager {

    public abstract class GameAction {
    }

    /**
     * Joins entries in the participant string and fields of the matchmaker value; it holds
     * underscores itself, so strings are split on it first and only then is each token split on
     * single underscores.
     */
    private static final String SEPARATOR = "_assopigliatutto_";

    private static final String ASSOPIGLIATUTTO = "AssoPigliaTutto";

    public Random random;
    public v9 globalSettings;
    public v9 matchGameReference;
    public zD infoListener;
    public zD player1Listener;
    public zD player2BisListener;
    public Uri avatarUri;
    public oh signInClient = null;
    public GoogleSignInAccount signInAccount = null;
    public String accountId = null;
    public String accountToken = null;
    /**
     * Players still in the match; deleteMeInInfo takes its direct shortcut when a started match
     * has fewer than 2.
     */
    public byte giocatoriIngioco = 2;
    public String currentPlayerId = "";
    public String displayName2 = "";
    /**
     * Four slots filled by index from the participant string; updateParticipants clears all of
     * them before refilling, and unused slots stay null, which every loop checks first.
     */
    public Participant[] participants = new Participant[4];
    public boolean cancelledDirectly = false;
    public boolean friendMatchRequested = false;
    public final String sessionId;
    public v9 gamesReference;
    public v9 onlineUsers;
    public v9 abortRef;
    public boolean endGameBoolean;
    /**
     * When true, leaveGame, deleteMe and abortAddInfoPlayer return at once, and deleteMeInInfo may
     * skip its transaction.
     */
    public boolean removeGameBoolean;
    public int abortCounter;
    /**
     * Failed attempts at adding player info; runs from 0 to 9 and is reset on the 10th failure in
     * abortAddInfoPlayer.
     */
    public int counterAddInfo;
    /**
     * Failed ready-to-play attempts, kept in the same 0 to 9 range by abortReadyToPlay.
     */
    public int counterAbortAddReadyToPlay;
    public int counterAbortAll;
    /**
     * When above 0 and equal to the number of tokens, updateParticipants starts the match even if
     * getPlayerCount() differs.
     */
    public int invitedPlayersDatabaseValue;
    /**
     * An empty string means no current game; the delete paths return early on it and set it back
     * to empty after they finish.
     */
    public String idGameMultiplayerString;
    public boolean explicitAbandon;
    public boolean gameStartBoolean;
    public boolean readyToPlayBoolean;
    public String chatText;
    /**
     * Set to the key written by updateUserOnline; once non-empty, later calls return without
     * writing again.
     */
    public String heldMessage;
    public List displayNamePlayersInvited;

    /**
     * Runs in one of two modes chosen by gameStartBoolean: after the start it only compares the
     * string against the known slots, before the start it rebuilds the slots. Any exception is
     * printed and swallowed, so a malformed string leaves state as far as processing got.
     */
    public final void updateParticipants(String participantsString) {
        try {
            if (participantsString == null || participantsString.equals("")) {
                return;
            }
            DebugLog.log("GoogleGameManager updateParticipants gameStartBoolean: " + gameStartBoolean);
            if (gameStartBoolean) {
                // Masters are counted before any slot is changed below, so the offline marking
                // that follows does not lower this count.
                int counterMaster = 0;
                boolean changeStatusBool = false;
                int counterOnline = 0;
                for (int index = 0; index < participants.length; index++) {
                    if (participants[index] != null && participants[index].isMaster()) {
                        counterMaster++;
                    }
                }
                String token;
                String[] splitSingleParticipantString;
                String[] splitString = participantsString.split(SEPARATOR);
                DebugLog.log("GoogleGameManager updateParticipants splitString.length: " + splitString.length);

                    // First pass: count online tokens and mark a master slot offline when its
                    // token says so.
                    for (String s : splitString) {
                        token = s;
                        DebugLog.log("GoogleGameManager updateParticipants token: " + token);
                        String onlineString;
                        // each token carries the player id at [1] and the online flag at [2]
                        splitSingleParticipantString = token.split(Pattern.quote("_"));
                        // Tokens with fewer than three underscore parts are skipped entirely,
                        // neither counted online nor marked offline.
                        if (splitSingleParticipantString.length >= 3) {
                            onlineString = splitSingleParticipantString[2];

                            DebugLog.log("GoogleGameManager updateParticipants splitSingleParticipantString[0]: " + splitSingleParticipantString[0]);
                            DebugLog.log("GoogleGameManager updateParticipants splitSingleParticipantString[1]: " + splitSingleParticipantString[1]);
                            DebugLog.log("GoogleGameManager updateParticipants splitSingleParticipantString[2]: " + splitSingleParticipantString[2]);

                            // Only the exact string "1" counts as online. An offline token matters
                            // only when its id matches a master slot: token "a_p7_0" with slot p7
                            // master calls setParticipantOffline2("p7") and flags a change, while
                            // a non-master p7 is left alone.
                            if (onlineString.equals("1")) {
                                counterOnline++;
                            } else {
                                for (int index = 0; index < participants.length; index++) {
                                    if (participants[index] != null && participants[index].getPlayerId().equals(splitSingleParticipantString[1])) {
                                        if (participants[index].isMaster()) {
                                            setParticipantOffline2(splitSingleParticipantString[1]);
                                            changeStatusBool = true;
                                        }
                                        // Stops at the first slot with that id, so only one slot
                                        // per token is checked.
                                        break;
                                    }
                                }
                            }
                        }
                    }

                // participants that no longer appear in the string are set offline
                for (int index = 0; index < participants.length; index++) {
                    // Second pass; slots with a null or empty id are never marked offline here.
                    if (participants[index] != null && participants[index].getPlayerId() != null && !participants[index].getPlayerId().equals("")) {
                        int k = 0;
                        for (int j = 0; j < splitString.length; j++) {
                            splitSingleParticipantString = splitString[j].split(Pattern.quote("_"));
                            if (splitSingleParticipantString.length >= 3 && participants[index].getPlayerId().equals(splitSingleParticipantString[1])) {
                                k++;
                                break;
                            }
                        }
                        // k stays 0 only when no well-formed token carries this slot's id, so a
                        // malformed token cannot keep a slot online.
                        if (k == 0) {
                            setParticipantOffline2(participants[index].getPlayerId());
                            changeStatusBool = true;
                        }
                    }
                }
                DebugLog.log("GoogleGameManager updateParticipants counterOnlinePreAggiornamento: " + counterMaster);
                DebugLog.log("GoogleGameManager updateParticipants counterOnline: " + counterOnline);
                DebugLog.log("GoogleGameManager updateParticipants changeStatusBool: " + changeStatusBool);
                // With at least one master and more online tokens than masters, e.g. 1 master and
                // 2 online, the method returns before the cancel check, though the offline marks
                // above were already applied.
                if(counterMaster > 0 && counterOnline > counterMaster){
                    return;
                }
                if (changeStatusBool) {
                    // By Java precedence this reads as ((started or ended) and fewer than 2
                    // online) or (neither started nor ended and invitedPlayersDatabaseValue at
                    // most the online count); e.g. a started match with 1 online token cancels,
                    // with 2 it does not.
                    if ((gameStartBoolean || endGameBoolean) && counterOnline < 2 || !gameStartBoolean && !endGameBoolean && invitedPlayersDatabaseValue <= counterOnline) {
                        try {
                            // cancelGame gets false here, unlike the empty-list case below which
                            // passes true; afterwards the id and start flag are cleared and
                            // matchGameReference gets t() and is set to null, so a later call
                            // skips that step.
                            cancelGame(false);
                            idGameMultiplayerString = "";
                             gameStartBoolean = false;
                            if (matchGameReference != null) {
                                matchGameReference.t();
                                matchGameReference = null;
                            }
                        } catch (Exception e) {
                            Log.e(ASSOPIGLIATUTTO, "Exception GoogleGameManager updateParticipants gameStartBoolean true");
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Before the start the slots are rebuilt on each call, so a player missing from
                // the new string loses its slot.
                for (int i = 0; i < participants.length; i++) {
                    participants[i] = null;
                }

                // lista holds display tokens: each original token with "_1" appended when it
                // contains the local display name and "_0" otherwise.
                List<String> lista = new ArrayList<>();
                DebugLog.log("GoogleGameManager updateParticipants participants: " + participantsString);
                DebugLog.log("GoogleGameManager updateParticipants SEPARATOR: " + SEPARATOR);
                // A string without the separator is treated as a single participant placed in slot
                // 0.
                if (participantsString.indexOf(SEPARATOR) >= 0) {
                    String[] splitString = participantsString.split(SEPARATOR);
                    DebugLog.log("GoogleGameManager updateParticipants splitString.length: " + splitString.length);
                    DebugLog.log("GoogleGameManager updateParticipants displayNamePlayersInvited.size(): " + displayNamePlayersInvited.size());
                    DebugLog.log("GoogleGameManager updateParticipants invitedPlayersDatabaseValue: " + invitedPlayersDatabaseValue);
                    int i = 0;
                    // Start when the token count equals getPlayerCount(), or when
                    // invitedPlayersDatabaseValue is positive and equals the token count; e.g.
                    // getPlayerCount() 4, 3 tokens and 3 invited starts, 3 tokens and 0 invited
                    // does not. This block never sets the flag back to false.
                    if (splitString.length != getPlayerCount()) {
                        if(invitedPlayersDatabaseValue > 0) {
                            if(invitedPlayersDatabaseValue == splitString.length){
                                gameStartBoolean = true;
                            }
                        }
                    } else {
                        gameStartBoolean = true;
                    }
                    DebugLog.log("GoogleGameManager updateParticipants gameStartBoolean: " + gameStartBoolean);
                    // The waiting state is touched only for matches of more than two players:
                    // stopped once the start is decided, otherwise started when at least two
                    // tokens are present and it is not already running.
                    if (getPlayerCount() > 2) {
                        if (gameStartBoolean) {
                            if(getActivity2() != null && getActivity2().getApplication() != null) {
                                ((CustomApplication) getActivity2().getApplication()).stopWaiting("updateParticipants");
                            }
                        } else {
                            if (splitString.length > 1 && getActivity2() != null && getActivity2().getApplication() != null) {
                                if (!((CustomApplication) getActivity2().getApplication()).isWaiting()) {
                                    ((CustomApplication) getActivity2().getApplication()).startWaiting("updateParticipants");
                                }
                            }
                        }
                    }
                    for (String s : splitString) {
                        String token = s;
                        DebugLog.log("GoogleGameManager updateParticipants token: " + token);
                        DebugLog.log("GoogleGameManager updateParticipants counter: " + i);
                        // Slot index follows token order, so the first token goes to slot 0.
                        addParticipantMultiplayer(i, token);
                        i++;
                        DebugLog.log("GoogleGameManager updateParticipants getDisplayNameUserPlayer: " + getDisplayName());
                        // This is a substring test, so the flag is 1 whenever the display name
                        // appears anywhere in the token.
                        String nuovoToken = token + "_" + (token.indexOf(getDisplayName()) != -1 ? "1" : "0");
                        DebugLog.log("GoogleGameManager updateParticipants token modificato: " + nuovoToken);
                        lista.add(nuovoToken);
                    }
                    if (gameStartBoolean) {
                        // Runs after every token has been placed, so it sees the full participant
                        // set.
                        startSeedRoom();
                    }
                } else {
                    // A single participant leaves no one to wait for, so any waiting state is
                    // stopped.
                    if(getActivity2() != null && getActivity2().getApplication() != null){
                        ((CustomApplication) getActivity2().getApplication()).stopWaiting("updateParticipants");
                    }
                    addParticipantMultiplayer(0, participantsString);
                    lista.add(participantsString + "_" + (participantsString.indexOf(getDisplayName()) != -1 ? "1" : "0"));
                }
                DebugLog.log("GoogleGameManager updateParticipants lista: " + lista);
                if(getActivity2() != null) {
                    getActivity2().showParticipants(lista);
                }
                // lista ends up empty only when the split yields no tokens, e.g. a string that is
                // exactly SEPARATOR splits to a zero-length array; then the game is cancelled with
                // true and the id and start flag are cleared.
                if (lista.size() == 0) {
                    cancelGame(true);
                    idGameMultiplayerString = "";
                    gameStartBoolean = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * z is stored in explicitAbandon and decides whether the activity hears onGameLeft, while
     * deleteMe is always called with true whatever z is. The steps go through getInstance() in a
     * fixed order: mark offline, remove listeners, then delete.
     */
    public void leaveGame(boolean z) {
        try {
            // Once removeGameBoolean is set, repeat calls do nothing.
            if (removeGameBoolean) {
                return;
            }
            explicitAbandon = z;
            getInstance().setParticipantOffline2Placeholder();
            getInstance().removeListeners();
            getInstance().deleteMe(true);
            if(z && getActivity2() != null){
                getActivity2().onGameLeft();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the saved snapshot named "sfidanti" for the signed-in account and passes its text to
     * GameSessionStore; returns quietly when there is no activity, no account or no client.
     */
    public final void loadSfidanti(){
        try {
            if (getActivity2() == null || com.google.android.gms.auth.api.signin.a.c(getActivity2()) == null) {
                return;
            }
            Yx snapshotsClient = Dg.c(getActivity2(), com.google.android.gms.auth.api.signin.a.c(getActivity2()));
            if (snapshotsClient == null) {
                return;
            }
            // The failure listener only logs; a failed open makes getResult() throw inside the
            // continuation, so onSuccess never runs and the store is not touched.
            snapshotsClient.open("sfidanti", true, 3).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    DebugLog.log("GoogleGameManager loadSfidantiSnapshot onFailure");
                    Log.e("NOTIFICATION TAG", "Error while opening Snapshot.", e);
                }
            }).continueWith(new Continuation() {
                @Override
                public byte[] then(Task task) {
                    // The continuation turns the opened result into a byte array, or into null
                    // when the task, its result or the snapshot is missing or reading throws
                    // IOException.
                    if (task != null && task.getResult() != null) {
                        Snapshot snapshot = (Snapshot) ((Yx.a) task.getResult()).a();
                        if (snapshot == null) {
                            return null;
                        } else {
                            try {
                                return snapshot.w1().P();
                            } catch (IOException e) {
                                Log.e("NOTIFICATION TAG", "Error while reading Snapshot.", e);
                                DebugLog.log("GoogleGameManager loadSfidantiSnapshot continueWith null");
                                return null;
                            }
                        }
                    } else {
                        return null;
                    }
                }
            }).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                public void loadBytes(byte[] bArr) {
                    try {
                        String sfidantiString = "";
                        DebugLog.log("GoogleGameManager loadSfidantiSnapshot bytes: " + bArr);
                        // Null or empty bytes give an empty string, so the store is still called
                        // with ""; non-empty bytes are decoded with the platform default charset.
                        if (bArr != null && bArr.length > 0) {
                            sfidantiString = new String(bArr);
                        }
                        DebugLog.log("GoogleGameManager loadSfidantiSnapshot sfidantiString: " + sfidantiString);
                        GameSessionStore.getInstance().loadFromString(CustomApplication.getContext(), sfidantiString);
                    } catch (Exception e) {
                        Log.e(ASSOPIGLIATUTTO, "Exception GoogleGameManager loadSfidantiSnapshot addOnSuccessListener");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(byte[] bArr) {
                    // loadBytes catches its own exceptions, so a bad payload only logs.
                    loadBytes(bArr);
                }
            });
        }catch (Exception e){
            Log.e(ASSOPIGLIATUTTO, "Exception GoogleGameManager loadSfidantiSnapshot");
            e.printStackTrace();
        }
    }

    /**
     * Writes presence once per non-empty key: under displayName2 the child "displayName" gets
     * currentPlayerId and the child "time" gets the current epoch milliseconds.
     */
    public void updateUserOnline(String sourceString) {
        try {
            DebugLog.log("GoogleGameManager updateUserOnline sorgente: " + sourceString);
            DebugLog.log("GoogleGameManager updateUserOnline idUserOnlineString: " + heldMessage);
            DebugLog.log("GoogleGameManager updateUserOnline isAuthFirebase: " + isAuthFirebase());
            // heldMessage acts as a done flag; it is set before the write and stays empty when
            // displayName2 is empty, so such a call can run again later.
            if (heldMessage != null && !heldMessage.equals("")) {
                return;
            }
            // A call made before isAuthFirebase() is true returns without setting heldMessage, so
            // a later call can still write.
            if (!isAuthFirebase()) {
                return;
            }
            heldMessage = displayName2;
            if (onlineUsers != null) {
                if(heldMessage != null && !heldMessage.equals("")){
                    onlineUsers.p(heldMessage).p("displayName").w(currentPlayerId);
                    onlineUsers.p(heldMessage).p("time").w(System.currentTimeMillis());

                    DebugLog.log("GoogleGameManager updateUserOnline idUserOnlineString: " + heldMessage);
                }
            }
        } catch (Exception e) {
            Log.e(ASSOPIGLIATUTTO, "Exception GoogleGameManager updateUserOnline");
            e.printStackTrace();
        }
    }

    /**
     * Lowers the shared matchmaker counter for this game in a transaction on globalSettings; runs
     * only before the match has started, with chatText set and a game id present.
     */
    public void deleteMMatchMaker() {
        try {
            if (gameStartBoolean || chatText == null || idGameMultiplayerString.equals("")) {
                return;
            }
            if (globalSettings != null) {
                globalSettings.u(new VB.b() {
                    @Override
                    public VB.c a(yo mutableData) {
                        try {
                            // The body notifies the application every time it runs, then works on
                            // the current value.
                            if(getMainActivity(GoogleGameManager.this) != null && getMainActivity(GoogleGameManager.this).getApplication() != null) {
                                ((CustomApplication) getMainActivity(GoogleGameManager.this).getApplication()).onDeleteMatchMaker();
                            }
                            DebugLog.log("GoogleGameManager deleteMMatchMaker doTransaction mutableData: " + mutableData);
                            DebugLog.log("GoogleGameManager deleteMMatchMaker doTransaction idGameMultiplayerString: " + getGameId(GoogleGameManager.this));
                            DebugLog.log("GoogleGameManager deleteMMatchMaker doTransaction nextMatchmaker: " + getNextMatchmaker(GoogleGameManager.this));

                            // A null value returns VB.a(); a value without this game's id, or with
                            // fewer than three fields, is returned unchanged through
                            // VB.b(mutableData).
                            if (mutableData != null && mutableData.c(String.class) != null){
                                if (((String) mutableData.c(String.class)).indexOf(getGameId(GoogleGameManager.this)) != -1 ) {
                                    // value format: counter, game id, display name
                                    String[] splitMatchmaker = ((String) mutableData.c(String.class)).split(SEPARATOR);
                                    if (splitMatchmaker.length >= 3) {
                                        try {
                                            // e.g. "3" + SEPARATOR + id + SEPARATOR + name becomes
                                            // "2" + SEPARATOR + id + SEPARATOR + the local display
                                            // name, so the stored name is replaced by this
                                            // player's own; a count of 1 becomes the literal
                                            // "none".
                                            int counter = Integer.parseInt(splitMatchmaker[0]) - 1;
                                            if (counter == 0) {
                                                mutableData.d("none");
                                            } else {
                                                mutableData.d(counter + SEPARATOR + getGameId(GoogleGameManager.this) + SEPARATOR + getDisplayName());
                                            }
                                            if (counter == 0) {
                                                // When the counter reaches 0 and this game id
                                                // differs, ignoring case, from the next matchmaker,
                                                // t() is called on the game's node under
                                                // getApt0Games.
                                                if (!getGameId(GoogleGameManager.this).equalsIgnoreCase(getNextMatchmaker(GoogleGameManager.this)) && getApt0Games(GoogleGameManager.this) != null && getApt0Games(GoogleGameManager.this).p(getGameId(GoogleGameManager.this)) != null) {
                                                    getApt0Games(GoogleGameManager.this).p(getGameId(GoogleGameManager.this)).t();
                                                }
                                            }
                                        } catch (Exception e) {
                                            // A non-numeric counter field makes parseInt throw and
                                            // returns VB.a() without writing.
                                            return VB.a();
                                        }
                                    }
                                }
                                return VB.b(mutableData);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return VB.a();
                    }

                    @Override
                    public void b(t9 databaseError, boolean commited, p9 dataSnapshot) {
                        try {
                            DebugLog.log("GoogleGameManager deleteMMatchMaker onComplete committed: " + commited);
                            // On commit the ready-player count is set to 0; otherwise
                            // retryDeletion gets the game id, -1 and 0, where the deleteMeInInfo
                            // path passes 1 as the last argument.
                            if (commited) {
                                setReadyPlayers(GoogleGameManager.this, 0);
                            } else {
                                retryDeletion(GoogleGameManager.this, getGameId(GoogleGameManager.this), -1, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(ASSOPIGLIATUTTO, "Exception GoogleGameManager deleteMMatchMaker");
            e.printStackTrace();
        }
    }

    /**
     * Same flow as loadSfidanti for the snapshot named "statistics", feeding StatisticsManager.
     */
    public final void loadStatistiche(){
        try {
            if (getActivity2() == null || com.google.android.gms.auth.api.signin.a.c(getActivity2()) == null) {
                return;
            }
            Yx snapshotsClient = Dg.c(getActivity2(), com.google.android.gms.auth.api.signin.a.c(getActivity2()));
            snapshotsClient.open("statistics", true, 3).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    DebugLog.log("GoogleGameManager loadStatisticheSnapshot onFailure");
                    Log.e("NOTIFICATION TAG", "Error while opening Snapshot.", e);
                }
            }).continueWith(new Continuation() {
                @Override
                public byte[] then(Task task) {
                    if (task != null && task.getResult() != null) {
                        Snapshot snapshot = (Snapshot) ((Yx.a) task.getResult()).a();
                        if (snapshot == null) {
                            return null;
                        }
                        try {
                            return snapshot.w1().P();
                        } catch (IOException e) {
                            Log.e("NOTIFICATION TAG", "Error while reading Snapshot.", e);
                            DebugLog.log("GoogleGameManager loadStatisticheSnapshot continueWith null");
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            }).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                public void loadBytes(byte[] bArr) {
                    try {
                        String statisticheString = "";
                        DebugLog.log("GoogleGameManager loadStatisticheSnapshot bytes: " + bArr);
                        // Null or empty bytes still load an empty string into StatisticsManager.
                        if (bArr != null && bArr.length > 0) {
                            statisticheString = new String(bArr);
                        }
                        DebugLog.log("GoogleGameManager loadStatisticheSnapshot statisticheString: " + statisticheString);
                        StatisticsManager.getInstance().loadFromString(CustomApplication.getContext(), statisticheString);
                    } catch (Exception e) {
                        Log.e(ASSOPIGLIATUTTO, "Exception GoogleGameManager loadStatisticheSnapshot addOnSuccessListener");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(byte[] bArr) {
                    loadBytes(bArr);
                }
            });
        }catch (Exception e){
            Log.e(ASSOPIGLIATUTTO, "Exception GoogleGameManager loadStatisticheSnapshot");
            e.printStackTrace();
        }
    }

    /**
     * Retry counter for adding player info: calls 1 to 9 ask the application to retry with the
     * same randomMatchBool; the 10th resets the counter to 0 and reports the abort to the activity
     * only if it is running.
     */
    public final void abortAddInfoPlayer(boolean randomMatchBool) {
        try {
            DebugLog.log("GoogleGameManager abortAddInfoPlayer randomMatchBool: " + randomMatchBool);
            // Nothing is counted once the game is being removed.
            if (removeGameBoolean) {
                return;
            }
            counterAddInfo++;
            if (counterAddInfo == 10) {
                counterAddInfo = 0;
                if(getActivity2() != null && getActivity2().isRunning()){
                    getActivity2().onAddInfoPlayerAborted();
                }
            } else {
                if(getActivity2() != null && getActivity2().getApplication() != null) {
                    ((CustomApplication) getActivity2().getApplication()).retryAddInfoPlayer(randomMatchBool);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: cancelGame runs first, gameStartBoolean is read after it so any change it
     * makes decides whether the matchmaker entry is touched, and deleteMeInInfo always runs last
     * with the same flag.
     */
    public void deleteMe(boolean richiestaEsplicitaDiabbandonoPartita) {
        try {
            DebugLog.log("GoogleGameManager deleteMe 1 removeGameBoolean: " + removeGameBoolean);
            DebugLog.log("GoogleGameManager deleteMe 1 gameStartBoolean: " + gameStartBoolean);
            DebugLog.log("GoogleGameManager deleteMe 1 richiestaEsplicitaDiabbandonoPartita" + richiestaEsplicitaDiabbandonoPartita);
            if (removeGameBoolean) {
                return;
            }
            cancelGame(richiestaEsplicitaDiabbandonoPartita);
            DebugLog.log("GoogleGameManager deleteMe 2 gameStartBoolean: " + gameStartBoolean);

            if (!gameStartBoolean) {
                deleteMMatchMaker();
            }
            deleteMeInInfo(richiestaEsplicitaDiabbandonoPartita);
        } catch (Exception e) {
            Log.e(ASSOPIGLIATUTTO, "Exception GoogleGameManager deleteMe");
            e.printStackTrace();
        }
    }

    public synchronized void onGameEvent(boolean gameReady, GameAction gameAction) {
    }

    /**
     * Like abortAddInfoPlayer but without the removeGameBoolean guard: calls 1 to 9 trigger
     * CustomApplication.retryReadyToPlay(), the 10th resets the counter and stops silently, so the
     * next call starts counting from 1 again.
     */
    public final void abortReadyToPlay() {
        try {
            DebugLog.log("GoogleGameManager abortReadyToPlay removeGameBoolean: " + removeGameBoolean);
            DebugLog.log("GoogleGameManager abortReadyToPlay counterAbortAddReadyToPlay: " + counterAbortAddReadyToPlay);
            counterAbortAddReadyToPlay++;
            if (counterAbortAddReadyToPlay == 10) {
                counterAbortAddReadyToPlay = 0;
                return;
            }
            CustomApplication.retryReadyToPlay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the local player from the game's info value, either directly through a shortcut when
     * too few players remain or through a transaction on the info child, with a retry when that
     * fails.
     */
    public void deleteMeInInfo(final boolean richiestaEsplicitaDiabbandonoPartita) {
        try {
            DebugLog.log("GoogleGameManager deleteMeInInfo idGameMultiplayerString: " + idGameMultiplayerString);
            // No game id means nothing to remove, so only the flags are reset.
            if(idGameMultiplayerString.equals("")){
                gameStartBoolean = false;
                idGameMultiplayerString = "";
                logDeleteState("deleteMeInInfo");
                return;
            }

            // Shortcut for a started match with fewer than 2 players in game: t() is called on the
            // game node, state is reset and no transaction runs.
            if (removeGameBoolean && gameStartBoolean && giocatoriIngioco < 2) {
                if (gamesReference != null && !idGameMultiplayerString.equals("") && gamesReference.p(idGameMultiplayerString) != null) {
                    gamesReference.p(idGameMultiplayerString).t();
                }
                abortCounter = 0;
                gameStartBoolean = false;
                idGameMultiplayerString = "";
                logDeleteState("deleteMeInInfo onComplete 1");
                return;
            } else if (removeGameBoolean && gameStartBoolean == false && participants != null && participants.length > 0) {
                int i = 0;
                for (int index = 0; index < participants.length; index++) {
                    if (participants[index] != null) {
                        i++;
                    }
                }
                if (i < 2) {
                    if (gamesReference != null && !idGameMultiplayerString.equals("") && gamesReference.p(idGameMultiplayerString) != null) {
                        gamesReference.p(idGameMultiplayerString).t();
                    }
                    abortCounter = 0;
                    gameStartBoolean = false;
                    idGameMultiplayerString = "";
                    logDeleteState("deleteMeInInfo onComplete 1");
                    return;
                }
            }
            DebugLog.log("GoogleGameManager deleteMeInInfo mGamesReference != null: " + (gamesReference != null ? true : false));
            // The body passes the current info string to abbandonaPartitaInOnline with the local
            // display name and the abandon flag and works from its result.
            gamesReference.p(idGameMultiplayerString).p("info").u(new VB.b() {
                @Override
                public VB.c a(yo mutableData) {
                    try {
                        if(getMainActivity(GoogleGameManager.this) != null && getMainActivity(GoogleGameManager.this).getApplication() != null) {
                            ((CustomApplication) getMainActivity(GoogleGameManager.this).getApplication()).onDeleteMeInInfo();
                        }
                        DebugLog.log("GoogleGameManager deleteMeInInfo INFO_MULTIPLAYER_DB doTransaction: " + mutableData);
                        if (mutableData == null || mutableData.c(String.class) == null) {
                            return VB.a();
                        }
                        String rimuoviMe = abbandonaPartitaInOnline(GoogleGameManager.this, (String) mutableData.c(String.class), getDisplayName(), richiestaEsplicitaDiabbandonoPartita);
                        // A null or empty result calls t() on the game node, clears the id and
                        // turns rematch off, and the value read is returned unchanged through
                        // VB.b.
                        if (rimuoviMe == null || rimuoviMe.equals("")) {
                            DebugLog.log("GoogleGameManager deleteMeInInfo INFO_MULTIPLAYER_DB idGameMultiplayerString removeValue: " + getGameId(GoogleGameManager.this));
                            getApt0Games(GoogleGameManager.this).p(getGameId(GoogleGameManager.this)).t();
                            setGameId(GoogleGameManager.this, "");
                            setRematch(GoogleGameManager.this, false);
                        } else {
                            // Otherwise the new info string replaces the stored one.
                            mutableData.d(rimuoviMe);
                        }
                        return VB.b(mutableData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return VB.a();
                }

                @Override
                public void b(t9 databaseError, boolean commited, p9 dataSnapshot) {
                    try {
                        DebugLog.log("GoogleGameManager deleteMeInInfo INFO_MULTIPLAYER_DB onComplete committed: " + commited);
                        // A commit resets the abort counter, rematch and game id.
                        if (commited) {
                            setAbortCounter(GoogleGameManager.this, 0);
                            setRematch(GoogleGameManager.this, false);
                            setGameId(GoogleGameManager.this, "");
                            logDeleteState("deleteMeInInfo onComplete 1");
                        } else {
                            // A failed transaction still counts as finished when isPaused is true,
                            // the snapshot's e() is null and more than 3 turns were taken; e.g. 4
                            // turns while paused clears state, while 3 turns goes to retryDeletion
                            // with -1 and 1.
                            if (isPaused(GoogleGameManager.this) && dataSnapshot != null && dataSnapshot.e() == null && getTurnsTaken(GoogleGameManager.this) > 3) {
                                setAbortCounter(GoogleGameManager.this, 0);
                                setRematch(GoogleGameManager.this, false);
                                setGameId(GoogleGameManager.this, "");

                                logDeleteState("deleteMeInInfo onComplete 2");
                            } else {
                                retryDeletion(GoogleGameManager.this, getGameId(GoogleGameManager.this), -1, 1);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            Log.e(ASSOPIGLIATUTTO, "Exception GoogleGameManager deleteMeInInfo");
            e.printStackTrace();
        }
    }
}
