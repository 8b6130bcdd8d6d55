/*
 * Holds the shared state of an online multiplayer card match in one lazily created instance: a
 * four-slot participant array, database references, listener handles, flags and counters.
 * assignRoles finds the local player's seat by matching player ids against getDisplayName(), then
 * gives each seat a table type by walking round the array from that seat. setParticipantOffline2
 * marks a matching seat as no longer master and, depending on that seat's type and the game
 * store's values, either calls deleteMe(false) or ends the running turn timer.
 * findParticipantByName is the lookup by player id. setParticipantOffline2 branches on the types
 * that assignRoles writes.
 */
package unnamed;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseUser;

import it.dt.assopigliatutto.ui.CustomApplication;
import it.dt.assopigliatutto.ui.MainActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GoogleGameManager {

    public abstract class EmptyBase {
    }

    /**
     * Set only by getInstance, which creates it the first time it is asked for.
     */
    public static GoogleGameManager instance;
    public GameRoom gameRoom = null;
    public v9 globalSettings;
    public v9 matchGameReference;
    public v9 messageRef;
    public zD messageListener;
    public zD gameInfoListener;
    public zD gameListener;
    public zD invitedPlayerRef;
    public zD infoListener;
    public zD invitedListener;
    public zD friendsListener;
    public zD chatView;
    public zD sbarazzinoNRListener;
    public zD player1Listener;
    public zD player2Listener;
    public zD player3Listener;
    public zD player4Listener;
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
    public String displayName = "";
    public String displayName2 = "";
    public int gameStatus = -1;
    public String lastRoundInfo = "";
    /**
     * Seat slots, where a null entry means an empty seat. Every method below scans all four slots
     * and skips the nulls, so seats need not be contiguous.
     */
    public Participant[] participants = new Participant[4];
    public Participant localParticipant = null;
    /**
     * Raw list that setParticipantOffline2 appends to for every non-empty name, even when no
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
    public je database = je.b();
    public v9 aptMatchMaker = database.e("aptMMatchMaker");
    public v9 aptNrmMatchmaker = database.e("aptNRMMatchmaker");
    public v9 aptSbarazzinoMatchmaker = database.e("aptSbarazzinoMMatchmaker");
    public v9 aptSbarazzinoNrmMatchmaker = database.e("aptSbarazzinoNRMMatchmaker");
    public v9 abortRef = database.e("apt0Games");
    public v9 onlineUsers = database.e("aUtentiOnline");
    public v9 appVersion = database.e("versionApp");
    public v9 privacyTermsVersion = database.e("versionPrivacyTerms");
    public boolean authFirebase = true;
    public boolean hasSurrendered = false;
    public int counterAbortMatchMaker = 0;
    public int counterAbortDeleteMatchMaker = 0;
    public int abortCounter = 0;
    public int counterAbortDeleteParticipant = 0;
    public int counterAbortInvite = 0;
    public int counterAddInfo = 0;
    public int counterAbortMessageListener = 0;
    public int abortSendCounter = 0;
    public int counterAbortCloseRoomForTimeout = 0;
    public int counterAbortDeclineInvitePlayer = 0;
    public int counterAbortReadyToPlay = 0;
    public int abortReadCounter = 0;
    public int bidCount = 0;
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
    public boolean connectedFlag = false;
    public boolean isRoleAssigned = false;
    public boolean extraFlag = false;
    public String chatText = "";
    public int activeTableIndex = -1;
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
                if (participants[i].getPlayerId().equals(getDisplayName()))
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
            for (int index = 0; index < players; index++) {
                // An empty slot met during the walk is skipped, but it still uses up one step of
                // the loop.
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
                    DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray isOnline: " + participants[idUserParticipant].isMaster());
                }
                idUserParticipant++;
                // Wraps at players rather than at participants.length, so the walk stays within
                // the first players slots.
                if (idUserParticipant == players)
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
     * Handles a player leaving, given the player's id. Only a seat that is still master is
     * changed; a repeated call for the same id finds the flag already cleared and does nothing
     * beyond adding the name to the list again.
     */
    public final void setParticipantOffline2(String displayName) {
        try {
            if (displayName != null && !displayName.equals("")) {

                Participant participantMultiplayer = null;

                offlineDisplayNames.add(displayName);

                if (participants != null) {
                    for (int index = 0; index < participants.length; index++) {
                        if (participants[index] != null) {
                            DebugLog.log("GoogleGameManager setParticipantOffline positionRoom: " + participants[index].getSlotIndex() + " isOnline? " + participants[index].isMaster() + " seed: " + participants[index].getLastAction());
                            if (participants[index].getPlayerId().equals(displayName)) {
                                DebugLog.log("GoogleGameManager setParticipantOffline positionPlayer: " + GameConstants.positionName((byte) participants[index].getType()));
                                if (participants[index].isMaster()) {

                                    participants[index].setMasterFlag(false);
                                    // Along with clearing the master flag, the seat's last action
                                    // is reset to "0".
                                    participants[index].setLastAction("0");

                                    participantMultiplayer = participants[index];
                                    DebugLog.log("GoogleGameManager setParticipantOffline positionRoom: " + participants[index].getSlotIndex());
                                    // The departure message is posted for every seat type except
                                    // type 1, because a type 1 seat leads to deleteMe(false) below
                                    // instead.
                                    if (getActivity2() != null && participants[index].getType() != 1) {
                                        // The anonymous Runnable needs an effectively final copy
                                        // of the loop index. It reads the participants array again
                                        // when it runs on the UI thread, not at the moment it is
                                        // posted.
                                        final int finalIndex1 = index;
                                        getActivity2().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Shows the trimmed display name when there is one,
                                                // otherwise the player id, together with the seat
                                                // type.
                                                getActivity2().onMessageReceived(participants[finalIndex1].getDisplayName() != null && !participants[finalIndex1].getDisplayName().trim().equals("") ? participants[finalIndex1].getDisplayName().trim() : participants[finalIndex1].getPlayerId(), participants[finalIndex1].getType());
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
                // master, and in that case nothing further happens.
                if (participantMultiplayer != null) {
                    DebugLog.log("GoogleGameManager setParticipantOffline participantMultiplayer getPositionGameTable: " + GameConstants.positionName((byte) participantMultiplayer.getType()));
                    if (participantMultiplayer.getType() == 1) {
                        deleteMe(false);
                    } else {
                        DebugLog.log("GoogleGameManager setParticipantOffline stato del gioco: " + CardGameManager.getInstance().getGameStore().getGameValue("stato_del_gioco_per_giocatore"));
                        // When the game store's value under this key is 1 or 2, the departure does
                        // not touch the turn timer. For any other value, the timer is ended only
                        // if the departed seat is the one whose turn it is and the application
                        // reports that the turn timer is running.
                        if (CardGameManager.getInstance().getGameStore().getGameValue("stato_del_gioco_per_giocatore").intValue() != 1 && CardGameManager.getInstance().getGameStore().getGameValue("stato_del_gioco_per_giocatore").intValue() != 2) {
                            DebugLog.log("GoogleGameManager setParticipantOffline participantMultiplayer != null: " + (participantMultiplayer != null));
                            DebugLog.log("GoogleGameManager setParticipantOffline participantMultiplayer.getPositionGameTable(): " + participantMultiplayer.getType());
                            DebugLog.log("GoogleGameManager setParticipantOffline GIOCATORE_DI_TURNO: " + CardGameManager.getInstance().getGameStore().getGameValue("giocatore_di_turno"));
                            DebugLog.log("GoogleGameManager setParticipantOffline isTempoDiGiocoPerGiocatoreMultiplayerCountDownTimerRun: " + ((CustomApplication) getActivity2().getApplication()).isTempoDiGiocoActive());
                            if (participantMultiplayer.getType() == CardGameManager.getInstance().getGameStore().getGameValue("giocatore_di_turno").intValue() && ((CustomApplication) getActivity2().getApplication()).isTempoDiGiocoActive()) {
                                if (getActivity2() != null)
                                    getActivity2().onTurnTimerEnd(participantMultiplayer.getType(), false, "GoogleGameManager setParticipantOffline");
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

}
