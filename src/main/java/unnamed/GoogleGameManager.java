/*
 * Holds the shared state of an online multiplayer card match in one lazily created instance: a
 * four-slot participant array, database references, listener handles, flags and counters.
 * assignRoles finds the local player's seat by matching player ids against getDisplayNameUserPlayer(), then
 * gives each seat a table type by walking round the array from that seat. setParticipantOffline
 * marks a matching seat as no longer online and, depending on that seat's type and the game
 * store's values, either calls deleteMe(false) or ends the running turn timer.
 * findParticipantByName is the lookup by player id. setParticipantOffline branches on the types
 * that assignRoles writes.
 */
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
/*
 * Coordinates Google sign-in, leaderboard scores and online multiplayer rooms for the card game.
 * The sign-in client lives in googleSignInClient and must be built by initialize, directly or through
 * signInSilently, before the other sign-in calls use it. Score methods submit to a leaderboard and
 * record each submission in default SharedPreferences. Room creation writes a match under abortRef
 * and attaches listeners, and the many public fields hold state shared across those callbacks.
 * Incoming move messages pass through isNewMessage, which enforces strict per-sender ordering, and
 * nearly every method catches and logs its own exceptions, so a failure can leave state partly
 * updated instead of propagating.
 */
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
/*
 * Tracks the players of an online match and takes the local player out of it. updateParticipants
 * parses a participant string joined by SEPARATOR: before the start it refills the participant
 * slots, after it marks missing or offline players and cancels when too few remain. Leaving runs
 * leaveGame, then deleteMe, which calls cancelGame, then deleteMMatchMaker only before the start,
 * then deleteMeInInfo; both delete steps use transactions whose failures go to checkAbort.
 * gameStartBoolean, removeGameBoolean and the game id string are shared by all of these and choose
 * the path taken. Two snapshot loaders read saved bytes into GameSessionStore and
 * StatisticsManager.
 */
/*
 * Coordinates one online multiplayer table. Incoming text flows from receiveMessage into
 * handleManagerProperty, which applies the "b" card move to AppSession. startSeedRoom and
 * handleWaitingRoom move the table from waiting to playing: they seed the deck, mark the master,
 * and then either start the hand timer or join the game. Departures go through deleteParticipant,
 * which rewrites a participants string of "displayName_playerId_flag" entries joined by
 * "_assopigliatutto_", and through deleteParticipantInInfo, which applies that rewrite to the
 * game's "info" entry. Shared public fields steer all of this: waitingRoomStarted and seedRoomStarted allow
 * one entry each, gameStartBoolean switches how departures are treated, and removeGame silences
 * message handling and the four abort counters.
 */
/*
 * Coordinates a card game's online layer. It handles Google sign-in and Firebase authentication,
 * saves byte arrays to named Play Games snapshots, lists recently online users and pairs players
 * through a shared matchmaker string. Sign-in flows from onConnected into
 * firebaseAuthWithPlayGames and the statistics and sfidanti loads. Matchmaking runs either through
 * findMatchOnline, which claims or creates a game in a single step on a shared string, or through
 * findFriendMatch, which parks a requested key and table in nextMatchmaker and nextVariantGame until
 * findFriendMatchOnline consumes them; both paths end in readGameInfo. Failed remote steps
 * are retried by the abort methods, each counting attempts in its own field and restarting a
 * CustomApplication timer until the tenth attempt resets the count and stops retrying. These
 * methods share the public fields below, which asynchronous callbacks read and write directly.
 */
/*
 * Runs online multiplayer for the game: it watches four matchmaker references for available
 * tables, tracks one game's players, messages and status, and loads friends through the last
 * Google sign-in account. Table listeners are numbered 0 to 3 (main, NR, Sbarazzino and Sbarazzino
 * NR matchmakers). Every table data event goes to checkAvailableTables with that number, and every
 * cancellation goes to the abort helper for the same number. newGame wipes the previous game's
 * state before it creates or joins a game. Listeners on the game's info, its invited-player count
 * and its messages then start or cancel the match. Once removeGameBoolean is set, late callbacks and
 * sends do nothing.
 */
