/*
 * Runs online multiplayer for the game: it watches four matchmaker references for available
 * tables, tracks one game's players, messages and status, and loads friends through the last
 * Google sign-in account. Table listeners are numbered 0 to 3 (main, NR, Sbarazzino and Sbarazzino
 * NR matchmakers). Every table data event goes to handleTableAvailable with that number, and every
 * cancellation goes to the abort helper for the same number. newGame wipes the previous game's
 * state before it creates or joins a game. Listeners on the game's info, its invited-player count
 * and its messages then start or cancel the match. Once removeGame is set, late callbacks and
 * sends do nothing.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.IntentSender;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseUser;

import it.dt.assopigliatutto.ui.CustomApplication;
import it.dt.assopigliatutto.ui.MainActivity;
import java.util.List;
import java.util.Random;

public class GoogleGameManager {
    /**
     * Set to null by resetGameState at the start of every game.
     */
    public Random               random;
    /**
     * References for the current game; readGameInfo points globalSettings at this game's child of
     * gamesReference, and resetGameState nulls these three after removeListeners has run.
     */
    public v9                   matchGameReference;
    public v9                   globalSettings;
    public v9                   messageRef;
    /**
     * Listeners registered for the current game; each is kept in a field so it can be detached
     * later, and resetGameState nulls them all.
     */
    public zD                   messageListener;
    public zD                   gameInfoListener;
    public zD                   gameListener;
    public zD                   player1Listener;
    public zD                   player2Listener;
    /**
     * One table listener per matchmaker, for indexes 0 to 3 in the order of these four fields. The
     * add*Listener methods fill them, and removeTableAvailableListeners detaches and clears them.
     */
    public zD                   tableAvailableListener;
    public zD                   tableAvailableNRListener;
    public zD                   sbarazzinoTableListener;
    public zD                   sbarazzinoNRListener;
    public zD                   player1BisListener;
    public zD                   player2BisListener;
    public zD                   invitedPlayersListener;
    public zD                   infoListener;
    public MainActivity         mainActivity;
    public Uri                  avatarUri;
    public AbstractRoom         gameRoom              = null;
    public GoogleSignInAccount  signInAccount         = null;
    public String               userId                = null;
    public String               roomId                = null;
    public byte[]               snapshotBytes         = null;
    public String               idPlayer              = "";
    public String               nicknamePlayer        = "";
    public String               titlePlayer           = "";
    public String               displayName2          = "";
    /**
     * Starts at -1; resetStatus turns 0, 2 and 5 back into -1 but leaves any other value, such as
     * the 4 that sendMessageToRoom sets.
     */
    public int                  gameStatus            = -1;
    /**
     * Message kept by sendMessageToRoom when the player is not signed in.
     */
    public String               heldMessage           = "";
    /**
     * Four participant slots; resetGameState empties all of them at the start of each game.
     */
    public InvitedPlayer[]      invitedPlayers        = new InvitedPlayer[4];
    /**
     * Cached result of findParticipant((byte) 1), filled lazily by getParticipantField and cleared
     * by resetGameState.
     */
    public InvitedPlayer        localParticipant      = null;
    public boolean              signInInProgress      = false;
    public final String         sessionId;
    public FirebaseUser         firebaseUser;
    /**
     * Matchmaker references for table indexes 0, 1, 2 and 3, in this order; readTableAvailable and
     * the add*Listener methods choose one by that index.
     */
    public v9                   aptMatchMaker;
    public v9                   aptNrmMatchmaker;
    public v9                   aptSbarazzinoMatchmaker;
    public v9                   aptSbarazzinoNrmMatchmaker;
    public v9                   gamesReference;
    public v9                   onlineUsers;
    public boolean              hostGame;
    /**
     * While true, listeners, reads and sends return without acting; resetGameState sets it back to
     * false.
     */
    public boolean              removeGame;
    /**
     * Retry counters for failing operations. The ones handled here count up on each attempt and
     * stop at 10; resetAbortCounter zeroes the three table counters and the extra counter.
     */
    public int                  counterAbortTableListener;
    public int                  counterAbortNRTableListener;
    public int                  counterAbortSbarazzinoTableListener;
    public int                  counterAbortSendMessagePlayer;
    public int                  counterAbortExtraListener;
    public int                  counterAbortReadTimeRoom;
    public int                  counterAbortDeleteParticipant;
    public int                  counterAbortDeclineInvite;
    public int                  counterAbortDeleteMatchMaker;
    public int                  playerCount;
    public int                  invitedPlayersCount;
    public String               idGameMultiplayerString;
    public boolean              gameStartBoolean;
    public int                  turnCounter;
    public boolean              endGameBoolean;
    public boolean              scoreLeaderboardSubmitted;
    public boolean              participantsAdded;
    public int                  versionApp;
    public boolean              friendMatchRequested;
    /**
     * Key of this user's child under onlineUsers; null or empty means there is nothing to remove,
     * and removeUserOnline empties it after the removal.
     */
    public String               idUserOnlineString;
    public List                 invitedPlayersInvitedOnline;
    public List                 participantDisplayNames;

    public abstract class GameCallback {}

    /**
     * Reads the matchmaker chosen by index once, through its b method, unless the game is being
     * removed. Index 0 is the main matchmaker, 1 NR, 2 Sbarazzino and 3 Sbarazzino NR. Any other
     * index selects none, so nothing is registered.
     */
    public void readTableAvailable(int index) {
        try {
            if (!removeGame) {
                yt matchmaker;
                if (index != 0) {
                    if (index != 1) {
                        if (index != 2) {
                            if (index != 3) {
                                matchmaker = null;
                            } else {
                                matchmaker = aptSbarazzinoNrmMatchmaker;
                            }
                        } else {
                            matchmaker = aptSbarazzinoMatchmaker;
                        }
                    } else {
                        matchmaker = aptNrmMatchmaker;
                    }
                } else {
                    matchmaker = aptMatchMaker;
                }
                if (matchmaker != null) {
                    // The listener is not stored in a field, so removeTableAvailableListeners
                    // never detaches it.
                    matchmaker.b(new zD() {
                        @Override
                        public void a(t9 databaseError) {
                            if (index != 0) {
                                if (index != 1) {
                                    if (index != 2) {
                                        if (index == 3) {
                                            GoogleGameManager.abortSbarazzinoNRTableListener(GoogleGameManager.this);
                                        }
                                    } else {
                                        GoogleGameManager.abortSbarazzinoTableListener(GoogleGameManager.this);
                                    }
                                } else {
                                    GoogleGameManager.abortNRTableListener(GoogleGameManager.this);
                                }
                            } else {
                                GoogleGameManager.abortTableListener(GoogleGameManager.this);
                            }
                        }

                        @Override
                        public void b(p9 dataSnapshot) {
                            GoogleGameManager.handleTableAvailable(GoogleGameManager.this, dataSnapshot, index);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call counts one failed attempt at reading the room time. The call that brings the
     * counter to 10 resets it and aborts the game with abortGame(true); every earlier call asks
     * CustomApplication to read again. For example, after nine retries the tenth failure ends the
     * game instead of retrying.
     */
    public final void abortReadTimeRoom() {
        try {
            DebugLog.log("GoogleGameManager abortReadTimeRoom removeGameBoolean: " + removeGame);
            DebugLog.log("GoogleGameManager abortReadTimeRoom counterAbortReadTimeRoom: " + counterAbortReadTimeRoom);
            if (++counterAbortReadTimeRoom == 10) {
                counterAbortReadTimeRoom = 0;
                abortGame(true);
            } else {
                CustomApplication.readTimeRoom();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers the field's activity while it is not finishing, then falls back through the
     * application's main activity and the field. It returns null only when both are null. Callers
     * must still check for null.
     */
    public final MainActivity getActivity() {
        MainActivity activity = this.mainActivity;
        if (activity != null && !activity.isFinishingActivity()) {
            return this.mainActivity;
        }
        if (CustomApplication.getMainActivity() != null && CustomApplication.getMainActivity().isFinishingActivity()) {
            return CustomApplication.getMainActivity();
        }
        MainActivity currentActivity = this.mainActivity;
        if (currentActivity != null) {
            return currentActivity;
        }
        if (CustomApplication.getMainActivity() != null) {
            return CustomApplication.getMainActivity();
        }
        return null;
    }

    /**
     * Detaches all four table listeners from their matchmakers and clears the collected
     * participant display names.
     */
    public void removeTableAvailableListeners() {
        try {
            List names = participantDisplayNames;
            if (names != null) {
                names.clear();
            }
            // Each listener field is cleared even when its matchmaker is already null, so a later
            // add*Listener starts from an empty field.
            zD listener = tableAvailableListener;
            if (listener != null) {
                yt matchmaker = aptMatchMaker;
                if (matchmaker != null) {
                    matchmaker.h(listener);
                }
                tableAvailableListener = null;
            }
            zD nrListener = tableAvailableNRListener;
            if (nrListener != null) {
                yt matchmaker = aptNrmMatchmaker;
                if (matchmaker != null) {
                    matchmaker.h(nrListener);
                }
                tableAvailableNRListener = null;
            }
            zD sbarazzinoListener = sbarazzinoTableListener;
            if (sbarazzinoListener != null) {
                yt matchmaker = aptSbarazzinoMatchmaker;
                if (matchmaker != null) {
                    matchmaker.h(sbarazzinoListener);
                }
                sbarazzinoTableListener = null;
            }
            zD sbarazzinoNrListener = sbarazzinoNRListener;
            if (sbarazzinoNrListener != null) {
                yt matchmaker = aptSbarazzinoNrmMatchmaker;
                if (matchmaker != null) {
                    matchmaker.h(sbarazzinoNrListener);
                }
                sbarazzinoNRListener = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite its name, this is the send path used by sendMessageToRoom. Each call increments
     * counterAbortSendMessagePlayer, and the call that brings it to 10 resets it to 0 and sends
     * nothing. Every other call forwards msg to CustomApplication.sendMessagePlayer when an
     * activity and its application are available.
     */
    public final void abortSendMessagePlayer(String msg) {
        try {
            DebugLog.log("GoogleGameManager abortSendMessagePlayer counterAbortSendMessagePlayer: " + counterAbortSendMessagePlayer);
            DebugLog.log("GoogleGameManager abortSendMessagePlayer removeGameBoolean: " + removeGame);
            DebugLog.log("GoogleGameManager abortSendMessagePlayer message: " + msg);
            // Nothing is sent or counted once the game is being removed.
            if (removeGame) {
                return;
            }
            if (++counterAbortSendMessagePlayer == 10) {
                counterAbortSendMessagePlayer = 0;
            } else if (getActivity() != null && getActivity().getApplication() != null) {
                ((CustomApplication) getActivity().getApplication()).sendMessagePlayer(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the player's friends with the last Google sign-in account and reports the outcome to
     * MainActivity.onFriendsLoaded. When no account is signed in, nothing is requested and no
     * callback runs.
     */
    public void getAllFriends(boolean showResolution) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
        DebugLog.log("GoogleGameManager getAllFriends googleSignInAccount != null: " + (account != null));
        if (account != null) {
            // The arguments 20 and false are passed unchanged to loadFriends.
            Dg.b(getActivity(), account).loadFriends(20, false).addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object result) {
                    f1 data = (f1) result;
                    DebugLog.log("GoogleGameManager getAllFriends addOnSuccessListener data != null: " + (data != null));
                    if (data == null) {
                        return;
                    }
                    if (CustomApplication.getMainActivity() != null) {
                        // Success reports the loaded data with the flags (true, false).
                        CustomApplication.getMainActivity().onFriendsLoaded((Nr) data.a(), true, false);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    DebugLog.log("GoogleGameManager getAllFriends addOnFailureListener: " + e.getMessage());
                    // An Lf failure carries a PendingIntent. It is reported with the flags (false,
                    // false, true), and when showResolution is set the intent is launched with
                    // request code 10001, so the outcome comes back to the activity's
                    // onActivityResult under that code.
                    if (e instanceof Lf) {
                        if (CustomApplication.getMainActivity() != null) {
                            CustomApplication.getMainActivity().onFriendsLoaded(null, false, true);
                        }
                        if (showResolution) {
                            try {
                                PendingIntent intent = ((Lf) e).a();
                                CustomApplication.getMainActivity()
                                        .startIntentSenderForResult(intent.getIntentSender(), 10001, null, 0, 0, 0,
                                        null);
                            } catch (IntentSender.SendIntentException e2) {
                                e2.printStackTrace();
                            }
                        }
                    } else if (CustomApplication.getMainActivity() != null) {
                        // Any other failure is reported with the flags (false, false, false).
                        CustomApplication.getMainActivity().onFriendsLoaded(null, false, false);
                    }
                }
            });
        }
    }

    /**
     * Removes this user's entry from onlineUsers by calling t() on the child named by
     * idUserOnlineString. The source argument is only logged. The id is emptied afterwards, even
     * when onlineUsers is null, so a second call returns at the first check.
     */
    public void removeUserOnline(String source) {
        try {
            DebugLog.log("GoogleGameManager removeUserOnline sorgente: " + source);
            DebugLog.log("GoogleGameManager updateUserOnline idUserOnlineString: " + idUserOnlineString);
            DebugLog.log("GoogleGameManager removeUserOnline isAuthFirebase(): " + isAuthFirebase());
            String idUserOnline = idUserOnlineString;
            if (idUserOnline == null || idUserOnline.equals("")) {
                return;
            }
            if (onlineUsers != null) {
                String currentIdUserOnline = idUserOnlineString;
                if (currentIdUserOnline != null && !currentIdUserOnline.equals("")) {
                    onlineUsers.p(idUserOnlineString).t();
                    DebugLog.log("GoogleGameManager removeUserOnline idPlayerString: " + idUserOnlineString);
                }
            }
            idUserOnlineString = "";
        } catch (Exception e) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager removeUserOnline");
            e.printStackTrace();
        }
    }

    /**
     * Registers a permanent listener on the NR matchmaker (table index 1). The listener is stored
     * in its field before registration so removeTableAvailableListeners can detach it. The field
     * keeps only the newest listener.
     */
    public final void addTableAvailableNRListener() {
        try {
            DebugLog.log("GoogleGameManager addAssoPigliaTuttoNRTavoloDisponibileListener removeGameBoolean: " + removeGame);
            if (aptNrmMatchmaker != null) {
                DebugLog.log("GoogleGameManager assoPigliaTuttoNRMMatchmaker != null");
                zD listener = tableAvailableNRListener = new zD() {
                    @Override
                    public void a(t9 databaseError) {
                        DebugLog.log("GoogleGameManager addAssoPigliaTuttoNRTavoloDisponibileListener onCancelled databaseError: "
                                + databaseError);
                        GoogleGameManager.abortNRTableListener(GoogleGameManager.this);
                    }

                    @Override
                    public void b(p9 dataSnapshot) {
                        DebugLog.log("GoogleGameManager addAssoPigliaTuttoNRTavoloDisponibileListener onDataChange dataSnapshot: "
                                + dataSnapshot);
                        GoogleGameManager.handleTableAvailable(GoogleGameManager.this, dataSnapshot, 1);
                    }
                };
                aptNrmMatchmaker.c(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached display name. When it is null or blank, it first copies the non-empty
     * value of firebaseUser.b() into the cache and then calls setInfoUser. Any exception yields an
     * empty string.
     */
    public String getDisplayName2() {
        try {
            String name = displayName2;
            if (name == null || name.trim().equals("")) {
                FirebaseUser user = firebaseUser;
                if (user != null && user.b() != null && !firebaseUser.b().equals("")) {
                    displayName2 = firebaseUser.b();
                }
                setInfoUser("getDisplayNameUserPlayer");
            }
            return displayName2;
        } catch (Exception e) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager getDispalyNameUserPlayer");
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Only statuses 0, 2 and 5 are cleared to -1; any other status, including the 4 set while a
     * message is held, is kept.
     */
    public void resetStatus() {
        int status = gameStatus;
        if (status == 2 || status == 0 || status == 5) {
            gameStatus = -1;
        }
    }

    /**
     * Registers a permanent listener on the Sbarazzino NR matchmaker (table index 3), stored in
     * sbarazzinoNRListener before registration so it can be detached later.
     */
    public final void addSbarazzinoNRListener() {
        try {
            DebugLog.log("GoogleGameManager addAssoPigliaTuttoSbarazzinoNRTavoloDisponibileListener removeGameBoolean: " + removeGame);
            if (aptSbarazzinoNrmMatchmaker != null) {
                DebugLog.log("GoogleGameManager assoPigliaTuttoSbarazzinoNRMMatchmaker != null");
                zD listener = sbarazzinoNRListener = new zD() {
                    @Override
                    public void a(t9 databaseError) {
                        DebugLog.log("GoogleGameManager addAssoPigliaTuttoSbarazzinoNRTavoloDisponibileListener onCancelled databaseError: "
                                + databaseError);
                        GoogleGameManager.abortSbarazzinoNRTableListener(GoogleGameManager.this);
                    }

                    @Override
                    public void b(p9 dataSnapshot) {
                        DebugLog.log("GoogleGameManager addAssoPigliaTuttoSbarazzinoNRTavoloDisponibileListener onDataChange dataSnapshot: "
                                + dataSnapshot);
                        GoogleGameManager.handleTableAvailable(GoogleGameManager.this, dataSnapshot, 3);
                    }
                };
                aptSbarazzinoNrmMatchmaker.c(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getIdPlayer() {
        return idPlayer;
    }

    public synchronized void refreshGame() {}

    /**
     * Registers a permanent listener on the Sbarazzino matchmaker (table index 2), stored in
     * sbarazzinoTableListener before registration so it can be detached later.
     */
    public final void addSbarazzinoListener() {
        try {
            DebugLog.log("GoogleGameManager addAssoPigliaTuttoSbarazzinoTavoloDisponibileListener removeGameBoolean: " + removeGame);
            if (aptSbarazzinoMatchmaker != null) {
                DebugLog.log("GoogleGameManager assoPigliaTuttoSbarazzinoMMatchmaker != null");
                zD listener = sbarazzinoTableListener = new zD() {
                    @Override
                    public void a(t9 databaseError) {
                        DebugLog.log("GoogleGameManager addAssoPigliaTuttoSbarazzinoTavoloDisponibileListener onCancelled databaseError: "
                                + databaseError);
                        GoogleGameManager.abortSbarazzinoTableListener(GoogleGameManager.this);
                    }

                    @Override
                    public void b(p9 dataSnapshot) {
                        DebugLog.log("GoogleGameManager addAssoPigliaTuttoSbarazzinoTavoloDisponibileListener onDataChange dataSnapshot: "
                                + dataSnapshot);
                        GoogleGameManager.handleTableAvailable(GoogleGameManager.this, dataSnapshot, 2);
                    }
                };
                aptSbarazzinoMatchmaker.c(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final String getIdPlayerString() {
        return getIdPlayer();
    }

    /**
     * Zeroes the retry counter for an index: 0, 1 and 2 are the table counters and 4 is the
     * extra-listener counter. Any other value changes nothing.
     */
    public final void resetAbortCounter(int index) {
        if (index != 0) {
            if (index != 1) {
                if (index != 2) {
                    if (index == 4) {
                        counterAbortExtraListener = 0;
                    }
                } else {
                    counterAbortSbarazzinoTableListener = 0;
                }
            } else {
                counterAbortNRTableListener = 0;
            }
        } else {
            counterAbortTableListener = 0;
        }
    }

    /**
     * Registers a permanent listener on the main matchmaker (table index 0), stored in
     * tableAvailableListener before registration so it can be detached later.
     */
    public final void addTableAvailableListener() {
        try {
            DebugLog.log("GoogleGameManager addAssoPigliaTuttoTavoloDisponibileListener removeGameBoolean: " + removeGame);
            if (aptMatchMaker != null) {
                DebugLog.log("GoogleGameManager assoPigliaTuttoMMatchmaker != null");
                zD listener = tableAvailableListener = new zD() {
                    @Override
                    public void a(t9 databaseError) {
                        DebugLog.log("GoogleGameManager addAssoPigliaTuttoTavoloDisponibileListener onCancelled databaseError: "
                                + databaseError);
                        GoogleGameManager.abortTableListener(GoogleGameManager.this);
                    }

                    @Override
                    public void b(p9 dataSnapshot) {
                        DebugLog.log("GoogleGameManager addAssoPigliaTuttoTavoloDisponibileListener onDataChange dataSnapshot: "
                                + dataSnapshot);
                        GoogleGameManager.handleTableAvailable(GoogleGameManager.this, dataSnapshot, 0);
                    }
                };
                aptMatchMaker.c(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a value of the local participant: field 0 gives its level and field 1 its points.
     * Any other field, a participant that cannot be found, or an exception returns -1, so -1
     * cannot be told apart from a real value of -1.
     */
    public int getParticipantField(int field) {
        try {
            if (localParticipant == null) {
                // The lookup runs only while the cache is empty; after resetGameState the next
                // call looks the participant up again.
                localParticipant = findParticipant((byte) 1);
            }
            InvitedPlayer participant = localParticipant;
            if (participant != null) {
                if (field == 0) {
                    return participant.getLevel();
                }
                if (field == 1) {
                    return participant.getPoints();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void clearRoomId() {
        roomId = null;
    }

    /**
     * Watches globalSettings, which readGameInfo points at the current game, so it does nothing
     * until that reference is set. When the watched data reports e() as null, the game is
     * cancelled. cancelGame receives the opposite of the rematch flag, and then the room id and
     * the rematch flag are cleared. Errors are ignored.
     */
    public final void addGameListener() {
        try {
            if (globalSettings != null) {
                zD listener = gameListener = new zD() {
                    @Override
                    public void a(t9 databaseError) {}

                    @Override
                    public void b(p9 dataSnapshot) {
                        try {
                            // Events that arrive after the game was marked for removal are
                            // dropped, so cancelGame does not run twice.
                            if (GoogleGameManager.isGameRemoved(GoogleGameManager.this)) {
                                return;
                            }
                            if (dataSnapshot != null && dataSnapshot.e() == null) {
                                DebugLog.log("GoogleGameManager addGameListener dataSnapshot.getValue() == null");
                                GoogleGameManager manager = GoogleGameManager.this;
                                manager.cancelGame(!GoogleGameManager.isRematch(manager));
                                GoogleGameManager.setGameRoomId(GoogleGameManager.this, "");
                                GoogleGameManager.setRematch(GoogleGameManager.this, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                globalSettings.c(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the string that addInfoParticipantMultiplayer parses: uid, display name, "1", "56"
     * and the current level, joined by underscores. For example, uid "u7", name "Ann" and level 3
     * give "u7_Ann_1_56_3".
     */
    public final String getInfoParticipant() {
        return getInfoParticipantBase() + "_56_" + LevelManager.getInstance().getLivello();
    }

    public void clearUserId() {
        userId = null;
    }

    /**
     * Reads the text before the first "_assopigliatutto_" and stores it as the idParticipant of
     * the player at room position 0 to 3. The input "abc_assopigliatutto_x" stores "abc", and
     * input without the separator stores the whole string. Null, empty or "none" input, or a
     * position outside 0 to 3, does nothing.
     */
    public final void addInfoBisParticipantMultiplayer(String obj, int position) {
        if (obj != null && !obj.equals("") && !obj.equals("none") && position >= 0 && position <= 3) {
            try {
                String[] partsParticipantBis = obj.split("_assopigliatutto_");
                if (partsParticipantBis != null) {
                    if (partsParticipantBis.length >= 1) {
                        InvitedPlayer participant = getPlayerByRoomPosition(position);
                        DebugLog.log("GoogleGameManager addInfoBisParticipantMultiplayer participantMultiplayer != null? "
                                + (participant != null));
                        if (participant != null) {
                            DebugLog.log("GoogleGameManager addInfoBisParticipantMultiplayer participantMultiplayer displayName: "
                                    + participant.getDisplayName());
                            try {
                                // A failure here is logged on its own, so the session-store step
                                // below still runs.
                                participant.setIdParticipant(partsParticipantBis[0]);
                                DebugLog.log("GoogleGameManager addInfoBisParticipantMultiplayer participantMultiplayer getIdParticipant: "
                                        + participant.getIdParticipant());
                            } catch (Exception e) {
                                Log.e("AssoPigliaTutto",
                                        "Exception GoogleGameManager addInfoBisParticipantMultiplayer error setIdParticipant");
                                e.printStackTrace();
                            }
                            // A participant whose display name equals ours is never added to the
                            // session store, so the local player is skipped. getDisplayName2 may
                            // first refill our name from firebaseUser.
                            if (!participant.getDisplayName().equals(getDisplayName2())) {
                                GameSessionStore.getInstance().addParticipant(participant.getIdParticipant(),
                                        participant.getSessionId(), participant.getDisplayName());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("AssoPigliaTutto", "Exception GoogleGameManager addInfoBisParticipantMultiplayer");
                e.printStackTrace();
            }
        }
    }

    /**
     * Prefix of getInfoParticipant: uid, display name and the literal 1, joined by underscores.
     */
    public final String getInfoParticipantBase() {
        return getUidUserPlayer() + "_" + getDisplayName2() + "_1";
    }

    /**
     * Clears everything tied to one game so a new one starts empty. removeListeners runs before
     * the references and listener fields are nulled, so it still sees their current values. Any
     * exception stops the reset at that step and is only printed.
     */
    public void resetGameState() {
        try {
            removeGame = false;
            endGameBoolean = false;
            idGameMultiplayerString = "";
            turnCounter = 0;
            playerCount = 0;
            invitedPlayersCount = 0;
            gameStartBoolean = false;
            random = null;
            InvitedPlayer[] players = invitedPlayers;
            players[0] = null;
            players[1] = null;
            players[2] = null;
            players[3] = null;
            localParticipant = null;
            invitedPlayersInvitedOnline.clear();
            participantsAdded = false;
            removeListeners();
            matchGameReference = null;
            globalSettings = null;
            messageRef = null;
            messageListener = null;
            gameInfoListener = null;
            gameListener = null;
            player1Listener = null;
            player2Listener = null;
            player1BisListener = null;
            player2BisListener = null;
            invitedPlayersListener = null;
            infoListener = null;
            GameController.getInstance().getGameBoard().reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a string built like getInfoParticipant and needs at least five underscore-separated
     * parts. Part 0 becomes the uid, part 1 the display name (also used to find the participant),
     * part 3 the app version and part 4 the level. For "u7_Ann_1_56_3", Ann gets version 56 and
     * level 3. Null, empty or "none" input does nothing.
     */
    public final void addInfoParticipantMultiplayer(String obj) {
        if (obj != null && !obj.equals("") && !obj.equals("none")) {
            try {
                String[] partsParticipant = obj.split("_");
                if (partsParticipant != null && partsParticipant.length >= 5) {
                    InvitedPlayer participant = findParticipantByName(partsParticipant[1]);
                    DebugLog.log("GoogleGameManager addInfoParticipantMultiplayer participantMultiplayer != null? "
                            + (participant != null));
                    if (participant != null) {
                        DebugLog.log("GoogleGameManager addInfoParticipantMultiplayer participantMultiplayer displayName: "
                                + participant.getDisplayName());
                        participant.setUidUser(partsParticipant[0]);
                        participant.setDisplayName(partsParticipant[1]);
                        try {
                            // The version and the level are parsed in separate try blocks, so a
                            // non-numeric version does not prevent setting the level.
                            participant.setVersionApp(Integer.parseInt(partsParticipant[3]));
                        } catch (Exception e) {
                            Log.e("AssoPigliaTutto",
                                    "Exception GoogleGameManager addInfoParticipantMultiplayer error setVersionApp");
                            e.printStackTrace();
                        }
                        try {
                            participant.setLivello(Integer.parseInt(partsParticipant[4]));
                            // The level is shown as the opponent's level for every participant
                            // whose position is not 1.
                            if (getActivity() != null && participant.getPosition() != 1) {
                                getActivity().setLivelloOpponent(participant.getLivello());
                            }
                            DebugLog.log("GoogleGameManager addInfoParticipantMultiplayer participantMultiplayer.getLivello(): "
                                    + participant.getLivello());
                        } catch (Exception e) {
                            Log.e("AssoPigliaTutto",
                                    "Exception GoogleGameManager addInfoParticipantMultiplayer error setLivello");
                            e.printStackTrace();
                        }
                        if (!participant.getDisplayName().equals(getDisplayName2())) {
                            // An empty id is passed because this string carries no idParticipant;
                            // addInfoBisParticipantMultiplayer supplies it.
                            GameSessionStore.getInstance().addParticipant("", participant.getSessionId(), participant.getDisplayName());
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("AssoPigliaTutto", "Exception GoogleGameManager addInfoParticipantMultiplayer");
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates a fresh listener on each call and does not keep it. Each data event reads the value
     * as a String and passes it, possibly null, to handleInfo. Events after removal and errors are
     * ignored.
     */
    public final zD getInfoValueEventListener() {
        DebugLog.log("GoogleGameManager getInfoValueEventListener creazione");
        return new zD() {
            @Override
            public void a(t9 databaseError) {}

            @Override
            public void b(p9 dataSnapshot) {
                try {
                    DebugLog.log("GoogleGameManager getInfoValueEventListener onDataChange dataSnapshot: " + dataSnapshot);
                    if (GoogleGameManager.isGameRemoved(GoogleGameManager.this)) {
                        return;
                    }
                    if (dataSnapshot != null) {
                        GoogleGameManager.handleInfo(GoogleGameManager.this, (String) dataSnapshot.f(String.class));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Forgets the player's identity and resets the saved leaderboard counters and last-submit
     * markers. commit() writes the preferences synchronously. firebaseUser and signInAccount are
     * left as they are.
     */
    public final void resetUserInfo() {
        try {
            idPlayer = "";
            nicknamePlayer = "";
            displayName2 = "";
            avatarUri = null;
            titlePlayer = "";
            scoreLeaderboardSubmitted = false;
            PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext()).edit()
                    .putInt("CONT_PUNTI_CLASSIFICA", 0).putInt("last_increment_score_leaderboard", 0)
                    .putLong("last_submit_score_leaderboard", 0L)
                    .putString("id_player_last_submit_score_leaderboard", "").commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Points globalSettings at this game's child of gamesReference, keyed by
     * idGameMultiplayerString, then reads its "info" child through ReadInfoListener with the given
     * flag. The id must be set first, and a null gamesReference throws an exception that is caught
     * and printed.
     */
    public void readGameInfo(boolean value) {
        try {
            (globalSettings = gamesReference.p(idGameMultiplayerString)).p("info").u(new ReadInfoListener(this, value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the previous game first so its listeners and slots are gone before the new game is
     * created or joined. gameId is used only when joining.
     */
    public void newGame(boolean host, String gameId) {
        try {
            resetGameState();
            hostGame = host;
            if (host) {
                createGame();
            } else {
                joinGame(gameId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the message listener only while messageRef is set and the game is not being
     * removed. Cancellations go to abortMessageListener, and data goes to handleMessage.
     */
    public final void addMessageListener() {
        try {
            if (messageRef != null && !removeGame) {
                DebugLog.log("GoogleGameManager addMessageListener != null");
                zD listener = messageListener = new zD() {
                    @Override
                    public void a(t9 databaseError) {
                        GoogleGameManager.abortMessageListener(GoogleGameManager.this);
                    }

                    @Override
                    public void b(p9 dataSnapshot) {
                        GoogleGameManager.handleMessage(GoogleGameManager.this, dataSnapshot);
                    }
                };
                messageRef.c(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a listener that watches the invited-player count and either ends the waiting or
     * starts the match. Nothing keeps this instance, and its errors are ignored.
     */
    public final zD getInvitedPlayersValueEventListener() {
        return new zD() {
            @Override
            public void a(t9 databaseError) {}

            @Override
            public void b(p9 dataSnapshot) {
                try {
                    DebugLog.log("GoogleGameManager getInvitedPlayersValueEventListener onDataChange dataSnapshot: " + dataSnapshot);
                    if (GoogleGameManager.isGameRemoved(GoogleGameManager.this)) {
                        return;
                    }
                    if (dataSnapshot != null) {
                        Object value = dataSnapshot.f(Integer.class);
                        // A missing count is ignored while two or more participant slots are
                        // filled; otherwise it is treated as 0.
                        if (value == null) {
                            int counter = 0;
                            for (int i = 0; i < GoogleGameManager.getParticipants(GoogleGameManager.this).length; i++) {
                                if (GoogleGameManager.getParticipants(GoogleGameManager.this)[i] != null) {
                                    counter++;
                                }
                            }
                            if (counter > 1) {
                                return;
                            }
                        }
                        GoogleGameManager.setInvitedPlayersValue(GoogleGameManager.this,
                                dataSnapshot.f(Integer.class) == null ? 0 : ((Integer) dataSnapshot.f(Integer.class)).intValue());
                        DebugLog.log("GoogleGameManager getInvitedPlayersValueEventListener invitedPlayersDatabaseValue: "
                                + GoogleGameManager.getInvitedPlayersValue(GoogleGameManager.this));
                        // A count of 0 or 1 means the game cannot go ahead. Outside a rematch, an
                        // open waiting room is closed and dialog 7 is shown; in every case the
                        // room id and the rematch flag are cleared.
                        if (GoogleGameManager.getInvitedPlayersValue(GoogleGameManager.this) <= 1) {
                            if (!GoogleGameManager.isRematch(GoogleGameManager.this)
                                    && GoogleGameManager.getMainActivity(GoogleGameManager.this).isWaitingRoomOpen()) {
                                GoogleGameManager.getMainActivity(GoogleGameManager.this).closeWaitingRoom();
                                GoogleGameManager.getMainActivity(GoogleGameManager.this).showDialogMessage(7);
                            }
                            GoogleGameManager.setGameRoomId(GoogleGameManager.this, "");
                            GoogleGameManager.setRematch(GoogleGameManager.this, false);
                        } else {
                            int counterOnline = 0;
                            for (int i = 0; i < GoogleGameManager.getParticipants(GoogleGameManager.this).length; i++) {
                                if (GoogleGameManager.getParticipants(GoogleGameManager.this)[i] != null) {
                                    counterOnline++;
                                }
                            }
                            DebugLog.log("GoogleGameManager getInvitedPlayersValueEventListener counterOnline: " + counterOnline);
                            // The match starts once the filled slots reach the expected count. For
                            // example, a count of 3 waits with two filled slots and starts when
                            // the third fills. Every later event that still meets the condition
                            // calls startMatch again.
                            if (GoogleGameManager.getInvitedPlayersValue(GoogleGameManager.this) <= counterOnline) {
                                GoogleGameManager.this.startMatch();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Sends msg to the room when signed in. Otherwise it keeps msg in heldMessage, sets gameStatus
     * to 4 and re-attaches the game listeners. Nothing happens once the game is being removed.
     */
    public final void sendMessageToRoom(String msg) {
        try {
            if (!removeGame) {
                if (isSignedIn2()) {
                    abortSendMessagePlayer(msg);
                } else {
                    DebugLog.log("BoardGameFragment sendMessageFailure isSignedIn false");
                    heldMessage = msg;
                    gameStatus = 4;
                    attachGameListeners();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
