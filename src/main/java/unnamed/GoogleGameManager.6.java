/*
 * Coordinates one online multiplayer table. Incoming text flows from receiveMessage into
 * handleManagerProperty, which applies the "b" card move to CardGameManager. startSeedRoom and
 * handleWaitingRoom move the table from waiting to playing: they seed the deck, mark the master,
 * and then either start the hand timer or join the game. Departures go through deleteParticipant,
 * which rewrites a participants string of "displayName_playerId_flag" entries joined by
 * "_assopigliatutto_", and through deleteParticipantInInfo, which applies that rewrite to the
 * game's "info" entry. Shared public fields steer all of this: connectedFlag and extraFlag allow
 * one entry each, gameStartBoolean switches how departures are treated, and removeGame silences
 * message handling and the four abort counters.
 */
package unnamed;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import it.dt.assopigliatutto.ui.CustomApplication;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGameManager {

    /**
     * Source of the multiplayer card seed. handleWaitingRoom draws a single nextLong from it, and
     * while it is still null that method drops the table with deleteMe(true) instead of seeding.
     */
    public Random random;

    public v9 matchGameReference;

    /**
     * Non-null while invited players are being watched. startSeedRoom passes it to h on the
     * "invitedPlayers" entry of matchGameReference and then nulls it, so that step happens at most
     * once.
     */
    public zD invitedPlayerRef;

    public zD roomListener;

    public zD gameListener;

    public zD messageListener;

    public Uri playerImageUri;

    public oh signInClient = null;

    public GoogleSignInAccount signedInAccount = null;

    /**
     * Copied into inviteIdBuffer each time a "b" property message is applied.
     */
    public String lastMessage = null;

    public String inviteIdBuffer = null;

    public int signInAttempts = 0;

    public byte numberOfPlayers = 2;

    /**
     * Four table slots, any of which may be null. Every loop here skips null slots, and
     * deleteParticipant also skips slots whose player id is null or empty.
     */
    public Participant[] participantMultiplayerArray = new Participant[4];

    /**
     * Filled lazily by handleWaitingRoom from findParticipant((byte) 1), the same lookup
     * deleteParticipant uses for the local player, and given the master flag there.
     */
    public Participant meParticipantMultiplayer = null;

    public boolean signedIn = false;

    public boolean signInInProgress = false;

    /**
     * Base from which deleteParticipantInInfo reaches p(game id).p("info") before handing that
     * entry a callback.
     */
    public v9 abortRef;

    public v9 playersReference;

    /**
     * While true, handleManagerProperty drops every message and the four abort methods return
     * without counting or restarting a timer.
     */
    public boolean removeGame;

    /**
     * Abort counter for abortTableAvailableListener. Like the three counters below, it stays in
     * the range 0 to 9 between calls.
     */
    public int bidCount;

    public int counterAbortNRTableListener;

    public int counterAbortSbarazzinoTableListener;

    public int counterAbortSbarazzinoNRTableListener;

    /**
     * Set to -1 by startSeedRoom when it stops watching the invited players.
     */
    public int invitedPlayersCounter;

    /**
     * Id of the current game. "" means there is none, and deleteParticipantInInfo returns early on
     * it; its transaction also sets it to "" once no participant is left.
     */
    public String idGameMultiplayerString;

    /**
     * Set by startSeedRoom and handleWaitingRoom. Once true, deleteParticipant returns the text
     * unchanged for unknown names and rebuilds the string from the slots instead of filtering the
     * text.
     */
    public boolean gameStartBoolean;

    public boolean endGameBoolean;

    /**
     * One-shot guard: the first handleWaitingRoom call sets it, and every later call returns at
     * once, even when that first call ended in deleteMe.
     */
    public boolean connectedFlag;

    /**
     * Checked both before and after assignRoles in startSeedRoom; syncGameClock runs only when it
     * ends up true.
     */
    public boolean isRoleAssigned;

    /**
     * One-shot guard for startSeedRoom, set before any of its steps can fail.
     */
    public boolean extraFlag;

    /**
     * Invited player names, read back as Strings. After a levelling start, each name that no slot
     * holds as a player id is sent a decline notification.
     */
    public List displayNamePlayersInvited;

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
            if (message == null || message.trim().equals("") || removeGame) {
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
                    + CardGameManager.getInstance().getStateGame().isPartitaFinita());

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
                        if (splitString != null && splitString.length >= 3 && getActivity2() != null) {

                            // The first two fields are passed swapped: value "3;7;2" becomes
                            // onTopCardSelected(7, 3, 2). Byte.parseByte throws on text that is
                            // not a number in -128..127, and the outer catch logs it, so the board
                            // is not redrawn.
                            CardGameManager.getInstance().onTopCardSelected
                                    (Byte.parseByte(splitString[1]), Byte.parseByte(splitString[0]), Byte.parseByte(splitString[2]));

                            // The board is redrawn only after CardGameManager has applied the
                            // move.
                            getActivity2().updateGameBoard();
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
                    "removeGameBoolean: " + removeGame);

            // A game marked for removal is neither counted nor rescheduled.
            if (removeGame) {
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
            if (getActivity2() != null && getActivity2().getApplication() != null) {
                ((CustomApplication) getActivity2().getApplication()).startAbortAssoPigliaTuttoNRTavoloTimer();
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
            DebugLog.log("GoogleGameManager deleteNotification getDisplayNameUserPlayer(): " + getDisplayName());
            DebugLog.log("GoogleGameManager deleteNotification killAppdeclineOtherPlayerString: " + killAppdeclineOtherPlayerString);

            // Nothing is sent for an empty name, for the local player's own display name, or
            // without a game id.
            if (displayNamePlayer == null || displayNamePlayer.equals("") || displayNamePlayer.equals(getDisplayName())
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

                dataJSONObject.put("declineInvitePlayerToPlay", getDisplayName());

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
            DebugLog.log("GoogleGameManager managerRcWaitingRoom managerRcWaitingRoomBool: " + connectedFlag);

            // Only the first call does any work; the flag is set before anything that can fail, so
            // a failed first attempt is not retried here.
            if (connectedFlag) {
                return;
            }

            connectedFlag = true;

            gameStartBoolean = true;

            DebugLog.log("GoogleGameManager managerRcWiatingRoom rivincitaPartita: " + rematch);

            // Without a random source no seed can be shared, so the table is dropped.
            if (random == null) {
                deleteMe(true);
                return;
            }

            // The seed is stored as the decimal text of one nextLong.
            CardGameManager.getInstance().setSeedMultiplayer("" + random.nextLong());

            DebugLog.log("GoogleGameManager managerRcWiatingRoom seed: " + CardGameManager.getInstance().getStateGame().getString("seed_carte_multiplayer"));

            DebugLog.log("GoogleGameManager managerRcWiatingRoom meParticipantMultiplayer != null? " + (meParticipantMultiplayer != null));

            // Falls back to the slot lookup for 1 when the local participant was not set earlier.
            if (meParticipantMultiplayer == null) {
                meParticipantMultiplayer = findParticipant((byte) 1);
            }

            if (meParticipantMultiplayer != null) {
                meParticipantMultiplayer.setMasterFlag(true);
            }

            DebugLog.log("GoogleGameManager managerRcWiatingRoom POSIZIONE_MASTER: " + CardGameManager.getInstance().getStateGame().getInteger("posizione_master"));

            // Diagnostic only: the loop logs each occupied slot and changes nothing.
            for (int i = 0; i < participantMultiplayerArray.length; i++) {

                if (participantMultiplayerArray[i] != null) {

                    DebugLog.log("GoogleGameManager managerRcWiatingRoom index: " + i);
                    DebugLog.log("GoogleGameManager managerRcWiatingRoom display name: " + participantMultiplayerArray[i].getPlayerId());
                    DebugLog.log("GoogleGameManager managerRcWiatingRoom position table: " + GameConstants.getPositionName((byte) participantMultiplayerArray[i].getType()));
                    DebugLog.log("GoogleGameManager managerRcWiatingRoom online: " + participantMultiplayerArray[i].isMaster());
                    DebugLog.log("GoogleGameManager managerRcWiatingRoom seed: " + participantMultiplayerArray[i].getLastAction());
                    DebugLog.log("GoogleGameManager managerRcWiatingRoom carte distribuite: " + participantMultiplayerArray[i].isReady());
                }
            }

            // A pending next hand takes precedence over everything below. It prepares the hand,
            // marks the player ready and returns without sending declines or choosing between the
            // timer and joining.
            if (getActivity2() != null && getActivity2().getApplication() != null
                    && ((CustomApplication) getActivity2().getApplication()).isNextSmazzataActive()) {

                if (getActivity2() != null) {
                    getActivity2().prepareNextSmazzata();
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
                        for (int i = 0; contains == false && i < participantMultiplayerArray.length; i++) {

                            if (participantMultiplayerArray[i] != null && participantMultiplayerArray[i].getPlayerId().equals(displayNamePlayersInvited.get(index))) {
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

            DebugLog.log("GoogleGameManager managerRcWiatingRoom GIOCATORE_MAZZIERE: " + GameConstants.getPositionName(CardGameManager.getInstance().getStateGame().getInteger("giocatore_mazziere").byteValue()));

            if (GameConstants.toRelativePosition(CardGameManager.getInstance().getStateGame().getInteger("giocatore_mazziere").byteValue()) == 1) {
                biscaAutomatica = true;
            } else {
                biscaAutomatica = false;
            }

            // Either start the countdown of the hand or join the game
            if ((levellamento && meParticipantMultiplayer != null && meParticipantMultiplayer.getSlotIndex() == CardGameManager.getInstance().getStateGame().getInteger("posizione_master").intValue())
                    || (!levellamento && biscaAutomatica)) {

                // The timer starts for a levelling start where the local slot index equals
                // "posizione_master", or for a normal start with biscaAutomatica. Every other case
                // joins through giocaMultiplayer; for example, a levelling start with local slot 2
                // and master position 0 joins.
                if (getActivity2() != null && getActivity2().getApplication() != null) {

                    DebugLog.log("GoogleGameManager managerRcWiatingRoom play startSmazzataForMasterMultiplayerCountDownTimer");

                    ((CustomApplication) getActivity2().getApplication()).startSmazzataForMasterTimer();

                    return;
                }
            } else {
                if (getActivity2() != null) {

                    DebugLog.log("GoogleGameManager managerRcWiatingRoom play giocaMultiplayer");

                    getActivity2().giocaMultiplayer();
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
                    "removeGameBoolean: " + removeGame);

            if (removeGame) {
                return;
            }

            // Same counting scheme as abortNRTableAvailableListener, on its own counter and with
            // its own timer.
            counterAbortSbarazzinoNRTableListener = ++counterAbortSbarazzinoNRTableListener;
            if (counterAbortSbarazzinoNRTableListener == 10) {
                counterAbortSbarazzinoNRTableListener = 0;
                return;
            }

            if (getActivity2() != null && getActivity2().getApplication() != null) {
                ((CustomApplication) getActivity2().getApplication()).startAbortSbarazzinoNRTavoloTimer();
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

                        // An entry flagged "0" is passed by id to setParticipantOffline2. For
                        // example, "P_p1_1_assopigliatutto_Q_p2_0" yields "P_p1_1" and "Q_p2_0",
                        // and only "p2" is passed.
                        if (splitSingleParticipantString[2].equals("0")) {
                            setParticipantOffline2(splitSingleParticipantString[1]);
                        }
                    }
                }

                // A slot whose player id appears in no entry of the string is also passed to
                // setParticipantOffline2.
                for (int i = 0; i < participantMultiplayerArray.length; i++) {

                    if (participantMultiplayerArray[i] != null && participantMultiplayerArray[i].getPlayerId() != null
                            && !participantMultiplayerArray[i].getPlayerId().equals("")) {

                        boolean foundParticipant = false;

                        for (String tempSplitString : splitString) {

                            String[] splitSingleParticipantString = tempSplitString.split(Pattern.quote("_"));

                            if (splitSingleParticipantString.length >= 3 && participantMultiplayerArray[i].getPlayerId().equals(splitSingleParticipantString[1])) {
                                foundParticipant = true;
                                break;
                            }
                        }

                        if (!foundParticipant) {
                            setParticipantOffline2(participantMultiplayerArray[i].getPlayerId());
                        }
                    }

                }

                // Only when the participant found for 1 has isMaster set is the string rebuilt.
                // Otherwise the game is cancelled with cancelGame(false) and the text is returned
                // unchanged.
                Participant participantMultiplayerSelf = findParticipant((byte) 1);

                if (participantMultiplayerSelf != null && participantMultiplayerSelf.isMaster()) {
                    String result = "";

                    int counterOnline = 0;

                    for (int index = 0; index < participantMultiplayerArray.length; index++) {
                        if (participantMultiplayerArray[index] != null && participantMultiplayerArray[index].getPlayerId() != null && !participantMultiplayerArray[index].getPlayerId().equals("")) {

                            DebugLog.log("GoogleGameManager deleteParticipant participant getDisplayName: " + participantMultiplayerArray[index].getPlayerId());

                            DebugLog.log("GoogleGameManager deleteParticipant participant isOnline: " + participantMultiplayerArray[index].isMaster());

                            // The leaving player's flag is cleared. If that flag was set and the
                            // slot type is not 1, showParticipantLeft runs on the UI thread with
                            // the trimmed display name, or with the player id when the name is
                            // blank.
                            if (participantMultiplayerArray[index].getPlayerId().equals(displayNameParticipant)) {

                                if (getActivity2() != null && participantMultiplayerArray[index].getType() != 1) {
                                    if (participantMultiplayerArray[index].isMaster()) {

                                        // Copied into a final local because the anonymous
                                        // Runnable, which runs later on the UI thread, may only
                                        // capture final values.
                                        final Participant participantMultiplayerFinal = participantMultiplayerArray[index];

                                        if (getActivity2() != null) {
                                            getActivity2().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    accessActivity(GoogleGameManager.this).
                                                            showParticipantLeft((participantMultiplayerFinal.getDisplayName() != null && !participantMultiplayerFinal.getDisplayName().trim().equals("")) ?
                                                                    participantMultiplayerFinal.getDisplayName().trim() : participantMultiplayerFinal.getPlayerId(), participantMultiplayerFinal.getType());

                                                }
                                            });
                                        }

                                    }
                                }

                                participantMultiplayerArray[index].setMasterFlag(false);
                            }

                            // Each slot with an id is written back as "displayName_playerId_flag",
                            // where the flag is 1 when isMaster holds. Slots are joined by
                            // "_assopigliatutto_", and slots with the flag set are counted as
                            // online.
                            if (!result.equals("")) {
                                result += "_assopigliatutto_";
                            }
                            result += participantMultiplayerArray[index].getDisplayName() + "_" + participantMultiplayerArray[index].getPlayerId() + "_"
                                    + (participantMultiplayerArray[index].isMaster() ? 1 : 0);

                            if (participantMultiplayerArray[index].isMaster()) {
                                counterOnline = counterOnline + 1;
                            }

                        } else {
                            DebugLog.log("GoogleGameManager deleteParticipant participantMultiplayerArray[index] == null index: " + index);
                        }
                    }

                    DebugLog.log("GoogleGameManager deleteParticipant counterOnline: " + counterOnline);
                    DebugLog.log("GoogleGameManager deleteParticipant displayNameParticipant: " + displayNameParticipant);
                    DebugLog.log("GoogleGameManager deleteParticipant getDisplayNameUserPlayer(): " + getDisplayName());

                    // The game is cancelled when the local player is the one leaving, or when at
                    // most one flagged slot remains.
                    if (displayNameParticipant.equals(getDisplayName()) || (counterOnline <= 1)) {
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

                // Before the start, with several entries, every entry containing the name as a
                // substring is dropped and the rest are rejoined.
                List<String> lista = new ArrayList<>();

                String result = "";

                String[] split = participants.split("_assopigliatutto_");
                for (String partecipante : split) {
                    if (!partecipante.contains(displayNameParticipant)) {
                        if (!result.equals("")) {
                            result += "_assopigliatutto_";
                        }
                        lista.add(partecipante);
                        result += partecipante;
                    }
                }

                // When exactly one entry remains before the start, the close-room timeout timer is
                // stopped.
                if (!gameStartBoolean && lista.size() == 1 && getActivity2() != null && getActivity2().getApplication() != null) {
                    ((CustomApplication) getActivity2().getApplication()).stopCloseRoomForTimeoutTimer("deleteParticipant");
                }

                DebugLog.log("GoogleGameManager deleteParticipant lista: " + lista);

                return result;
            } else {
                // Before the start, a single entry is returned unchanged if it lacks the name;
                // otherwise control reaches the "" return below.
                List<String> lista = new ArrayList<>();
                if (!participants.contains(displayNameParticipant)) {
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
     * Starts a seeded game at most once, guarded by extraFlag. gameStartBoolean is set before
     * roles are assigned, so deleteParticipant treats departures from then on as in-game.
     */
    public synchronized void startSeedRoom() {

        try {
            if (extraFlag) {
                return;
            }

            DebugLog.log("GoogleGameManager managerSeedRoom");

            extraFlag = true;

            if (getActivity2() != null && getActivity2().getApplication() != null) {
                ((CustomApplication) getActivity2().getApplication()).stopCloseRoomForTimeoutTimer("managerRcWaitingRoom");
            }

            if (getActivity2() != null) {
                getActivity2().onMultiplayerGameStarting();
            }

            gameStartBoolean = true;

            // Stop listening to the invited players
            if (invitedPlayerRef != null) {
                // The counter becomes -1 together with detaching invitedPlayerRef.
                invitedPlayersCounter = -1;
                matchGameReference.p("invitedPlayers").h(invitedPlayerRef);
                invitedPlayerRef = null;
            }

            CardGameManager.getInstance().setStateGamePerPlayer(0);

            // If assignRoles leaves isRoleAssigned false, the method returns without
            // syncGameClock. Because extraFlag stays set, later calls do not retry.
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
                    "removeGameBoolean: " + removeGame);

            if (removeGame) {
                return;
            }

            // Same counting scheme as abortNRTableAvailableListener, on its own counter and with
            // its own timer.
            counterAbortSbarazzinoTableListener = ++counterAbortSbarazzinoTableListener;
            if (counterAbortSbarazzinoTableListener == 10) {
                counterAbortSbarazzinoTableListener = 0;
                return;
            }

            if (getActivity2() != null && getActivity2().getApplication() != null) {
                ((CustomApplication) getActivity2().getApplication()).startAbortSbarazzinoTavoloTimer();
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
            if (getActivity2() != null && getActivity2().getApplication() != null) {
                ((CustomApplication) getActivity2().getApplication()).stopDeleteParticipantInInfoTimer();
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

            abortRef.p(idGameMultiplayerString).p("info").
                    u(new VB.b() {
                        @Override
                        public VB.c a(yo mutableData) {

                            try {

                                DebugLog.log("GoogleGameManager deleteParticipantInInfo INFO_MULTIPLAYER_DB doTransaction: " + mutableData);

                                // When mutableData or its String value is missing, a returns
                                // VB.a() without running the rewrite.
                                if (mutableData == null || mutableData.c(String.class) == null) {
                                    return VB.a();
                                }

                                // The stored text, the player id and true are passed to
                                // accessDeleteParticipant. A null or empty result is taken to mean
                                // no participant is left.
                                String resultData = accessDeleteParticipant(GoogleGameManager.this,
                                        (String) mutableData.c(String.class), participant.getPlayerId(), true);

                                // nobody left: remove the game
                                if (resultData == null || resultData.equals("")) {

                                    // When nothing is left, t() is called on the games entry keyed
                                    // by getGameMessage, the game id is set to "" and rematch is
                                    // cleared. Otherwise the reduced text is written back with d.
                                    getGamesReference(GoogleGameManager.this).p(getGameMessage(GoogleGameManager.this)).t();
                                    setIdGameMultiplayerString(GoogleGameManager.this, "");
                                    setRematch(GoogleGameManager.this, false);
                                } else {
                                    mutableData.d(resultData);
                                }

                                // When the game entry was handled above, mutableData still holds
                                // the text it was given and is passed to VB.b unchanged.
                                return VB.b(mutableData);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return VB.a();
                        }

                        @Override
                        public void b(t9 databaseError, boolean committed, p9 currentData) {
                            try {

                                DebugLog.log("GoogleGameManager deleteParticipantInInfo INFO_MULTIPLAYER_DB onComplete committed: " + committed);

                                // On commit the matches counter is set to 0. Otherwise
                                // retryDeleteParticipantInInfo gets the game key from
                                // getGameMessage, the same table position and 2.
                                if (committed) {
                                    setMatchesPlayed(GoogleGameManager.this, 0);
                                } else {
                                    retryDeleteParticipantInInfo(GoogleGameManager.this,
                                            getGameMessage(GoogleGameManager.this), positionGameTable, 2);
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

            // The sender is resolved from the text through findParticipantIndex and
            // getPlayerByRoomPosition; when no participant is found, the message is dropped.
            Participant participantMultiplayer = getPlayerByRoomPosition(findParticipantIndex(messageString));

            DebugLog.log("GoogleGameManager messageReceiverManager participantMultiplayer != null?: "
                    + (participantMultiplayer != null));

            if (participantMultiplayer != null) {

                DebugLog.log("GoogleGameManager messageReceiverManager GIOCATORE_DI_TURNO: " + CardGameManager.getInstance().getStateGame().getInteger("giocatore_di_turno"));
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
                    "counterAbortAssoPigliaTuttoTavoloDisponibileListener: " + bidCount);

            DebugLog.log("GoogleGameManager abortAssoPigliaTuttoTavoloDisponibileListener " +
                    "removeGameBoolean: " + removeGame);

            if (removeGame) {
                return;
            }

            // Same counting scheme as abortNRTableAvailableListener, counted in bidCount and with
            // its own timer.
            bidCount = ++bidCount;
            if (bidCount == 10) {
                bidCount = 0;
                return;
            }

            if (getActivity2() != null && getActivity2().getApplication() != null) {
                ((CustomApplication) getActivity2().getApplication()).startAbortTavoloDisponibileTimer();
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
            // com.google.android.gms.auth.api.signin.a.c are required; otherwise nothing is saved.
            if (getActivity2() == null || com.google.android.gms.auth.api.signin.a.c(getActivity2()) == null) {
                return;
            }

            final Yx snapshotsClient = Dg.c(getActivity2(), com.google.android.gms.auth.api.signin.a.c(getActivity2()));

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

                            Snapshot snapshot = (Snapshot) ((Yx.a) task.getResult()).a();

                            DebugLog.log("GoogleGameManager executeLivelloGameSaving snapshot != null: "
                                    + (snapshot != null));

                            if (snapshot != null) {
                                // Adds data in the form of bytes
                                snapshot.w1().j0(byteArray);
                                DebugLog.log("GoogleGameManager executeLivelloGameSaving snapshot writeBytes");
                                // salva sul cloud
                                Wx metadataChange = new Wx.a()
                                        .c(livelloDescrizione)
                                        .a();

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

        // Only request code 9001 is handled. Other codes, and results that are null or fail
        // result.b(), are ignored, so the sign-in state changes only through onConnected2.
        if (request == 9001) {
            try {
                ph result = j3.d.a(data);

                if (result != null && result.b()) {
                    GoogleSignInAccount signInAccount = result.a();
                    onConnected2(signInAccount);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