/*
 * Keeps the client-side state of a two-player online card match and moves it between the device,
 * Google Play Games and a Firebase Realtime Database. setInfoUser fetches the local player's
 * identity asynchronously from the last signed-in Google account. addParticipantMultiplayer parses
 * "name_id_flag" tokens into the four-slot participants array and marks as local (type 1) the
 * entry whose id matches getDisplayNameUserPlayer(). During a match, setMyInfoPlayerValue writes this
 * device's key into the player1/player2 and Bis nodes under matchGameReference, and the listeners
 * registered by addPlayersListener react to changes on those same nodes. Moves go through a
 * transaction on messageRef and readiness through a transaction on readyToPlay, while resetGame
 * zeroes the shared counters and per-match data between matches.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.FriendsResolutionRequiredException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import it.dt.assopigliatutto.ui.CustomApplication;
import it.dt.assopigliatutto.ui.MainActivity;
import it.dt.assopigliatutto.ui.R;
import it.dt.assopigliatutto.ui.SettingsActivity;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGameManager {

    public abstract class EmptyBase {
    }

    /**
     * Set only by getInstance, which creates it the first time it is asked for.
     */
    public static GoogleGameManager instance;
    public GoogleSignInClient googleSignInClient = null;
    public DatabaseReference globalSettings;
    public DatabaseReference matchGameReference;
    public DatabaseReference messageRef;
    public ValueEventListener messageListener;
    public ValueEventListener gameInfoListener;
    public ValueEventListener gameListener;
    public ValueEventListener invitedPlayerRef;
    public ValueEventListener infoListener;
    public ValueEventListener invitedListener;
    public ValueEventListener friendsListener;
    public ValueEventListener chatView;
    public ValueEventListener sbarazzinoNRListener;
    public ValueEventListener player1Listener;
    public ValueEventListener player2Listener;
    public ValueEventListener player3Listener;
    public ValueEventListener player4Listener;
    public MainActivity mainActivity;
    public GoogleSignInAccount signInAccount = null;
    public String lastMessage = null;
    public Random random;
    public Uri avatarUri;
    public String inviteIdBuffer = null;
    public byte[] snapshotBytes = null;
    public int gameCounter = 0;
    public byte activePlayers = 2;
    public String idWhoMasterSlave = "";
    public String currentPlayerId = "";
    public String opponentName = "";
    public String displayNameUserPlayer = "";
    public int gameStatus = -1;
    public String lastRoundInfo = "";
    /**
     * Seat slots, where a null entry means an empty seat. Every method below scans all four slots
     * and skips the nulls, so seats need not be contiguous.
     */
    public Participant[] participants = new Participant[4];
    public Participant localParticipant = null;
    /**
     * Raw list that setParticipantOffline appends to for every non-empty name, even when no
     * participant matches the name or the name is already in the list.
     */
    public List offlineDisplayNames = new ArrayList<>();
    public int gameVariant = 0;
    public boolean cancelledDirectly = false;
    public boolean friendMatchRequested = false;
    public boolean isReady = false;
    public final int maxPlayers = 10;
    public final String sessionId = "none";
    public FirebaseUser firebaseUser = null;
    public FirebaseDatabase database = FirebaseDatabase.getInstance();
    public DatabaseReference aptMatchMaker = database.getReference("aptMMatchMaker");
    public DatabaseReference aptNrmMatchmaker = database.getReference("aptNRMMatchmaker");
    public DatabaseReference aptSbarazzinoMatchmaker = database.getReference("aptSbarazzinoMMatchmaker");
    public DatabaseReference aptSbarazzinoNrmMatchmaker = database.getReference("aptSbarazzinoNRMMatchmaker");
    public DatabaseReference abortRef = database.getReference("apt0Games");
    public DatabaseReference onlineUsers = database.getReference("aUtentiOnline");
    public DatabaseReference appVersion = database.getReference("versionApp");
    public DatabaseReference privacyTermsVersion = database.getReference("versionPrivacyTerms");
    public boolean authFirebase = true;
    public boolean hasSurrendered = false;
    public int counterAbortMatchMaker = 0;
    public int counterAbortDeleteMatchMaker = 0;
    public int abortCounter = 0;
    public int counterAbortDeleteParticipant = 0;
    public int counterAbortInvite = 0;
    public int counterAddInfo = 0;
    public int counterAbortMessageListener = 0;
    public int counterAbortSendMessagePlayer = 0;
    public int counterAbortCloseRoomForTimeout = 0;
    public int counterAbortDeclineInvitePlayer = 0;
    public int counterAbortReadyToPlay = 0;
    public int counterAbortReadTimeRoom = 0;
    public int counterAbortTableListener = 0;
    public int counterAbortNRTableListener = 0;
    public int counterAbortSbarazzinoTableListener = 0;
    public int counterAbortSbarazzinoNRTableListener = 0;
    public int counterAbortAll = 0;
    public int counterAbortGame = 0;
    public String idGameMultiplayerString = "";
    public boolean explicitAbandon = false;
    public int playerCount = 0;
    public boolean isLocked = false;
    public boolean isBusy = false;
    public boolean gameStartBoolean = false;
    public boolean endGameBoolean = false;
    public boolean waitingRoomStarted = false;
    public boolean isRoleAssigned = false;
    public boolean seedRoomStarted = false;
    public String nextMatchmaker = "";
    public int nextVariantGame = -1;
    public String declinedMatchmaker = null;
    public boolean forceCancel = false;
    public String heldMessage = "";
    public List<String> displayNamePlayersInvited = new ArrayList<>();
    public List listenerList = new ArrayList();
    public final String FCM_URL = "https://fcm.googleapis.com/fcm/send";
    public final String FCM_SERVER_KEY = "key=YOUR_FCM_SERVER_KEY";
    public final String CONTENT_TYPE = "application/json";
    public final String NOTIFICATION_TAG = "NOTIFICATION TAG";

    /**
     * The synchronized method stops two threads from each creating an instance on first use. The
     * public field can still be overwritten directly.
     */
    public static synchronized GoogleGameManager getInstance() {
        if (instance == null) {
            instance = new GoogleGameManager();
        }
        return instance;
    }

    /**
     * Any exception thrown while assigning roles is caught, and the match is then torn down
     * through deleteMe(true). So on failure isRoleAssigned may already be true and some types may
     * already be written.
     */
    public final void assignRoles(){
        try {
        DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray.length: " + participants.length);
        int idUserParticipant = -1, players = 0;
        // Counts the occupied seats and records the local seat. There is no break, so if several
        // seats carry the same player id, the last one found becomes the local seat.
        for (int i = 0; i < participants.length; i++) {
            if (participants[i] != null) {
                DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray index: " + i);
                if (participants[i].getPlayerId().equals(getDisplayNameUserPlayer()))
                    idUserParticipant = i;
                players++;
            }
        }
        DebugLog.log("GoogleGameManager assignRoleParticipant idUserParticipant: " + idUserParticipant);
        DebugLog.log("GoogleGameManager assignRoleParticipant players: " + players);
        // Roles are assigned only when the local player was found and at least one other seat is
        // occupied. A lone player or an unmatched id leads to deleteMe(true).
        if (idUserParticipant >=0 && idUserParticipant < participants.length && players > 1) {
            isRoleAssigned = true;
            Participant participantMultiplayer = participants[idUserParticipant];
            // From here the loop bound comes from getPlayerCount(), not from the occupied-seat
            // count just taken, so the two can differ.
            players = getPlayerCount();
            // with two players the seats get positions 1 and 0, otherwise position 2
            int positionPlayer = 2;
            DebugLog.log("GoogleGameManager assignRoleParticipant players: " + players);
            // Starts at the local seat and moves one seat per step, so the local seat always gets
            // the first position. For example, with seats 0 and 1 filled, the local player in seat
            // 1 and players = 2: step 0 sets seat 1 to type 1, the index wraps to 0, and step 1
            // sets seat 0 to type 0.
            for (int index = 0; index < players; ) {
                // An empty slot met during the walk is skipped without using up a step.
                if (participants[idUserParticipant] != null) {

                    if (players == 2) {
                        if (index == 0)
                            positionPlayer = 1;
                        else if (index == 1)
                            positionPlayer = 0;
                    }
                    participants[idUserParticipant].setType(positionPlayer);
                    // Only the seat that ends up with type 0 supplies the team name, and only when
                    // its display name is non-empty. With more than two players every seat gets
                    // type 2, so no team name is set here.
                    if (participants[idUserParticipant].getType() == 0)
                        if (participants[idUserParticipant].getDisplayName() != null && !participants[idUserParticipant].getDisplayName().equals(""))
                            setTeamName(participants[idUserParticipant].getDisplayName());
                    DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray index: " + idUserParticipant);
                    DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray idParticipant: " + participants[idUserParticipant].getToken());
                    DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray positionGameTable: " + GameConstants.positionName((byte) participants[idUserParticipant].getType()));
                    DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray image: " + participants[idUserParticipant].getPhotoUri());
                    DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray isOnline: " + participants[idUserParticipant].isOnline());
                    index++;
                }
                idUserParticipant++;
                // Wraps at the last seat, so the walk reaches every seat.
                if (idUserParticipant == participants.length)
                    idUserParticipant = 0;
            }
        } else {
            isRoleAssigned = false;
            deleteMe(true);
        }
        // Logs the final slot, token and type of every occupied seat, on both the success and the
        // failure path.
        for (int i = 0; i < participants.length; i++) {
            if (participants[i] != null) {
                DebugLog.log("GoogleGameManager checkRoleParticipant participantMultiplayerArray index: " + i + " id: " + participants[i].getToken() + " room: " + participants[i].getSlotIndex() + " role: " + GameConstants.positionName((byte) participants[i].getType()));
            }
        }
        }catch (Exception e){
            e.printStackTrace();
            deleteMe(true);
        }
    }

    /**
     * Matches on getPlayerId(), not on the display name, and returns the first occupied seat that
     * matches. It returns null for null or empty input, when nothing matches, or when an exception
     * is thrown.
     */
    public Participant findParticipantByName(String inputString) {
        try {
            if (inputString != null && !inputString.equals("")) {
                if (participants != null) {
                    for (byte id = 0; id < participants.length; id++) {
                        if (participants[id] != null) {
                            if (participants[id].getPlayerId().equals(inputString)) {
                                return participants[id];
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager getParticipantMultiplayerForDisplayName()");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Handles a player leaving, given the player's id. Only a seat that is still online is
     * changed; a repeated call for the same id finds the flag already cleared and does nothing
     * beyond adding the name to the list again.
     */
    public final void setParticipantOffline(String displayName) {
        try {
            if (displayName != null && !displayName.equals("")) {

                Participant participantMultiplayer = null;

                offlineDisplayNames.add(displayName);

                if (participants != null) {
                    for (int index = 0; index < participants.length; index++) {
                        if (participants[index] != null) {
                            DebugLog.log("GoogleGameManager setParticipantOffline positionRoom: " + participants[index].getSlotIndex() + " isOnline? " + participants[index].isOnline() + " seed: " + participants[index].getLastAction());
                            if (participants[index].getPlayerId().equals(displayName)) {
                                DebugLog.log("GoogleGameManager setParticipantOffline positionPlayer: " + GameConstants.positionName((byte) participants[index].getType()));
                                if (participants[index].isOnline()) {

                                    participants[index].setOnline(false);
                                    // Along with clearing the online flag, the seat's last action
                                    // is reset to "0".
                                    participants[index].setLastAction("0");

                                    participantMultiplayer = participants[index];
                                    DebugLog.log("GoogleGameManager setParticipantOffline positionRoom: " + participants[index].getSlotIndex());
                                    // The departure message is posted for every seat type except
                                    // type 1, because a type 1 seat leads to deleteMe(false) below
                                    // instead.
                                    if (getActivity() != null && participants[index].getType() != 1) {
                                        // The anonymous Runnable needs an effectively final copy
                                        // of the loop index. It reads the participants array again
                                        // when it runs on the UI thread, not at the moment it is
                                        // posted.
                                        final int finalIndex1 = index;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Shows the trimmed display name when there is one,
                                                // otherwise the player id, together with the seat
                                                // type.
                                                getActivity().showPlayerLeft(participants[finalIndex1].getDisplayName() != null && !participants[finalIndex1].getDisplayName().trim().equals("") ? participants[finalIndex1].getDisplayName().trim() : participants[finalIndex1].getPlayerId(), participants[finalIndex1].getType());
                                            }
                                        });
                                    }
                                }
                                // only the first participant with this name is considered
                                break;
                            }
                        }
                    }
                }
                DebugLog.log("GoogleGameManager setParticipantOffline participantMultiplayer == null: " + (participantMultiplayer == null));
                // Stays null when no seat matched or when the matching seat was already not
                // online, and in that case nothing further happens.
                if (participantMultiplayer != null) {
                    DebugLog.log("GoogleGameManager setParticipantOffline participantMultiplayer getPositionGameTable: " + GameConstants.positionName((byte) participantMultiplayer.getType()));
                    if (participantMultiplayer.getType() == 1) {
                        deleteMe(false);
                    } else {
                        DebugLog.log("GoogleGameManager setParticipantOffline stato del gioco: " + AppSession.getInstance().getStateGame().getInteger("stato_del_gioco_per_giocatore"));
                        // When the game store's value under this key is 1 or 2, the departure does
                        // not touch the turn timer. For any other value, the timer is ended only
                        // if the departed seat is the one whose turn it is and the application
                        // reports that the turn timer is running.
                        if (AppSession.getInstance().getStateGame().getInteger("stato_del_gioco_per_giocatore").intValue() != 1 && AppSession.getInstance().getStateGame().getInteger("stato_del_gioco_per_giocatore").intValue() != 2) {
                            DebugLog.log("GoogleGameManager setParticipantOffline participantMultiplayer != null: " + (participantMultiplayer != null));
                            DebugLog.log("GoogleGameManager setParticipantOffline participantMultiplayer.getPositionGameTable(): " + participantMultiplayer.getType());
                            DebugLog.log("GoogleGameManager setParticipantOffline GIOCATORE_DI_TURNO: " + AppSession.getInstance().getStateGame().getInteger("giocatore_di_turno"));
                            DebugLog.log("GoogleGameManager setParticipantOffline isTempoDiGiocoPerGiocatoreMultiplayerCountDownTimerRun: " + ((CustomApplication) getActivity().getApplication()).isTempoDiGiocoActive());
                            if (participantMultiplayer.getType() == AppSession.getInstance().getStateGame().getInteger("giocatore_di_turno").intValue() && ((CustomApplication) getActivity().getApplication()).isTempoDiGiocoActive()) {
                                if (getActivity() != null)
                                    getActivity().onTurnTimerEnd(participantMultiplayer.getType(), false, "GoogleGameManager setParticipantOffline");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception here is logged and swallowed, so by then the name may already be in
            // offlineDisplayNames and the seat's flag may already be cleared.
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager setParticipantOffline(String)");
            e.printStackTrace();
        }

    }

    public ValueEventListener readyToPlayValueEventListener;
    public ValueEventListener player1BisListener;
    public ValueEventListener player2BisListener;
    public MultiplayerSession multiplayerSession = null;
    /**
     * lastMessage: Last message string passed to receiveMessage; a snapshot with the same text is skipped as
     * already handled, and cancelGame clears it so the next match starts fresh.
     */
    /**
     * activePlayers: Recounted by cancelGame as the number of online participants other than the local player;
     * the initial value 2 holds until then.
     */
    public String matchId = "";
    /**
     * Deferred action code replayed after sign-in: -1 none, 0 submit pending scores and show all
     * leaderboards, 1 submit pending scores only, 2 open the create-table dialog, 3 open the table
     * list dialog, 4 join the table in pendingActionParameter, 5 open section 10.
     */
    public int actionGooglePlayGamesPostSignIn = -1;
    /**
     * Argument for deferred action 4; checkActionMultiplayerGooglePlayGame passes it to joinGame.
     */
    public String pendingActionParameter = "";
    /**
     * participants: Up to four seats, indexed by array slot; entries may be null, and each carries its own room
     * position and table position, which are looked up separately below.
     */
    /**
     * localParticipant: Cached lazily from the participant at table position 1, which the code treats as the local
     * player; cancelGame clears it on a non-direct cancel.
     */
    /**
     * gameVariant: Game variant from 0 to 3; setGameVariant rejects any other value, and both string getters
     * map it to a resource.
     */
    public boolean roomReady = false;
    public DatabaseReference allMessageMultiplayerGameReference;
    /**
     * Set by cancelGame before any teardown and cleared only by resetGameState; while true,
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
    public int invitedPlayersCounter;
    public boolean isMaster;
    public boolean waitingFlag;
    public boolean signInRequestFlag;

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
            activePlayers = 0;
            // Counts non-null, online slots whose id differs from getDisplayNameUserPlayer(); for slots [me
            // online, A online, null, B offline] the result is 1.
            int i1 = 0;
            while (true) {
                if (participants == null || i1 >= participants.length) {
                    break;
                }
                Participant participant = participants[i1];
                if (participant != null && participant.isOnline() && !participants[i1].getPlayerId().equals(getDisplayNameUserPlayer())) {
                    activePlayers++;
                }
                i1++;
            }
            // Refreshes the cached activity before it is used for the dialog and for the later UI
            // calls.
            this.mainActivity = getActivity();
            DebugLog.log("GoogleGameManager cancelGame mainActivity != null: "
                    + (this.mainActivity != null));
            MainActivity mainActivity = this.mainActivity;
            if (mainActivity != null) {
                mainActivity.dismissDialog(MainActivity.DIALOG_WAITING);
            }
            removeListeners();
            if (isMaster && direct && activePlayers > 1) {
                int i2 = 0;
                while (true) {
                    if (participants == null || i2 >= participants.length) {
                        break;
                    }
                    Participant participant = participants[i2];
                    if (participant != null && participant.getType() == 1) {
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
            AppSession.getInstance().getStateGame().resetGame();
            cancelledDirectly = direct;
            // The saved game is cleared only when the game data reports the game as over;
            // setGameCancelled gets the same direct flag kept in cancelledDirectly.
            if (getActivity() != null && getActivity().getApplication() != null) {
                ((CustomApplication) getActivity().getApplication()).setGameCancelled(direct);
                if (AppSession.getInstance().getStateGame().isEndGame()) {
                    ((CustomApplication) getActivity().getApplication()).clearSavedGame();
                }
            }
            if (getActivity() != null) {
                getActivity().resetTable();
                getActivity().hideWaitingViews();
                getActivity().onGameCancelled(direct);
            }
            DebugLog.log("GoogleGameManager cancelGame isPartitaFinita: " + AppSession.getInstance().getStateGame().isEndGame());
            // Only a non-direct cancel sends the user back to the main menu.
            if (!direct && getActivity() != null) {
                getActivity().showMainMenu();
            }
            // Clearing the last message lets the first message of a new match through the repeat
            // filter; the saved game buffer and its counter are dropped too.
            lastMessage = null;
            clearMessages();
            snapshotBytes = null;
            gameCounter = 0;
            // For each online participant a notice is posted on the UI thread, using the trimmed
            // display name, or the id when the name is null or blank, together with its table
            // position.
            if (!direct) {
                localParticipant = null;
                int i2 = 0;
                while (true) {
                    if (i2 >= participants.length) {
                        break;
                    }
                    Participant participant = participants[i2];
                    if (participant != null && participant.isOnline()) {
                        Participant onlineParticipant = participants[i2];
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mainActivity
                                            .showPlayerLeft(onlineParticipant.getDisplayName() != null && !onlineParticipant.getDisplayName().trim().equals("") ? onlineParticipant.getDisplayName().trim() : onlineParticipant.getPlayerId(), onlineParticipant.getType());
                                }
                            });
                        }
                    }
                    i2++;
                }
            }
            // The card game manager is reset and then marked inactive, as the last step of a
            // teardown that succeeded.
            AppSession.getInstance().resetGame();
            AppSession.getInstance().setActive(false);
            return;
        } catch (Exception e1) {
            Log.e("AssoPigliaTutto", "GoogleGameManager cancelGame Exception");
            e1.printStackTrace();
        }
    }

    /**
     * Detaches the message listener and every listener on the children of matchGameReference.
     * cancelGame runs it as part of its teardown; leaveGame and resetGameState run it on their own.
     */
    public void removeListeners() {
        try {
            DebugLog.log("GoogleGameManager cancelGame messageGameReference != null: "
                    + (messageRef != null));
            DebugLog.log("GoogleGameManager cancelGame messageValueEventListener != null: "
                    + (messageListener != null));
            // The message listener is detached only when both the reference and the listener
            // exist; after that only the reference field is cleared.
            if (messageRef != null) {
                if (messageListener != null) {
                    messageRef.removeEventListener(messageListener);
                    messageRef = null;
                }
            }
            DebugLog.log("GoogleGameManager cancelGame matchGameReference != null: "
                    + (matchGameReference != null));
            // Each child listener is removed from its named child of matchGameReference, and its
            // field is set to null, so a later teardown can't remove it a second time.
            if (matchGameReference != null) {
                DebugLog.log("GoogleGameManager cancelGame infoValueEventListener != null: "
                        + (gameInfoListener != null));
                if (gameInfoListener != null) {
                    matchGameReference.child("info").removeEventListener(gameInfoListener);
                    gameInfoListener = null;
                }
                DebugLog.log("GoogleGameManager cancelGame gameValueEventListener != null: "
                        + (gameListener != null));
                if (gameListener != null) {
                    matchGameReference.removeEventListener(gameListener);
                    gameListener = null;
                }
                if (invitedPlayerRef != null) {
                    // -1 marks that the invited-players list is no longer watched.
                    invitedPlayersCounter = -1;
                    matchGameReference.child("invitedPlayers").removeEventListener(invitedPlayerRef);
                    invitedPlayerRef = null;
                }
                if (readyToPlayValueEventListener != null) {
                    matchGameReference.child("readyToPlay").removeEventListener(readyToPlayValueEventListener);
                    readyToPlayValueEventListener = null;
                }
                if (player1Listener != null) {
                    matchGameReference.child("player1").removeEventListener(player1Listener);
                    player1Listener = null;
                }
                if (player2Listener != null) {
                    matchGameReference.child("player2").removeEventListener(player2Listener);
                    player2Listener = null;
                }
                if (player1BisListener != null) {
                    matchGameReference.child("player1Bis").removeEventListener(player1BisListener);
                    player1BisListener = null;
                }
                if (player2BisListener != null) {
                    matchGameReference.child("player2Bis").removeEventListener(player2BisListener);
                    player2BisListener = null;
                }
            }
        } catch (Exception e1) {
            Log.e("AssoPigliaTutto", "GoogleGameManager removeListeners Exception");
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
                if (participants != null && positionRoom < participants.length) {
                    int index = 0;
                    while (true) {
                        if (index >= participants.length) {
                            return null;
                        }
                        Participant participant = participants[index];
                        if (participant != null && participant.getSlotIndex() == positionRoom) {
                            break;
                        }
                        index++;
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
                if (counter >= participants.length) {
                    break;
                }
                Participant participant = participants[counter];
                if (participant != null) {
                    if (participant.isOnline()) {
                        participants[counter].setReadyState(null);
                        participants[counter].setDisconnected(false);
                    } else {
                        participants[counter].setReadyState("0");
                        participants[counter].setDisconnected(true);
                    }
                }
                counter++;
            }
            if (matchGameReference != null && matchGameReference.child("readyToPlay") != null) {
                matchGameReference.child("readyToPlay").setValue(0);
            }
            getInstance().resetWaitingFlag();
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * With no abort reference or an empty key, dispatchAction runs at once. Otherwise a listener is
     * passed to abortRef for a single read, and it decides from the children of the snapshot whether
     * the abort is still pending.
     */
    public final void checkAbort(String abortKey, int abortValue, int abortType) {
        try {
            DebugLog.log("GoogleGameManager checkAbort abortType: " + abortType);
            if (abortRef == null || abortKey == null || abortKey.equals("")) {
                dispatchAction(abortValue, abortType);
                return;
            }
            DebugLog.log("GoogleGameManager checkAbort Si abortType: " + abortType);
            abortRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {
                    DebugLog.log("GoogleGameManager checkAbort onCancelled: " + error.getMessage());
                    dispatchAction(abortValue, abortType);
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
                                // resetAbortCounter then runs for every type.
                                if (type != 3 && type != 1) {
                                    if (type == 4) {
                                        counterAbortDeclineInvitePlayer = 0;
                                        pendingDeclineGameId = "";
                                    }
                                } else {
                                    GoogleGameManager.this.removeGame("switchTypeAbort");
                                }
                                resetAbortCounter(abortType);
                                return;
                            }
                        } while (!iterator.next().getKey().equals(abortKey));
                        // Key present, for example keys {"x","k"} with abortKey "k": the abort is
                        // treated as pending, just as in onCancelled.
                        dispatchAction(abortValue, abortType);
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
                if (i1 >= participants.length) {
                    return 2;
                }
                if (participants[i1] != null) {
                    DebugLog.log("GoogleGameManager getPositionMasterInMultiplayer positionRoom: " + participants[i1].getSlotIndex() + " isOnline? "
                            + participants[i1].isOnline() + " position table: " + GameConstants.positionName((byte) participants[i1].getType()));
                    if (participants[i1].getSlotIndex() == AppSession.getInstance().getStateGame().getInteger("posizione_master").intValue()) {
                        return participants[i1].getType();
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
            if (actionGooglePlayGamesPostSignIn != 0) {
                if (actionGooglePlayGamesPostSignIn == 1) {
                    updateLeaderboards();
                    actionGooglePlayGamesPostSignIn = -1;
                }
            } else {
                updateLeaderboards();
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
                    if (removeGameBoolean) {
                        return;
                    }
                    if (dataSnapshot != null && dataSnapshot.getValue(Integer.class) != null) {
                        int intValue = dataSnapshot.getValue(Integer.class);
                        DebugLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange value: " + intValue);
                        // A value of zero or null is ignored. A positive value while the
                        // application is in the background makes this player leave the table
                        // instead of waiting.
                        if (intValue > 0) {
                            if (mainActivity != null && mainActivity.getApplication() != null
                                    && ((CustomApplication) mainActivity.getApplication()).isInBackground()) {
                                GoogleGameManager.this.leaveGame(false);
                                return;
                            }
                            DebugLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange CONTATORE_SMAZZATE_MULTIPLAYER: "
                                    + AppSession.getInstance().getStateGame().getInteger("contatore_smazzate_multiplayer"));
                            // Nothing happens while the "contatore_smazzate_multiplayer" game-data
                            // counter is 0.
                            if (AppSession.getInstance().getStateGame().getInteger("contatore_smazzate_multiplayer").intValue() == 0) {
                                return;
                            }
                            // Counts every online seat, the local player included; with 3 online,
                            // a value of 2 waits and a value of 3 proceeds.
                            int counterOnline = 0;
                            for (int i2 = 0; i2 < participants.length; i2++) {
                                if (participants[i2] != null && participants[i2].isOnline()) {
                                    counterOnline++;
                                }
                            }
                            DebugLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange counterOnline: " + counterOnline);
                            // every online player is ready
                            if (intValue >= counterOnline) {
                                // Only a device that said it is ready acts (addReadyToPlay sets the
                                // host flag). If the dealer maps to table position 1 it
                                // deals a new hand through the application, and otherwise it
                                // notifies the activity that all players are ready.
                                if (!GoogleGameManager.getInstance().isGameStarted()) {
                                    return;
                                }
                                byte dealerPosition = GameConstants.toRelativePosition(AppSession.getInstance().getStateGame().getInteger("giocatore_mazziere").byteValue());
                                boolean playerOnTurn = true;
                                if (dealerPosition != 1) {
                                    playerOnTurn = false;
                                }
                                DebugLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange isPartitaFinita: "
                                        + AppSession.getInstance().getStateGame().isEndGame());
                                DebugLog.log("GoogleGameManager getReadyToPlayValueEventListener onDataChange giocatoreDiTurnoBool: "
                                        + playerOnTurn);
                                if (playerOnTurn) {
                                    if (mainActivity != null && mainActivity.getApplication() != null) {
                                        ((CustomApplication) mainActivity.getApplication()).startSmazzataForMasterTimer();
                                        return;
                                    }
                                } else if (mainActivity != null) {
                                    mainActivity.onAllPlayersReady();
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
                gameVariant = variantModeGoogleGame;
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
            DebugLog.log("GoogleGameManager checkActionMultiplayerGooglePlayGame actionGooglePlayGamesPostSignIn == GPG_CREA_TAVOLO_MULTIPLAYER? "
                    + (actionGooglePlayGamesPostSignIn == 2));
            DebugLog.log("GoogleGameManager checkActionMultiplayerGooglePlayGame actionGooglePlayGamesPostSignIn == GPG_TAVOLI_DISPONIBILI_MULTIPLAYER? "
                    + (actionGooglePlayGamesPostSignIn == 3));
            if (actionGooglePlayGamesPostSignIn == 2) {
                checkMultiplayer(true);
                actionGooglePlayGamesPostSignIn = -1;
            } else if (actionGooglePlayGamesPostSignIn == 3) {
                checkMultiplayer(false);
                actionGooglePlayGamesPostSignIn = -1;
            } else if (actionGooglePlayGamesPostSignIn == 4) {
                joinGame(pendingActionParameter);
                actionGooglePlayGamesPostSignIn = -1;
            }
        } catch (Exception e1) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager checkActionMultiplayerGooglePlayGame");
            e1.printStackTrace();
        }
    }

    /**
     * When no photo URI is cached, setInfoUser is called and the field is returned right
     * after, so the result can still be null.
     */
    public Uri getUriPhotoUser() {
        DebugLog.log("GoogleGameManager getUriPhotoUser uriPhotoUserPlayer: " + avatarUri);
        if (avatarUri == null) {
            setInfoUser("getUriPhotoUser");
        }
        return avatarUri;
    }

    /**
     * Stores the flag for later use, then always starts sign-in with false.
     */
    public void requestSignIn(boolean flag) {
        try {
            signInRequestFlag = flag;
            signInWithIntent(false);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Opens section 10 after sign-in when the deferred code is 5, and resets the code to -1.
     */
    public final void checkActionProfiloUtenteGooglePlayGame() {
        try {
            if (actionGooglePlayGamesPostSignIn == 5 && getActivity() != null) {
                actionGooglePlayGamesPostSignIn = -1;
                getActivity().openSection(MainActivity.SECTION_PROFILE);
            }
        } catch (Exception e1) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager checkActionpProfiloUtenteGooglePlayGame");
            e1.printStackTrace();
        }
    }

    public int getGameVariant() {
        return gameVariant;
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
                        mainActivity.startActivityForResult(intent, 9004);
                    }
                });
            } else {
                // show the leaderboards once signed in
                actionGooglePlayGamesPostSignIn = 0;
                signInWithIntent(false);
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
                                    submitScoreLeader(leaderboardResId, score + bonusPoints);
                                    found = 1;
                                }
                            }
                            // No positive top score, or null data, submits current plus the plain
                            // bonus; an exception in the callback submits the bonus alone.
                            if (found == 0) {
                                submitScoreLeader(leaderboardResId, currentScore + bonus);
                            }
                        } else {
                            submitScoreLeader(leaderboardResId, currentScore + bonus);
                        }
                    } catch (Exception e3) {
                        submitScoreLeader(leaderboardResId, bonus);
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
     * Maps gameVariant 0 to 3 to its string resource and any other value to "". The activity is
     * fetched lazily, and "" is returned when there is none.
     */
    public String getVariantModeMultiplayerGameString() {
        try {
            if (mainActivity == null && (mainActivity = getActivity()) == null) {
                return "";
            }
            if (gameVariant != 0) {
                if (gameVariant != 1) {
                    if (gameVariant != 2) {
                        if (gameVariant != 3) {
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
            DebugLog.log("GoogleGameManager showProfilePlayer googleSignInAccount != null: "
                    + (account != null));
            if (account != null) {
                Games.getPlayersClient(getActivity(), account).getCompareProfileIntent(idPlayer.trim()).addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        DebugLog.log("GoogleGameManager showProfilePlayer onSuccess");
                        mainActivity.startActivityForResult(intent, 10000);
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
                ((CustomApplication) getActivity().getApplication()).stopMessageReceiverListenerTimer();
            }
            if (!removeGameBoolean && AppSession.getInstance().isMultiplayerStarted()) {
                if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null) {
                    missingMessageCounter = 0;
                    String message = dataSnapshot.getValue(String.class);
                    if (localParticipant == null) {
                        localParticipant = findParticipant(PLAYER1);
                    }
                    // skip messages already handled and messages sent by this player
                    String lastMessage = this.lastMessage;
                    // Skips a repeat of the last handled message and the player's own last sent
                    // message; if the local player sent "A", an incoming "A" is logged as already
                    // received.
                    if (lastMessage == null || !lastMessage.equals(message)) {
                        if (localParticipant == null || localParticipant.getLastMessage() == null || !message.equals(localParticipant.getLastMessage())) {
                            this.lastMessage = message;
                            DebugLog.log("GoogleGameManager addMessageListener ultimoMessaggioRicevuto: " + this.lastMessage);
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
            DebugLog.log("GoogleGameManager addMessageListener 2: " + AppSession.getInstance().isMultiplayerStarted());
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
                    getActivity().openSection(MainActivity.SECTION_PROFILE);
                }
            } else {
                DebugLog.log("GoogleGameManager showProfiloUtente isSignedIn(): false");
                actionGooglePlayGamesPostSignIn = 5;
                signInWithIntent(false);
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
            DebugLog.log("GoogleGameManager checkMultiplayer userFirebase != null? "
                    + (firebaseUser != null));
            if (isConnected()) {
                if (getActivity() != null) {
                    getActivity().showMultiplayerDialog(createTable);
                }
            } else {
                actionGooglePlayGamesPostSignIn = createTable ? 2 : 3;
                signInWithIntent(false);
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
            localParticipant = findParticipant(PLAYER1);
        }
        if (localParticipant != null) {
            localParticipant.setMessageCounter(localParticipant.getMessageCounter() + 1);
        }
        return localParticipant != null ? localParticipant.getMessageCounter() : -1;
    }

    /**
     * Stops every multiplayer countdown of the application, the turn timer and the next-hand
     * countdown included; cancelGame runs it before the game data is reset.
     */
    public void stopTimers() {
        if (getActivity() != null && getActivity().getApplication() != null) {
            ((CustomApplication) getActivity().getApplication()).stopAllCountDownTimers(true);
        }
    }

    /**
     * Forgets the message bookkeeping of the cancelled match, so the next one numbers its
     * messages from the start: the missing-message count and, on every seat, the message
     * counter, the id of the last message received and the last message.
     */
    public void clearMessages() {
        missingMessageCounter = 0;
        for (Participant participant : participants) {
            if (participant != null) {
                participant.setMessageCounter(0);
                participant.setLastMessageId(0);
                participant.setLastMessage(null);
            }
        }
    }

    /**
     * A message snapshot without a string means the match's message node is gone. The read is
     * retried through abortMessageReceiver; the tenth miss in a row leaves the match.
     */
    public void handleMissingMessage() {
        missingMessageCounter++;
        DebugLog.log("GoogleGameManager handleMissingMessage missingMessageCounter: " + missingMessageCounter);
        if (missingMessageCounter >= 10) {
            missingMessageCounter = 0;
            deleteMe(false);
        } else {
            abortMessageReceiver();
        }
    }

    /**
     * Forgets a game whose key checkAbort no longer finds under abortRef, as the delete paths do
     * once the game is removed, then starts the friend match parked by findFriendMatch, if any.
     */
    public void removeGame(String source) {
        gameStartBoolean = false;
        idGameMultiplayerString = "";
        logDeleteState(source);
        findFriendMatchOnline(source);
    }
    /**
     * Room position compared against participants: checkSkipTurnCounter looks up the participant
     * at this position, and isNewMessage refuses any message whose sender claims this same
     * position 1.
     */
    private static final byte PLAYER1 = 1;

    /**
     * Request code passed to startActivityForResult in signInWithIntent; the sign-in result comes
     * back to the activity's onActivityResult tagged with this value.
     */
    private static final int RC_SIGN_IN = 9001;


    /**
     * googleSignInClient: Built by initialize, or lazily by signInSilently; signOut and signInWithIntent use it
     * directly, so initialize must have run first.
     */
    public String gameMessage = null;
    /**
     * opponentName: Shortened opponent name that isNewMessage produces with getNameUser and passes to
     * updateOpponentName.
     */
    public boolean isConnected;
    /**
     * displayNamePlayersInvited: Cleared and refilled by createMultiplayerRoom with one trimmed entry per invited line; its
     * size plus one is written as invitedPlayers. It must be non-null before a room is created.
     */
    /**
     * listenerList: Entries have the form '<idTavolo> <host part>', with at most one per table id;
     * checkAvailableTables maintains them and pushes the list to setOpponentList after each
     * change.
     */
    /**
     * idWhoMasterSlave: Stored with every leaderboard submission under id_player_last_submit_score_leaderboard or
     * its leader_ variant.
     */
    /**
     * gameStatus: Reset to -1 by signInWithIntent when asked; set to 1 whenever a score method finds the user
     * not signed in.
     */
    /**
     * idGameMultiplayerString: Set from getKey() on the new match child in createMultiplayerRoom; createdGameId starts out as
     * this same value.
     */
    public boolean uscitaMultiplayer = false;
    public String createdGameId;
    public String nuovoMessaggio;
    public int numeroVittorie;
    public DatabaseReference roomReference;
    /**
     * counterAbortTableListener, counterAbortNRTableListener, counterAbortSbarazzinoTableListener and
     * counterAbortSbarazzinoNRTableListener: Per-table counters for table ids 1, 3, 2 and 0 in declaration order; checkAvailableTables
     * resets a table's counter to 0 whenever that table's snapshot carries a String.
     */

    /**
     * Ensures the client exists, then waits on the task returned by googleSignInClient.silentSignIn(). A successful
     * task hands its result, cast to GoogleSignInAccount, to onConnected; an unsuccessful one goes
     * to onDisconnected.
     */
    public void signInSilently() {
        try {
            DebugLog.log("GoogleGameManager signInSilently mGoogleSignInClient == null: " + (googleSignInClient == null));
            // googleSignInClient is created on first use here, so this works even if initialize was never
            // called; when getActivity() is null, initialize returns without building it.
            if (googleSignInClient == null) {
                initialize(getActivity());
            }

            DebugLog.log("GoogleGameManager signInSilently()");
            // The listener is bound to the activity, so the Tasks API drops it once that activity
            // stops and the callback may then never run.
            googleSignInClient.silentSignIn().addOnCompleteListener(getActivity(), new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    try {
                        if (task != null && task.isSuccessful()) {
                            DebugLog.log("GoogleGameManager signInSilently(): success");
                            onConnected((GoogleSignInAccount) task.getResult());
                        } else {
                            DebugLog.log("GoogleGameManager signInSilently(): failure " + task.getException());
                            onDisconnected();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a full display name into a short label: it keeps the first space-separated word,
     * capitalises only its first letter and cuts the result to at most 15 characters. Example:
     * 'pLAYER one' gives 'Player', and 'supercalifragilistic' (20 letters) gives
     * 'Supercalifragil'. Null or blank input is returned unchanged.
     */
    public final String getNameUser(String displayName) {
        try {
            if (displayName == null || displayName.trim().equals("")) {
                return displayName;
            }

            String[] arrayName = displayName.split(" ");
            if (arrayName != null && arrayName.length > 0) {
                displayName = arrayName[0];
            }

            displayName = displayName.trim();
            if (displayName.length() > 0) {
                displayName = displayName.substring(0, 1).toUpperCase() + displayName.substring(1).toLowerCase();
            }

            if (displayName.length() > 15) {
                int idx = displayName.indexOf(" ");
                if (idx > 0) {
                    displayName = displayName.substring(0, idx);
                }

                if (displayName.length() > 15) {
                    displayName = displayName.substring(0, 15);
                }
            }
        } catch (Exception e) {
            // On an exception the value reached so far is returned, so the caller still gets a
            // string.
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager getNameUser");
            e.printStackTrace();
        }
        return displayName;
    }

    /**
     * Stores the activity, clears nuovoMessaggio and builds googleSignInClient with GoogleSignIn.getClient.
     * The options start from DEFAULT_GAMES_SIGN_IN, take the web client id string resource through
     * requestServerAuthCode(...) and Drive.SCOPE_APPFOLDER through requestScopes(...). A null
     * activity leaves all state untouched.
     */
    public void initialize(MainActivity activity) {
        if (activity == null)
            return;

        try {
            mainActivity = activity;
            nuovoMessaggio = "";

            googleSignInClient = GoogleSignIn.getClient(mainActivity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestServerAuthCode(mainActivity.getString(R.string.assopigliatutto_web_client_id))
                    .requestScopes(Drive.SCOPE_APPFOLDER)
                    .build());
        } catch (Exception e) {
            // If building fails, googleSignInClient keeps its earlier value, which may still be null.
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager inizialize");
            e.printStackTrace();
        }
    }

    /**
     * Tears down sign-in state in a fixed order: the online-users entry, preferences, FirebaseAuth through signOut(), the cached
     * firebaseUser, the logged-in flags of three singletons, and finally the sign-in client.
     */
    public void signOut() {
        try {
            DebugLog.log("signOut()");
            removeUserOnline("signOut");

            // Preferences are cleared before the client sign-out completes, so stored data is gone
            // even if that sign-out later fails.
            resetUserInfo();

            FirebaseAuth.getInstance().signOut();
            firebaseUser = null;

            LeaderboardManager.getInstance().setLoggedIn(false);
            StatisticsManager.getInstance().setLoading(false);
            GameSessionStore.getInstance().setLoggedIn(false);

            googleSignInClient.signOut().addOnCompleteListener(getActivity(), new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    boolean successful = task.isSuccessful();
                    if (successful) {
                        DebugLog.log("GoogleGameManager signOut(): success");
                    }

                    // onDisconnected runs whether or not the sign-out succeeded; success only
                    // adds a log line.
                    onDisconnected();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts consecutive turns in which the card for the participant at PLAYER1 was picked
     * automatically. Each automatic pick adds one, a manual pick resets the count to zero, and a
     * count above 12 calls deleteMe(false). Example: 12 automatic picks in a row leave the counter
     * at 12 with no action; the 13th makes it 13 and triggers deleteMe(false). Synchronized on
     * this manager so two calls cannot interleave their read and write of the counter.
     */
    public synchronized void checkSkipTurnCounter(boolean cartaSelezionataAutomaticamente) {
        try {
            DebugLog.log("GoogleGameManager checkSaltaTurnoConsecutivo cartaSelezionataAutomaticamente: " + cartaSelezionataAutomaticamente);

            Participant playerBean = findParticipant(PLAYER1);

            // A missing or inactive participant is ignored entirely, and its counter stays as it
            // was.
            if (playerBean != null && playerBean.isOnline()) {
                DebugLog.log("GoogleGameManager checkSaltaTurnoConsecutivo CounterSaltaTurnoConsecutivo prima: " + playerBean.getSkipTurnCounter());
                if (cartaSelezionataAutomaticamente) {
                    int counterPlayer = playerBean.getSkipTurnCounter();
                    playerBean.setSkipTurnCounter(counterPlayer + 1);
                } else {
                    playerBean.setSkipTurnCounter(0);
                }
                DebugLog.log("GoogleGameManager checkSaltaTurnoConsecutivo CounterSaltaTurnoConsecutivo dopo: " + playerBean.getSkipTurnCounter());
                DebugLog.log("GoogleGameManager checkSaltaTurnoConsecutivo MAX_SALTO_TURNO_DI_GIOCO_CONSECUTIVI_IN_MULTIPLAYER: 12");
                if (playerBean.getSkipTurnCounter() > 12) {
                    deleteMe(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeds a newcomer's leaderboard entry with a bonus. It requests top scores from the
     * leaderboard named by the string resource, takes the first entry, and submits half of that
     * score plus the player's own points. Example: a top score of 1000 and own points of 50 give
     * 1000/2 + 50 = 550 through submitScore. When not signed in it sets gameStatus to 1
     * and submits nothing.
     */
    public final void initializeScoreNewPlayer(final int idClassificaLeaderBoard, final int punteggioNuovoGiocatore) {
        try {
            if (!isSignedIn()) {
                gameStatus = 1;
                return;
            }

            Games.getLeaderboardsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()))
                    .loadTopScores(getActivity().getString(idClassificaLeaderBoard), 2, 0, 1)
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                        @Override
                        public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> scores) {
                            try {
                                // A null result, or a null get(), submits nothing at all, not even
                                // the score without the bonus.
                                if (scores != null && scores.get() != null) {
                                    // score of the leaderboard's top player
                                    long punteggioServer = 0L;

                                    // A missing or empty buffer leaves punteggioServer at 0, so
                                    // the bonus equals the player's own points.
                                    if (scores.get().getScores() != null && scores.get().getScores().getCount() > 0 &&
                                            scores.get().getScores().get(0) != null)
                                        punteggioServer = scores.get().getScores().get(0).getRawScore();

                                    // Integer division drops an odd remainder: a top score of 1001
                                    // contributes 500.
                                    long punteggioNuovoGiocatoreBonus = (punteggioServer / 2) + punteggioNuovoGiocatore;

                                    submitScore(idClassificaLeaderBoard, punteggioNuovoGiocatoreBonus);
                                }
                            } catch (Exception e) {
                                // If reading the scores throws, the plain points go through
                                // submitScore instead, so the player still gets an
                                // entry.
                                submitScore(idClassificaLeaderBoard, punteggioNuovoGiocatore);
                                Log.e("AssoPigliaTutto", "Exception GameHelperManager checkBonusPlayerLeader onResult");
                            }
                        }
                    });

        } catch (Exception e) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager inizializeScoreNewPlayer");
            e.printStackTrace();
        }
    }

    /**
     * Starts interactive sign-in by launching the Intent from googleSignInClient.getSignInIntent() for a result under
     * RC_SIGN_IN. Passing true first resets gameStatus to -1. With no activity, nothing is
     * launched.
     */
    public void signInWithIntent(boolean isResetInitializeClass) {
        try {
            if (isResetInitializeClass)
                gameStatus = -1;

            if (getActivity() != null)
                getActivity().startActivityForResult(googleSignInClient.getSignInIntent(), RC_SIGN_IN);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps listenerList in step with one table's value. It notifies the application for
     * the table id, then calls the table's abort method when the value is missing, removes the
     * table on 'none', and records any other string as that table's new host. Ids 0 to 3 map to
     * Assopigliatutto, Asso con Napola, Sbarazzino and Sbarazzino con Napola, matching the
     * typeMatch order in createMultiplayerRoom.
     */
    public final synchronized void checkAvailableTables(DataSnapshot dataSnapshot, Integer idTavolo) {
        try {
            DebugLog.log("GoogleGameManager checkTavoliDisponibili dataSnapshot: " + dataSnapshot);

            if (getActivity() != null && getActivity().getApplication() != null) {
                switch (idTavolo) {
                    case 1:
                        ((CustomApplication) getActivity().getApplication()).stopAbortAssoPigliaTuttoNRTavoloTimer();
                        break;
                    case 3:
                        ((CustomApplication) getActivity().getApplication()).stopAbortSbarazzinoNRTavoloTimer();
                        break;
                    case 2:
                        ((CustomApplication) getActivity().getApplication()).stopAbortSbarazzinoTavoloTimer();
                        break;
                    case 0:
                        ((CustomApplication) getActivity().getApplication()).stopAbortTavoloDisponibileTimer();
                        break;
                }
            }

            // A null snapshot or value goes to the table's abort method and returns without
            // touching the list; a present value instead resets that table's abort counter below.
            if (dataSnapshot == null || dataSnapshot.getValue(String.class) == null) {
                switch (idTavolo) {
                    case 1:
                        abortNRTableAvailableListener();
                        break;
                    case 3:
                        abortSbarazzinoNRTableAvailableListener();
                        break;
                    case 2:
                        abortSbarazzinoTableAvailableListener();
                        break;
                    case 0:
                        abortTableAvailableListener();
                        break;
                }
                return;
            } else
                switch (idTavolo) {
                    case 1:
                        counterAbortNRTableListener = 0;
                        break;
                    case 3:
                        counterAbortSbarazzinoNRTableListener = 0;
                        break;
                    case 2:
                        counterAbortSbarazzinoTableListener = 0;
                        break;
                    case 0:
                        counterAbortTableListener = 0;
                        break;
                }

            DebugLog.log("GoogleGameManager checkTavoliDisponibili dataSnapshot.getValue(String.class).equals(NONE): " + dataSnapshot.getValue(String.class).equals("none"));
            // 'none' removes the first entry whose text starts with the table id and pushes the
            // list to the activity; when no entry matches, the list is pushed only while empty,
            // so that the activity hears that no table is open.
            if (dataSnapshot.getValue(String.class).equals("none")) {
                DebugLog.log("GoogleGameManager checkTavoliDisponibili tavoliDisponibiliOnlineList != null: " + (listenerList != null));
                if (listenerList != null) {
                    for (int i = 0; i < listenerList.size(); i++) {
                        String tavoloListString = (String) listenerList.get(i);
                        if (tavoloListString != null && !tavoloListString.equals("") && tavoloListString.startsWith("" + idTavolo)) {
                            listenerList.remove(tavoloListString);
                            if (getActivity() != null)
                                getActivity().setOpponentList(listenerList);
                            return;
                        }
                    }
                    if (listenerList.isEmpty() && getActivity() != null)
                        getActivity().setOpponentList(listenerList);
                }
                return;
            }

            // When listenerList is null, a new host is ignored entirely.
            if (listenerList != null) {

                // The matchmaker value is count, game id and host joined by '_assopigliatutto_'.
                // Example: id 2 with value '1_assopigliatutto_abc_assopigliatutto_Host' replaces any
                // entry starting with '2' by '2 Host', and a value without a host yields '2 '.
                String[] stringaNuovoTavolo = dataSnapshot.getValue(String.class).split("_assopigliatutto_");

                // Removing before adding keeps at most one entry per table id; the break stops
                // indexing as soon as the list has been modified.
                for (int i = 0; i < listenerList.size(); i++) {
                    String tavoloListString = (String) listenerList.get(i);
                    if (tavoloListString != null && !tavoloListString.equals("") && tavoloListString.startsWith("" + idTavolo)) {
                        listenerList.remove(tavoloListString);
                        break;
                    }
                }

                listenerList.add(idTavolo + " " + ((stringaNuovoTavolo != null && stringaNuovoTavolo.length > 2) ? stringaNuovoTavolo[2] : ""));
                if (getActivity() != null)
                    getActivity().setOpponentList(listenerList);
            }
        } catch (Exception e) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager checkTavoliDisponibili");
            e.printStackTrace();
        }
    }

    /**
     * Creates a match under abortRef and invites players. It writes time, typeMatch, info,
     * readyToPlay 0 and invitedPlayers, sets message to 'none', attaches the message, players,
     * info, readyToPlay, invitedPlayers and game listeners, and marks AppSession as
     * multiplayer. playersValue holds one invitee per line; a null or blank value returns before
     * anything is written.
     */
    public void createMultiplayerRoom(String playersValue) {
        if (playersValue == null || playersValue.trim().equals(""))
            return;

        try {
            matchGameReference = abortRef.push();
            matchGameReference.child("time").setValue(System.currentTimeMillis());
            // typeMatch follows getGameVariant: 0 is Assopigliatutto, 1 is Asso con Napola e
            // Rebello, 2 is Sbarazzino, and any other value is Sbarazzino con Napola e Rebello.
            matchGameReference.child("typeMatch").setValue(getGameVariant() == 0 ? "Assopigliatutto" : (getGameVariant() == 1 ? "Asso con Napola e Rebello" : (getGameVariant() == 2 ? "Sbarazzino" : "Sbarazzino con Napola e Rebello")));
            matchGameReference.child("info").setValue(getInfoParticipantBase());
            matchGameReference.child("readyToPlay").setValue(0);

            idGameMultiplayerString = matchGameReference.getKey();
            createdGameId = idGameMultiplayerString;

            // Clearing first keeps invitees from an earlier room out of this room's count.
            displayNamePlayersInvited.clear();
            String[] playerArray = playersValue.trim().split("\n");

            for (String playerString : playerArray) {
                displayNamePlayersInvited.add(playerString.trim());
                // The notification goes to the part after ' - ' when it is present, otherwise to
                // the whole trimmed line. Example: 'Rank 5 - abc' notifies 'abc'; only index 1 is
                // used, so 'a - b - c' notifies 'b'.
                createNotification(playerString.trim().contains(" - ") ? playerString.trim().split(" - ")[1] : playerString.trim());
            }

            // The extra one counts the creator, so two invitees write 3.
            matchGameReference.child("invitedPlayers").setValue(displayNamePlayersInvited.size() + 1);

            messageRef = matchGameReference.child("message");
            messageRef.setValue("none");

            // The listeners are attached only after every initial value above has been written.
            addMessageListener();
            setMyInfoPlayerValue();
            addPlayersListener();

            gameInfoListener = getInfoValueEventListener();
            matchGameReference.child("info").addValueEventListener(gameInfoListener);

            readyToPlayValueEventListener = getReadyToPlayValueEventListener();
            matchGameReference.child("readyToPlay").addValueEventListener(readyToPlayValueEventListener);

            invitedPlayerRef = getInvitedPlayersValueEventListener();
            matchGameReference.child("invitedPlayers").addValueEventListener(invitedPlayerRef);

            addGameListener();
            // The multiplayer flag is set last, so an exception earlier leaves AppSession in
            // its previous mode while the partly written match remains.
            AppSession.getInstance().setMultiplayerStarted(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the current game through the GoogleGameManager singleton, which may be a different
     * instance from this one, and only when AppSession reports multiplayer; the
     * inizio_partita_multiplayer state is only logged.
     */
    public void stopGameInMultiplayer() {
        try {
            DebugLog.log("GoogleGameManager stopGameInMultiplayer isMultiplayer? " + AppSession.getInstance().isMultiplayerStarted());
            DebugLog.log("GoogleGameManager stopGameInMultiplayer INIZIO_PARTITA_MULTIPLAYER? " + AppSession.getInstance().getStateGame().getBoolean("inizio_partita_multiplayer"));
            if (AppSession.getInstance().isMultiplayerStarted()) {
                GoogleGameManager.getInstance().leaveGame(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads appVersion once through a ValueEventListener and forwards an Integer value to
     * mainActivity.onAppVersionReceived with false. It does nothing unless appVersion is set, the
     * user is signed in and firebaseUser is present; a null snapshot or value is only logged.
     */
    public void checkVersionApp() {
        try {
            if (appVersion == null || !isSignedIn() || !hasFirebaseUser())
                return;

            ValueEventListener versionApp = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    DebugLog.log("GoogleGameManager checkVersionApp onCancelled");
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        if (dataSnapshot == null || dataSnapshot.getValue(Integer.class) == null) {
                            DebugLog.log("GoogleGameManager checkVersionApp onDataChange dataSnapshot null or value null");
                            return;
                        }
                        DebugLog.log("GoogleGameManager closeRoomForTimeout dataSnapshot.getValue(String.class): " + dataSnapshot.getValue(Integer.class));

                        // mainActivity is read when the callback runs, so a null there skips
                        // delivery without an error.
                        if (mainActivity != null)
                            mainActivity.onAppVersionReceived(dataSnapshot.getValue(Integer.class), false);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            appVersion.addListenerForSingleValueEvent(versionApp);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cleared by signOut; both version checks return early while it is false.
     */
    public boolean hasFirebaseUser() {
        return firebaseUser != null;
    }

    public boolean isConnected() {
        return hasFirebaseUser();
    }

    /**
     * Submits the score to the leaderboard named by the string resource, then records the
     * submission in default SharedPreferences. CONT_PUNTI_CLASSIFICA and
     * last_increment_score_leaderboard are reset to 0, and the score, the leaderboard id and
     * idWhoMasterSlave are stored. When not signed in it sets gameStatus to 1 and skips both
     * steps.
     */
    public final void submitScore(int idClassificaLeaderBoard, long punteggio) {
        try {
            if (!isSignedIn()) {
                gameStatus = 1;
                return;
            }

            Games.getLeaderboardsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()))
                    .submitScore(getActivity().getString(idClassificaLeaderBoard), punteggio);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("CONT_PUNTI_CLASSIFICA", 0);
            editor.putInt("last_increment_score_leaderboard", 0);
            editor.putLong("last_submit_score_leaderboard", punteggio);
            editor.putInt("last_id_leaderboard", idClassificaLeaderBoard);
            editor.putString("id_player_last_submit_score_leaderboard", idWhoMasterSlave);

            // commit writes synchronously, so the values are stored before the method returns; the
            // submit call above is not awaited, so they are recorded even if that submission later
            // fails.
            editor.commit();
        } catch (Exception e) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager submitScore");
            e.printStackTrace();
        }
    }

    /**
     * Follows the same pattern as checkVersionApp, but takes a String from privacyTermsVersion and
     * passes it to onPrivacyTermsVersionReceived with false.
     */
    public void checkVersionPrivacyTerms() {
        try {
            DebugLog.log("GoogleGameManager checkVersionPrivacyTerms");
            if (privacyTermsVersion == null || !isSignedIn() || !hasFirebaseUser())
                return;

            DebugLog.log("GoogleGameManager checkVersionPrivacyTerms ok");
            ValueEventListener versionPrivacyTerms = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    DebugLog.log("GoogleGameManager checkVersionPrivacyTerms onCancelled");
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        if (dataSnapshot == null || dataSnapshot.getValue(String.class) == null) {
                            DebugLog.log("GoogleGameManager checkVersionPrivacyTerms onDataChange dataSnapshot null or value null");
                            return;
                        }
                        DebugLog.log("GoogleGameManager checkVersionPrivacyTerms dataSnapshot.getValue(String.class): " + dataSnapshot.getValue(String.class));

                        if (mainActivity != null)
                            mainActivity.onPrivacyTermsVersionReceived(dataSnapshot.getValue(String.class), false);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            privacyTermsVersion.addListenerForSingleValueEvent(versionPrivacyTerms);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Counterpart of submitScore for the wins leaderboard. It makes the same submit call with
     * numeroPartiteVinte and stores its bookkeeping under leader_-prefixed keys, so the two
     * records never overwrite each other.
     */
    public final void submitScoreLeader(int idClassificaLeaderBoard, long numeroPartiteVinte) {
        try {
            if (!isSignedIn()) {
                gameStatus = 1;
                return;
            }

            Games.getLeaderboardsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()))
                    .submitScore(getActivity().getString(idClassificaLeaderBoard), numeroPartiteVinte);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
            SharedPreferences.Editor editor = pref.edit();

            editor.putInt("CONT_PUNTI_CLASSIFICA_LEADER", 0);
            editor.putInt("leader_last_increment_score_leaderboard", 0);

            editor.putLong("leader_last_submit_score_leaderboard", numeroPartiteVinte);
            editor.putInt("leader_last_id_leaderboard", idClassificaLeaderBoard);

            editor.putString("leader_id_player_last_submit_score_leaderboard", idWhoMasterSlave);

            editor.commit();

        } catch (Exception e) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager submitScoreLeader");
            e.printStackTrace();
        }
    }

    /**
     * Handles a room timeout: it logs the event, tells the application and calls startSeedRoom.
     * Then, if globalSettings is set, it reads globalSettings once, and that callback
     * runs a transaction on globalSettings to replace the stored value with 'none' when it contains
     * idGameMultiplayerString.
     */
    public void closeRoomForTimeout() {
        try {
            if (getActivity() != null && getActivity().getApplication() != null)
                ((CustomApplication) getActivity().getApplication()).logEvent("closeRoomForTimeout");

            if (getActivity() != null && getActivity().getApplication() != null)
                ((CustomApplication) getActivity().getApplication()).stopAbortCloseRoomForTimeoutTimer();

            // startSeedRoom runs before the globalSettings check, so it happens even when there is
            // no room to close. It may end this game and clear its id, so the id is kept first.
            final String closedGameId = idGameMultiplayerString;
            startSeedRoom();

            if (globalSettings == null)
                return;

            globalSettings.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    DebugLog.log("GoogleGameManager closeRoomForTimeout abortCloseRoomForTimeout 3");
                    abortCloseRoomForTimeout();
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        // A cancelled callback or a missing value goes to
                        // abortCloseRoomForTimeout, and the global setting is left alone.
                        if (dataSnapshot == null || dataSnapshot.getValue(String.class) == null) {
                            DebugLog.log("GoogleGameManager closeRoomForTimeout abortCloseRoomForTimeout 1");
                            abortCloseRoomForTimeout();
                            return;
                        }
                        DebugLog.log("GoogleGameManager closeRoomForTimeout dataSnapshot.getValue(String.class): " + dataSnapshot.getValue(String.class));

                        globalSettings.runTransaction(new Transaction.Handler() {
                            @Override
                            public Transaction.Result doTransaction(MutableData mutableData) {
                                try {
                                    if (mutableData == null || mutableData.getValue(String.class) == null) {
                                        DebugLog.log("GoogleGameManager closeRoomForTimeout abortCloseRoomForTimeout 1");
                                        abortCloseRoomForTimeout();
                                        return Transaction.abort();
                                    }

                                    DebugLog.log("GoogleGameManager closeRoomForTimeout mutableData.getValue(String.class): " + mutableData.getValue(String.class));
                                    // Only a value containing this game's id is changed and
                                    // returned through success(); every other path, including an
                                    // exception, returns abort() with the data unchanged.
                                    if (mutableData.getValue(String.class).contains(closedGameId)) {
                                        mutableData.setValue("none");

                                        return Transaction.success(mutableData);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return Transaction.abort();
                            }

                            @Override
                            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                                DebugLog.log("GoogleGameManager closeRoomForTimeout onComplete commit: " + committed);

                                // The retry count is reset only when committed is true; an update
                                // that does not commit leaves it as it was.
                                if (committed) {
                                    counterAbortCloseRoomForTimeout = 0;
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the header before '=' (room position, message counter, player name, ...) and
     * returns the sender's room position when the message is the next one expected, else -1.
     */
    public final synchronized int isNewMessage(String message) {
        int positionRoom = -1;
        boolean esito = false;
        try {
            int indexDelimitatoreInfo = message.indexOf("=");
            DebugLog.log("GoogleGameManager 12 isNewMessage indexDelimitatoreInfo: " + indexDelimitatoreInfo);
            String[] infoArray = null;
            if (indexDelimitatoreInfo >= 0) {
                String infoMessage = message.substring(0, indexDelimitatoreInfo);
                DebugLog.log("GoogleGameManager 12 isNewMessage info: " + infoMessage);
                if (infoMessage != null && !infoMessage.equals("")) {
                    // The header is split on a literal '*', quoted because split takes a regex.
                    // Example: '2*5*Name*x=payload' gives ['2','5','Name','x'].
                    infoArray = infoMessage.split(Pattern.quote("*"));
                }
            }

            if (infoArray == null || infoArray.length < 4) {
                // incomplete header: nothing to process
                esito = true;
            } else {
                Participant participantMultiplayerParam = null;
                esito = true;
                // The loop stops at the first rejection and reads only fields 0 to 2; further
                // fields only have to exist for the header to count.
                for (int i = 0; esito && i < infoArray.length; i++) {
                    String infoParamString = infoArray[i];

                    try {
                        switch (i) {
                            case 0:
                                // An empty position is skipped with esito still true, but field 1
                                // then rejects because no participant was found.
                                if (infoParamString == null || infoParamString.equals(""))
                                    break;
                                positionRoom = Integer.parseInt(infoParamString);
                                participantMultiplayerParam = getParticipantMultiplayerPositionRoom(positionRoom);
                                // Position 1 is refused, as is an unknown or inactive participant.
                                esito = participantMultiplayerParam != null && participantMultiplayerParam.getType() != 1 && participantMultiplayerParam.isOnline();
                                DebugLog.log("GoogleGameManager 12 isNewMessage participantMultiplayerParam != null: " + (participantMultiplayerParam != null));
                                break;
                            case 1:

                                if (participantMultiplayerParam == null || !participantMultiplayerParam.isOnline()) {
                                    esito = false;
                                    break;
                                }

                                if (infoParamString == null || infoParamString.equals(""))
                                    break;

                                int counterMessage = Integer.parseInt(infoParamString);
                                // Example: with a last id of 4, counter 5 accepts the message and
                                // stores 5 with the full text. Counter 7 is a gap of 2, so
                                // deleteMe(false) is called and -1 returned. Counter 4 or lower is
                                // a repeat and returns -1 with no side effects.
                                if (participantMultiplayerParam.getLastMessageId() < counterMessage) {
                                    if ((counterMessage - participantMultiplayerParam.getLastMessageId()) != 1) {
                                        DebugLog.log("GoogleGameManager isNewMessage error participantMultiplayerParam posizione: " + GameConstants.positionName((byte) participantMultiplayerParam.getType()));
                                        DebugLog.log("GoogleGameManager isNewMessage error participantMultiplayerParam.getIdUltimoMessaggioInviato(): " + participantMultiplayerParam.getLastMessageId());
                                        DebugLog.log("GoogleGameManager isNewMessage error counterMessage: " + counterMessage);
                                        DebugLog.log("GoogleGameManager isNewMessage error ultimo messaggio inviato: " + participantMultiplayerParam.getLastMessage());

                                        deleteMe(false);
                                        esito = false;
                                        break;
                                    }
                                    participantMultiplayerParam.setLastMessageId(counterMessage);
                                    participantMultiplayerParam.setLastMessage(message);
                                    esito = true;
                                    break;
                                }
                                esito = false;
                                break;
                            case 2:
                                if (participantMultiplayerParam == null) {
                                    esito = false;
                                    break;
                                }

                                // An empty name or '0' means no name update, and the message is
                                // still accepted.
                                if (infoParamString == null || infoParamString.equals("") || infoParamString.equals("0"))
                                    break;

                                // When both names already match, ignoring case, nothing is
                                // updated; otherwise opponentName takes the shortened form and the
                                // participant keeps the raw text.
                                if (participantMultiplayerParam.getDisplayName().equalsIgnoreCase(infoParamString) && opponentName.equalsIgnoreCase(infoParamString)) {
                                    break;
                                }

                                opponentName = getNameUser(infoParamString);
                                participantMultiplayerParam.setDisplayName(infoParamString);

                                if (getActivity() != null)
                                    getActivity().updateOpponentName(opponentName);

                                break;
                        }
                    } catch (Exception e) {
                        Log.e("AssoPigliaTutto", "Exception GoogleGameManager isNewMessage interno");
                        // A parse error, such as a non-numeric position or counter, ends
                        // processing at once with -1; state already changed by earlier fields is
                        // kept.
                        return -1;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager isNewMessage esterno");
            e.printStackTrace();
        }

        DebugLog.log("GoogleGameManager 12 isNewMessage fine positionRoom: " + positionRoom);
        DebugLog.log("GoogleGameManager 12 isNewMessage fine esito: " + esito);

        // A header with fewer than four fields leaves positionRoom at -1, so -1 is returned even
        // though esito is true.
        return esito ? positionRoom : -1;
    }

    /**
     * Maps an action code to a single cleanup call: 0 runs abortDeleteMatchMaker, 1 runs
     * abortDeleteMeInInfo with true only for a negative position, 2 runs
     * abortDeleteParticipantInInfo for that position, 3 runs deleteMe(true), and 4 runs
     * abortDeclineInvitePlayer. Other codes do nothing. Each call has its own try, so a failure is
     * printed and never reaches the caller.
     */
    public final void dispatchAction(int positionRoomAction, int actionType) {
        switch (actionType) {
            case 0:
                try {
                    abortDeleteMatchMaker();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    abortDeleteMeInInfo(positionRoomAction < 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    abortDeleteParticipantInInfo(positionRoomAction);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    deleteMe(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    abortDeclineInvitePlayer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }



    /**
     * idWhoMasterSlave is compared with the player id stored in preferences by updateLeaderboards,
     * so saved leaderboard totals are reused only when they were stored for this same id.
     */
    /**
     * gameStatus: Both leaderboard updaters set this to 1 when no Google account is signed in, and set it to
     * -1 just before they query the leaderboard.
     */
    /**
     * True while the current match comes from random matchmaking; declineInvitePlayer logs it and
     * keeps retrying a failed decline while it is set and the game is not being removed.
     */
    public boolean randomMatchMultiplayerBoolean;
    /**
     * displayNamePlayersInvited: List whose entries are cast to String by declineInvitePlayerToPlay; an entry is either a
     * plain name or text of the form "prefix - name".
     */
    /**
     * Holds the id of a game waiting to be declined: declineFriendMatch
     * sets it and declineInvitePlayer falls back to it, then clears it to "" once the decline is
     * handled.
     */
    public String pendingDeclineGameId;
    /**
     * declinedMatchmaker: Last game id passed to declineFriendMatch; a repeat decline of the same id (ignoring case)
     * returns early.
     */

    /**
     * participants: Four slots, any of which may be null; isPlayerReady scans them in index order.
     */
    public String instanceId;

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
            data.put("displayNamePlayer", this.getDisplayNameUserPlayer());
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
     * Finds the first non-null participant whose type equals playerType and returns its isOnline()
     * value. For example, with slots [null, A(type 1), B(type 2), null] and playerType 2, the loop
     * stops at index 2 and returns B.isOnline(). Returns false when no participant matches or any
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

            return participants[i].isOnline();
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
     * in pendingDeclineGameId. If gameId is the game this device owns and that game has not started, the game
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
            // invitedPlayersCounter is set to -1 at the same moment the listener is detached.
            if (invitedPlayerRef != null && abortRef != null && abortRef.child(gameId) != null) {
                invitedPlayersCounter = -1;

                abortRef.child(gameId).child("invitedPlayers").removeEventListener(invitedPlayerRef);

                invitedPlayerRef = null;
            }

            authFirebase = false;

            // declineInvitePlayer reads pendingDeclineGameId when the own game has started or
            // idGameMultiplayerString is empty, so the id must be stored here before that call.
            pendingDeclineGameId = gameId;

            DebugLog.log("GoogleGameManager declineFriendMatchOnline idGameMultiplayerString: " + idGameMultiplayerString);

            // When gameId is the current game, the method returns here whether or not the game has
            // started, so declineInvitePlayer is never reached for it.
            if (idGameMultiplayerString != null && idGameMultiplayerString.equals(gameId)) {
                if (gameStartBoolean == false) {
                    deleteMe(true);
                    if (getActivity()  != null) {
                        getActivity().onMultiplayerEvent(7);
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
    public boolean isSignedIn() {
        try {
            // GoogleSignIn needs the activity as its context, so without an activity the user
            // counts as signed out. Any exception also yields false.
            if (getActivity() == null) {
                return false;
            }

            if (GoogleSignIn.getLastSignedInAccount(getActivity()) != null) {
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

            if (!isSignedIn()) {
                gameStatus = 1;
                return;
            }
            gameStatus = -1;

            Games.getLeaderboardsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()))
                    .loadCurrentPlayerLeaderboardScore(CustomApplication.getAppContext().getResources().getString(leaderboardId), 2, 0)
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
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
                                    submitScore(leaderboardId, valoreScore);
                                } else {
                                    // With no live score, only the increment is submitted; the
                                    // last submitted total is ignored on this path.
                                    initializeScoreNewPlayer(leaderboardId, valueLastIncrementLeaderboard);
                                }
                            } else {
                                // Without any result, the stored total stands in for the live
                                // score. For example, last 520 and increment 30 submit 550.
                                long valoreScore = 0 + valueLastSubmitLeaderboard;

                                valoreScore += valueLastIncrementLeaderboard;
                                submitScore(leaderboardId, valoreScore);
                            }
                        }
                    })
                    .addOnFailureListener(getActivity(), new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // A failed query falls back to the same stored-total computation as a
                            // null result, so the increment is still submitted.
                            long valoreScore = 0 + valueLastSubmitLeaderboard;

                            valoreScore += valueLastIncrementLeaderboard;
                            submitScore(leaderboardId, valoreScore);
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
            DebugLog.log("GoogleGameManager declineInvitePlayer nextMatchmaker: " + pendingDeclineGameId);
            DebugLog.log("GoogleGameManager declineInvitePlayer gameStartBoolean: " + gameStartBoolean);
            DebugLog.log("GoogleGameManager declineInvitePlayer idGameMultiplayerString: " + idGameMultiplayerString);

            // The target game is chosen in order of preference. If the game has not started and
            // idGameMultiplayerString is non-empty, that id is used. Otherwise pendingDeclineGameId is used,
            // and if that is empty too, the MultiplayerSession game id.
            String gameIdToDeclineInvite = null;
            if (gameStartBoolean == false && !idGameMultiplayerString.equals("")) {
                gameIdToDeclineInvite = idGameMultiplayerString;
            } else {
                gameIdToDeclineInvite = pendingDeclineGameId;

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

                pendingDeclineGameId = "";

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
                                if (mainActivity != null && (MultiplayerSession.getInstance().getIdGame() == null || MultiplayerSession.getInstance().getIdGame().equals(""))) {
                                    mainActivity.onInviteDeclined();
                                }

                                abortRef.child(gameIdToDeclineInviteFinal).removeValue();
                            }

                            // These three resets run on every committed decline, whatever the
                            // remaining count.
                            declinedMatchmaker = gameIdToDeclineInviteFinal;

                            counterAbortDeclineInvitePlayer = 0;

                            pendingDeclineGameId = "";

                        } else {
                            DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false removeGameBoolean: " + removeGameBoolean);
                            DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false randomMatchMultiplayerBoolean: " + randomMatchMultiplayerBoolean);
                            DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false counterAbortDeclineInvitePlayer: " + counterAbortDeclineInvitePlayer);

                            // When the transaction did not commit, a two-player game is ended by
                            // removing its node, just like the early path above.
                            if (getPlayerCount() == 2) {
                                DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false mGamesReference != null: " + (abortRef != null));

                                if (abortRef != null && abortRef.child(gameIdToDeclineInviteFinal) != null) {
                                    DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false removeValue");
                                    abortRef.child(gameIdToDeclineInviteFinal).removeValue();
                                }

                                declinedMatchmaker = gameIdToDeclineInviteFinal;

                                counterAbortDeclineInvitePlayer = 0;

                                pendingDeclineGameId = "";
                            } else {
                                // The decline is given up, with its state reset, only when all of
                                // these hold: removeGameBoolean is set or randomMatchMultiplayerBoolean is not, the snapshot is
                                // non-null, its getValue() returns null, and counterAbortDeclineInvitePlayer is exactly
                                // 10. In every other case the decline is scheduled again.
                                if (((removeGameBoolean == false && randomMatchMultiplayerBoolean == true) ||
                                        dataSnapshot == null || dataSnapshot.getValue() != null ||
                                        counterAbortDeclineInvitePlayer != 10) == false) {
                                    declinedMatchmaker = gameIdToDeclineInviteFinal;

                                    counterAbortDeclineInvitePlayer = 0;

                                    pendingDeclineGameId = "";

                                    return;

                                }

                                // The retry is handed to checkAbort with the same
                                // game id and the arguments 2 and 4.
                                checkAbort(gameIdToDeclineInviteFinal, 2, 4);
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
     * checkBonusPlayerLeader together with the winner flag, and is not submitted as a
     * total. For example, live 200, last 150 and increment 10 pass the increment 10 and the base
     * 200.
     */
    public final void updateLeaderLeaderboard(final int leaderboardId, final int valueLastIncrementLeaderboard, final long valueLastSubmitLeaderboard, final boolean matchWinner) {
        try {
            if (valueLastIncrementLeaderboard <= 0) {
                return;
            }

            if (!isSignedIn()) {
                gameStatus = 1;
                return;
            }
            gameStatus = -1;

            Games.getLeaderboardsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()))
                    .loadCurrentPlayerLeaderboardScore(CustomApplication.getAppContext().getResources().getString(leaderboardId), 2, 0)
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                        @Override
                        public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScore) {
                            if (leaderboardScore != null) {
                                if (leaderboardScore.get() != null) {
                                    long valoreScore = leaderboardScore.get().getRawScore();

                                    // A raw score of 0 or less counts as no score, so the stored
                                    // total plus the increment is submitted. For example, last 150
                                    // and increment 10 submit 160.
                                    if (valoreScore <= 0) {
                                        submitScoreLeader(leaderboardId, 0 + valueLastSubmitLeaderboard + valueLastIncrementLeaderboard);
                                    } else {
                                        if (valoreScore <= valueLastSubmitLeaderboard) {
                                            valoreScore = valueLastSubmitLeaderboard;
                                        }

                                        // The base is the larger of the live and last submitted
                                        // values. The increment and the winner flag are applied by
                                        // checkBonusPlayerLeader, not added here.
                                        checkBonusPlayerLeader(leaderboardId, valueLastIncrementLeaderboard, valoreScore, matchWinner);
                                    }
                                } else {
                                    // Both a missing score object and a null result fall back to
                                    // the stored total plus the increment.
                                    long valoreScore = 0 + valueLastSubmitLeaderboard;
                                    valoreScore += valueLastIncrementLeaderboard;
                                    submitScoreLeader(leaderboardId, valoreScore);
                                }
                            } else {
                                long valoreScore = 0 + valueLastSubmitLeaderboard;
                                valoreScore += valueLastIncrementLeaderboard;
                                submitScoreLeader(leaderboardId, valoreScore);
                            }
                        }
                    })
                    .addOnFailureListener(getActivity(), new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // A failed query is treated like a missing score, so the stored total
                            // plus the increment is still submitted.
                            long valoreScore = 0 + valueLastSubmitLeaderboard;
                            valoreScore += valueLastIncrementLeaderboard;
                            submitScoreLeader(leaderboardId, valoreScore);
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
            if (getActivity() == null) {
                return;
            }
            if (GoogleSignIn.getLastSignedInAccount(getActivity()) == null) {
                return;
            }

            SnapshotsClient snapshotsClient = Games.getSnapshotsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()));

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
                            if (mainActivity != null) {
                                mainActivity.reportError(true, "GoogleGameManager loadLivelloSnapshot onFailure");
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



    public abstract class GameAction {
    }

    /**
     * Joins entries in the participant string and fields of the matchmaker value; it holds
     * underscores itself, so strings are split on it first and only then is each token split on
     * single underscores.
     */
    private static final String SEPARATOR = "_assopigliatutto_";

    private static final String ASSOPIGLIATUTTO = "AssoPigliaTutto";

    public String accountId = null;
    public String accountToken = null;
    /**
     * activePlayers: Players still in the match; deleteMeInInfo takes its direct shortcut when a started match
     * has fewer than 2.
     */
    /**
     * participants: Four slots filled by index from the participant string; updateParticipants clears all of
     * them before refilling, and unused slots stay null, which every loop checks first.
     */
    /**
     * removeGameBoolean: When true, leaveGame, deleteMe and abortAddInfoPlayer return at once, and deleteMeInInfo may
     * skip its transaction.
     */
    /**
     * counterAddInfo: Failed attempts at adding player info; runs from 0 to 9 and is reset on the 10th failure in
     * abortAddInfoPlayer.
     */
    /**
     * counterAbortReadyToPlay: Failed ready-to-play attempts, kept in the same 0 to 9 range by abortReadyToPlay.
     */
    /**
     * When above 0 and equal to the number of tokens, updateParticipants starts the match even if
     * getPlayerCount() differs.
     */
    public int invitedPlayersDatabaseValue;
    /**
     * idGameMultiplayerString: An empty string means no current game; the delete paths return early on it and set it back
     * to empty after they finish.
     */
    public boolean readyToPlayBoolean;
    /**
     * Set to the key written by updateUserOnline; once non-empty, later calls return without
     * writing again.
     */
    public String idUserOnlineString;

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
                int counterOnlinePreAggiornamento = 0;
                boolean changeStatusBool = false;
                int counterOnline = 0;
                for (int index = 0; index < participants.length; index++) {
                    if (participants[index] != null && participants[index].isOnline()) {
                        counterOnlinePreAggiornamento++;
                    }
                }
                String token;
                String[] splitSingleParticipantString;
                String[] splitString = participantsString.split(SEPARATOR);
                DebugLog.log("GoogleGameManager updateParticipants splitString.length: " + splitString.length);

                    // First pass: count online tokens and mark an online slot offline when its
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
                            // only when its id matches an online slot: token "a_p7_0" with slot p7
                            // online calls setParticipantOffline("p7") and flags a change, while
                            // an offline p7 is left alone.
                            if (onlineString.equals("1")) {
                                counterOnline++;
                            } else {
                                for (int index = 0; index < participants.length; index++) {
                                    if (participants[index] != null && participants[index].getPlayerId().equals(splitSingleParticipantString[1])) {
                                        if (participants[index].isOnline()) {
                                            setParticipantOffline(splitSingleParticipantString[1]);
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
                            setParticipantOffline(participants[index].getPlayerId());
                            changeStatusBool = true;
                        }
                    }
                }
                DebugLog.log("GoogleGameManager updateParticipants counterOnlinePreAggiornamento: " + counterOnlinePreAggiornamento);
                DebugLog.log("GoogleGameManager updateParticipants counterOnline: " + counterOnline);
                DebugLog.log("GoogleGameManager updateParticipants changeStatusBool: " + changeStatusBool);
                // With at least one online slot and more online tokens than such slots, e.g. 1 slot and
                // 2 online, the method returns before the cancel check, though the offline marks
                // above were already applied.
                if(counterOnlinePreAggiornamento > 0 && counterOnline > counterOnlinePreAggiornamento){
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
                            // matchGameReference gets removeValue() and is set to null, so a later call
                            // skips that step.
                            cancelGame(false);
                            idGameMultiplayerString = "";
                             gameStartBoolean = false;
                            if (matchGameReference != null) {
                                matchGameReference.removeValue();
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
                            if(getActivity() != null && getActivity().getApplication() != null) {
                                ((CustomApplication) getActivity().getApplication()).stopCloseRoomForTimeoutTimer("updateParticipants");
                            }
                        } else {
                            if (splitString.length > 1 && getActivity() != null && getActivity().getApplication() != null) {
                                if (!((CustomApplication) getActivity().getApplication()).isCloseRoomActive()) {
                                    ((CustomApplication) getActivity().getApplication()).startCloseRoomForTimeoutTimer("updateParticipants");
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
                        DebugLog.log("GoogleGameManager updateParticipants getDisplayNameUserPlayer: " + getDisplayNameUserPlayer());
                        // This is a substring test, so the flag is 1 whenever the display name
                        // appears anywhere in the token.
                        String nuovoToken = token + "_" + (token.indexOf(getDisplayNameUserPlayer()) != -1 ? "1" : "0");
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
                    if(getActivity() != null && getActivity().getApplication() != null){
                        ((CustomApplication) getActivity().getApplication()).stopCloseRoomForTimeoutTimer("updateParticipants");
                    }
                    addParticipantMultiplayer(0, participantsString);
                    lista.add(participantsString + "_" + (participantsString.indexOf(getDisplayNameUserPlayer()) != -1 ? "1" : "0"));
                }
                DebugLog.log("GoogleGameManager updateParticipants lista: " + lista);
                if(getActivity() != null) {
                    getActivity().showParticipants(lista);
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
     * explicit is stored in explicitAbandon and decides whether the activity hears onGameLeft, while
     * deleteMe is always called with true whatever explicit is. The steps go through getInstance() in a
     * fixed order: tell the invited players (declineInvitePlayerToPlay, which reads
     * explicitAbandon), remove listeners, then delete.
     */
    public void leaveGame(boolean explicit) {
        try {
            // Once removeGameBoolean is set, repeat calls do nothing.
            if (removeGameBoolean) {
                return;
            }
            explicitAbandon = explicit;
            getInstance().declineInvitePlayerToPlay();
            getInstance().removeListeners();
            getInstance().deleteMe(true);
            if(explicit && getActivity() != null){
                getActivity().onGameLeft();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when CustomApplication's 120 s inactivity timer ends: the idle player is taken out of
     * the current match through leaveGame(true), so the activity hears onGameLeft. Without a game
     * id there is no match to leave.
     */
    public void handleInactivity() {
        try {
            DebugLog.log("GoogleGameManager handleInactivity idGameMultiplayerString: " + idGameMultiplayerString);
            if (idGameMultiplayerString == null || idGameMultiplayerString.equals("")) {
                return;
            }
            leaveGame(true);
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
            if (getActivity() == null || GoogleSignIn.getLastSignedInAccount(getActivity()) == null) {
                return;
            }
            SnapshotsClient snapshotsClient = Games.getSnapshotsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()));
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
                        Snapshot snapshot = (Snapshot) ((SnapshotsClient.DataOrConflict) task.getResult()).getData();
                        if (snapshot == null) {
                            return null;
                        } else {
                            try {
                                return snapshot.getSnapshotContents().readFully();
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
                public void loadBytes(byte[] bytes) {
                    try {
                        String sfidantiString = "";
                        DebugLog.log("GoogleGameManager loadSfidantiSnapshot bytes: " + bytes);
                        // Null or empty bytes give an empty string, so the store is still called
                        // with ""; non-empty bytes are decoded with the platform default charset.
                        if (bytes != null && bytes.length > 0) {
                            sfidantiString = new String(bytes);
                        }
                        DebugLog.log("GoogleGameManager loadSfidantiSnapshot sfidantiString: " + sfidantiString);
                        GameSessionStore.getInstance().loadFromString(CustomApplication.getAppContext(), sfidantiString);
                    } catch (Exception e) {
                        Log.e(ASSOPIGLIATUTTO, "Exception GoogleGameManager loadSfidantiSnapshot addOnSuccessListener");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(byte[] bytes) {
                    // loadBytes catches its own exceptions, so a bad payload only logs.
                    loadBytes(bytes);
                }
            });
        }catch (Exception e){
            Log.e(ASSOPIGLIATUTTO, "Exception GoogleGameManager loadSfidantiSnapshot");
            e.printStackTrace();
        }
    }

    /**
     * Writes presence once per non-empty key: under displayNameUserPlayer the child "displayName" gets
     * currentPlayerId and the child "time" gets the current epoch milliseconds.
     */
    public void updateUserOnline(String sourceString) {
        try {
            DebugLog.log("GoogleGameManager updateUserOnline sorgente: " + sourceString);
            DebugLog.log("GoogleGameManager updateUserOnline idUserOnlineString: " + idUserOnlineString);
            DebugLog.log("GoogleGameManager updateUserOnline isAuthFirebase: " + authFirebase);
            // idUserOnlineString acts as a done flag; it is set before the write and stays empty when
            // displayNameUserPlayer is empty, so such a call can run again later.
            if (idUserOnlineString != null && !idUserOnlineString.equals("")) {
                return;
            }
            // A call made before authFirebase is true returns without setting idUserOnlineString, so
            // a later call can still write.
            if (!authFirebase) {
                return;
            }
            idUserOnlineString = displayNameUserPlayer;
            if (onlineUsers != null) {
                if(idUserOnlineString != null && !idUserOnlineString.equals("")){
                    onlineUsers.child(idUserOnlineString).child("displayName").setValue(currentPlayerId);
                    onlineUsers.child(idUserOnlineString).child("time").setValue(System.currentTimeMillis());

                    DebugLog.log("GoogleGameManager updateUserOnline idUserOnlineString: " + idUserOnlineString);
                }
            }
        } catch (Exception e) {
            Log.e(ASSOPIGLIATUTTO, "Exception GoogleGameManager updateUserOnline");
            e.printStackTrace();
        }
    }

    /**
     * Lowers the shared matchmaker counter for this game in a transaction on globalSettings; runs
     * only before the match has started, with nextMatchmaker set and a game id present.
     */
    public void deleteMMatchMaker() {
        try {
            if (gameStartBoolean || nextMatchmaker == null || idGameMultiplayerString.equals("")) {
                return;
            }
            if (globalSettings != null) {
                globalSettings.runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        try {
                            // The body notifies the application every time it runs, then works on
                            // the current value.
                            if(mainActivity != null && mainActivity.getApplication() != null) {
                                ((CustomApplication) mainActivity.getApplication()).stopDeleteMMatchMakerTimer();
                            }
                            DebugLog.log("GoogleGameManager deleteMMatchMaker doTransaction mutableData: " + mutableData);
                            DebugLog.log("GoogleGameManager deleteMMatchMaker doTransaction idGameMultiplayerString: " + idGameMultiplayerString);
                            DebugLog.log("GoogleGameManager deleteMMatchMaker doTransaction nextMatchmaker: " + nextMatchmaker);

                            // A null value returns Transaction.abort(); a value without this game's id, or with
                            // fewer than three fields, is returned unchanged through
                            // Transaction.success(mutableData).
                            if (mutableData != null && mutableData.getValue(String.class) != null){
                                if (mutableData.getValue(String.class).indexOf(idGameMultiplayerString) != -1 ) {
                                    // value format: counter, game id, display name
                                    String[] splitMatchmaker = mutableData.getValue(String.class).split(SEPARATOR);
                                    if (splitMatchmaker.length >= 3) {
                                        try {
                                            // e.g. "3" + SEPARATOR + id + SEPARATOR + name becomes
                                            // "2" + SEPARATOR + id + SEPARATOR + the local display
                                            // name, so the stored name is replaced by this
                                            // player's own; a count of 1 becomes the literal
                                            // "none".
                                            int counter = Integer.parseInt(splitMatchmaker[0]) - 1;
                                            if (counter == 0) {
                                                mutableData.setValue("none");
                                            } else {
                                                mutableData.setValue(counter + SEPARATOR + idGameMultiplayerString + SEPARATOR + getDisplayNameUserPlayer());
                                            }
                                            if (counter == 0) {
                                                // When the counter reaches 0 and this game id
                                                // differs, ignoring case, from the next matchmaker,
                                                // removeValue() is called on the game's node under
                                                // abortRef.
                                                if (!idGameMultiplayerString.equalsIgnoreCase(nextMatchmaker) && abortRef != null && abortRef.child(idGameMultiplayerString) != null) {
                                                    abortRef.child(idGameMultiplayerString).removeValue();
                                                }
                                            }
                                        } catch (Exception e) {
                                            // A non-numeric counter field makes parseInt throw and
                                            // returns Transaction.abort() without writing.
                                            return Transaction.abort();
                                        }
                                    }
                                }
                                return Transaction.success(mutableData);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return Transaction.abort();
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean commited, DataSnapshot dataSnapshot) {
                        try {
                            DebugLog.log("GoogleGameManager deleteMMatchMaker onComplete committed: " + commited);
                            // On commit counterAbortDeleteMatchMaker is set to 0; otherwise
                            // checkAbort gets the game id, -1 and 0, where the deleteMeInInfo
                            // path passes 1 as the last argument.
                            if (commited) {
                                counterAbortDeleteMatchMaker = 0;
                            } else {
                                checkAbort(idGameMultiplayerString, -1, 0);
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
            if (getActivity() == null || GoogleSignIn.getLastSignedInAccount(getActivity()) == null) {
                return;
            }
            SnapshotsClient snapshotsClient = Games.getSnapshotsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()));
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
                        Snapshot snapshot = (Snapshot) ((SnapshotsClient.DataOrConflict) task.getResult()).getData();
                        if (snapshot == null) {
                            return null;
                        }
                        try {
                            return snapshot.getSnapshotContents().readFully();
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
                public void loadBytes(byte[] bytes) {
                    try {
                        String statisticheString = "";
                        DebugLog.log("GoogleGameManager loadStatisticheSnapshot bytes: " + bytes);
                        // Null or empty bytes still load an empty string into StatisticsManager.
                        if (bytes != null && bytes.length > 0) {
                            statisticheString = new String(bytes);
                        }
                        DebugLog.log("GoogleGameManager loadStatisticheSnapshot statisticheString: " + statisticheString);
                        StatisticsManager.getInstance().setStatisticsFromString(CustomApplication.getAppContext(), statisticheString);
                    } catch (Exception e) {
                        Log.e(ASSOPIGLIATUTTO, "Exception GoogleGameManager loadStatisticheSnapshot addOnSuccessListener");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(byte[] bytes) {
                    loadBytes(bytes);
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
                if(getActivity() != null && getActivity().isRunning()){
                    getActivity().onAddInfoPlayerAborted();
                }
            } else {
                if(getActivity() != null && getActivity().getApplication() != null) {
                    ((CustomApplication) getActivity().getApplication()).startAddInfoPlayersTimer(randomMatchBool);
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
     * CustomApplication.startReadyToPlayTimer(), the 10th resets the counter and stops silently, so the
     * next call starts counting from 1 again.
     */
    public final void abortReadyToPlay() {
        try {
            DebugLog.log("GoogleGameManager abortReadyToPlay removeGameBoolean: " + removeGameBoolean);
            DebugLog.log("GoogleGameManager abortReadyToPlay counterAbortReadyToPlay: " + counterAbortReadyToPlay);
            counterAbortReadyToPlay++;
            if (counterAbortReadyToPlay == 10) {
                counterAbortReadyToPlay = 0;
                return;
            }
            CustomApplication.startReadyToPlayTimer();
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

            // Shortcut for a started match with fewer than 2 players in game: removeValue() is called on the
            // game node, state is reset and no transaction runs.
            if (removeGameBoolean && gameStartBoolean && activePlayers < 2) {
                if (abortRef != null && !idGameMultiplayerString.equals("") && abortRef.child(idGameMultiplayerString) != null) {
                    abortRef.child(idGameMultiplayerString).removeValue();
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
                    if (abortRef != null && !idGameMultiplayerString.equals("") && abortRef.child(idGameMultiplayerString) != null) {
                        abortRef.child(idGameMultiplayerString).removeValue();
                    }
                    abortCounter = 0;
                    gameStartBoolean = false;
                    idGameMultiplayerString = "";
                    logDeleteState("deleteMeInInfo onComplete 1");
                    return;
                }
            }
            DebugLog.log("GoogleGameManager deleteMeInInfo mGamesReference != null: " + (abortRef != null ? true : false));
            // The body passes the current info string to deleteParticipant with the local
            // display name and the abandon flag and works from its result.
            abortRef.child(idGameMultiplayerString).child("info").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    try {
                        if(mainActivity != null && mainActivity.getApplication() != null) {
                            ((CustomApplication) mainActivity.getApplication()).stopDeleteMeInInfoTimer();
                        }
                        DebugLog.log("GoogleGameManager deleteMeInInfo INFO_MULTIPLAYER_DB doTransaction: " + mutableData);
                        if (mutableData == null || mutableData.getValue(String.class) == null) {
                            return Transaction.abort();
                        }
                        String rimuoviMe = deleteParticipant(mutableData.getValue(String.class), getDisplayNameUserPlayer(), richiestaEsplicitaDiabbandonoPartita);
                        // A null or empty result calls removeValue() on the game node, clears the id and
                        // gameStartBoolean, and the value read is returned unchanged through
                        // Transaction.success.
                        if (rimuoviMe == null || rimuoviMe.equals("")) {
                            DebugLog.log("GoogleGameManager deleteMeInInfo INFO_MULTIPLAYER_DB idGameMultiplayerString removeValue: " + idGameMultiplayerString);
                            abortRef.child(idGameMultiplayerString).removeValue();
                            idGameMultiplayerString = "";
                            gameStartBoolean = false;
                        } else {
                            // Otherwise the new info string replaces the stored one.
                            mutableData.setValue(rimuoviMe);
                        }
                        return Transaction.success(mutableData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return Transaction.abort();
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean commited, DataSnapshot dataSnapshot) {
                    try {
                        DebugLog.log("GoogleGameManager deleteMeInInfo INFO_MULTIPLAYER_DB onComplete committed: " + commited);
                        // A commit resets the abort counter, gameStartBoolean and game id.
                        if (commited) {
                            abortCounter = 0;
                            gameStartBoolean = false;
                            idGameMultiplayerString = "";
                            logDeleteState("deleteMeInInfo onComplete 1");
                        } else {
                            // A failed transaction still counts as finished when removeGameBoolean is true,
                            // the snapshot's getValue() is null and abortCounter is above 3; e.g. 4
                            // while removing clears state, while 3 goes to checkAbort
                            // with -1 and 1.
                            if (removeGameBoolean && dataSnapshot != null && dataSnapshot.getValue() == null && abortCounter > 3) {
                                abortCounter = 0;
                                gameStartBoolean = false;
                                idGameMultiplayerString = "";

                                logDeleteState("deleteMeInInfo onComplete 2");
                            } else {
                                checkAbort(idGameMultiplayerString, -1, 1);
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

    /**
     * Logs, under the step named by origine, the state a delete path leaves behind: the start
     * flag, the game id and the removal flag.
     */
    public void logDeleteState(String origine) {
        DebugLog.log("GoogleGameManager " + origine + " gameStartBoolean: " + gameStartBoolean);
        DebugLog.log("GoogleGameManager " + origine + " idGameMultiplayerString: " + idGameMultiplayerString);
        DebugLog.log("GoogleGameManager " + origine + " removeGameBoolean: " + removeGameBoolean);
    }

    /**
     * random: Source of the multiplayer card seed. handleWaitingRoom draws a single nextLong from it, and
     * while it is still null that method drops the table with deleteMe(true) instead of seeding.
     */


    /**
     * invitedPlayerRef: Non-null while invited players are being watched. startSeedRoom passes it to h on the
     * "invitedPlayers" entry of matchGameReference and then nulls it, so that step happens at most
     * once.
     */

    public ValueEventListener roomListener;





    /**
     * lastMessage: Copied into inviteIdBuffer each time a "b" property message is applied.
     */


    public int signInAttempts = 0;


    /**
     * participants: Four table slots, any of which may be null. Every loop here skips null slots, and
     * deleteParticipant also skips slots whose player id is null or empty.
     */

    /**
     * localParticipant: Filled lazily by handleWaitingRoom from findParticipant(PLAYER1), the same lookup
     * deleteParticipant uses for the local player, and given the online flag there.
     */

    public boolean signedIn = false;

    public boolean signInInProgress = false;

    /**
     * abortRef: Base from which deleteParticipantInInfo reaches child(game id).child("info") before handing that
     * entry a callback.
     */

    public DatabaseReference playersReference;

    /**
     * removeGameBoolean: While true, handleManagerProperty drops every message and the four abort methods return
     * without counting or restarting a timer.
     */

    /**
     * counterAbortTableListener: Abort counter for abortTableAvailableListener. Like the three counters below, it stays in
     * the range 0 to 9 between calls.
     */




    /**
     * invitedPlayersCounter: Set to -1 by startSeedRoom when it stops watching the invited players.
     */

    /**
     * idGameMultiplayerString: Id of the current game. "" means there is none, and deleteParticipantInInfo returns early on
     * it; its transaction also sets it to "" once no participant is left.
     */

    /**
     * gameStartBoolean: Set by startSeedRoom and handleWaitingRoom. Once true, deleteParticipant returns the text
     * unchanged for unknown names and rebuilds the string from the slots instead of filtering the
     * text.
     */


    /**
     * waitingRoomStarted: One-shot guard: the first handleWaitingRoom call sets it, and every later call returns at
     * once, even when that first call ended in deleteMe.
     */

    /**
     * isRoleAssigned: Checked both before and after assignRoles in startSeedRoom; syncGameClock runs only when it
     * ends up true.
     */

    /**
     * seedRoomStarted: One-shot guard for startSeedRoom, set before any of its steps can fail.
     */

    /**
     * displayNamePlayersInvited: Invited player names, read back as Strings. After a levelling start, each name that no slot
     * holds as a player id is sent a decline notification.
     */

    /**
     * Handles a property message received from a participant.
     */
    public final synchronized void handleManagerProperty(String message,
                                                         final Participant participantMultiplayer) {
        // The method is synchronized and is also called from the synchronized receiveMessage. Java
        // monitors are reentrant, so that nested call takes the same lock again without blocking.
        try {
            DebugLog.log("GoogleGameManager managerProperty message: " + message);
            DebugLog.log("GoogleGameManager managerProperty participantMultiplayer != null: "
                    + (participantMultiplayer != null));

            // Empty text, or a table marked for removal, ends handling before any parsing.
            if (message == null || message.trim().equals("") || removeGameBoolean) {
                return;
            }

            message = message.trim();
            DebugLog.log("GoogleGameManager managerProperty info: " + message);

            // format is:   property*value
            int star = message.indexOf("*");
            // Only the first '*' splits the text, so "b*3;7;2" gives property "b" and value
            // "3;7;2". Text without any '*' is ignored.
            if (star < 0) {
                return;
            }

            String property = message.substring(0, star);
            String value = message.substring(star + 1);

            if (property == null || property.trim().equals("")) {
                return;
            }

            property = property.trim();
            DebugLog.log("GoogleGameManager managerProperty property: " + property);
            DebugLog.log("GoogleGameManager managerProperty isPartitaFinita: "
                    + AppSession.getInstance().getStateGame().isEndGame());

            if (value != null) {
                value = value.trim();
            }

            // Only the "b" property is acted on; any other property falls through the switch and
            // changes nothing.
            switch (property) {

                // value is made of three bytes separated by ';'
                case "b":

                    if (value != null && !value.trim().equals("")) {

                        // The host flag is cleared before the value is parsed, so it stays cleared
                        // even if parsing then throws.
                        setHostFlag(false);

                        inviteIdBuffer = lastMessage;

                        String[] splitString = value.trim().split(Pattern.quote(";"));
                        // With fewer than three fields, or no activity, the move is skipped
                        // silently; fields after the third are ignored.
                        if (splitString != null && splitString.length >= 3 && getActivity() != null) {

                            // The first two fields are passed swapped: value "3;7;2" becomes
                            // onTopCardSelected(7, 3, 2). Byte.parseByte throws on text that is
                            // not a number in -128..127, and the outer catch logs it, so the board
                            // is not redrawn.
                            AppSession.getInstance().onTopCardSelected
                                    (Byte.parseByte(splitString[1]), Byte.parseByte(splitString[0]), Byte.parseByte(splitString[2]));

                            // The board is redrawn only after AppSession has applied the
                            // move.
                            getActivity().updateGameBoard();
                        }
                    }

                    break;
            }

        } catch (Exception e) {
            // Every failure is logged and swallowed, so callers never see an exception from a bad
            // message.
            Log.e("AssoPigliaTutto", "Exception GameHelperManager managerProperty");
            e.printStackTrace();
        }
    }

    /**
     * Counts the aborts of the NR table listener and restarts its timer until the tenth one.
     */
    public final void abortNRTableAvailableListener() {
        try {
            DebugLog.log("GoogleGameManager abortAssoPigliaTuttoNRTavoloDisponibileListener " +
                    "counterAbortAssoPigliaTuttoNRTavoloDisponibileListener: " + counterAbortNRTableListener);

            DebugLog.log("GoogleGameManager abortAssoPigliaTuttoNRTavoloDisponibileListener " +
                    "removeGameBoolean: " + removeGameBoolean);

            // A game marked for removal is neither counted nor rescheduled.
            if (removeGameBoolean) {
                return;
            }

            // The pre-increment already raises the counter, so each call adds exactly one.
            counterAbortNRTableListener = ++counterAbortNRTableListener;
            // Calls one to nine restart the timer, and the tenth resets the counter to 0 without
            // restarting it. For example, with the counter at 9, this call makes it 10, clears it
            // and returns, and the next call starts a new run of nine.
            if (counterAbortNRTableListener == 10) {
                counterAbortNRTableListener = 0;
                return;
            }

            // Without an activity or application the call still counts but no timer is restarted.
            if (getActivity() != null && getActivity().getApplication() != null) {
                ((CustomApplication) getActivity().getApplication()).startAbortAssoPigliaTuttoNRTavoloTimer();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a decline notification to the topic of the given player
     */
    public void sendDeclineNotification(String displayNamePlayer, String idGameMultiplayerStringParam,
                                        String killAppdeclineOtherPlayerString) {
        try {
            DebugLog.log("GoogleGameManager deleteNotification displayNamePlayersInvited: " + displayNamePlayersInvited);
            DebugLog.log("GoogleGameManager deleteNotification displayNamePlayer: " + displayNamePlayer);
            DebugLog.log("GoogleGameManager deleteNotification idGameMultiplayerStringParam: " + idGameMultiplayerStringParam);
            DebugLog.log("GoogleGameManager deleteNotification getDisplayNameUserPlayer(): " + getDisplayNameUserPlayer());
            DebugLog.log("GoogleGameManager deleteNotification killAppdeclineOtherPlayerString: " + killAppdeclineOtherPlayerString);

            // Nothing is sent for an empty name, for the local player's own display name, or
            // without a game id.
            if (displayNamePlayer == null || displayNamePlayer.equals("") || displayNamePlayer.equals(getDisplayNameUserPlayer())
                    || idGameMultiplayerStringParam == null || idGameMultiplayerStringParam.equals("")) {
                return;
            }

            /**
             * Topic where we are sending the push notification
             */
            final String topic = "/topics/assopigliatutto" + displayNamePlayer;

            /**
             * Creating JSON object for notification
             */
            JSONObject notificationJSONObject = new JSONObject();

            /**
             * Creating JSON object for data to be sent as a part of notification
             */
            JSONObject dataJSONObject = new JSONObject();

            /**
             * Creating JSON object for High priority
             */
            JSONObject highPriority = new JSONObject();

            // A failing put is only logged, so sendNotification still runs with whatever fields
            // were set before the failure.
            try {

                // The data part carries the game id and the sender's own display name as the one
                // who declines.
                dataJSONObject.put("idGame", idGameMultiplayerStringParam);

                dataJSONObject.put("declineInvitePlayerToPlay", getDisplayNameUserPlayer());

                // The kill-app name is added only when non-empty; handleWaitingRoom passes "", so
                // it is left out on that path.
                if (killAppdeclineOtherPlayerString != null && !killAppdeclineOtherPlayerString.equals("")) {
                    dataJSONObject.put("displayNamePlayerKillApp", killAppdeclineOtherPlayerString);
                }

                // Priority "high" and a ttl of 1800 seconds go under the "android" key, next to
                // "to" (the topic "/topics/assopigliatutto" plus the player's name) and "data".
                highPriority.put("priority", "high");

                highPriority.put("ttl", "1800s");

                notificationJSONObject.put("to", topic);

                notificationJSONObject.put("data", dataJSONObject);

                notificationJSONObject.put("android", highPriority);

            } catch (JSONException e) {
                Log.e("NOTIFICATION TAG", "onCreate: " + e.getMessage());
            }

            /**
             * Send the notification
             */
            sendNotification(notificationJSONObject);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waiting Room already started
     */
    public void handleWaitingRoom(boolean rematch, boolean levellamento) {
        try {
            DebugLog.log("GoogleGameManager managerRcWaitingRoom managerRcWaitingRoomBool: " + waitingRoomStarted);

            // Only the first call does any work; the flag is set before anything that can fail, so
            // a failed first attempt is not retried here.
            if (waitingRoomStarted) {
                return;
            }

            waitingRoomStarted = true;

            gameStartBoolean = true;

            DebugLog.log("GoogleGameManager managerRcWiatingRoom rivincitaPartita: " + rematch);

            // Without a random source no seed can be shared, so the table is dropped.
            if (random == null) {
                deleteMe(true);
                return;
            }

            // The seed is stored as the decimal text of one nextLong.
            AppSession.getInstance().setSeedMultiplayer("" + random.nextLong());

            DebugLog.log("GoogleGameManager managerRcWiatingRoom seed: " + AppSession.getInstance().getStateGame().getString("seed_carte_multiplayer"));

            DebugLog.log("GoogleGameManager managerRcWiatingRoom meParticipantMultiplayer != null? " + (localParticipant != null));

            // Falls back to the slot lookup for 1 when the local participant was not set earlier.
            if (localParticipant == null) {
                localParticipant = findParticipant(PLAYER1);
            }

            if (localParticipant != null) {
                localParticipant.setOnline(true);
            }

            DebugLog.log("GoogleGameManager managerRcWiatingRoom POSIZIONE_MASTER: " + AppSession.getInstance().getStateGame().getInteger("posizione_master"));

            // Diagnostic only: the loop logs each occupied slot and changes nothing.
            for (int i = 0; i < participants.length; i++) {

                if (participants[i] != null) {

                    DebugLog.log("GoogleGameManager managerRcWiatingRoom index: " + i);
                    DebugLog.log("GoogleGameManager managerRcWiatingRoom display name: " + participants[i].getPlayerId());
                    DebugLog.log("GoogleGameManager managerRcWiatingRoom position table: " + GameConstants.positionName((byte) participants[i].getType()));
                    DebugLog.log("GoogleGameManager managerRcWiatingRoom online: " + participants[i].isOnline());
                    DebugLog.log("GoogleGameManager managerRcWiatingRoom seed: " + participants[i].getLastAction());
                    DebugLog.log("GoogleGameManager managerRcWiatingRoom carte distribuite: " + participants[i].isReady());
                }
            }

            // A pending next hand takes precedence over everything below. It prepares the hand,
            // marks the player ready and returns without sending declines or choosing between the
            // timer and joining.
            if (getActivity() != null && getActivity().getApplication() != null
                    && ((CustomApplication) getActivity().getApplication()).isNextSmazzataActive()) {

                if (getActivity() != null) {
                    getActivity().prepareNextSmazzata();
                }

                addReadyToPlay();

                return;
            }

            // A levelling start publishes the local player's info and marks ready. It then sends a
            // decline notification to each invited name that matches no slot's player id.
            if (levellamento) {

                setMyInfoPlayerValue();
                addReadyToPlay();

                if (displayNamePlayersInvited != null && displayNamePlayersInvited.size() > 0) {

                    for (int index = 0; index < displayNamePlayersInvited.size(); index++) {

                        DebugLog.log("GoogleGameManager managerRcWaitingRoom players: " + (String) displayNamePlayersInvited.get(index));

                        boolean contains = false;

                        // The inner loop stops at the first slot whose player id equals the
                        // invited name.
                        for (int i = 0; contains == false && i < participants.length; i++) {

                            if (participants[i] != null && displayNamePlayersInvited.get(index).equals(participants[i].getPlayerId())) {
                                contains = true;
                            }

                        }

                        // invited players who did not join get a decline notification
                        if (contains == false) {
                            sendDeclineNotification((String) displayNamePlayersInvited.get(index), idGameMultiplayerString, "");
                        }

                    }

                }

            }

            // True when GameConstants.toRelativePosition maps "giocatore_mazziere" to 1. In that
            // case a normal start runs the hand timer locally instead of joining.
            boolean biscaAutomatica;

            DebugLog.log("GoogleGameManager managerRcWiatingRoom GIOCATORE_MAZZIERE: " + GameConstants.positionName(AppSession.getInstance().getStateGame().getInteger("giocatore_mazziere").byteValue()));

            if (GameConstants.toRelativePosition(AppSession.getInstance().getStateGame().getInteger("giocatore_mazziere").byteValue()) == 1) {
                biscaAutomatica = true;
            } else {
                biscaAutomatica = false;
            }

            // Either start the countdown of the hand or join the game
            if ((levellamento && localParticipant != null && localParticipant.getSlotIndex() == AppSession.getInstance().getStateGame().getInteger("posizione_master").intValue())
                    || (!levellamento && biscaAutomatica)) {

                // The timer starts for a levelling start where the local slot index equals
                // "posizione_master", or for a normal start with biscaAutomatica. Every other case
                // joins through playMultiplayer; for example, a levelling start with local slot 2
                // and master position 0 joins.
                if (getActivity() != null && getActivity().getApplication() != null) {

                    DebugLog.log("GoogleGameManager managerRcWiatingRoom play startSmazzataForMasterMultiplayerCountDownTimer");

                    ((CustomApplication) getActivity().getApplication()).startSmazzataForMasterTimer();

                    return;
                }
            } else {
                if (getActivity() != null) {

                    DebugLog.log("GoogleGameManager managerRcWiatingRoom play giocaMultiplayer");

                    getActivity().playMultiplayer();
                    return;
                }
            }

            // Reached only when the chosen branch had no activity or application to act on.
            DebugLog.log("GoogleGameManager managerRcWiatingRoom deleteMe");
            deleteMe(levellamento);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("AssoPigliaTutto", "GoogleGameManager managerRcWaiting errore: " + e.getMessage());
            // Any exception drops the table with deleteMe(true), whatever levellamento was.
            deleteMe(true);
        }
    }

    /**
     * Counts the aborts of the Sbarazzino NR table listener and restarts its timer until the tenth one.
     */
    public final void abortSbarazzinoNRTableAvailableListener() {
        try {
            DebugLog.log("GoogleGameManager abortSbarazzinoNRTavoloDisponibileListener " +
                    "counterAbortAssoPigliaTuttoSbarazzinoNRTavoloDisponibileListener: " + counterAbortSbarazzinoNRTableListener);

            DebugLog.log("GoogleGameManager abortSbarazzinoNRTavoloDisponibileListener " +
                    "removeGameBoolean: " + removeGameBoolean);

            if (removeGameBoolean) {
                return;
            }

            // Same counting scheme as abortNRTableAvailableListener, on its own counter and with
            // its own timer.
            counterAbortSbarazzinoNRTableListener = ++counterAbortSbarazzinoNRTableListener;
            if (counterAbortSbarazzinoNRTableListener == 10) {
                counterAbortSbarazzinoNRTableListener = 0;
                return;
            }

            if (getActivity() != null && getActivity().getApplication() != null) {
                ((CustomApplication) getActivity().getApplication()).startAbortSbarazzinoNRTavoloTimer();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes given participant from string
     */
    public final String deleteParticipant(String participants, final String displayNameParticipant, boolean devoEffettuareIlNextCardBool) {
        try {

            // Null or empty input returns the participants text as given, so null stays null.
            if (participants == null || participants.equals("") ||
                    displayNameParticipant == null || displayNameParticipant.equals("")) {

                return participants;
            }


            DebugLog.log("GoogleGameManager deleteParticipant devoEffettuareIlNextCardBool: " + devoEffettuareIlNextCardBool);
            DebugLog.log("GoogleGameManager deleteParticipant participants: " + participants);
            DebugLog.log("GoogleGameManager deleteParticipant gameStartBoolean: " + gameStartBoolean);
            DebugLog.log("GoogleGameManager deleteParticipant displayNameParticipant: " + displayNameParticipant);

            // The name is matched as a substring of the whole text. For an unknown name, the
            // result is "" before the game starts and the unchanged text after it.
            if (participants.indexOf(displayNameParticipant) == -1) {
                if (!gameStartBoolean) {
                    participants = "";
                }

                return participants;
            } else if (gameStartBoolean) {

                // After the start, entries are split on "_assopigliatutto_", then each entry on
                // "_". The second field is read as the player id and the third as the flag.
                String[] splitString = participants.split("_assopigliatutto_");

                DebugLog.log("GoogleGameManager deleteParticipant splitString.length: " + splitString.length);

                for (String tempSplitString : splitString) {

                    DebugLog.log("GoogleGameManager deleteParticipant token: " + tempSplitString);

                    String[] splitSingleParticipantString = tempSplitString.split(Pattern.quote("_"));

                    if (splitSingleParticipantString.length >= 3) {

                        DebugLog.log("GoogleGameManager deleteParticipant splitSingleParticipantString[0]: "
                                + splitSingleParticipantString[0]);

                        DebugLog.log("GoogleGameManager deleteParticipant splitSingleParticipantString[1]: "
                                + splitSingleParticipantString[1]);

                        DebugLog.log("GoogleGameManager deleteParticipant splitSingleParticipantString[2]: "
                                + splitSingleParticipantString[2]);

                        // An entry flagged "0" is passed by id to setParticipantOffline. For
                        // example, "P_p1_1_assopigliatutto_Q_p2_0" yields "P_p1_1" and "Q_p2_0",
                        // and only "p2" is passed.
                        if (splitSingleParticipantString[2].equals("0")) {
                            setParticipantOffline(splitSingleParticipantString[1]);
                        }
                    }
                }

                // A slot whose player id appears in no entry of the string is also passed to
                // setParticipantOffline.
                for (int i = 0; i < this.participants.length; i++) {

                    if (this.participants[i] != null && this.participants[i].getPlayerId() != null
                            && !this.participants[i].getPlayerId().equals("")) {

                        boolean foundParticipant = false;

                        for (String tempSplitString : splitString) {

                            String[] splitSingleParticipantString = tempSplitString.split(Pattern.quote("_"));

                            if (splitSingleParticipantString.length >= 3 && this.participants[i].getPlayerId().equals(splitSingleParticipantString[1])) {
                                foundParticipant = true;
                                break;
                            }
                        }

                        if (!foundParticipant) {
                            setParticipantOffline(this.participants[i].getPlayerId());
                        }
                    }

                }

                // Only when the participant found for 1 has isMaster set is the string rebuilt.
                // Otherwise the game is cancelled with cancelGame(false) and the text is returned
                // unchanged.
                Participant participantMultiplayerSelf = findParticipant(PLAYER1);

                if (participantMultiplayerSelf != null && participantMultiplayerSelf.isOnline()) {
                    String result = "";

                    int counterOnline = 0;

                    for (int index = 0; index < this.participants.length; index++) {
                        if (this.participants[index] != null && this.participants[index].getPlayerId() != null && !this.participants[index].getPlayerId().equals("")) {

                            DebugLog.log("GoogleGameManager deleteParticipant participant getDisplayName: " + this.participants[index].getPlayerId());

                            DebugLog.log("GoogleGameManager deleteParticipant participant isOnline: " + this.participants[index].isOnline());

                            // The leaving player's flag is cleared. If that flag was set and the
                            // slot type is not 1, showPlayerLeft runs on the UI thread with
                            // the trimmed display name, or with the player id when the name is
                            // blank.
                            if (this.participants[index].getPlayerId().equals(displayNameParticipant)) {

                                if (getActivity() != null && this.participants[index].getType() != 1) {
                                    if (this.participants[index].isOnline()) {

                                        // Copied into a final local because the anonymous
                                        // Runnable, which runs later on the UI thread, may only
                                        // capture final values.
                                        final Participant participantMultiplayerFinal = this.participants[index];

                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    mainActivity.
                                                            showPlayerLeft((participantMultiplayerFinal.getDisplayName() != null && !participantMultiplayerFinal.getDisplayName().trim().equals("")) ?
                                                                    participantMultiplayerFinal.getDisplayName().trim() : participantMultiplayerFinal.getPlayerId(), participantMultiplayerFinal.getType());

                                                }
                                            });
                                        }

                                    }
                                }

                                this.participants[index].setOnline(false);
                            }

                            // Each slot with an id is written back as "displayName_playerId_flag",
                            // where the flag is 1 when isMaster holds. Slots are joined by
                            // "_assopigliatutto_", and slots with the flag set are counted as
                            // online.
                            if (!result.equals("")) {
                                result += "_assopigliatutto_";
                            }
                            result += this.participants[index].getDisplayName() + "_" + this.participants[index].getPlayerId() + "_"
                                    + (this.participants[index].isOnline() ? 1 : 0);

                            if (this.participants[index].isOnline()) {
                                counterOnline = counterOnline + 1;
                            }

                        } else {
                            DebugLog.log("GoogleGameManager deleteParticipant participantMultiplayerArray[index] == null index: " + index);
                        }
                    }

                    DebugLog.log("GoogleGameManager deleteParticipant counterOnline: " + counterOnline);
                    DebugLog.log("GoogleGameManager deleteParticipant displayNameParticipant: " + displayNameParticipant);
                    DebugLog.log("GoogleGameManager deleteParticipant getDisplayNameUserPlayer(): " + getDisplayNameUserPlayer());

                    // The game is cancelled when the local player is the one leaving, or when at
                    // most one flagged slot remains.
                    if (displayNameParticipant.equals(getDisplayNameUserPlayer()) || (counterOnline <= 1)) {
                        cancelGame(devoEffettuareIlNextCardBool);
                    }

                    DebugLog.log("GoogleGameManager deleteParticipant result: " + result);

                    // With two or more online slots the rebuilt text is returned, otherwise "".
                    // For example, two flagged slots with one cleared leave counterOnline at 1, so
                    // the result is "".
                    if (counterOnline > 1) {
                        return result;
                    } else {
                        return "";
                    }
                } else {
                    cancelGame(false);
                    return participants;
                }

            } else if (participants.indexOf("_assopigliatutto_") >= 0) {

                // Before the start, with several entries, the entry whose id ("name_id_flag") is
                // the given one is dropped and the rest are rejoined.
                List<String> lista = new ArrayList<>();

                String result = "";

                String[] split = participants.split("_assopigliatutto_");
                for (String partecipante : split) {
                    if (!partecipante.contains("_" + displayNameParticipant + "_")) {
                        if (!result.equals("")) {
                            result += "_assopigliatutto_";
                        }
                        lista.add(partecipante);
                        result += partecipante;
                    }
                }

                // When exactly one entry remains before the start, the close-room timeout timer is
                // stopped.
                if (!gameStartBoolean && lista.size() == 1 && getActivity() != null && getActivity().getApplication() != null) {
                    ((CustomApplication) getActivity().getApplication()).stopCloseRoomForTimeoutTimer("deleteParticipant");
                }

                DebugLog.log("GoogleGameManager deleteParticipant lista: " + lista);

                return result;
            } else {
                // Before the start, a single entry is returned unchanged if it has another id;
                // otherwise control reaches the "" return below.
                List<String> lista = new ArrayList<>();
                if (!participants.contains("_" + displayNameParticipant + "_")) {
                    return participants;
                }
            }

            return "";

        } catch (Exception e) {
            e.printStackTrace();
        }

        // After any exception the input text is returned as given.
        return participants;
    }

    /**
     * Starts a seeded game at most once, guarded by seedRoomStarted. gameStartBoolean is set before
     * roles are assigned, so deleteParticipant treats departures from then on as in-game.
     */
    public synchronized void startSeedRoom() {

        try {
            if (seedRoomStarted) {
                return;
            }

            DebugLog.log("GoogleGameManager managerSeedRoom");

            seedRoomStarted = true;

            if (getActivity() != null && getActivity().getApplication() != null) {
                ((CustomApplication) getActivity().getApplication()).stopCloseRoomForTimeoutTimer("managerRcWaitingRoom");
            }

            if (getActivity() != null) {
                getActivity().onMultiplayerGameStarting();
            }

            gameStartBoolean = true;

            // Stop listening to the invited players
            if (invitedPlayerRef != null) {
                // The counter becomes -1 together with detaching invitedPlayerRef.
                invitedPlayersCounter = -1;
                matchGameReference.child("invitedPlayers").removeEventListener(invitedPlayerRef);
                invitedPlayerRef = null;
            }

            AppSession.getInstance().setStateGamePerPlayer(0);

            // If assignRoles leaves isRoleAssigned false, the method returns without
            // syncGameClock. Because seedRoomStarted stays set, later calls do not retry.
            if (!isRoleAssigned) {
                AdsManager.getInstance().onGameStarting();
                assignRoles();
            }

            if (!isRoleAssigned) {
                return;
            }

            syncGameClock();

        } catch (Exception e) {
            e.printStackTrace();
            // A failure anywhere, including a null matchGameReference while invitedPlayerRef is
            // set, drops the table with deleteMe(true).
            deleteMe(true);
        }
    }

    /**
     * Counts the aborts of the Sbarazzino table listener and restarts its timer until the tenth one.
     */
    public final void abortSbarazzinoTableAvailableListener() {
        try {
            DebugLog.log("GoogleGameManager abortAssoPigliaTuttoSbarazzinoTavoloDisponibileListener " +
                    "counterAbortAssoPigliaTuttoSbarazzinoTavoloDisponibileListener: " + counterAbortSbarazzinoTableListener);

            DebugLog.log("GoogleGameManager abortAssoPigliaTuttoSbarazzinoTavoloDisponibileListener " +
                    "removeGameBoolean: " + removeGameBoolean);

            if (removeGameBoolean) {
                return;
            }

            // Same counting scheme as abortNRTableAvailableListener, on its own counter and with
            // its own timer.
            counterAbortSbarazzinoTableListener = ++counterAbortSbarazzinoTableListener;
            if (counterAbortSbarazzinoTableListener == 10) {
                counterAbortSbarazzinoTableListener = 0;
                return;
            }

            if (getActivity() != null && getActivity().getApplication() != null) {
                ((CustomApplication) getActivity().getApplication()).startAbortSbarazzinoTavoloTimer();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a participant from the "info" node of the current game
     */
    public void deleteParticipantInInfo(final int positionGameTable) {
        try {
            // The pending delete timer is stopped first, before any early return below.
            if (getActivity() != null && getActivity().getApplication() != null) {
                ((CustomApplication) getActivity().getApplication()).stopDeleteParticipantInInfoTimer();
            }

            DebugLog.log("GoogleGameManager deleteParticipantInInfo idGameMultiplayerString: " + idGameMultiplayerString);

            // An empty game id means there is nothing to update; a null id throws here and is
            // logged by the outer catch.
            if (idGameMultiplayerString.equals("")) {
                return;
            }

            // A slot without a player id has nothing to remove.
            final Participant participant = findParticipant((byte) positionGameTable);

            if (participant == null || participant.getPlayerId() == null || participant.getPlayerId().equals("")) {
                return;
            }

            abortRef.child(idGameMultiplayerString).child("info").
                    runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {

                            try {

                                DebugLog.log("GoogleGameManager deleteParticipantInInfo INFO_MULTIPLAYER_DB doTransaction: " + mutableData);

                                // When mutableData or its String value is missing, it returns
                                // Transaction.abort() without running the rewrite.
                                if (mutableData == null || mutableData.getValue(String.class) == null) {
                                    return Transaction.abort();
                                }

                                // The stored text, the player id and true are passed to
                                // deleteParticipant. A null or empty result is taken to mean
                                // no participant is left.
                                String resultData = deleteParticipant(
                                        mutableData.getValue(String.class), participant.getPlayerId(), true);

                                // nobody left: remove the game
                                if (resultData == null || resultData.equals("")) {

                                    // When nothing is left, removeValue() is called on the games entry keyed
                                    // by idGameMultiplayerString, the game id is set to "" and gameStartBoolean is
                                    // cleared. Otherwise the reduced text is written back with setValue.
                                    abortRef.child(idGameMultiplayerString).removeValue();
                                    idGameMultiplayerString = "";
                                    gameStartBoolean = false;
                                } else {
                                    mutableData.setValue(resultData);
                                }

                                // When the game entry was handled above, mutableData still holds
                                // the text it was given and is passed to Transaction.success unchanged.
                                return Transaction.success(mutableData);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return Transaction.abort();
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                            try {

                                DebugLog.log("GoogleGameManager deleteParticipantInInfo INFO_MULTIPLAYER_DB onComplete committed: " + committed);

                                // On commit counterAbortDeleteParticipant is set to 0. Otherwise
                                // checkAbort gets the game key from
                                // idGameMultiplayerString, the same table position and 2.
                                if (committed) {
                                    counterAbortDeleteParticipant = 0;
                                } else {
                                    checkAbort(
                                            idGameMultiplayerString, positionGameTable, 2);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager deleteParticipantInInfo");
            e.printStackTrace();
        }
    }

    /**
     * Called when we receive a real-time message from a participant.
     * The part after '=' is handled as a property message.
     *
     * @param messageString The message that was received as a string
     */
    public synchronized void receiveMessage(String messageString) {

        try {
            DebugLog.log("GoogleGameManager messageReceiverManager messageString: " + messageString);

            if (messageString == null || messageString.trim().equals("")) {
                return;
            }

            messageString = messageString.trim();

            // The sender is resolved from the text through isNewMessage and
            // getParticipantMultiplayerPositionRoom; when no participant is found, the message is dropped.
            Participant participantMultiplayer = getParticipantMultiplayerPositionRoom(isNewMessage(messageString));

            DebugLog.log("GoogleGameManager messageReceiverManager participantMultiplayer != null?: "
                    + (participantMultiplayer != null));

            if (participantMultiplayer != null) {

                DebugLog.log("GoogleGameManager messageReceiverManager GIOCATORE_DI_TURNO: " + AppSession.getInstance().getStateGame().getInteger("giocatore_di_turno"));
                DebugLog.log("GoogleGameManager messageReceiverManager participantMultiplayer.getPositionGameTable(): " + participantMultiplayer.getType());

                // Only the text after the first '=' is forwarded, so "x=b*3;7;2" passes "b*3;7;2".
                // Text without '=' is dropped.
                int colon = messageString.indexOf("=");

                if (colon >= 0) {

                    handleManagerProperty(messageString.substring(colon + 1), participantMultiplayer);
                } else {
                    return;
                }
            }
        } catch (Exception e) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager messageReceiverManager");
            e.printStackTrace();
        }
    }

    /**
     * Counts the aborts of the table available listener and restarts its timer until the tenth one.
     */
    public final void abortTableAvailableListener() {
        try {
            DebugLog.log("GoogleGameManager abortAssoPigliaTuttoTavoloDisponibileListener " +
                    "counterAbortAssoPigliaTuttoTavoloDisponibileListener: " + counterAbortTableListener);

            DebugLog.log("GoogleGameManager abortAssoPigliaTuttoTavoloDisponibileListener " +
                    "removeGameBoolean: " + removeGameBoolean);

            if (removeGameBoolean) {
                return;
            }

            // Same counting scheme as abortNRTableAvailableListener, counted in counterAbortTableListener and with
            // its own timer.
            counterAbortTableListener = ++counterAbortTableListener;
            if (counterAbortTableListener == 10) {
                counterAbortTableListener = 0;
                return;
            }

            if (getActivity() != null && getActivity().getApplication() != null) {
                ((CustomApplication) getActivity().getApplication()).startAbortTavoloDisponibileTimer();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the game level into the "livelloDiGioco" snapshot
     */
    public void saveGameLevel(final byte[] byteArray, final String livelloDescrizione) {
        try {
            // Both an activity and a non-null result from
            // GoogleSignIn.getLastSignedInAccount are required; otherwise nothing is saved.
            if (getActivity() == null || GoogleSignIn.getLastSignedInAccount(getActivity()) == null) {
                return;
            }

            final SnapshotsClient snapshotsClient = Games.getSnapshotsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()));

            if (snapshotsClient == null) {
                return;
            }

            DebugLog.log("GoogleGameManager executeLivelloGameSaving byteArray: " + byteArray);

            // Opening and writing are asynchronous: this method returns before the snapshot is
            // written, and failures inside the listener are only logged.
            snapshotsClient.open("livelloDiGioco", true).addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    try {
                        // Task.getResult throws when the task failed; that is caught by the
                        // listener's own catch, so nothing is written.
                        if (task != null && task.getResult() != null) {

                            Snapshot snapshot = (Snapshot) ((SnapshotsClient.DataOrConflict) task.getResult()).getData();

                            DebugLog.log("GoogleGameManager executeLivelloGameSaving snapshot != null: "
                                    + (snapshot != null));

                            if (snapshot != null) {
                                // Adds data in the form of bytes
                                snapshot.getSnapshotContents().writeBytes(byteArray);
                                DebugLog.log("GoogleGameManager executeLivelloGameSaving snapshot writeBytes");
                                // salva sul cloud
                                SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                        .setDescription(livelloDescrizione)
                                        .build();

                                DebugLog.log("GoogleGameManager executeLivelloGameSaving snapshot metadataChange");

                                // commitAndClose uses the client that opened the snapshot, after
                                // the bytes are written and the metadata change is built from
                                // livelloDescrizione.
                                snapshotsClient.commitAndClose(snapshot, metadataChange);
                                DebugLog.log("GoogleGameManager executeLivelloGameSaving snapshot commitAndClose");
                            }

                        }
                    } catch (Exception e) {
                        Log.e("AssoPigliaTutto", "Exception GoogleGameManager executeLivelloGameSaving onComplete");
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager executeLivelloGameSaving");
            e.printStackTrace();
        }
    }

    /*
     * Handles the result of the Google sign-in activity
     */
    public void onActivityResult(int request, int response, Intent data) {

        // Only request code RC_SIGN_IN is handled. Other codes, and results that are null or fail
        // result.isSuccess(), are ignored, so the sign-in state changes only through onConnected.
        if (request == RC_SIGN_IN) {
            try {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                if (result != null && result.isSuccess()) {
                    GoogleSignInAccount signInAccount = result.getSignInAccount();
                    onConnected(signInAccount);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    // Firebase vars
    /**
     * matchGameReference: Built in findFriendMatchOnline from aptMatchMaker and the pending nextMatchmaker key;
     * syncGameClock reads its "time" child, so it must be set before syncGameClock runs.
     */
    /**
     * messageRef: listenForInvites attaches its handler only while this is non-null.
     */

    public ValueEventListener tableAvailableNRListener;


    /**
     * signInAccount: Replaced on every non-null account passed to onConnected; a null account leaves the
     * previous value in place.
     */




    // match settings
    public List invitedPlayersList = new ArrayList<>();
    /**
     * gameVariant: Copied from nextVariantGame in findFriendMatchOnline just before nextVariantGame is reset
     * to -1, so it keeps the table of the request that was actually started.
     */

    /**
     * onlineUsers: queryUserOnlineInvited orders this by its "time" child and keeps entries from the last hour.
     */

    // aborts
    /**
     * removeGameBoolean: While true, abortCloseRoomForTimeout, abortFindMatchOnline and abortMessageReceiver return
     * without counting or rescheduling, and listenForInvites attaches nothing.
     */
    /**
     * counterAbortMatchMaker to counterAbortAll (declared with the first fields) and counterAbortRetry:
     * Each counter below tracks the retries of one operation; the matching abort method resets it
     * to 0 on the tenth call instead of restarting its timer.
     */
    public int counterAbortRetry;

    /**
     * idGameMultiplayerString: An empty string means no game is in progress for findFriendMatch; it must be non-null there
     * because findFriendMatch calls equals on it directly.
     */
    /**
     * firebaseMessagingSubscribeToTopic subscribes only while this is false.
     */
    public boolean topicSubscribed;
    /**
     * nextMatchmaker: Holds the matchmaker key of a pending friend request; an empty string means nothing is
     * pending, and it must be non-null when findFriendMatchOnline runs because equals is called
     * on it.
     */
    /**
     * nextVariantGame: Game variant of the pending friend request, with -1 meaning none; findFriendMatchOnline
     * resets it to -1 once the request is consumed.
     */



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
            SnapshotsClient snapshotsClient = Games.getSnapshotsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()));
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
                                    Snapshot snapshot = (Snapshot) ((SnapshotsClient.DataOrConflict) task.getResult()).getData();
                                    // A null snapshot ends the callback before any bytes are
                                    // written, so commitAndClose is never reached.
                                    if (snapshot == null) {
                                        return;
                                    }
                                    DebugLog.log("GoogleGameManager executeSfidantiGameSaving snapshot != null: "+(snapshot != null));
                                    snapshot.getSnapshotContents().writeBytes(array);
                                    DebugLog.log("GoogleGameManager executeSfidantiGameSaving snapshot writeBytes");
                                    // The metadata passed to commitAndClose is built only from
                                    // string through the Builder chain; the snapshot contents come
                                    // solely from array.
                                    SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                            .setDescription(string)
                                            .build();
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
    public final void onConnected(GoogleSignInAccount googleSignInAccount) {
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

            // setInfoUser and the two deferred-action checks run only on success, in that order; a failure
            // goes to the listener from getOnFailureListener with the player-id message.
            Games.getPlayersClient(getActivity(), googleSignInAccount).getCurrentPlayer()
                    .addOnSuccessListener(new OnSuccessListener<Player>() {
                        @Override
                        public void onSuccess(Player player) {
                            GoogleGameManager.this.setInfoUser("onConnected");
                            GoogleGameManager.this.checkActionLeaderboardGooglePlayGame();
                            GoogleGameManager.this.checkActionProfiloUtenteGooglePlayGame();
                            DebugLog.log("GoogleGameManager onConnected displayName " + player.getDisplayName());
                        }
                    })
                    .addOnFailureListener(getOnFailureListener("There was a problem getting the player id!"));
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
            SnapshotsClient snapshotsClient = Games.getSnapshotsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()));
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
                                    Snapshot snapshot = (Snapshot) ((SnapshotsClient.DataOrConflict) task.getResult()).getData();
                                    DebugLog.log("GoogleGameManager executeStastisticheGameSaving snapshot != null: "+(snapshot != null));
                                    // A null snapshot skips the write and commit, so nothing is
                                    // stored for that call and no error is raised.
                                    if (snapshot != null) {
                                        snapshot.getSnapshotContents().writeBytes(array);
                                        DebugLog.log("GoogleGameManager executeStastisticheGameSaving snapshot writeBytes");
                                        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                                .setDescription(string)
                                                .build();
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
    public void onDisconnected() {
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
     * Starts a friend match from the request parked in nextMatchmaker and nextVariantGame by
     * findFriendMatch. For example, key "k1" with table 2 sets gameVariant to 2,
     * points matchGameReference at aptMatchMaker.child("k1"), records "k1" as the game id, clears the
     * pending pair and starts listening with readGameInfo(false). sorgente is used only for
     * logging.
     */
    public void findFriendMatchOnline(String sorgente){
        try {
            DebugLog.log("GoogleGameManager findFriendMatchOnline() sorgente: "+sorgente);
            DebugLog.log("GoogleGameManager findFriendMatchOnline() 1");

            // Returns with nothing changed when no request is pending. This makes repeated calls
            // harmless once a request has been consumed.
            if (nextVariantGame == -1 || nextMatchmaker.equals("")){
                return;
            }
            DebugLog.log("GoogleGameManager findFriendMatchOnline() 2");

            // resetGameState runs before any new value is set, so the fields assigned below are not
            // wiped by it.
            resetGameState();
            // the previous match's once-only guards too (startSeedRoom, handleWaitingRoom), as for the other matches
            resetGame();
            if (getActivity()!=null) {
                getActivity().showWaitingDialog(false, false ,"");
            }

            // This must happen before nextVariantGame is reset to -1 below, or the variant would
            // be lost.
            gameVariant = nextVariantGame;

            authFirebase = false;
            DebugLog.log("GoogleGameManager findFriendMatchOnline matchmaker: " + nextMatchmaker);
            DebugLog.log("GoogleGameManager findFriendMatchOnline nextVariantGame: " + nextVariantGame);
            // The reference and game id are taken from nextMatchmaker before it is emptied two lines
            // later; reversing that order would build them from an empty key.
            matchGameReference = aptMatchMaker.child(nextMatchmaker);
            idGameMultiplayerString = nextMatchmaker;
            nextVariantGame = -1;
            nextMatchmaker = "";
            DebugLog.log("GoogleGameManager findFriendMatchOnline matchGameReference != null: "+(matchGameReference != null));
            // The argument is false here, while findMatchOnline passes true after committing,
            // which marks which path started the game listener.
            readGameInfo(false);
            DebugLog.log("GoogleGameManager findFriendMatchOnline variantModeMultiplayerGame: "+gameVariant);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onConnectionSuspended() {}

    /**
     * Retries removing this player from the game info through the delete-me timer, forwarding
     * next. On the tenth failure, instead of stopping, it clears gameStartBoolean and the game id
     * and calls findFriendMatchOnline. Any friend request parked by findFriendMatch then starts
     * even though the old game was not cleaned up.
     */
    public final void abortDeleteMeInInfo(boolean next){
        try {
            DebugLog.log("GoogleGameManager abortDeleteMeInInfo "+abortCounter);
            abortCounter += 1;
            if (abortCounter == 10){
                abortCounter = 0;
                // These two resets match the test in findFriendMatch, so after giving up a later
                // friend request starts directly instead of going to checkAbort.
                gameStartBoolean = false;
                idGameMultiplayerString = "";
                findFriendMatchOnline("abortDeleteMeInInfo");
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
     * set and no game has started. Otherwise it calls checkAbort with the current id and
     * the values 2 and 3, and the request stays parked in nextMatchmaker and nextVariantGame for a
     * later findFriendMatchOnline call, for example from abortDeleteMeInInfo.
     */
    public void findFriendMatch(String statoStr, int indexPosition){
        try {
            DebugLog.log("GoogleGameManager findFriendMatchOnline idGameMultiplayerString: " + idGameMultiplayerString);
            DebugLog.log("GoogleGameManager findFriendMatchOnline gameStartBoolean: " + gameStartBoolean);
            DebugLog.log("GoogleGameManager findFriendMatchOnline matchmaker: " + statoStr);
            DebugLog.log("GoogleGameManager findFriendMatchOnline variantGame: " + indexPosition);

            nextMatchmaker = statoStr;
            nextVariantGame = indexPosition;
            if (idGameMultiplayerString.equals("") && !gameStartBoolean) {
                findFriendMatchOnline("findFriendMatchOnline a due parametri");
            } else {
                checkAbort(idGameMultiplayerString, 2, 3);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }




    /**
     * Builds the list of recently online users to offer for invitation, leaving out those already
     * chosen in utentiSelezionatiList. The result goes to the current activity through
     * setOnlineUsers, or null is passed there on error. After delivering either outcome, the
     * handler passes itself to query.removeEventListener.
     */
    public void queryUserOnlineInvited(final List utentiSelezionatiList){
        try {
            DebugLog.log("GoogleGameManager queryUserOnlineInvited utentiSelezionatiList: "+utentiSelezionatiList);

            // users online in the last hour, most recent two
            final Query query = onlineUsers
                    .orderByChild("time")
                    .startAt(System.currentTimeMillis() - 3600000L)
                    .limitToLast(2);
            query.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                        // For example, if the query yields keys "u1" and "u2" and the selected
                        // list already holds "u2", setOnlineUsers receives a list holding only
                        // "u1".
                        final List numbersList = new ArrayList<>();
                        for (DataSnapshot postSnapshot: (Iterable<DataSnapshot>) dataSnapshot.getChildren()) {
                            DebugLog.log("GoogleGameManager queryUserOnlineInvited key: "+postSnapshot.getKey());
                            // A null selection list excludes nobody, so every returned key is
                            // offered.
                            if (utentiSelezionatiList != null&& utentiSelezionatiList.contains(postSnapshot.getKey())){
                                continue;
                            }
                            numbersList.add(postSnapshot.getKey());
                        }
                        CustomApplication.getCurrentActivity().setOnlineUsers(numbersList);
                        query.removeEventListener(this);

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    DebugLog.log("GoogleGameManager queryUserOnlineInvited onCancelled: "+databaseError.getMessage());
                    // null here differs from an empty list, which means the query succeeded but
                    // found no one to offer.
                    CustomApplication.getCurrentActivity().setOnlineUsers(null);
                    query.removeEventListener(this);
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
     * commit starts readGameInfo(true); anything else goes to abortFindMatchOnline.
     */
    public void findMatchOnline() {
        try {
            globalSettings = getStateRef();

            globalSettings.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    try {
                        // Stops the retry timer started by abortFindMatchOnline, so a callback
                        // that is already running does not trigger another attempt.
                        if (mainActivity != null && mainActivity.getApplication()!=null) {
                            ((CustomApplication) mainActivity.getApplication()).stopMatchMakerRunTransactionTimer();
                        }
                        // Each view stored from an earlier search is passed to h on the matching
                        // child of the previous game settings, and only when both exist, before
                        // the references are cleared below.
                        if (gameListener != null && matchGameReference != null) {
                            matchGameReference.removeEventListener(gameListener);
                        }
                        if (gameInfoListener != null && matchGameReference != null && matchGameReference.child("info") != null) {
                            matchGameReference.child("info").removeEventListener(gameInfoListener);
                        }
                        if (readyToPlayValueEventListener != null && matchGameReference != null && matchGameReference.child("readyToPlay") != null) {
                            matchGameReference.child("readyToPlay").removeEventListener(readyToPlayValueEventListener);
                        }
                        if (invitedPlayerRef != null && matchGameReference != null && matchGameReference.child("invitedPlayers") != null) {
                            matchGameReference.child("invitedPlayers").removeEventListener(invitedPlayerRef);
                        }
                        if (messageListener != null && matchGameReference != null && matchGameReference.child("message") != null) {
                            matchGameReference.child("message").removeEventListener(messageListener);
                        }
                        // A stored count of 1 means this client created the previous game, and
                        // only in that case is removeValue() called on its settings.
                        if (playerCount == 1 && matchGameReference != null) {
                            matchGameReference.removeValue();
                        }
                        // Clearing the previous game's id, count, settings and views here means
                        // every branch below starts from empty state, including the early returns
                        // that abort.
                        idGameMultiplayerString = "";
                        playerCount = 0;
                        matchGameReference = null;
                        messageListener = null;
                        gameListener = null;
                        readyToPlayValueEventListener = null;
                        invitedPlayerRef = null;
                        gameInfoListener = null;
                        DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction *********************************************************************");
                        DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction mutableData: "+mutableData);
                        DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction idGameMultiplayerString: "+idGameMultiplayerString);
                        // A missing or non-string matchmaker value returns Transaction.abort() instead of the
                        // success result, and nothing is claimed.
                        if (mutableData == null || mutableData.getValue(String.class) == null) {
                            return Transaction.abort();
                        }
                        DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction mutableData.getValue(String.class): "+mutableData.getValue(String.class));
                        // For example, with variant 1 and display name "P1", this creates settings
                        // typed "Asso con Napola e Rebello" with id G, and writes
                        // "1_assopigliatutto_G_assopigliatutto_P1". Any variant other than 0, 1 or
                        // 2 gets the last label.
                        if (mutableData.getValue(String.class).equals("none")) {
                            playerCount = 1;
                            matchGameReference = abortRef.push();
                            // The creator's current clock is stored as "time"; syncGameClock later
                            // reads a "time" child as the shared Random seed.
                            matchGameReference.child("time").setValue(System.currentTimeMillis());
                            matchGameReference.child("typeMatch").setValue(GoogleGameManager.this.getGameVariant() == 0 ? "Assopigliatutto" : GoogleGameManager.this.getGameVariant() == 1 ? "Asso con Napola e Rebello" : GoogleGameManager.this.getGameVariant() == 2 ? "Sbarazzino" : "Sbarazzino con Napola e Rebello");
                            matchGameReference.child("info").setValue("none");
                            matchGameReference.child("readyToPlay").setValue(0);
                            matchGameReference.child("message").setValue("none");
                            idGameMultiplayerString = matchGameReference.getKey();
                            mutableData.setValue(playerCount + "_assopigliatutto_" + idGameMultiplayerString + "_assopigliatutto_" + GoogleGameManager.this.getDisplayNameUserPlayer());
                            DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction idGameMultiplayerString: "+idGameMultiplayerString);
                        } else {
                            String matchMakerString = mutableData.getValue(String.class);
                            String[] matchMakerSpli = matchMakerString.split("_assopigliatutto_");
                            DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction matchMakerSpli.length: "+matchMakerSpli.length);
                            // A value with fewer than three parts cannot name a game, so the
                            // search returns Transaction.abort() rather than guessing.
                            if (matchMakerSpli.length < 3) {
                                return Transaction.abort();
                            } else {
                                idGameMultiplayerString = matchMakerSpli[1];
                                DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction idGameMultiplayerString: "+idGameMultiplayerString);
                                try {
                                    // A non-numeric count throws here and is caught below,
                                    // returning Transaction.abort() without writing anything.
                                    playerCount = Integer.parseInt(matchMakerSpli[0]);
                                    DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction counter: "+playerCount);
                                    playerCount = playerCount+1;
                                    // Example with getPlayerCount() of 4:
                                    // "2_assopigliatutto_G_assopigliatutto_A" becomes
                                    // "3_assopigliatutto_G_assopigliatutto_B" for joiner B. With 2
                                    // players, the first joiner reaches 2 and writes "none". The
                                    // name part always holds the most recent joiner, not the
                                    // creator.
                                    mutableData.setValue(
                                            playerCount != GoogleGameManager.this.getPlayerCount()
                                                    ? playerCount + "_assopigliatutto_" + idGameMultiplayerString + "_assopigliatutto_" + GoogleGameManager.this.getDisplayNameUserPlayer()
                                                    : "none");
                                } catch (Exception ex) {
                                    return Transaction.abort();
                                }
                            }
                        }

                        // Set value and report transaction success
                        return Transaction.success(mutableData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return Transaction.abort();
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    try {
                        DebugLog.log("GoogleGameManager findMatchOnline onComplete commit: "+committed);
                        DebugLog.log("GoogleGameManager findMatchOnline onComplete dataSnapshot: "+dataSnapshot);
                        // counterAbortMatchMaker is reset before readGameInfo(true), so the next
                        // search starts with a zero retry count.
                        if (committed) {
                            counterAbortMatchMaker = 0;
                            GoogleGameManager.this.readGameInfo(true);
                        } else {
                            // Transaction not committed
                            GoogleGameManager.this.abortFindMatchOnline("findMatchOnline");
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
            matchGameReference.child("time").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    GoogleGameManager.this.abortReadTimeRoom();
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        // A missing or non-Long time is treated like a read error, so both cases
                        // follow the same failure path.
                        if (dataSnapshot == null || dataSnapshot.getValue(Long.class) == null) {
                            GoogleGameManager.this.abortReadTimeRoom();
                        } else {
                            // Points are reset to 0 before the new Random is stored and the
                            // waiting room is handled, so the new game does not start with the old
                            // total.
                            counterAbortReadTimeRoom = 0;
                            random = new Random(dataSnapshot.getValue(Long.class).longValue());
                            if (random != null) {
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
            DebugLog.log("GoogleGameManager abortFindMatchOnline counterAbortMatchMaker: "+ counterAbortMatchMaker);
            if (removeGameBoolean) {
                return;
            }
            counterAbortMatchMaker += 1;
            if (counterAbortMatchMaker == 10) {
                counterAbortMatchMaker = 0;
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
     * Exchanges the Google account for a Firebase sign-in using the credential built by PlayGamesAuthProvider.getCredential from
     * acct.getServerAuthCode(). acct must be non-null, which onConnected ensures for its own call. The
     * completion listener is registered with the activity, so the Tasks API stops delivering to it
     * once that activity is stopped. A failure is only logged, and firebaseUser keeps its previous
     * value.
     */
    public final void firebaseAuthWithPlayGames(GoogleSignInAccount acct) {
        try {
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            mAuth.signInWithCredential(PlayGamesAuthProvider.getCredential(acct.getServerAuthCode())).addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(final Task<AuthResult> task) {
                    try {
                        // An unsuccessful task does nothing here; the failure listener added below
                        // handles the logging.
                        if (task != null && task.isSuccessful()) {
                            firebaseUser = mAuth.getCurrentUser();
                            authFirebase = true;
                            DebugLog.log("GoogleGameManager firebaseAuthWithPlayGames userFirebase getDisplayName: " + firebaseUser.getDisplayName());
                            DebugLog.log("GoogleGameManager firebaseAuthWithPlayGames userFirebase getPhotoUrl: " + firebaseUser.getPhotoUrl());
                            if (firebaseUser != null) {
                                // The Firebase display name is used only when no player name is
                                // set yet, so a name chosen earlier is never replaced.
                                if (displayNameUserPlayer == null || displayNameUserPlayer.equals("")) {
                                    displayNameUserPlayer = firebaseUser.getDisplayName();
                                    GoogleGameManager.this.firebaseMessagingSubscribeToTopic();
                                }
                                GoogleGameManager.this.checkActionMultiplayerGooglePlayGame();
                                // Views are refreshed only when the logged-in flag was set, and
                                // that flag is cleared first so a later authentication does not
                                // refresh them again.
                                if (signInRequestFlag) {
                                    signInRequestFlag = false;
                                    if (mainActivity != null) {
                                        mainActivity.refreshGameViews();
                                    }
                                }
                                // every Firebase sign-in, the silent one at start too, checks the
                                // published app version and privacy terms
                                GoogleGameManager.this.checkVersionApp();
                                GoogleGameManager.this.checkVersionPrivacyTerms();
                            }
                            // The online-user record is updated only when sync is enabled in
                            // settings, and this happens even if the current user came back null.
                            if (SettingsActivity.isOnlineStatusEnabled()) {
                                GoogleGameManager.this.updateUserOnline("managerCredentialFirebase userFirebase");
                            }
                            DebugLog.log("GoogleGameManager firebaseAuthWithPlayGames userFirebase uid: " + firebaseUser.getUid());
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
     * abortMessageReceiver. Calling it again attaches another handler, since nothing here
     * checks for an existing one.
     */
    public void listenForInvites(){
        if (messageRef!=null && !removeGameBoolean){
                messageRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        GoogleGameManager.this.abortMessageReceiver();
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        GoogleGameManager.this.handleMessageSnapshot(dataSnapshot);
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
     * Subscribes to the topic "assopigliatutto" plus the trimmed displayNameUserPlayer, so display name
     * "Player1" gives topic "assopigliatuttoPlayer1". Nothing happens when topicSubscribed is set or
     * the name is null or blank. The task's success is stored in topicSubscribed when the
     * subscription completes, after this method returns.
     */
    public final void firebaseMessagingSubscribeToTopic() {
        try {
            if (!topicSubscribed && displayNameUserPlayer!=null && !displayNameUserPlayer.trim().equals("")){
                FirebaseMessaging.getInstance().subscribeToTopic("assopigliatutto"+displayNameUserPlayer.trim())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                topicSubscribed = task.isSuccessful();
                                DebugLog.log("GoogleGameManager FirebaseMessaging subscribeToTopic isSuccessful? " + topicSubscribed);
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
    /**
     * random: Set to null by resetGameState at the start of every game.
     */
    /**
     * matchGameReference, globalSettings and messageRef: References for the current game; readGameInfo points matchGameReference at this game's child
     * of abortRef, and resetGameState nulls these three after removeListeners has run.
     */
    /**
     * messageListener, gameInfoListener, gameListener, player1Listener and player2Listener: Listeners registered for the current game; each is kept in a field so it can be detached
     * later, and resetGameState nulls them all.
     */
    /**
     * tableAvailableListener, tableAvailableNRListener, sbarazzinoTableListener and sbarazzinoNRListener:
     * One table listener per matchmaker, for indexes 0 to 3 in the order of these four fields. The
     * add*Listener methods fill them, and removeTableAvailableListeners detaches and clears them.
     */
    public ValueEventListener   tableAvailableListener;
    public ValueEventListener   sbarazzinoTableListener;
    public String               titlePlayer           = "";
    /**
     * gameStatus: Starts at -1; resetStatus turns 0, 2 and 5 back into -1 but leaves any other value, such as
     * the 4 that sendMessageToRoom sets.
     */
    /**
     * heldMessage: Message kept by sendMessageToRoom when the player is not signed in.
     */
    /**
     * participants: Four participant slots; resetGameState empties all of them at the start of each game.
     */
    /**
     * localParticipant: Cached result of findParticipant(PLAYER1), filled lazily by getParticipantField and cleared
     * by resetGameState.
     */
    /**
     * aptMatchMaker, aptNrmMatchmaker, aptSbarazzinoMatchmaker and aptSbarazzinoNrmMatchmaker:
     * Matchmaker references for table indexes 0, 1, 2 and 3, in this order; readTableAvailable and
     * the add*Listener methods choose one by that index.
     */
    public boolean              hostGame;
    /**
     * removeGameBoolean: While true, listeners, reads and sends return without acting; resetGameState sets it back to
     * false.
     */
    /**
     * counterAbortExtraListener and the retry counters declared with the first fields:
     * Retry counters for failing operations. The ones handled here count up on each attempt and
     * stop at 10; resetAbortCounter zeroes the three table counters and the extra counter.
     */
    public int                  counterAbortExtraListener;
    public int                  turnCounter;
    public boolean              scoreLeaderboardSubmitted;
    public boolean              participantsAdded;
    public int                  versionApp;
    /**
     * idUserOnlineString: Key of this user's child under onlineUsers; null or empty means there is nothing to remove,
     * and removeUserOnline empties it after the removal.
     */

    /**
     * Reads the matchmaker chosen by index once, with a single-value read, unless the game is being
     * removed. Index 0 is the main matchmaker, 1 NR, 2 Sbarazzino and 3 Sbarazzino NR. Any other
     * index selects none, so nothing is registered.
     */
    public void readTableAvailable(int index) {
        try {
            if (!removeGameBoolean) {
                Query matchmaker;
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
                    matchmaker.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            if (index != 0) {
                                if (index != 1) {
                                    if (index != 2) {
                                        if (index == 3) {
                                            abortSbarazzinoNRTableAvailableListener();
                                        }
                                    } else {
                                        abortSbarazzinoTableAvailableListener();
                                    }
                                } else {
                                    abortNRTableAvailableListener();
                                }
                            } else {
                                abortTableAvailableListener();
                            }
                        }

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            checkAvailableTables(dataSnapshot, index);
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
     * counter to 10 resets it and aborts the game with deleteMe(true); every earlier call asks
     * CustomApplication to read again. For example, after nine retries the tenth failure ends the
     * game instead of retrying.
     */
    public final void abortReadTimeRoom() {
        try {
            DebugLog.log("GoogleGameManager abortReadTimeRoom removeGameBoolean: " + removeGameBoolean);
            DebugLog.log("GoogleGameManager abortReadTimeRoom counterAbortReadTimeRoom: " + counterAbortReadTimeRoom);
            if (++counterAbortReadTimeRoom == 10) {
                counterAbortReadTimeRoom = 0;
                deleteMe(true);
            } else {
                CustomApplication.startReadTimeRoomTimer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers the field's activity while it is not finishing, then the application's main activity
     * while that one is not finishing, then falls back through the field and the application's main
     * activity. It returns null only when both are null. Callers must still check for null.
     */
    public final MainActivity getActivity() {
        if (this.mainActivity != null && !this.mainActivity.isFinishingActivity()) {
            return this.mainActivity;
        }
        if (CustomApplication.getMainActivity() != null && !CustomApplication.getMainActivity().isFinishingActivity()) {
            return CustomApplication.getMainActivity();
        }
        if (this.mainActivity != null) {
            return this.mainActivity;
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
            if (listenerList != null) {
                listenerList.clear();
            }
            // Each listener field is cleared even when its matchmaker is already null, so a later
            // add*Listener starts from an empty field.
            if (tableAvailableListener != null) {
                if (aptMatchMaker != null) {
                    aptMatchMaker.removeEventListener(tableAvailableListener);
                }
                tableAvailableListener = null;
            }
            if (tableAvailableNRListener != null) {
                if (aptNrmMatchmaker != null) {
                    aptNrmMatchmaker.removeEventListener(tableAvailableNRListener);
                }
                tableAvailableNRListener = null;
            }
            if (sbarazzinoTableListener != null) {
                if (aptSbarazzinoMatchmaker != null) {
                    aptSbarazzinoMatchmaker.removeEventListener(sbarazzinoTableListener);
                }
                sbarazzinoTableListener = null;
            }
            if (sbarazzinoNRListener != null) {
                if (aptSbarazzinoNrmMatchmaker != null) {
                    aptSbarazzinoNrmMatchmaker.removeEventListener(sbarazzinoNRListener);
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
     * nothing. Every other call forwards msg to CustomApplication.startAbortSendMessagePlayerTimer
     * when an activity and its application are available.
     */
    public final void abortSendMessagePlayer(String msg) {
        try {
            DebugLog.log("GoogleGameManager abortSendMessagePlayer counterAbortSendMessagePlayer: " + counterAbortSendMessagePlayer);
            DebugLog.log("GoogleGameManager abortSendMessagePlayer removeGameBoolean: " + removeGameBoolean);
            DebugLog.log("GoogleGameManager abortSendMessagePlayer message: " + msg);
            // Nothing is sent or counted once the game is being removed.
            if (removeGameBoolean) {
                return;
            }
            if (++counterAbortSendMessagePlayer == 10) {
                counterAbortSendMessagePlayer = 0;
            } else if (getActivity() != null && getActivity().getApplication() != null) {
                ((CustomApplication) getActivity().getApplication()).startAbortSendMessagePlayerTimer(msg);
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
            Games.getPlayersClient(getActivity(), account).loadFriends(20, false).addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object result) {
                    AnnotatedData data = (AnnotatedData) result;
                    DebugLog.log("GoogleGameManager getAllFriends addOnSuccessListener data != null: " + (data != null));
                    if (data == null) {
                        return;
                    }
                    if (CustomApplication.getMainActivity() != null) {
                        // Success reports the loaded data with the flags (true, false).
                        CustomApplication.getMainActivity().onFriendsLoaded((PlayerBuffer) data.get(), true, false);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    DebugLog.log("GoogleGameManager getAllFriends addOnFailureListener: " + e.getMessage());
                    // A friends-resolution failure carries a PendingIntent. It is reported with the flags (false,
                    // false, true), and when showResolution is set the intent is launched with
                    // request code 10001, so the outcome comes back to the activity's
                    // onActivityResult under that code.
                    if (e instanceof FriendsResolutionRequiredException) {
                        if (CustomApplication.getMainActivity() != null) {
                            CustomApplication.getMainActivity().onFriendsLoaded(null, false, true);
                        }
                        if (showResolution) {
                            try {
                                PendingIntent intent = ((FriendsResolutionRequiredException) e).getResolution();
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
     * Removes this user's entry from onlineUsers by calling removeValue() on the child named by
     * idUserOnlineString. The source argument is only logged. The id is emptied afterwards, even
     * when onlineUsers is null, so a second call returns at the first check.
     */
    public void removeUserOnline(String source) {
        try {
            DebugLog.log("GoogleGameManager removeUserOnline sorgente: " + source);
            DebugLog.log("GoogleGameManager updateUserOnline idUserOnlineString: " + idUserOnlineString);
            DebugLog.log("GoogleGameManager removeUserOnline isAuthFirebase(): " + authFirebase);
            if (idUserOnlineString == null || idUserOnlineString.equals("")) {
                return;
            }
            if (onlineUsers != null) {
                if (idUserOnlineString != null && !idUserOnlineString.equals("")) {
                    onlineUsers.child(idUserOnlineString).removeValue();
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
            DebugLog.log("GoogleGameManager addAssoPigliaTuttoNRTavoloDisponibileListener removeGameBoolean: " + removeGameBoolean);
            if (aptNrmMatchmaker != null) {
                DebugLog.log("GoogleGameManager assoPigliaTuttoNRMMatchmaker != null");
                tableAvailableNRListener = new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        DebugLog.log("GoogleGameManager addAssoPigliaTuttoNRTavoloDisponibileListener onCancelled databaseError: "
                                + databaseError);
                        abortNRTableAvailableListener();
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        DebugLog.log("GoogleGameManager addAssoPigliaTuttoNRTavoloDisponibileListener onDataChange dataSnapshot: "
                                + dataSnapshot);
                        checkAvailableTables(dataSnapshot, 1);
                    }
                };
                aptNrmMatchmaker.addValueEventListener(tableAvailableNRListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached display name. When it is null or blank, it first copies the non-empty
     * value of firebaseUser.getDisplayName() into the cache and then calls setInfoUser. Any
     * exception yields an empty string.
     */
    public String getDisplayNameUserPlayer() {
        try {
            if (displayNameUserPlayer == null || displayNameUserPlayer.trim().equals("")) {
                if (firebaseUser != null && firebaseUser.getDisplayName() != null && !firebaseUser.getDisplayName().equals("")) {
                    displayNameUserPlayer = firebaseUser.getDisplayName();
                }
                setInfoUser("getDisplayNameUserPlayer");
            }
            return displayNameUserPlayer;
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
        if (gameStatus == 2 || gameStatus == 0 || gameStatus == 5) {
            gameStatus = -1;
        }
    }

    /**
     * Registers a permanent listener on the Sbarazzino NR matchmaker (table index 3), stored in
     * sbarazzinoNRListener before registration so it can be detached later.
     */
    public final void addSbarazzinoNRListener() {
        try {
            DebugLog.log("GoogleGameManager addAssoPigliaTuttoSbarazzinoNRTavoloDisponibileListener removeGameBoolean: " + removeGameBoolean);
            if (aptSbarazzinoNrmMatchmaker != null) {
                DebugLog.log("GoogleGameManager assoPigliaTuttoSbarazzinoNRMMatchmaker != null");
                sbarazzinoNRListener = new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        DebugLog.log("GoogleGameManager addAssoPigliaTuttoSbarazzinoNRTavoloDisponibileListener onCancelled databaseError: "
                                + databaseError);
                        abortSbarazzinoNRTableAvailableListener();
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        DebugLog.log("GoogleGameManager addAssoPigliaTuttoSbarazzinoNRTavoloDisponibileListener onDataChange dataSnapshot: "
                                + dataSnapshot);
                        checkAvailableTables(dataSnapshot, 3);
                    }
                };
                aptSbarazzinoNrmMatchmaker.addValueEventListener(sbarazzinoNRListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getIdPlayer() {
        return idWhoMasterSlave;
    }

    public synchronized void refreshGame() {}

    /**
     * Registers a permanent listener on the Sbarazzino matchmaker (table index 2), stored in
     * sbarazzinoTableListener before registration so it can be detached later.
     */
    public final void addSbarazzinoListener() {
        try {
            DebugLog.log("GoogleGameManager addAssoPigliaTuttoSbarazzinoTavoloDisponibileListener removeGameBoolean: " + removeGameBoolean);
            if (aptSbarazzinoMatchmaker != null) {
                DebugLog.log("GoogleGameManager assoPigliaTuttoSbarazzinoMMatchmaker != null");
                sbarazzinoTableListener = new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        DebugLog.log("GoogleGameManager addAssoPigliaTuttoSbarazzinoTavoloDisponibileListener onCancelled databaseError: "
                                + databaseError);
                        abortSbarazzinoTableAvailableListener();
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        DebugLog.log("GoogleGameManager addAssoPigliaTuttoSbarazzinoTavoloDisponibileListener onDataChange dataSnapshot: "
                                + dataSnapshot);
                        checkAvailableTables(dataSnapshot, 2);
                    }
                };
                aptSbarazzinoMatchmaker.addValueEventListener(sbarazzinoTableListener);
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
            DebugLog.log("GoogleGameManager addAssoPigliaTuttoTavoloDisponibileListener removeGameBoolean: " + removeGameBoolean);
            if (aptMatchMaker != null) {
                DebugLog.log("GoogleGameManager assoPigliaTuttoMMatchmaker != null");
                tableAvailableListener = new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        DebugLog.log("GoogleGameManager addAssoPigliaTuttoTavoloDisponibileListener onCancelled databaseError: "
                                + databaseError);
                        abortTableAvailableListener();
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        DebugLog.log("GoogleGameManager addAssoPigliaTuttoTavoloDisponibileListener onDataChange dataSnapshot: "
                                + dataSnapshot);
                        checkAvailableTables(dataSnapshot, 0);
                    }
                };
                aptMatchMaker.addValueEventListener(tableAvailableListener);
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
                localParticipant = findParticipant(PLAYER1);
            }
            if (localParticipant != null) {
                if (field == 0) {
                    return localParticipant.getLevel();
                }
                if (field == 1) {
                    return localParticipant.getPoints();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void clearRoomId() {
        inviteIdBuffer = null;
    }

    /**
     * Watches matchGameReference, which readGameInfo points at the current game, so it does nothing
     * until that reference is set. When the watched data reports getValue() as null, the game is
     * cancelled. cancelGame receives the opposite of gameStartBoolean, and then the game id and
     * gameStartBoolean are cleared. Errors are ignored.
     */
    public final void addGameListener() {
        try {
            if (matchGameReference != null) {
                gameListener = new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {}

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            // Events that arrive after the game was marked for removal are
                            // dropped, so cancelGame does not run twice.
                            if (removeGameBoolean) {
                                return;
                            }
                            if (dataSnapshot != null && dataSnapshot.getValue() == null) {
                                DebugLog.log("GoogleGameManager addGameListener dataSnapshot.getValue() == null");
                                GoogleGameManager manager = GoogleGameManager.this;
                                manager.cancelGame(!manager.gameStartBoolean);
                                idGameMultiplayerString = "";
                                gameStartBoolean = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                matchGameReference.addValueEventListener(gameListener);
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
        lastMessage = null;
    }

    /**
     * Reads the text before the first "_assopigliatutto_" and stores it as the idParticipant of
     * the player at room position 0 to 3. The input "abc_assopigliatutto_x" stores "abc", and
     * input without the separator stores the whole string. Null, empty or "none" input, or a
     * position outside 0 to 3, does nothing.
     */
    public final void addInfoBisParticipantMultiplayer(String participantInfo, int position) {
        if (participantInfo != null && !participantInfo.equals("") && !participantInfo.equals("none") && position >= 0 && position <= 3) {
            try {
                String[] partsParticipantBis = participantInfo.split("_assopigliatutto_");
                if (partsParticipantBis != null) {
                    if (partsParticipantBis.length >= 1) {
                        Participant participant = getParticipantMultiplayerPositionRoom(position);
                        DebugLog.log("GoogleGameManager addInfoBisParticipantMultiplayer participantMultiplayer != null? "
                                + (participant != null));
                        if (participant != null) {
                            DebugLog.log("GoogleGameManager addInfoBisParticipantMultiplayer participantMultiplayer displayName: "
                                    + participant.getDisplayName());
                            try {
                                // A failure here is logged on its own, so the session-store step
                                // below still runs.
                                participant.setToken(partsParticipantBis[0]);
                                DebugLog.log("GoogleGameManager addInfoBisParticipantMultiplayer participantMultiplayer getIdParticipant: "
                                        + participant.getToken());
                            } catch (Exception e) {
                                Log.e("AssoPigliaTutto",
                                        "Exception GoogleGameManager addInfoBisParticipantMultiplayer error setIdParticipant");
                                e.printStackTrace();
                            }
                            // A participant whose display name equals ours is never added to the
                            // session store, so the local player is skipped. getDisplayNameUserPlayer may
                            // first refill our name from firebaseUser.
                            if (!participant.getDisplayName().equals(getDisplayNameUserPlayer())) {
                                GameSessionStore.getInstance().addParticipant(participant.getToken(),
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
        return getNameUserPlayer() + "_" + getDisplayNameUserPlayer() + "_1";
    }

    /**
     * Clears everything tied to one game so a new one starts empty. removeListeners runs before
     * the references and listener fields are nulled, so it still sees their current values. Any
     * exception stops the reset at that step and is only printed.
     */
    public void resetGameState() {
        try {
            removeGameBoolean = false;
            endGameBoolean = false;
            idGameMultiplayerString = "";
            turnCounter = 0;
            playerCount = 0;
            invitedPlayersDatabaseValue = 0;
            gameStartBoolean = false;
            random = null;
            participants[0] = null;
            participants[1] = null;
            participants[2] = null;
            participants[3] = null;
            localParticipant = null;
            isRoleAssigned = false;
            displayNamePlayersInvited.clear();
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
            invitedPlayerRef = null;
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
    public final void addInfoParticipantMultiplayer(String participantInfo) {
        if (participantInfo != null && !participantInfo.equals("") && !participantInfo.equals("none")) {
            try {
                String[] partsParticipant = participantInfo.split("_");
                if (partsParticipant != null && partsParticipant.length >= 5) {
                    Participant participant = findParticipantByName(partsParticipant[1]);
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
                            participant.setLevel(Integer.parseInt(partsParticipant[4]));
                            // The level is shown as the opponent's level for every participant
                            // whose position is not 1.
                            if (getActivity() != null && participant.getType() != 1) {
                                getActivity().setLivelloOpponent(participant.getLevel());
                            }
                            DebugLog.log("GoogleGameManager addInfoParticipantMultiplayer participantMultiplayer.getLivello(): "
                                    + participant.getLevel());
                        } catch (Exception e) {
                            Log.e("AssoPigliaTutto",
                                    "Exception GoogleGameManager addInfoParticipantMultiplayer error setLivello");
                            e.printStackTrace();
                        }
                        if (!participant.getDisplayName().equals(getDisplayNameUserPlayer())) {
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
     * as a String and passes it, possibly null, to updateParticipants. Events after removal and
     * errors are ignored.
     */
    public final ValueEventListener getInfoValueEventListener() {
        DebugLog.log("GoogleGameManager getInfoValueEventListener creazione");
        return new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {}

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    DebugLog.log("GoogleGameManager getInfoValueEventListener onDataChange dataSnapshot: " + dataSnapshot);
                    if (removeGameBoolean) {
                        return;
                    }
                    if (dataSnapshot != null) {
                        updateParticipants(dataSnapshot.getValue(String.class));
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
            idWhoMasterSlave = "";
            currentPlayerId = "";
            displayNameUserPlayer = "";
            avatarUri = null;
            titlePlayer = "";
            scoreLeaderboardSubmitted = false;
            PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).edit()
                    .putInt("CONT_PUNTI_CLASSIFICA", 0).putInt("last_increment_score_leaderboard", 0)
                    .putLong("last_submit_score_leaderboard", 0L)
                    .putString("id_player_last_submit_score_leaderboard", "").commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Points matchGameReference at this game's child of abortRef, keyed by
     * idGameMultiplayerString, then reads its "info" child through ReadInfoListener with the given
     * flag, kept in randomMatchMultiplayerBoolean (true on the random-match path). The id must be set first, and a null abortRef throws an exception that is caught
     * and printed.
     */
    public void readGameInfo(boolean value) {
        try {
            randomMatchMultiplayerBoolean = value;
            (matchGameReference = abortRef.child(idGameMultiplayerString)).child("info").runTransaction(new ReadInfoListener(this, value));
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
                findMatchOnline();
            } else {
                joinGame(gameId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins a friend's table by its game id, in the current game variant, through findFriendMatch.
     */
    public void joinGame(String tableId) {
        findFriendMatch(tableId, getGameVariant());
    }

    /**
     * Attaches the current game's listeners as createMultiplayerRoom does: message, players, info,
     * readyToPlay, invitedPlayers and the game node. Those still registered are detached first, so
     * none is attached twice. Nothing happens while matchGameReference is null or the game is being
     * removed.
     */
    public final void attachGameListeners() {
        try {
            if (matchGameReference != null && !removeGameBoolean) {
                removeListeners();
                messageRef = matchGameReference.child("message");
                addMessageListener();
                addPlayersListener();
                gameInfoListener = getInfoValueEventListener();
                matchGameReference.child("info").addValueEventListener(gameInfoListener);
                readyToPlayValueEventListener = getReadyToPlayValueEventListener();
                matchGameReference.child("readyToPlay").addValueEventListener(readyToPlayValueEventListener);
                // a random match has no invitedPlayers count, which that listener reads as a declined room
                if (!randomMatchMultiplayerBoolean) {
                    invitedPlayerRef = getInvitedPlayersValueEventListener();
                    matchGameReference.child("invitedPlayers").addValueEventListener(invitedPlayerRef);
                }
                addGameListener();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the message listener only while messageRef is set and the game is not being
     * removed. Cancellations go to abortMessageReceiver, and data goes to handleMessageSnapshot.
     */
    public final void addMessageListener() {
        try {
            if (messageRef != null && !removeGameBoolean) {
                DebugLog.log("GoogleGameManager addMessageListener != null");
                messageListener = new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        abortMessageReceiver();
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        handleMessageSnapshot(dataSnapshot);
                    }
                };
                messageRef.addValueEventListener(messageListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a listener that watches the invited-player count and either ends the waiting or
     * starts the match. Nothing keeps this instance, and its errors are ignored.
     */
    public final ValueEventListener getInvitedPlayersValueEventListener() {
        return new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {}

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    DebugLog.log("GoogleGameManager getInvitedPlayersValueEventListener onDataChange dataSnapshot: " + dataSnapshot);
                    if (removeGameBoolean) {
                        return;
                    }
                    if (dataSnapshot != null) {
                        Object value = dataSnapshot.getValue(Integer.class);
                        // A missing count is ignored while two or more participant slots are
                        // filled; otherwise it is treated as 0.
                        if (value == null) {
                            int counter = 0;
                            for (int i = 0; i < participants.length; i++) {
                                if (participants[i] != null) {
                                    counter++;
                                }
                            }
                            if (counter > 1) {
                                return;
                            }
                        }
                        invitedPlayersDatabaseValue =
                                dataSnapshot.getValue(Integer.class) == null ? 0 : dataSnapshot.getValue(Integer.class).intValue();
                        DebugLog.log("GoogleGameManager getInvitedPlayersValueEventListener invitedPlayersDatabaseValue: "
                                + invitedPlayersDatabaseValue);
                        // A count of 0 or 1 means the game cannot go ahead. Before the start, an
                        // open waiting room is closed and dialog 7 is shown; in every case the
                        // game id and gameStartBoolean are cleared.
                        if (invitedPlayersDatabaseValue <= 1) {
                            if (!gameStartBoolean
                                    && mainActivity.isWaitingRoomOpen()) {
                                mainActivity.closeWaitingRoom();
                                mainActivity.showDialogMessage(7);
                            }
                            idGameMultiplayerString = "";
                            gameStartBoolean = false;
                        } else {
                            int counterOnline = 0;
                            for (int i = 0; i < participants.length; i++) {
                                if (participants[i] != null) {
                                    counterOnline++;
                                }
                            }
                            DebugLog.log("GoogleGameManager getInvitedPlayersValueEventListener counterOnline: " + counterOnline);
                            // The match starts once the filled slots reach the expected count. For
                            // example, a count of 3 waits with two filled slots and starts when
                            // the third fills. Every later event that still meets the condition
                            // calls startSeedRoom again.
                            if (invitedPlayersDatabaseValue <= counterOnline) {
                                GoogleGameManager.this.startSeedRoom();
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
            if (!removeGameBoolean) {
                if (isSignedIn()) {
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
    /**
     * snapshotBytes: Cleared together with gameCounter by resetGame before a new match.
     */


    /**
     * idWhoMasterSlave: setInfoUser requests a player id only while this is null or blank, and stores the Play Games
     * player's getPlayerId() value here.
     */

    /**
     * debugCounter and the retry counters declared with the first fields:
     * Abort and retry counters shared by the transaction and listener code; resetGame sets most of
     * them back to zero.
     */
    public int debugCounter = 0;


    // nome giocatore del dispositivo
    /**
     * opponentName: Used as the team name by getTeamName once the multiplayer start flag is set; setTeamName
     * replaces it directly.
     */
    /**
     * displayNameUserPlayer: setInfoUser asks Play Games for the player name only while this is null or blank.
     */

    /**
     * lastRoundInfo: Emptied by resetGame so nothing from the previous round survives into the next match.
     */

    // informazioni sui players
    /**
     * localParticipant: Refers to an entry in participants, never a separate copy: the one whose id matched
     * getDisplayNameUserPlayer(), also retyped to 1 so findParticipant(PLAYER1) returns it.
     */


    public int retryCounter = 0;




    /**
     * aptMatchMaker, aptNrmMatchmaker, aptSbarazzinoMatchmaker and aptSbarazzinoNrmMatchmaker:
     * One matchmaker reference per game variant; getStateRef chooses among these four by
     * getGameVariant().
     */



    public int counterAbortListener = 0;

    /**
     * matchGameReference: Parent node of the current match; its children player1, player2, player1Bis, player2Bis and
     * readyToPlay are read and written here, and every method that uses it returns early while it
     * is null.
     */


    /**
     * listenerList: Emptied, or created on first use, by clearLists before the table listeners are registered
     * again.
     */
    /**
     * messageRef: Node that sendMessagePlayer overwrites with each outgoing message through a transaction.
     */


    /**
     * player1Listener, player2Listener, player1BisListener and player2BisListener: Kept in fields because Firebase detaches a ValueEventListener only when given the same
     * instance; each call of addPlayersListener or addPlayersBisListener replaces these references
     * with new ones.
     */





    //Add the Participant with index in ParticipantMultiplayer list and with value
    public final void addParticipantMultiplayer(int index, String value)
    {
        try
        {
            DebugLog.log("GoogleGameManager addParticipantMultiplayer participantMultiplayerArray != null: " + (participants != null));
            DebugLog.log("GoogleGameManager addParticipantMultiplayer participantMultiplayerArray.length: " + participants.length);
            DebugLog.log("GoogleGameManager addParticipantMultiplayer index: " + index);
            DebugLog.log("GoogleGameManager addParticipantMultiplayer token: " + value);
            // Out-of-range indexes and null or empty tokens are dropped without logging an error,
            // so the slot keeps whatever entry it held before.
            if (index < 0 || index > 3 || value == null || value.equals(""))
            {
                return;
            }

            // Example: "foo_p42_1" splits into name "foo", id "p42" and flag "1", giving
            // participants[index] an online entry of type 2; a name that itself contains "_" shifts
            // the pieces, because only positions 0, 1 and 2 are read.
            String[] participantSplit = value.split("_");

            DebugLog.log("GoogleGameManager addParticipantMultiplayer participantSplit.length: " + participantSplit.length);

            // Tokens with fewer than three parts leave the slot untouched; extra parts beyond the
            // third are ignored.
            if (participantSplit.length >= 3)
            {
                boolean online = false;

                // Only the exact string "1" marks it online; any other third part, such as "0" or
                // "true", leaves the flag false.
                if (participantSplit[2].equals("1"))
                    online = true;

                participants[index] = new Participant(index, 2, online, participantSplit[0], participantSplit[1]);
                // The id part, not the name part, is compared with getDisplayNameUserPlayer(); on a match
                // the entry switches from type 2 to type 1 and becomes localParticipant.
                if (participantSplit[1].equals(getDisplayNameUserPlayer()))
                {
                    localParticipant = participants[index];
                    localParticipant.setType(1);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the level of the first participant of type 0, or -1 when there is none or an
     * exception occurs; since a Participant starts with level -1, an unset level also yields -1
     * and the caller cannot tell these cases apart.
     */
    public int getOpponentLevel()
    {
        try
        {
            Participant participantMultiplayer = findParticipant(GameConstants.OPPONENT);
            DebugLog.log("GoogleGameManager getLivelloOpponentPlayer participantMultiplayer.getLivello() participantMultiplayer != null: " + (participantMultiplayer != null));
            if (participantMultiplayer != null)
            {
                DebugLog.log("GoogleGameManager getLivelloOpponentPlayer participantMultiplayer.getLivello(): " + participantMultiplayer.getLevel());
                return participantMultiplayer.getLevel();
            }
            else
            {
                DebugLog.log("GoogleGameManager getLivelloOpponentPlayer -1");
                return -1;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return -1;
    }

    // send message
    public void sendMessagePlayer(final String message)
    {
        // The pending send timer is stopped first, even when the message is then dropped because
        // it is empty or removeGameBoolean is set.
        if (getActivity() != null && getActivity().getApplication() != null)
        {
            CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
            customApplication.stopSendMessagePlayerTimer();
        }
        if (message == null || message.equals("") || removeGameBoolean)
        {
            return;
        }

        DebugLog.log("GoogleGameManager sendMessagePlayer message: " + message);
        DebugLog.log("GoogleGameManager sendMessagePlayer ultimo messaggio ricevuto: " + lastMessage);
        DebugLog.log("GoogleGameManager sendMessagePlayer messageGameReference != null: " + (messageRef != null));
        DebugLog.log("GoogleGameManager sendMessagePlayer gameStartBoolean: " + gameStartBoolean);
        DebugLog.log("GoogleGameManager sendMessagePlayer isMultiplayer: " + AppSession.getInstance().isMultiplayerStarted());

        try
        {
            // Nothing is written, and no retry is queued, unless the game has started and
            // AppSession reports multiplayer running; in that case the call simply returns.
            if (messageRef != null && !removeGameBoolean && gameStartBoolean && AppSession.getInstance().isMultiplayerStarted())
            {
                messageRef.runTransaction(new Transaction.Handler()
                {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData)
                    {
                        try
                        {
                            DebugLog.log("GoogleGameManager sendMessagePlayer mutableData: " + mutableData);

                            // When removeGameBoolean is set the transaction aborts, and onComplete
                            // then sees commit false and hands the message to abortSendMessagePlayer.
                            if (removeGameBoolean)
                            {
                                return Transaction.abort();
                            }

                            // The node is overwritten only when it already holds a string; with no
                            // value, abortSendMessagePlayer is called when the network is connected and
                            // the transaction aborts. Firebase may run doTransaction more than
                            // once, first against locally cached data, so this branch can run on
                            // each attempt.
                            if (mutableData != null && mutableData.getValue(String.class) != null)
                            {
                                mutableData.setValue(message);
                                return Transaction.success(mutableData);
                            }
                            else
                            {
                                if (NetworkChecker.isConnected())
                                    abortSendMessagePlayer(message);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        return Transaction.abort();
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean commit, DataSnapshot dataSnapshot)
                    {
                        try
                        {
                            DebugLog.log("GoogleGameManager sendMessagePlayer onComplete commit: " + commit);
                            DebugLog.log("GoogleGameManager sendMessagePlayer onComplete message: " + message);

                            // On commit the held message is cleared and the send counter set to 0;
                            // if no local participant is cached, the one of type 1 is looked up,
                            // and its last message then holds the sent message.
                            if (commit)
                            {
                                heldMessage = "";
                                counterAbortSendMessagePlayer = 0;
                                if (localParticipant == null)
                                    localParticipant = findParticipant(PLAYER1);
                                if (localParticipant != null)
                                    localParticipant.setLastMessage(message);
                            }
                            else
                            {
                                // Every aborted or failed transaction ends here, so the same
                                // message is passed to abortSendMessagePlayer once per failure.
                                abortSendMessagePlayer(message);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager sendMessagePlayer message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // listen for changes on player1Bis and player2Bis
    public final void addPlayersBisListener()
    {
        try
        {
            DebugLog.log("GoogleGameManager addPlayersBisListener *Players* removeGameBoolean: " + removeGameBoolean);
            DebugLog.log("GoogleGameManager addPlayersBisListener *Players* matchGameReference == null: " + (matchGameReference == null));

            if (!removeGameBoolean && matchGameReference != null)
            {
                DebugLog.log("GoogleGameManager addPlayersBisListener *Players* creazione");

                player1BisListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        try
                        {
                            if (!removeGameBoolean && AppSession.getInstance().isMultiplayerStarted())
                            {
                                if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null)
                                {
                                    DebugLog.log("GoogleGameManager addPlayersBisListener player1 value: " + dataSnapshot.getValue(String.class));
                                    addInfoBisParticipantMultiplayer(dataSnapshot.getValue(String.class), 0);
                                }
                            }
                            else
                            {
                                DebugLog.log("GoogleGameManager addPlayersBisListener player1: " + AppSession.getInstance().isMultiplayerStarted());
                                DebugLog.log("GoogleGameManager addPlayersBisListener player1 RETURN");
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                    }
                };
                matchGameReference.child("player1Bis").addValueEventListener(player1BisListener);

                player2BisListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        try
                        {
                            if (!removeGameBoolean && AppSession.getInstance().isMultiplayerStarted())
                            {
                                if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null)
                                {
                                    DebugLog.log("GoogleGameManager addPlayersBisListener player2 value: " + dataSnapshot.getValue(String.class));
                                    addInfoBisParticipantMultiplayer(dataSnapshot.getValue(String.class), 1);
                                }
                            }
                            else
                            {
                                DebugLog.log("GoogleGameManager addPlayersBisListener player2: " + AppSession.getInstance().isMultiplayerStarted());
                                DebugLog.log("GoogleGameManager addPlayersBisListener player2 RETURN");
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                    }
                };
                matchGameReference.child("player2Bis").addValueEventListener(player2BisListener);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // retrieve database reference
    public DatabaseReference getStateRef()
    {
        switch (getGameVariant())
        {
            case 0:
                return aptMatchMaker;
            case 1:
                return aptNrmMatchmaker;
            case 2:
                return aptSbarazzinoMatchmaker;
            default:
                return aptSbarazzinoNrmMatchmaker;
        }
    }

    /**
     * Sends the JSON payload to the Firebase Cloud Messaging send endpoint through the shared
     * request queue; success and failure are only logged, so callers get no result and no retry
     * happens.
     */
    public final void sendNotification(final JSONObject jsonObject)
    {
        try
        {
            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
            {
                @Override
                public void onResponse(JSONObject response)
                {
                    DebugLog.log("GoogleGameManager sendNotification onResponse: " + response.toString());
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    DebugLog.log("GoogleGameManager sendNotification onErrorResponse: : Didn't work");
                }
            };

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://fcm.googleapis.com/fcm/send", jsonObject, responseListener, errorListener)
            {
                // Headers are built fresh for each request: an Authorization header and a JSON
                // content type.
                @Override
                public Map<String, String> getHeaders()
                {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "key=YOUR_FCM_SERVER_KEY");
                    headers.put("Content-Type", "application/json");

                    return headers;
                }
            };

            DebugLog.log("GoogleGameManager sendNotification getActivity() != null? " + (getActivity() != null));

            // With no current activity or no queue, the request is built but never sent, and
            // nothing reports it.
            if (getActivity() != null && RequestQueueSingleton.getInstance(getActivity()) != null)
            {
                RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(jsonObjectRequest);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // add players listener
    public final void addPlayersListener()
    {
        try
        {
            DebugLog.log("GoogleGameManager addPlayersListener removeGameBoolean: " + removeGameBoolean);
            DebugLog.log("GoogleGameManager addPlayersListener matchGameReference == null: " + (matchGameReference == null));

            if (!removeGameBoolean && matchGameReference != null)
            {
                DebugLog.log("GoogleGameManager addPlayersListener != null");

                player1Listener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        // The same gate as the Bis listeners applies: updates that arrive while
                        // removeGameBoolean is set or before multiplayer starts are logged and then discarded.
                        if (!removeGameBoolean && AppSession.getInstance().isMultiplayerStarted())
                        {
                            if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null)
                            {
                                DebugLog.log("GoogleGameManager addPlayersListener player1 value: " + dataSnapshot.getValue(String.class));
                                addInfoParticipantMultiplayer(dataSnapshot.getValue(String.class));
                            }
                        }
                        else
                        {
                            DebugLog.log("GoogleGameManager addPlayersListener player1: " + AppSession.getInstance().isMultiplayerStarted());
                            DebugLog.log("GoogleGameManager addPlayersListener player1 RETURN");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                    }
                };
                matchGameReference.child("player1").addValueEventListener(player1Listener);

                player2Listener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        if (!removeGameBoolean && AppSession.getInstance().isMultiplayerStarted())
                        {
                            if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null)
                            {
                                DebugLog.log("GoogleGameManager addPlayersListener player2 value: " + dataSnapshot.getValue(String.class));
                                addInfoParticipantMultiplayer(dataSnapshot.getValue(String.class));
                            }
                        }
                        else
                        {
                            DebugLog.log("GoogleGameManager addPlayersListener player2: " + AppSession.getInstance().isMultiplayerStarted());
                            DebugLog.log("GoogleGameManager addPlayersListener player2 RETURN");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                    }
                };
                matchGameReference.child("player2").addValueEventListener(player2Listener);

                addPlayersBisListener();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public int getPlayerCount()
    {
        return 2;
    }

    /**
     * Until the "inizio_partita_multiplayer" flag is set in the game state, the name is the
     * localized android_team_name string, or "Android" when no activity is current; after that it
     * is opponentName. Either value passes through getNameUser.
     */
    public String getTeamName()
    {
        String teamName = opponentName;

        if (!AppSession.getInstance().getStateGame().getBoolean("inizio_partita_multiplayer"))
        {
            if (CustomApplication.getCurrentActivity() != null)
                teamName = CustomApplication.getCurrentActivity().getResources().getString(R.string.android_team_name);
            else
                teamName = "Android";
        }

        return getNameUser(teamName);
    }

    public void setTeamName(String value)
    {
        opponentName = value;
    }

    // get user's info
    public synchronized void setInfoUser(String message)
    {
        try
        {
            // Without an activity there is no context for GoogleSignIn or Games.getPlayersClient,
            // so nothing is requested at all.
            if (getActivity() == null)
            {
                return;
            }

            DebugLog.log("GoogleGameManager setInfoUser sorgente: " + message);

            // player id
            if (idWhoMasterSlave == null || idWhoMasterSlave.trim().equals(""))
            {
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
                if (googleSignInAccount != null)
                {
                    PlayersClient playersClient = Games.getPlayersClient(getActivity(), googleSignInAccount);
                    if (playersClient != null)
                    {
                        playersClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>()
                        {
                            @Override
                            public void onSuccess(Player player)
                            {
                                // Got the player object.
                                if (player != null && player.getPlayerId() != null)
                                {
                                    idWhoMasterSlave = player.getPlayerId();

                                    // loadLivelloSnapshot runs only while LeaderboardManager is
                                    // not enabled; otherwise the id is stored and logged only.
                                    if (!LeaderboardManager.getInstance().isEnabled())
                                        loadLivelloSnapshot();

                                    DebugLog.log("GoogleGameManager setInfoUser idWhoMasterSlave: " + idWhoMasterSlave);
                                }
                            }
                        });
                    }
                }
            }
            // These logs run before any callback can fire, so they show the value held before this
            // call.
            DebugLog.log("GoogleGameManager setInfoUser 1 idWhoMasterSlave: " + idWhoMasterSlave);

            DebugLog.log("GoogleGameManager setInfoUser 2 idWhoMasterSlave: " + idWhoMasterSlave);

            //nome giocatore
            if (currentPlayerId == null || currentPlayerId.trim().equals(""))
            {
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
                if (googleSignInAccount != null)
                {
                    DebugLog.log("GoogleGameManager setInfoUser nameUserPlayer googleSignInAccount isExpired? " + googleSignInAccount.isExpired());

                    PlayersClient playersClient = Games.getPlayersClient(getActivity(), googleSignInAccount);
                    if (playersClient != null)
                    {
                        playersClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>()
                        {
                            @Override
                            public void onSuccess(Player player)
                            {
                                // The room name is first set to the literal "..." and stays that
                                // way when the display name is null or blank; otherwise it becomes the
                                // trimmed, formatted display name. In both cases the main activity,
                                // if present, gets the name and a refresh.
                                currentPlayerId = "...";
                                if (player != null && player.getDisplayName() != null && !player.getDisplayName().trim().equals(""))
                                {
                                    currentPlayerId = getNameUser(player.getDisplayName().trim());
                                }
                                if (mainActivity != null)
                                {
                                    mainActivity.setRoomName(currentPlayerId);
                                    mainActivity.refreshView();
                                }
                            }
                        });
                    }
                }
            }

            //display name
            if (displayNameUserPlayer == null || displayNameUserPlayer.trim().equals(""))
            {
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
                if (googleSignInAccount != null)
                {
                    DebugLog.log("GoogleGameManager setInfoUser displayNameUserPlayer googleSignInAccount isExpired? " + googleSignInAccount.isExpired());

                    PlayersClient playersClient = Games.getPlayersClient(getActivity(), googleSignInAccount);
                    if (playersClient != null)
                    {
                        playersClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>()
                        {
                            @Override
                            public void onSuccess(Player player)
                            {
                                // Got the player object.
                                if (player != null && player.getDisplayName() != null && !player.getDisplayName().trim().equals(""))
                                {
                                    // A null or blank name leaves the player name unchanged and
                                    // skips the notification and the refresh; updateUserOnline
                                    // runs only when SettingsActivity.isOnlineStatusEnabled() is true.
                                    displayNameUserPlayer = player.getDisplayName().trim();
                                    if (SettingsActivity.isOnlineStatusEnabled())
                                        updateUserOnline("setInfoUser");
                                    DebugLog.log("GoogleGameManager setInfoUser displayNameUserPlayer? " + displayNameUserPlayer);

                                    firebaseMessagingSubscribeToTopic();
                                    if (mainActivity != null)
                                    {
                                        mainActivity.refreshView();
                                    }
                                }
                            }
                        });
                    }
                }
            }

            //uri photo
            if (avatarUri == null)
            {
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
                if (googleSignInAccount != null)
                {
                    PlayersClient playersClient = Games.getPlayersClient(getActivity(), googleSignInAccount);
                    if (playersClient != null)
                    {
                        playersClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>()
                        {
                            @Override
                            public void onSuccess(Player player)
                            {
                                // Until a non-null icon image URI arrives, every call of setInfoUser
                                // requests the avatar again.
                                if (player != null && player.getIconImageUri() != null)
                                {
                                    avatarUri = player.getIconImageUri();

                                    if (mainActivity != null)
                                        mainActivity.setAvatar(avatarUri);

                                    DebugLog.log("GoogleGameManager setInfoUser uriPhotoUserPlayer: " + avatarUri);
                                }
                            }
                        });
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager setInfoUser");
            e.printStackTrace();
        }
    }

    // increment the readyToPlay counter
    public void addReadyToPlay()
    {
        try
        {
            if (matchGameReference == null)
                return;
            // this device is ready: it acts when every online player is (a card received clears it)
            setHostFlag(true);

            matchGameReference.child("readyToPlay").runTransaction(new Transaction.Handler()
            {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData)
                {
                    try
                    {
                        // The ready timer is stopped inside doTransaction, so it stops on every
                        // attempt, including attempts that then abort.
                        if (mainActivity != null && mainActivity.getApplication() != null)
                        {
                            CustomApplication customApplication = (CustomApplication) mainActivity.getApplication();
                            customApplication.stopReadyToPlayTimer();
                        }
                        if (mutableData != null && mutableData.getValue(Integer.class) != null)
                        {
                            mutableData.setValue(mutableData.getValue(Integer.class) + 1);
                            return Transaction.success(mutableData);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    return Transaction.abort();
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean commit, DataSnapshot dataSnapshot)
                {
                    try
                    {
                        DebugLog.log("GoogleGameManager addReadyToPlay onComplete commit: " + commit);
                        DebugLog.log("GoogleGameManager addReadyToPlay onComplete dataSnapshot: " + dataSnapshot);

                        // On commit the retry counter resets to 0. abortReadyToPlay runs only when
                        // the node has no integer value, so an abort with a readable value
                        // produces no callback.
                        if (commit)
                        {
                            counterAbortReadyToPlay = 0;
                        }
                        else
                        {
                            if (dataSnapshot == null || dataSnapshot.getValue(Integer.class) == null)
                            {
                                abortReadyToPlay();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // retrieve user's name
    public String getNameUserPlayer()
    {
        try
        {
            if (currentPlayerId == null || currentPlayerId.trim().equals(""))
            {
                setInfoUser("getNameUserPlayer");
            }
            return currentPlayerId;
        }
        catch (Exception e)
        {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager getNameUserPlayer");
            e.printStackTrace();
        }

        return "";
    }

    // set my info data
    public void setMyInfoPlayerValue()
    {
        try
        {
            if (removeGameBoolean || matchGameReference == null)
                return;

            DebugLog.log("GoogleGameManager setMyInfoPlayerValue != null");

            String childNode = "player1";

            Participant participantMultiplayer = findParticipant(PLAYER1);
            if (participantMultiplayer != null)
            {
                if (participantMultiplayer.getSlotIndex() == 0)
                {
                    childNode = "player1";
                }
                else if (participantMultiplayer.getSlotIndex() == 1)
                {
                    childNode = "player2";
                }

                matchGameReference.child(childNode).setValue(getInfoParticipant());

                childNode = "player1Bis";
                if (participantMultiplayer.getSlotIndex() == 0)
                {
                    childNode = "player1Bis";
                }
                else if (participantMultiplayer.getSlotIndex() == 1)
                {
                    childNode = "player2Bis";
                }

                matchGameReference.child(childNode).setValue(getIdPlayerString());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //clear lists listeners
    public void clearLists()
    {
        if (listenerList != null)
            listenerList.clear();
        else
            listenerList = new ArrayList<>();

        addTableAvailableListener();
        addTableAvailableNRListener();
        addSbarazzinoListener();
        addSbarazzinoNRListener();
    }

    /**
     * Prepares for a new match: it zeroes most abort counters, clears both connection flags, asks
     * AppSession to reset the master position and rematch flag, clears the room id and drops
     * per-match data. counterAbortSbarazzinoTableListener, counterAbortSbarazzinoNRTableListener,
     * counterAbortListener and retryCounter keep their values, and participants, listeners and
     * database references stay in place.
     */
    public void resetGame()
    {
        try
        {
            counterAbortMatchMaker = 0;
            counterAbortDeleteMatchMaker = 0;
            debugCounter = 0;
            abortCounter = 0;
            counterAbortDeleteParticipant = 0;
            counterAbortInvite = 0;
            counterAddInfo = 0;
            counterAbortMessageListener = 0;
            counterAbortSendMessagePlayer = 0;
            counterAbortCloseRoomForTimeout = 0;
            counterAbortDeclineInvitePlayer = 0;
            counterAbortReadyToPlay = 0;
            counterAbortReadTimeRoom = 0;
            counterAbortTableListener = 0;
            counterAbortAll = 0;
            counterAbortNRTableListener = 0;

            waitingRoomStarted = false;
            seedRoomStarted = false;
            AppSession.getInstance().resetMasterPosition();
            AppSession.getInstance().setRematchInMulti(false);
            lastMessage = null;
            clearRoomId();
            snapshotBytes = null;
            gameCounter = 0;
            lastRoundInfo = "";
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // retrieve participant given type
    public Participant findParticipant(byte type)
    {
        try
        {
            for (int i = 0; i < participants.length; i++)
            {
                if (participants[i] != null && participants[i].getType() == type)
                {
                    return participants[i];
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public void setHostFlag(boolean value)
    {
        friendMatchRequested = value;
    }

    // class for participant
    public class Participant
    {
        public String displayName;
        public String playerId;
        public String token;
        public Uri photoUri;
        public int type;
        public int slotIndex;
        public boolean online;
        public boolean disconnected;
        public int score;
        public String lastAction;
        public int points;
        public String lastMessage;
        public boolean ready;
        public int pendingLevel = -1;
        public int level = -1;
        public int messageCounter;
        public int skipTurnCounter;
        public int lastMessageId;
        public String uidUser;
        public int versionApp;

        public Participant(int slotIndex, int type, boolean online, String name, String playerId)
        {
            setSlotIndex(slotIndex);
            setType(type);
            setOnline(online);
            setDisplayName(name);
            setPlayerId(playerId);
            setScore(0);
            setDisconnected(false);
            lastAction = null;
            points = -1;
            lastMessage = "";
            ready = false;
            pendingLevel = -1;
            level = -1;
        }

        /**
         * Stored apart from level; getLevel, and so getOpponentLevel, never reads this value.
         */
        public void setPendingLevel(int level)
        {
            this.pendingLevel = level;
        }

        public int getScore()
        {
            return this.score;
        }

        public String getPlayerId()
        {
            return playerId;
        }

        public String getToken()
        {
            return token;
        }

        public int getPoints()
        {
            return points;
        }

        public Uri getPhotoUri()
        {
            return photoUri;
        }

        public int getLevel()
        {
            return this.level;
        }

        public String getDisplayName()
        {
            return displayName;
        }

        public int getType()
        {
            return type;
        }

        public int getSlotIndex()
        {
            return slotIndex;
        }

        public String getLastAction()
        {
            return lastAction;
        }

        public String getLastMessage()
        {
            return lastMessage;
        }

        public boolean isReady()
        {
            return ready;
        }

        public boolean isOnline()
        {
            return this.online;
        }

        public void setReady(boolean ready)
        {
            this.ready = ready;
        }

        public void setScore(int score)
        {
            this.score = score;
        }

        public void setPlayerId(String playerId)
        {
            this.playerId = playerId;
        }

        public void setToken(String token)
        {
            this.token = token;
        }

        public void setPoints(int points)
        {
            this.points = points;
        }

        public void setLevel(int level)
        {
            this.level = level;
        }

        /**
         * The name is stored already formatted, so getDisplayName never returns the raw input.
         */
        public void setDisplayName(String displayName)
        {
            this.displayName = getNameUser(displayName);
        }

        public void setOnline(boolean online)
        {
            this.online = online;
        }

        public void setDisconnected(boolean disconnected)
        {
            this.disconnected = disconnected;
        }

        /**
         * addParticipantMultiplayer uses this to switch the local entry from 2 to 1, which is what
         * findParticipant(PLAYER1) depends on.
         */
        public void setType(int type)
        {
            this.type = type;
        }

        public void setSlotIndex(int slotIndex)
        {
            this.slotIndex = slotIndex;
        }

        public void setLastAction(String lastAction)
        {
            this.lastAction = lastAction;
        }

        public void setLastMessage(String lastMessage)
        {
            this.lastMessage = lastMessage;
        }

        public int getMessageCounter()
        {
            return messageCounter;
        }

        public void setMessageCounter(int messageCounter)
        {
            this.messageCounter = messageCounter;
        }

        public int getSkipTurnCounter()
        {
            return skipTurnCounter;
        }

        public void setSkipTurnCounter(int skipTurnCounter)
        {
            this.skipTurnCounter = skipTurnCounter;
        }

        public int getLastMessageId()
        {
            return lastMessageId;
        }

        public void setLastMessageId(int lastMessageId)
        {
            this.lastMessageId = lastMessageId;
        }

        /**
         * The ready state is lastAction: null for a seat that is online, "0" for one that is not,
         * as setParticipantOffline also sets it.
         */
        public void setReadyState(String readyState)
        {
            this.lastAction = readyState;
        }

        /**
         * The uid that the info string carries, which GameSessionStore keeps as the participant's
         * session id.
         */
        public String getSessionId()
        {
            return uidUser;
        }

        public void setUidUser(String uidUser)
        {
            this.uidUser = uidUser;
        }

        public void setVersionApp(int versionApp)
        {
            this.versionApp = versionApp;
        }
    }
}
