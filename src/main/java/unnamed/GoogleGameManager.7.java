/*
 * Coordinates a card game's online layer. It handles Google sign-in and Firebase authentication,
 * saves byte arrays to named Play Games snapshots, lists recently online users and pairs players
 * through a shared matchmaker string. Sign-in flows from onConnected2 into
 * firebaseAuthWithPlayGames and the statistics and sfidanti loads. Matchmaking runs either through
 * findMatchOnline, which claims or creates a game in a single step on a shared string, or through
 * findFriendMatch, which parks a requested key and table in chatText and activeTableIndex until
 * findFriendMatchOnline2 consumes them; both paths end in listenToGameInfo. Failed remote steps
 * are retried by the abort methods, each counting attempts in its own field and restarting a
 * CustomApplication timer until the tenth attempt resets the count and stops retrying. These
 * methods share the public fields below, which asynchronous callbacks read and write directly.
 */
package unnamed;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;

import it.dt.assopigliatutto.ui.CustomApplication;
import it.dt.assopigliatutto.ui.SettingsActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GoogleGameManager {
    // Firebase vars
    public v9 globalSettings;
    /**
     * Built in findFriendMatchOnline2 from aptMatchMaker and the pending chatText key;
     * syncGameClock reads its "time" child, so it must be set before syncGameClock runs.
     */
    public v9 matchGameReference;
    /**
     * listenForInvites attaches its handler only while this is non-null.
     */
    public v9 messageRef;

    public zD gameListener;
    public zD gameInfoListener;
    public zD invitedPlayerRef;
    public zD tableAvailableNRListener;
    public zD invitedListener;
    public zD sbarazzinoNRListener;
    public zD player2Listener;
    public zD player2BisListener;

    public Uri avatarUri;

    public oh signInClient = null;
    /**
     * Replaced on every non-null account passed to onConnected2; a null account leaves the
     * previous value in place.
     */
    public GoogleSignInAccount signInAccount = null;

    public String lastMessage = null;
    public String inviteIdBuffer = null;

    public byte[] snapshotBytes = null;
    public int gameCounter = 0;

    public byte activePlayers = 2;
    public String currentPlayerId = "";
    public String displayName2 = "";
    public Participant[] participants = new Participant[4];
    public Participant localParticipant = null;

    // match settings
    public List invitedPlayersList = new ArrayList<>();
    /**
     * Copied from activeTableIndex in findFriendMatchOnline2 just before activeTableIndex is reset
     * to -1, so it keeps the table of the request that was actually started.
     */
    public int variantModeMultiplayerGame = 0;
    public boolean friendMatchRequested = false;
    public boolean cancelledDirectly = false;
    public final int maxPlayers;

    public FirebaseUser firebaseUser;
    public v9 aptSbarazzinoMatchmaker;
    public v9 aptNrmMatchmaker;
    public v9 apt0Games;
    public v9 aptMatchMaker;
    /**
     * queryUserOnlineInvited orders this by its "time" child and keeps entries from the last hour.
     */
    public v9 onlineUsers;

    // aborts
    public boolean authFirebase;
    /**
     * While true, abortCloseRoomForTimeout, abortFindMatchOnline and abortMessageReceiver return
     * without counting or rescheduling, and listenForInvites attaches nothing.
     */
    public boolean removeGameBoolean;
    /**
     * Each counter below tracks the retries of one operation; the matching abort method resets it
     * to 0 on the tenth call instead of restarting its timer.
     */
    public int counterAbortTransaction;
    public int counterAbortDeleteMatchMaker;
    public int abortCounter;
    public int counterAbortDeleteParticipant;
    public int counterAbortInvite;
    public int counterAddInfo;
    public int counterAbortMessageListener;
    public int abortSendCounter;
    public int counterAbortCloseRoomForTimeout;
    public int counterAbortDeclineInvitePlayer;
    public int counterAbortAll;
    public int counterAbortRetry;

    /**
     * An empty string means no game is in progress for findFriendMatch; it must be non-null there
     * because findFriendMatch calls equals on it directly.
     */
    public String idGameMultiplayerString;
    public boolean gameStartBoolean;
    /**
     * firebaseMessagingSubscribeToTopic subscribes only while this is false.
     */
    public boolean connectedFlag;
    public boolean endGameBoolean;
    public boolean isRoleAssigned;
    /**
     * Holds the matchmaker key of a pending friend request; an empty string means nothing is
     * pending, and it must be non-null when findFriendMatchOnline2 runs because equals is called
     * on it.
     */
    public String chatText;
    /**
     * Table index of the pending friend request, with -1 meaning none; findFriendMatchOnline2
     * resets it to -1 once the request is consumed.
     */
    public int activeTableIndex;

    public String heldMessage;

    public List displayNamePlayersInvited;

    public abstract class GameCallback {}

    /**
     * Retries closing the room after a timeout. Each call counts one attempt and restarts the
     * close-room timer, up to nine reschedules; the tenth call resets the count and gives up
     * without notifying the user.
     */
    public final void abortCloseRoomForTimeout(){
        try {
            DebugLog.log("GoogleGameManager abortCloseRoomForTimeout counterAbortCloseRoomForTimeout: "+counterAbortCloseRoomForTimeout);
            DebugLog.log("GoogleGameManager abortCloseRoomForTimeout removeGameBoolean: "+removeGameBoolean);
            // A game being removed stops the retry loop here, before the counter changes, so the
            // count is kept as it was for any later use.
            if (removeGameBoolean){
                return;
            }
            counterAbortCloseRoomForTimeout += 1;
            // For example, with the counter at 9 this call makes it 10, resets it to 0 and
            // schedules nothing, so no further attempt follows unless another caller starts one.
            if (counterAbortCloseRoomForTimeout == 10) {
                counterAbortCloseRoomForTimeout = 0;
            } else {
                // With no activity or application the counter still rises but no timer is started,
                // so this attempt ends the chain early.
                if (getActivity()!=null && getActivity().getApplication()!=null) {
                    final CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
                    customApplication.startAbortCloseRoomForTimeoutTimer();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes array into the Play Games snapshot named "sfidanti", passing true to open, and
     * commits it with metadata built from string. The work finishes later in the completion
     * listener, after this method has returned. Java captures the array by reference, so a caller
     * that changes its contents before that listener runs changes what gets written.
     */
    public void saveSfidantiGame(byte[] array, String string) {
        try {
            // With no activity or no last signed-in account, the method returns silently and
            // nothing is saved or reported.
            if (getActivity() == null) {
                return;
            }
            if (GoogleSignIn.getLastSignedInAccount(getActivity()) == null) {
                return;
            }
            Yx snapshotsClient = Dg.c(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()));
            if (snapshotsClient == null) {
                return;
            }
            DebugLog.log("GoogleGameManager executeSfidantiGameSaving byteArray: "+array);
            DebugLog.log("GoogleGameManager executeSfidantiGameSaving String: "+new String(array));
            snapshotsClient.open("sfidanti", true)
                    .addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            try {
                                // A null task or result skips the write without an error. Any
                                // exception from getResult, such as a failed open, is caught below
                                // and only logged.
                                if (task != null && task.getResult() != null) {
                                    Snapshot snapshot = (Snapshot) ((Yx.a) task.getResult()).a();
                                    // A null snapshot ends the callback before any bytes are
                                    // written, so commitAndClose is never reached.
                                    if (snapshot == null) {
                                        return;
                                    }
                                    DebugLog.log("GoogleGameManager executeSfidantiGameSaving snapshot != null: "+(snapshot != null));
                                    snapshot.getSnapshotContents().writeBytes(array);
                                    DebugLog.log("GoogleGameManager executeSfidantiGameSaving snapshot writeBytes");
                                    // The metadata passed to commitAndClose is built only from
                                    // string through the Wx.a chain; the snapshot contents come
                                    // solely from array.
                                    Wx metadataChange = new Wx.a()
                                            .c(string)
                                            .a();
                                    DebugLog.log("GoogleGameManager executeSfidantiGameSaving snapshot metadataChange");
                                    snapshotsClient.commitAndClose(snapshot, metadataChange);
                                    DebugLog.log("GoogleGameManager executeSfidantiGameSaving snapshot commitAndClose");
                                }
                            } catch (Exception e) {
                                Log.e("AssoPigliaTutto", "Exception GoogleGameManager executeSfidantiGameSaving onComplete");
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager executeSfidantiGameSaving");
            e.printStackTrace();
        }
    }


    /**
     * Runs after a successful sign-in. It stores the account, starts Firebase authentication,
     * loads statistics and sfidanti data when they are not already loading or loaded, and then
     * asks for the current player. The player callbacks fire only when that last request succeeds.
     */
    public final void onConnected2(GoogleSignInAccount googleSignInAccount) {
        // A null account returns at once, leaving signInAccount and every later step untouched.
        if (googleSignInAccount == null){
            return;
        }
        try {
            DebugLog.log("GoogleGameManager onConnected(): connected to Google APIs mSignedInAccount != googleSignInAccount : "+(signInAccount != googleSignInAccount));
            signInAccount = googleSignInAccount;
            // Firebase sign-in is started first but finishes asynchronously, so the loads and the
            // player request below can run before firebaseUser is set.
            firebaseAuthWithPlayGames(googleSignInAccount);
            // Each load sits in its own try block, so a failure in one still lets the other load
            // and the player request run.
            try {
                if (!StatisticsManager.getInstance().isLoading()){
                    loadStatistiche();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (!GameSessionStore.getInstance().isLoaded()){
                    loadSfidanti();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // setInfoUser and the two notifications run only on success, in that order; a failure
            // goes to the listener from newFailureListener with the player-id message.
            Dg.b(getActivity(), googleSignInAccount).getCurrentPlayer()
                    .addOnSuccessListener(new OnSuccessListener<Player>() {
                        @Override
                        public void onSuccess(Player player) {
                            GoogleGameManager.this.setInfoUser("onConnected");
                            GoogleGameManager.onCurrentPlayerLoaded(GoogleGameManager.this);
                            GoogleGameManager.onCurrentPlayerReady(GoogleGameManager.this);
                            DebugLog.log("GoogleGameManager onConnected displayName " + player.getDisplayName());
                        }
                    })
                    .addOnFailureListener(newFailureListener("There was a problem getting the player id!"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * Retries declining an invitation. Unlike the other abort methods, it does not stop when
     * removeGameBoolean is set, only logs it. It restarts the timer through the static
     * CustomApplication method, which needs no activity, and on the tenth call it resets the
     * counter and shows the error dialog, but only when the activity is present and alive.
     */
    public final void abortDeclineInvitePlayer(){
        try {
            DebugLog.log("GoogleGameManager abortDeclineInvitePlayer removeGameBoolean: "+removeGameBoolean);
            DebugLog.log("GoogleGameManager abortDeclineInvitePlayer counterAbortDeclineInvitePlayer: "+counterAbortDeclineInvitePlayer);
            counterAbortDeclineInvitePlayer += 1;
            if (counterAbortDeclineInvitePlayer == 10) {
                counterAbortDeclineInvitePlayer = 0;
                if (getActivity()!=null && getActivity().isAlive()) {
                    getActivity().showErrorDialog();
                }
            } else {
                CustomApplication.startDeclineInvitePlayersTimer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * Same flow as saveSfidantiGame, but for the snapshot named "statistics". It returns silently
     * without an activity or signed-in account and writes asynchronously after this method
     * returns.
     */
    public void saveStatisticsGame(byte[] array, String string) {
        try {
            if (getActivity() == null) {
                return;
            }
            if (GoogleSignIn.getLastSignedInAccount(getActivity()) == null) {
                return;
            }
            Yx snapshotsClient = Dg.c(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()));
            if (snapshotsClient == null) {
                return;
            }
            DebugLog.log("GoogleGameManager executeStastisticheGameSaving byteArray: "+array);
            DebugLog.log("GoogleGameManager executeStastisticheGameSaving String: "+new String(array));
            snapshotsClient.open("statistics", true)
                    .addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            try {
                                if (task != null && task.getResult() != null) {
                                    Snapshot snapshot = (Snapshot) ((Yx.a) task.getResult()).a();
                                    DebugLog.log("GoogleGameManager executeStastisticheGameSaving snapshot != null: "+(snapshot != null));
                                    // A null snapshot skips the write and commit, so nothing is
                                    // stored for that call and no error is raised.
                                    if (snapshot != null) {
                                        snapshot.getSnapshotContents().writeBytes(array);
                                        DebugLog.log("GoogleGameManager executeStastisticheGameSaving snapshot writeBytes");
                                        Wx metadataChange = new Wx.a()
                                                .c(string)
                                                .a();
                                        DebugLog.log("GoogleGameManager executeStastisticheGameSaving snapshot metadataChange");
                                        snapshotsClient.commitAndClose(snapshot, metadataChange);
                                        DebugLog.log("GoogleGameManager executeStastisticheGameSaving snapshot commitAndClose onComplete");
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("AssoPigliaTutto", "Exception GoogleGameManager executeStastisticheGameSaving onComplete");
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager executeStastisticheGameSaving");
            e.printStackTrace();
        }
    }

    /**
     * Only logs the disconnect; no state is cleared, so signInAccount and firebaseUser keep their
     * values.
     */
    public void onDisconnected2() {
        DebugLog.log("GoogleGameManager onDisconnected()");
        Log.d("Scala40", "GoogleGameManager onDisconnected()");
    }



    /**
     * Retries deleting the matchmaker entry, restarting its timer up to nine times. It has no
     * removeGameBoolean check, and on the tenth call it resets the counter and gives up silently.
     */
    public final void abortDeleteMatchMaker(){
        try {
            DebugLog.log("GoogleGameManager abortDeleteMMatchMaker "+counterAbortDeleteMatchMaker);
            counterAbortDeleteMatchMaker += 1;
            if (counterAbortDeleteMatchMaker == 10){
                counterAbortDeleteMatchMaker = 0;
            } else {
                if (getActivity()!=null && getActivity().getApplication()!=null) {
                    final CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
                    customApplication.startDeleteMMatchMakerTimer();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Starts a friend match from the request parked in chatText and activeTableIndex by
     * findFriendMatch. For example, key "k1" with table 2 sets variantModeMultiplayerGame to 2,
     * points matchGameReference at aptMatchMaker.p("k1"), records "k1" as the game id, clears the
     * pending pair and starts listening with listenToGameInfo(false). sorgente is used only for
     * logging.
     */
    public void findFriendMatchOnline2(String sorgente){
        try {
            DebugLog.log("GoogleGameManager findFriendMatchOnline() sorgente: "+sorgente);
            DebugLog.log("GoogleGameManager findFriendMatchOnline() 1");

            // Returns with nothing changed when no request is pending. This makes repeated calls
            // harmless once a request has been consumed.
            if (activeTableIndex == -1 || chatText.equals("")){
                return;
            }
            DebugLog.log("GoogleGameManager findFriendMatchOnline() 2");

            // clearState runs before any new value is set, so the fields assigned below are not
            // wiped by it.
            clearState();
            if (getActivity()!=null) {
                getActivity().showWaitingDialog(false, false ,"");
            }

            // This must happen before activeTableIndex is reset to -1 below, or the variant would
            // be lost.
            variantModeMultiplayerGame = activeTableIndex;

            authFirebase = false;
            DebugLog.log("GoogleGameManager findFriendMatchOnline matchmaker: " + chatText);
            DebugLog.log("GoogleGameManager findFriendMatchOnline nextVariantGame: " + activeTableIndex);
            // The reference and game id are taken from chatText before it is emptied two lines
            // later; reversing that order would build them from an empty key.
            matchGameReference = aptMatchMaker.p(chatText);
            idGameMultiplayerString = chatText;
            activeTableIndex = -1;
            chatText = "";
            DebugLog.log("GoogleGameManager findFriendMatchOnline matchGameReference != null: "+(matchGameReference != null));
            // The argument is false here, while findMatchOnline passes true after committing,
            // which marks which path started the game listener.
            listenToGameInfo(false);
            DebugLog.log("GoogleGameManager findFriendMatchOnline variantModeMultiplayerGame: "+variantModeMultiplayerGame);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onConnectionSuspended() {}

    /**
     * Retries removing this player from the game info through the delete-me timer, forwarding
     * next. On the tenth failure, instead of stopping, it clears gameStartBoolean and the game id
     * and calls findFriendMatchOnline2. Any friend request parked by findFriendMatch then starts
     * even though the old game was not cleaned up.
     */
    public final void abortDeleteMeInInfo(boolean next){
        try {
            DebugLog.log("GoogleGameManager abortDeleteMeInInfo "+abortCounter);
            abortCounter += 1;
            if (abortCounter == 10){
                abortCounter = 0;
                // These two resets match the test in findFriendMatch, so after giving up a later
                // friend request starts directly instead of going to checkAbortRequest.
                gameStartBoolean = false;
                idGameMultiplayerString = "";
                findFriendMatchOnline2("abortDeleteMeInInfo");
            } else {
                DebugLog.log("GoogleGameManager abortDeleteMeInInfo getActivity() != null? " + (getActivity() != null));
                if (getActivity()!=null && getActivity().getApplication()!=null) {
                    final CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
                    customApplication.startDeleteMeInInfoTimer(next);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Records the requested key and table first, then starts the match at once when no game id is
     * set and no game has started. Otherwise it calls checkAbortRequest with the current id and
     * the values 2 and 3, and the request stays parked in chatText and activeTableIndex for a
     * later findFriendMatchOnline2 call, for example from abortDeleteMeInInfo.
     */
    public void findFriendMatch(String statoStr, int indexPosition){
        try {
            DebugLog.log("GoogleGameManager findFriendMatchOnline idGameMultiplayerString: " + idGameMultiplayerString);
            DebugLog.log("GoogleGameManager findFriendMatchOnline gameStartBoolean: " + gameStartBoolean);
            DebugLog.log("GoogleGameManager findFriendMatchOnline matchmaker: " + statoStr);
            DebugLog.log("GoogleGameManager findFriendMatchOnline variantGame: " + indexPosition);

            chatText = statoStr;
            activeTableIndex = indexPosition;
            if (idGameMultiplayerString.equals("") && !gameStartBoolean) {
                findFriendMatchOnline2("findFriendMatchOnline a due parametri");
            } else {
                checkAbortRequest(idGameMultiplayerString, 2, 3);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }




    /**
     * Builds the list of recently online users to offer for invitation, leaving out those already
     * chosen in utentiSelezionatiList. The result goes to the current activity through
     * setOnlineUsers, or null is passed there on error. After delivering either outcome, the
     * handler passes itself to query.h.
     */
    public void queryUserOnlineInvited(final List utentiSelezionatiList){
        try {
            DebugLog.log("GoogleGameManager queryUserOnlineInvited utentiSelezionatiList: "+utentiSelezionatiList);

            // users online in the last hour, most recent two
            final yt query = onlineUsers
                    .g("time")
                    .j(System.currentTimeMillis() - 3600000L)
                    .f(2);
            query.c(new zD() {
                @Override
                public void b(p9 dataSnapshot) {
                        // For example, if the query yields keys "u1" and "u2" and the selected
                        // list already holds "u2", setOnlineUsers receives a list holding only
                        // "u1".
                        final List numbersList = new ArrayList<>();
                        for (p9 postSnapshot: (Iterable<p9>) dataSnapshot.b()) {
                            DebugLog.log("GoogleGameManager queryUserOnlineInvited key: "+postSnapshot.c());
                            // A null selection list excludes nobody, so every returned key is
                            // offered.
                            if (utentiSelezionatiList != null&& utentiSelezionatiList.contains(postSnapshot.c())){
                                continue;
                            }
                            numbersList.add(postSnapshot.c());
                        }
                        CustomApplication.getCurrentActivity().setOnlineUsers(numbersList);
                        query.h(this);

                }

                @Override
                public void a(t9 databaseError) {
                    DebugLog.log("GoogleGameManager queryUserOnlineInvited onCancelled: "+databaseError.h());
                    // null here differs from an empty list, which means the query succeeded but
                    // found no one to offer.
                    CustomApplication.getCurrentActivity().setOnlineUsers(null);
                    query.h(this);
                }
            });

        } catch (Exception e){
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager queryUserOnlineInvited");
            e.printStackTrace();
        }
    }



    /**
     * Retries deleting the participant at indexTable from the game info, passing the same index to
     * each restarted timer. The tenth call resets the counter and gives up silently, and there is
     * no removeGameBoolean check.
     */
    public final void abortDeleteParticipantInInfo(int indexTable){
        try {
            DebugLog.log("GoogleGameManager abortDeleteParticipantInInfo "+counterAbortDeleteParticipant);
            counterAbortDeleteParticipant += 1;
            if (counterAbortDeleteParticipant == 10){
                counterAbortDeleteParticipant = 0;
            } else {
                if (getActivity()!=null && getActivity().getApplication()!=null) {
                    final CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
                    customApplication.startDeleteParticipantInInfoTimer(indexTable);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Claims a seat through the shared matchmaker string, formatted as count, game id and display
     * name joined by "_assopigliatutto_". A value of "none" means no open game, so this client
     * creates one and writes count 1. Otherwise it joins the listed game and raises the count,
     * writing "none" once the table is full so that the next searcher starts a fresh game. A
     * commit starts listenToGameInfo(true); anything else goes to onFindMatchFailed.
     */
    public void findMatchOnline() {
        try {
            globalSettings = getStateRef();

            globalSettings.u(new VB.b() {
                @Override
                public VB.c a(yo mutableData) {
                    try {
                        // Stops the retry timer started by abortFindMatchOnline, so a callback
                        // that is already running does not trigger another attempt.
                        if (GoogleGameManager.getMainActivity(GoogleGameManager.this) != null && GoogleGameManager.getMainActivity(GoogleGameManager.this).getApplication()!=null) {
                            ((CustomApplication) GoogleGameManager.getMainActivity(GoogleGameManager.this).getApplication()).stopMatchMakerRunTransactionTimer();
                        }
                        // Each view stored from an earlier search is passed to h on the matching
                        // child of the previous game settings, and only when both exist, before
                        // the references are cleared below.
                        if (GoogleGameManager.getPlayerThreeView(GoogleGameManager.this) != null && GoogleGameManager.getGameSettings(GoogleGameManager.this) != null) {
                            GoogleGameManager.getGameSettings(GoogleGameManager.this).h(GoogleGameManager.getPlayerThreeView(GoogleGameManager.this));
                        }
                        if (GoogleGameManager.getPlayerOneView(GoogleGameManager.this) != null && GoogleGameManager.getGameSettings(GoogleGameManager.this) != null && GoogleGameManager.getGameSettings(GoogleGameManager.this).p("info") != null) {
                            GoogleGameManager.getGameSettings(GoogleGameManager.this).p("info").h(GoogleGameManager.getPlayerOneView(GoogleGameManager.this));
                        }
                        if (GoogleGameManager.getPlayerFiveView(GoogleGameManager.this) != null && GoogleGameManager.getGameSettings(GoogleGameManager.this) != null && GoogleGameManager.getGameSettings(GoogleGameManager.this).p("readyToPlay") != null) {
                            GoogleGameManager.getGameSettings(GoogleGameManager.this).p("readyToPlay").h(GoogleGameManager.getPlayerFiveView(GoogleGameManager.this));
                        }
                        if (GoogleGameManager.getPlayerFourView(GoogleGameManager.this) != null && GoogleGameManager.getGameSettings(GoogleGameManager.this) != null && GoogleGameManager.getGameSettings(GoogleGameManager.this).p("invitedPlayers") != null) {
                            GoogleGameManager.getGameSettings(GoogleGameManager.this).p("invitedPlayers").h(GoogleGameManager.getPlayerFourView(GoogleGameManager.this));
                        }
                        if (GoogleGameManager.getPlayerTwoView(GoogleGameManager.this) != null && GoogleGameManager.getGameSettings(GoogleGameManager.this) != null && GoogleGameManager.getGameSettings(GoogleGameManager.this).p("message") != null) {
                            GoogleGameManager.getGameSettings(GoogleGameManager.this).p("message").h(GoogleGameManager.getPlayerTwoView(GoogleGameManager.this));
                        }
                        // A stored count of 1 means this client created the previous game, and
                        // only in that case is t() called on its settings.
                        if (GoogleGameManager.getTimeLeft(GoogleGameManager.this) == 1 && GoogleGameManager.getGameSettings(GoogleGameManager.this) != null) {
                            GoogleGameManager.getGameSettings(GoogleGameManager.this).t();
                        }
                        // Clearing the previous game's id, count, settings and views here means
                        // every branch below starts from empty state, including the early returns
                        // that abort.
                        GoogleGameManager.setIdGameMultiplayer(GoogleGameManager.this, "");
                        GoogleGameManager.setTimeLeft(GoogleGameManager.this, 0);
                        GoogleGameManager.setGameSettings(GoogleGameManager.this, null);
                        GoogleGameManager.setPlayerTwoView(GoogleGameManager.this, null);
                        GoogleGameManager.setPlayerThreeView(GoogleGameManager.this, null);
                        GoogleGameManager.setPlayerFiveView(GoogleGameManager.this, null);
                        GoogleGameManager.setPlayerFourView(GoogleGameManager.this, null);
                        GoogleGameManager.setPlayerOneView(GoogleGameManager.this, null);
                        DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction *********************************************************************");
                        DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction mutableData: "+mutableData);
                        DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction idGameMultiplayerString: "+GoogleGameManager.getGameMessage(GoogleGameManager.this));
                        // A missing or non-string matchmaker value returns VB.a() instead of the
                        // success result, and nothing is claimed.
                        if (mutableData == null || mutableData.c(String.class) == null) {
                            return VB.a();
                        }
                        DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction mutableData.getValue(String.class): "+(String) mutableData.c(String.class));
                        // For example, with variant 1 and display name "P1", this creates settings
                        // typed "Asso con Napola e Rebello" with id G, and writes
                        // "1_assopigliatutto_G_assopigliatutto_P1". Any variant other than 0, 1 or
                        // 2 gets the last label.
                        if (((String) mutableData.c(String.class)).equals("none")) {
                            GoogleGameManager.setTimeLeft(GoogleGameManager.this, 1);
                            GoogleGameManager.setGameSettings(GoogleGameManager.this, GoogleGameManager.getApt0Games(GoogleGameManager.this).s());
                            // The creator's current clock is stored as "time"; syncGameClock later
                            // reads a "time" child as the shared Random seed.
                            GoogleGameManager.getGameSettings(GoogleGameManager.this).p("time").w(System.currentTimeMillis());
                            GoogleGameManager.getGameSettings(GoogleGameManager.this).p("typeMatch").w(GoogleGameManager.this.getGameVariant() == 0 ? "Assopigliatutto" : GoogleGameManager.this.getGameVariant() == 1 ? "Asso con Napola e Rebello" : GoogleGameManager.this.getGameVariant() == 2 ? "Sbarazzino" : "Sbarazzino con Napola e Rebello");
                            GoogleGameManager.getGameSettings(GoogleGameManager.this).p("info").w("none");
                            GoogleGameManager.getGameSettings(GoogleGameManager.this).p("readyToPlay").w(0);
                            GoogleGameManager.getGameSettings(GoogleGameManager.this).p("message").w("none");
                            GoogleGameManager.setIdGameMultiplayer(GoogleGameManager.this, GoogleGameManager.getGameSettings(GoogleGameManager.this).q());
                            mutableData.d(GoogleGameManager.getTimeLeft(GoogleGameManager.this) + "_assopigliatutto_" + GoogleGameManager.getGameMessage(GoogleGameManager.this) + "_assopigliatutto_" + GoogleGameManager.this.getDisplayName());
                            DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction idGameMultiplayerString: "+GoogleGameManager.getGameMessage(GoogleGameManager.this));
                        } else {
                            String matchMakerString = (String) mutableData.c(String.class);
                            String[] matchMakerSpli = matchMakerString.split("_assopigliatutto_");
                            DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction matchMakerSpli.length: "+matchMakerSpli.length);
                            // A value with fewer than three parts cannot name a game, so the
                            // search returns VB.a() rather than guessing.
                            if (matchMakerSpli.length < 3) {
                                return VB.a();
                            } else {
                                GoogleGameManager.setIdGameMultiplayer(GoogleGameManager.this, matchMakerSpli[1]);
                                DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction idGameMultiplayerString: "+GoogleGameManager.getGameMessage(GoogleGameManager.this));
                                try {
                                    // A non-numeric count throws here and is caught below,
                                    // returning VB.a() without writing anything.
                                    GoogleGameManager.setTimeLeft(GoogleGameManager.this, Integer.parseInt(matchMakerSpli[0]));
                                    DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction counter: "+GoogleGameManager.getTimeLeft(GoogleGameManager.this));
                                    GoogleGameManager.setTimeLeft(GoogleGameManager.this, GoogleGameManager.getTimeLeft(GoogleGameManager.this)+1);
                                    // Example with getPlayerCount() of 4:
                                    // "2_assopigliatutto_G_assopigliatutto_A" becomes
                                    // "3_assopigliatutto_G_assopigliatutto_B" for joiner B. With 2
                                    // players, the first joiner reaches 2 and writes "none". The
                                    // name part always holds the most recent joiner, not the
                                    // creator.
                                    mutableData.d(
                                            GoogleGameManager.getTimeLeft(GoogleGameManager.this) != GoogleGameManager.this.getPlayerCount()
                                                    ? GoogleGameManager.getTimeLeft(GoogleGameManager.this) + "_assopigliatutto_" + GoogleGameManager.getGameMessage(GoogleGameManager.this) + "_assopigliatutto_" + GoogleGameManager.this.getDisplayName()
                                                    : "none");
                                } catch (Exception ex) {
                                    return VB.a();
                                }
                            }
                        }

                        // Set value and report transaction success
                        return VB.b(mutableData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return VB.a();
                }

                @Override
                public void b(t9 databaseError, boolean committed, p9 dataSnapshot) {
                    try {
                        DebugLog.log("GoogleGameManager findMatchOnline onComplete commit: "+committed);
                        DebugLog.log("GoogleGameManager findMatchOnline onComplete dataSnapshot: "+dataSnapshot);
                        // setWaitingPlayers(0) runs before listenToGameInfo(true), so the listener
                        // starts with a zero waiting count.
                        if (committed) {
                            GoogleGameManager.setWaitingPlayers(GoogleGameManager.this, 0);
                            GoogleGameManager.this.listenToGameInfo(true);
                        } else {
                            // Transaction not committed
                            GoogleGameManager.onFindMatchFailed(GoogleGameManager.this, "findMatchOnline");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the "time" value of matchGameReference and uses it to seed the shared Random. Every
     * client reading the same stored time gets the same java.util.Random sequence, so shuffles and
     * draws match on all devices. matchGameReference must be set first; otherwise the call throws
     * and the exception is caught and only logged.
     */
    public void syncGameClock() {
        try {
            if (getActivity() != null && getActivity().getApplication()!=null) {
                final CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
                // Stops the read-time retry timer first, so this attempt is not duplicated while
                // the read is pending.
                customApplication.stopReadTimeRoomTimer();
            }
            matchGameReference.p("time").b(new zD() {
                @Override
                public void a(t9 databaseError) {
                    GoogleGameManager.onReadTimeFailed(GoogleGameManager.this);
                }

                @Override
                public void b(p9 dataSnapshot) {
                    try {
                        // A missing or non-Long time is treated like a read error, so both cases
                        // follow the same failure path.
                        if (dataSnapshot == null || dataSnapshot.f(Long.class) == null) {
                            GoogleGameManager.onReadTimeFailed(GoogleGameManager.this);
                        } else {
                            // Points are reset to 0 before the new Random is stored and the
                            // waiting room is handled, so the new game does not start with the old
                            // total.
                            GoogleGameManager.setPointsTotal(GoogleGameManager.this, 0);
                            GoogleGameManager.setRandom(GoogleGameManager.this, new Random(((Long) dataSnapshot.f(Long.class)).longValue()));
                            if (GoogleGameManager.getRandom(GoogleGameManager.this) != null) {
                                GoogleGameManager.this.handleWaitingRoom(false, true);
                            } else {
                                GoogleGameManager.this.deleteMe(true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }




    /**
     * Retries the matchmaker search through the run-transaction timer. It stops early while a game
     * is being removed. On the tenth call it resets the counter and shows the error dialog when an
     * activity exists, without the isAlive check used in abortDeclineInvitePlayer. sorgente is
     * only part of the call signature here.
     */
    public final void abortFindMatchOnline(String sorgente) {
        try {
            DebugLog.log("GoogleGameManager abortFindMatchOnline counterAbortTransaction: "+ counterAbortTransaction);
            if (removeGameBoolean) {
                return;
            }
            counterAbortTransaction += 1;
            if (counterAbortTransaction == 10) {
                counterAbortTransaction = 0;
                if (getActivity() != null) {
                    getActivity().showErrorDialog();
                }
            } else {
                if (getActivity() != null && getActivity().getApplication()!=null) {
                    final CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
                    customApplication.startMatchMakerRunTransactionTimer();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Exchanges the Google account for a Firebase sign-in using the credential built by Lr.a from
     * acct.M1(). acct must be non-null, which onConnected2 ensures for its own call. The
     * completion listener is registered with the activity, so the Tasks API stops delivering to it
     * once that activity is stopped. A failure is only logged, and firebaseUser keeps its previous
     * value.
     */
    public final void firebaseAuthWithPlayGames(GoogleSignInAccount acct) {
        try {
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            mAuth.signInWithCredential(Lr.a(acct.M1())).addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(final Task<AuthResult> task) {
                    try {
                        // An unsuccessful task does nothing here; the failure listener added below
                        // handles the logging.
                        if (task != null && task.isSuccessful()) {
                            GoogleGameManager.setFirebaseUser(GoogleGameManager.this, mAuth.getCurrentUser());
                            DebugLog.log("GoogleGameManager firebaseAuthWithPlayGames userFirebase getDisplayName: " + GoogleGameManager.getFirebaseUser(GoogleGameManager.this).getDisplayName());
                            DebugLog.log("GoogleGameManager firebaseAuthWithPlayGames userFirebase getPhotoUrl: " + GoogleGameManager.getFirebaseUser(GoogleGameManager.this).getPhotoUrl());
                            if (GoogleGameManager.getFirebaseUser(GoogleGameManager.this) != null) {
                                // The Firebase display name is used only when no player name is
                                // set yet, so a name chosen earlier is never replaced.
                                if (GoogleGameManager.getPlayerName(GoogleGameManager.this) == null || GoogleGameManager.getPlayerName(GoogleGameManager.this).equals("")) {
                                    GoogleGameManager.setPlayerName(GoogleGameManager.this, GoogleGameManager.getFirebaseUser(GoogleGameManager.this).getDisplayName());
                                    GoogleGameManager.onPlayerNameChanged(GoogleGameManager.this);
                                }
                                GoogleGameManager.onFirebaseUserReady(GoogleGameManager.this);
                                // Views are refreshed only when the logged-in flag was set, and
                                // that flag is cleared first so a later authentication does not
                                // refresh them again.
                                if (GoogleGameManager.isLoggedIn(GoogleGameManager.this)) {
                                    GoogleGameManager.setLoggedIn(GoogleGameManager.this, false);
                                    if (GoogleGameManager.getMainActivity(GoogleGameManager.this) != null) {
                                        GoogleGameManager.getMainActivity(GoogleGameManager.this).refreshGameViews();
                                    }
                                }
                            }
                            // The online-user record is updated only when sync is enabled in
                            // settings, and this happens even if the current user came back null.
                            if (SettingsActivity.isSyncEnabled()) {
                                GoogleGameManager.this.updateUserOnline("managerCredentialFirebase userFirebase");
                            }
                            DebugLog.log("GoogleGameManager firebaseAuthWithPlayGames userFirebase uid: " + GoogleGameManager.getFirebaseUser(GoogleGameManager.this).getUid());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            DebugLog.log("GoogleGameManager firebaseAuthWithPlayGames onFailure: "+e.getMessage());
                        }
                    });
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Attaches a handler to messageRef when it exists and no game is being removed. Each delivered
     * snapshot goes to handleMessageSnapshot, and a cancellation goes to
     * onMessageListenerCancelled. Calling it again attaches another handler, since nothing here
     * checks for an existing one.
     */
    public void listenForInvites(){
        if (messageRef!=null && !removeGameBoolean){
                messageRef.b(new zD() {
                    @Override
                    public void a(t9 databaseError) {
                        GoogleGameManager.onMessageListenerCancelled(GoogleGameManager.this);
                    }

                    @Override
                    public void b(p9 dataSnapshot) {
                        GoogleGameManager.handleMessageSnapshot(GoogleGameManager.this, dataSnapshot);
                    }
                });
            }

    }


    /**
     * Retries attaching the message receiver through its timer. It stops while a game is being
     * removed, and the tenth call resets the counter and gives up silently.
     */
    public final void abortMessageReceiver(){
        try {
            DebugLog.log("GoogleGameManager abortMessageReceiver counterAbortMessageListener: "+counterAbortMessageListener);
            DebugLog.log("GoogleGameManager abortMessageReceiver removeGameBoolean: "+removeGameBoolean);
            if (removeGameBoolean){
                return;
            }
            counterAbortMessageListener += 1;
            if (counterAbortMessageListener == 10) {
                counterAbortMessageListener = 0;
            } else {
                if (getActivity()!=null && getActivity().getApplication()!=null) {
                    final CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
                    customApplication.startAbortMessageReceiverListenerTimer();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Subscribes to the topic "assopigliatutto" plus the trimmed displayName2, so display name
     * "Player1" gives topic "assopigliatuttoPlayer1". Nothing happens when connectedFlag is set or
     * the name is null or blank. The task's success is stored through setTimerRunning when the
     * subscription completes, after this method returns.
     */
    public final void firebaseMessagingSubscribeToTopic() {
        try {
            if (!connectedFlag && displayName2!=null && !displayName2.trim().equals("")){
                FirebaseMessaging.getInstance().subscribeToTopic("assopigliatutto"+displayName2.trim())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                GoogleGameManager.setTimerRunning(GoogleGameManager.this, task.isSuccessful());
                                DebugLog.log("GoogleGameManager FirebaseMessaging subscribeToTopic isSuccessful? " + GoogleGameManager.isTimerRunning(GoogleGameManager.this));
                            }
                        });
            }
        } catch (Exception e){

            // getStackTrace() concatenated into a string logs the array object, not its frames;
            // the next line prints the full trace.
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager firebaseMessaggingSubscribeToTopic message: "+e.getStackTrace());
            e.printStackTrace();
        }
    }
}
