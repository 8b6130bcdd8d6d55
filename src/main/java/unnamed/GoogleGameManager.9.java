/*
 * Keeps the client-side state of a two-player online card match and moves it between the device,
 * Google Play Games and a Firebase Realtime Database. setInfoUser fetches the local player's
 * identity asynchronously from the last signed-in Google account. addParticipantMultiplayer parses
 * "name_id_flag" tokens into the four-slot participants array and marks as local (type 1) the
 * entry whose id matches getDisplayName(). During a match, setMyInfoPlayerValue writes this
 * device's key into the player1/player2 and Bis nodes under matchGameReference, and the listeners
 * registered by addPlayersListener react to changes on those same nodes. Moves go through a
 * transaction on messageRef and readiness through a transaction on readyToPlay, while resetGame
 * zeroes the shared counters and per-match data between matches.
 */
package unnamed;
import android.net.Uri;
import android.util.Log;

import unnamed.Response;
import unnamed.VolleyError;
import unnamed.JsonObjectRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import unnamed.PlayersClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import unnamed.ValueEventListener;

import it.dt.assopigliatutto.ui.CustomApplication;
import it.dt.assopigliatutto.ui.R;
import it.dt.assopigliatutto.ui.SettingsActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class GoogleGameManager
{
    public GameRoom gameRoom = null;
    public GoogleSignInAccount signInAccount = null;
    public String lastMessage = null;
    public String inviteIdBuffer = null;
    /**
     * Cleared together with gameCounter by resetGame before a new match.
     */
    public byte[] snapshotBytes = null;
    public int gameCounter = 0;

    public byte activePlayers = 2;

    /**
     * setInfoUser requests a player id only while this is null or blank, and hands the Play Games
     * player's u1() value to setIdWhoMasterSlave.
     */
    public String idWhoMasterSlave = "";

    /**
     * Abort and retry counters shared by the transaction and listener code; resetGame sets most of
     * them back to zero.
     */
    public int counterAbortTableListener = 0;
    public int counterAbortDeleteMatchMaker = 0;
    public int debugCounter = 0;
    public int abortCounter = 0;

    public int counterAbortDeleteParticipant = 0;
    public int counterAbortInvite = 0;
    public int counterAddInfo = 0;

    // nome giocatore del dispositivo
    public String currentPlayerId = "";
    /**
     * Used as the team name by getTeamName once the multiplayer start flag is set; setTeamName
     * replaces it directly.
     */
    public String displayName = "";
    /**
     * setInfoUser asks Play Games for the player name only while this is null or blank.
     */
    public String displayName2 = "";

    /**
     * Emptied by resetGame so nothing from the previous round survives into the next match.
     */
    public String lastRoundInfo = "";

    // informazioni sui players
    public Participant[] participants = new Participant[4];
    /**
     * Refers to an entry in participants, never a separate copy: the one whose id matched
     * getDisplayName(), also retyped to 1 so findParticipant((byte) 1) returns it.
     */
    public Participant localParticipant = null;
    public List invitedPlayersList = new ArrayList<>();
    public FirebaseUser firebaseUser;
    public PreferencesManager opponentHandler;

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
    public int retryCounter = 0;

    public boolean isLocked = false;
    public boolean gameStartBoolean = false;

    public static GoogleGameManager instance;

    public boolean cancelledDirectly = false;

    /**
     * One matchmaker reference per game variant; getStateRef chooses among these four by
     * getGameVariant().
     */
    public DatabaseReference aptMatchMaker;
    public DatabaseReference aptNrmMatchmaker;
    public DatabaseReference aptSbarazzinoMatchmaker;
    public DatabaseReference aptSbarazzinoNrmMatchmaker;

    public boolean friendMatchRequested = false;

    public boolean authFirebase;
    public boolean removeGame;

    public int counterAbortListener = 0;

    public ValueEventListener gameListener;
    /**
     * Parent node of the current match; its children player1, player2, player1Bis, player2Bis and
     * readyToPlay are read and written here, and every method that uses it returns early while it
     * is null.
     */
    public DatabaseReference matchGameReference;
    public List displayNamePlayersInvited;
    public ValueEventListener roomListener;
    public boolean extraFlag;
    public abstract class GameAction {}

    public Uri avatarUri;

    /**
     * Emptied, or created on first use, by clearLists before the table listeners are registered
     * again.
     */
    public List listenerList;
    public ValueEventListener messageListener;
    /**
     * Node that sendMessagePlayer overwrites with each outgoing message through a transaction.
     */
    public DatabaseReference messageRef;

    public String declinedMatchmaker;
    public boolean isReady;
    public String heldMessage;
    public boolean connectedFlag;
    public final String sessionId;

    /**
     * Kept in fields because Firebase detaches a ValueEventListener only when given the same
     * instance; each call of addPlayersListener or addPlayersBisListener replaces these references
     * with new ones.
     */
    public ValueEventListener player1Listener;

    public ValueEventListener player2Listener;

    public ValueEventListener player1BisListener;

    public ValueEventListener player2BisListener;

    public final int maxPlayers;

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
            // participants[index] a master entry of type 2; a name that itself contains "_" shifts
            // the pieces, because only positions 0, 1 and 2 are read.
            String[] participantSplit = value.split("_");

            DebugLog.log("GoogleGameManager addParticipantMultiplayer participantSplit.length: " + participantSplit.length);

            // Tokens with fewer than three parts leave the slot untouched; extra parts beyond the
            // third are ignored.
            if (participantSplit.length >= 3)
            {
                boolean masterSlave = false;

                // Only the exact string "1" marks the master; any other third part, such as "0" or
                // "true", leaves the flag false.
                if (participantSplit[2].equals("1"))
                    masterSlave = true;

                participants[index] = new Participant(index, 2, masterSlave, participantSplit[0], participantSplit[1]);
                // The id part, not the name part, is compared with getDisplayName(); on a match
                // the entry switches from type 2 to type 1 and becomes localParticipant.
                if (participantSplit[1].equals(getDisplayName()))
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
            Participant participantMultiplayer = findParticipant((byte) 0);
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
        // it is empty or removeGame is set.
        if (getActivity2() != null && getActivity2().getApplication() != null)
        {
            CustomApplication customApplication = (CustomApplication) getActivity2().getApplication();
            customApplication.stopSendMessagePlayerTimer();
        }
        if (message == null || message.equals("") || removeGame)
        {
            return;
        }

        DebugLog.log("GoogleGameManager sendMessagePlayer message: " + message);
        DebugLog.log("GoogleGameManager sendMessagePlayer ultimo messaggio ricevuto: " + lastMessage);
        DebugLog.log("GoogleGameManager sendMessagePlayer messageGameReference != null: " + (messageRef != null));
        DebugLog.log("GoogleGameManager sendMessagePlayer gameStartBoolean: " + gameStartBoolean);
        DebugLog.log("GoogleGameManager sendMessagePlayer isMultiplayer: " + CardGameManager.getInstance().isMultiplayerStarted());

        try
        {
            // Nothing is written, and no retry is queued, unless the game has started and
            // CardGameManager reports multiplayer running; in that case the call simply returns.
            if (messageRef != null && !removeGame && gameStartBoolean && CardGameManager.getInstance().isMultiplayerStarted())
            {
                messageRef.runTransaction(new Transaction.Handler()
                {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData)
                    {
                        try
                        {
                            DebugLog.log("GoogleGameManager sendMessagePlayer mutableData: " + mutableData);

                            // When isPaused reports true the transaction aborts, and onComplete
                            // then sees commit false and hands the message to retrySendMessage.
                            if (isPaused(GoogleGameManager.this))
                            {
                                return Transaction.abort();
                            }

                            // The node is overwritten only when it already holds a string; with no
                            // value, retrySendMessage is called when the network is connected and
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
                                    retrySendMessage(GoogleGameManager.this, message);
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

                            // On commit the turn message is cleared and the last seat set to 0; if
                            // no current participant is set, the local one (type 1) is made
                            // current, and its status text then shows the sent message.
                            if (commit)
                            {
                                setTurnMessage(GoogleGameManager.this, "");
                                setLastSeat(GoogleGameManager.this, 0);
                                if (getCurrentParticipant(GoogleGameManager.this) == null)
                                    setCurrentParticipant(GoogleGameManager.this, findParticipant((byte) 1));
                                if (getCurrentParticipant(GoogleGameManager.this) != null)
                                    getCurrentParticipant(GoogleGameManager.this).setStatusText(message);
                            }
                            else
                            {
                                // Every aborted or failed transaction ends here, so the same
                                // message is passed to retrySendMessage once per failure.
                                isPaused(GoogleGameManager.this);
                                retrySendMessage(GoogleGameManager.this, message);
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
            DebugLog.log("GoogleGameManager addPlayersBisListener *Players* removeGameBoolean: " + removeGame);
            DebugLog.log("GoogleGameManager addPlayersBisListener *Players* matchGameReference == null: " + (matchGameReference == null));

            if (!removeGame && matchGameReference != null)
            {
                DebugLog.log("GoogleGameManager addPlayersBisListener *Players* creazione");

                player1BisListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        try
                        {
                            if (!isPaused(GoogleGameManager.this) && CardGameManager.getInstance().isMultiplayerStarted())
                            {
                                if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null)
                                {
                                    DebugLog.log("GoogleGameManager addPlayersBisListener player1 value: " + dataSnapshot.getValue(String.class));
                                    onPlayerBisChanged(GoogleGameManager.this, dataSnapshot.getValue(String.class), 0);
                                }
                            }
                            else
                            {
                                DebugLog.log("GoogleGameManager addPlayersBisListener player1: " + CardGameManager.getInstance().isMultiplayerStarted());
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
                            if (!isPaused(GoogleGameManager.this) && CardGameManager.getInstance().isMultiplayerStarted())
                            {
                                if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null)
                                {
                                    DebugLog.log("GoogleGameManager addPlayersBisListener player2 value: " + dataSnapshot.getValue(String.class));
                                    onPlayerBisChanged(GoogleGameManager.this, dataSnapshot.getValue(String.class), 1);
                                }
                            }
                            else
                            {
                                DebugLog.log("GoogleGameManager addPlayersBisListener player2: " + CardGameManager.getInstance().isMultiplayerStarted());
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

            DebugLog.log("GoogleGameManager sendNotification getActivity() != null? " + (getActivity2() != null));

            // With no current activity or no queue, the request is built but never sent, and
            // nothing reports it.
            if (getActivity2() != null && RequestQueueSingleton.getInstance(getActivity2()) != null)
            {
                RequestQueueSingleton.getInstance(getActivity2()).addToRequestQueue(jsonObjectRequest);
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
            DebugLog.log("GoogleGameManager addPlayersListener removeGameBoolean: " + removeGame);
            DebugLog.log("GoogleGameManager addPlayersListener matchGameReference == null: " + (matchGameReference == null));

            if (!removeGame && matchGameReference != null)
            {
                DebugLog.log("GoogleGameManager addPlayersListener != null");

                player1Listener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        // The same gate as the Bis listeners applies: updates that arrive while
                        // paused or before multiplayer starts are logged and then discarded.
                        if (!isPaused(GoogleGameManager.this) && CardGameManager.getInstance().isMultiplayerStarted())
                        {
                            if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null)
                            {
                                DebugLog.log("GoogleGameManager addPlayersListener player1 value: " + dataSnapshot.getValue(String.class));
                                onPlayerChanged(GoogleGameManager.this, dataSnapshot.getValue(String.class));
                            }
                        }
                        else
                        {
                            DebugLog.log("GoogleGameManager addPlayersListener player1: " + CardGameManager.getInstance().isMultiplayerStarted());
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
                        if (!isPaused(GoogleGameManager.this) && CardGameManager.getInstance().isMultiplayerStarted())
                        {
                            if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null)
                            {
                                DebugLog.log("GoogleGameManager addPlayersListener player2 value: " + dataSnapshot.getValue(String.class));
                                onPlayerChanged(GoogleGameManager.this, dataSnapshot.getValue(String.class));
                            }
                        }
                        else
                        {
                            DebugLog.log("GoogleGameManager addPlayersListener player2: " + CardGameManager.getInstance().isMultiplayerStarted());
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
     * is displayName. Either value passes through formatTeamName.
     */
    public String getTeamName()
    {
        String teamName = displayName;

        if (!CardGameManager.getInstance().getStateGame().getFlag("inizio_partita_multiplayer"))
        {
            if (CustomApplication.getCurrentActivity() != null)
                teamName = CustomApplication.getCurrentActivity().getResources().getString(R.string.android_team_name);
            else
                teamName = "Android";
        }

        return formatTeamName(teamName);
    }

    public void setTeamName(String value)
    {
        displayName = value;
    }

    // get user's info
    public synchronized void setInfoUser(String message)
    {
        try
        {
            // Without an activity there is no context for GoogleSignIn or Games.getPlayersClient,
            // so nothing is requested at all.
            if (getActivity2() == null)
            {
                return;
            }

            DebugLog.log("GoogleGameManager setInfoUser sorgente: " + message);

            // player id
            if (idWhoMasterSlave == null || idWhoMasterSlave.trim().equals(""))
            {
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity2());
                if (googleSignInAccount != null)
                {
                    PlayersClient playersClient = Games.getPlayersClient(getActivity2(), googleSignInAccount);
                    if (playersClient != null)
                    {
                        playersClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>()
                        {
                            @Override
                            public void onSuccess(Player player)
                            {
                                // Got the player object.
                                if (player != null && player.u1() != null)
                                {
                                    setIdWhoMasterSlave(GoogleGameManager.this, player.u1());

                                    // handlePlayerIdLoaded runs only while LeaderboardManager is
                                    // not enabled; otherwise the id is stored and logged only.
                                    if (!LeaderboardManager.getInstance().isEnabled())
                                        handlePlayerIdLoaded(GoogleGameManager.this);

                                    DebugLog.log("GoogleGameManager setInfoUser idWhoMasterSlave: " + getIdWhoMasterSlave(GoogleGameManager.this));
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
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity2());
                if (googleSignInAccount != null)
                {
                    DebugLog.log("GoogleGameManager setInfoUser nameUserPlayer googleSignInAccount isExpired? " + googleSignInAccount.isExpired());

                    PlayersClient playersClient = Games.getPlayersClient(getActivity2(), googleSignInAccount);
                    if (playersClient != null)
                    {
                        playersClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>()
                        {
                            @Override
                            public void onSuccess(Player player)
                            {
                                // The room name is first set to the literal "..." and stays that
                                // way when zzf() is null or blank; otherwise it becomes the
                                // trimmed, formatted zzf() value. In both cases the main activity,
                                // if present, gets the name and a refresh.
                                setRoomName(GoogleGameManager.this, "...");
                                if (player != null && player.zzf() != null && !player.zzf().trim().equals(""))
                                {
                                    setRoomName(GoogleGameManager.this, formatPlayerName(GoogleGameManager.this, player.zzf().trim()));
                                }
                                if (getMainActivity(GoogleGameManager.this) != null)
                                {
                                    getMainActivity(GoogleGameManager.this).setRoomName(getRoomName(GoogleGameManager.this));
                                    getMainActivity(GoogleGameManager.this).refreshView();
                                }
                            }
                        });
                    }
                }
            }

            //display name
            if (displayName2 == null || displayName2.trim().equals(""))
            {
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity2());
                if (googleSignInAccount != null)
                {
                    DebugLog.log("GoogleGameManager setInfoUser displayNameUserPlayer googleSignInAccount isExpired? " + googleSignInAccount.isExpired());

                    PlayersClient playersClient = Games.getPlayersClient(getActivity2(), googleSignInAccount);
                    if (playersClient != null)
                    {
                        playersClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>()
                        {
                            @Override
                            public void onSuccess(Player player)
                            {
                                // Got the player object.
                                if (player != null && player.b() != null && !player.b().trim().equals(""))
                                {
                                    // A null or blank b() leaves the player name unchanged and
                                    // skips the notification and the refresh; updateUserOnline
                                    // runs only when SettingsActivity.isEnabled() is true.
                                    setPlayerName(GoogleGameManager.this, player.b().trim());
                                    if (SettingsActivity.isEnabled())
                                        updateUserOnline("setInfoUser");
                                    DebugLog.log("GoogleGameManager setInfoUser displayNameUserPlayer? " + getPlayerName(GoogleGameManager.this));

                                    notifyDisplayNameChanged(GoogleGameManager.this);
                                    if (getMainActivity(GoogleGameManager.this) != null)
                                    {
                                        getMainActivity(GoogleGameManager.this).refreshView();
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
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity2());
                if (googleSignInAccount != null)
                {
                    PlayersClient playersClient = Games.getPlayersClient(getActivity2(), googleSignInAccount);
                    if (playersClient != null)
                    {
                        playersClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>()
                        {
                            @Override
                            public void onSuccess(Player player)
                            {
                                // Until a non-null a() value arrives, every call of setInfoUser
                                // requests the avatar again.
                                if (player != null && player.a() != null)
                                {
                                    setUri(GoogleGameManager.this, player.a());

                                    if (getMainActivity(GoogleGameManager.this) != null)
                                        getMainActivity(GoogleGameManager.this).setAvatar(getUri(GoogleGameManager.this));

                                    DebugLog.log("GoogleGameManager setInfoUser uriPhotoUserPlayer: " + getUri(GoogleGameManager.this));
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

            matchGameReference.child("readyToPlay").runTransaction(new Transaction.Handler()
            {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData)
                {
                    try
                    {
                        // The ready timer is stopped inside doTransaction, so it stops on every
                        // attempt, including attempts that then abort.
                        if (getMainActivity(GoogleGameManager.this) != null && getMainActivity(GoogleGameManager.this).getApplication() != null)
                        {
                            CustomApplication customApplication = (CustomApplication) getMainActivity(GoogleGameManager.this).getApplication();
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

                        // On commit setLossCount resets to 0. onReadyToPlayFailed runs only when
                        // the node has no integer value, so an abort with a readable value
                        // produces no callback.
                        if (commit)
                        {
                            setLossCount(GoogleGameManager.this, 0);
                        }
                        else
                        {
                            if (dataSnapshot == null || dataSnapshot.getValue(Integer.class) == null)
                            {
                                onReadyToPlayFailed(GoogleGameManager.this);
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
            if (removeGame || matchGameReference == null)
                return;

            DebugLog.log("GoogleGameManager setMyInfoPlayerValue != null");

            String childNode = "player1";

            Participant participantMultiplayer = findParticipant((byte) 1);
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

                matchGameReference.child(childNode).setValue(buildGameKey());

                childNode = "player1Bis";
                if (participantMultiplayer.getSlotIndex() == 0)
                {
                    childNode = "player1Bis";
                }
                else if (participantMultiplayer.getSlotIndex() == 1)
                {
                    childNode = "player2Bis";
                }

                matchGameReference.child(childNode).setValue(getPlayerIdString());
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
     * CardGameManager to reset the master position and rematch flag, clears the room id and drops
     * per-match data. counterAbortSbarazzinoTableListener, counterAbortSbarazzinoNRTableListener,
     * counterAbortListener and retryCounter keep their values, and participants, listeners and
     * database references stay in place.
     */
    public void resetGame()
    {
        try
        {
            counterAbortTableListener = 0;
            counterAbortDeleteMatchMaker = 0;
            debugCounter = 0;
            abortCounter = 0;
            counterAbortDeleteParticipant = 0;
            counterAbortInvite = 0;
            counterAddInfo = 0;
            counterAbortMessageListener = 0;
            abortSendCounter = 0;
            counterAbortCloseRoomForTimeout = 0;
            counterAbortDeclineInvitePlayer = 0;
            counterAbortReadyToPlay = 0;
            abortReadCounter = 0;
            bidCount = 0;
            counterAbortAll = 0;
            counterAbortNRTableListener = 0;

            connectedFlag = false;
            extraFlag = false;
            CardGameManager.getInstance().resetMasterPosition();
            CardGameManager.getInstance().setRematchInMulti(false);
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
        public boolean masterFlag;
        public boolean disconnected;
        public int score;
        public String lastAction;
        public int points;
        public String statusText;
        public boolean ready;
        public int pendingLevel = -1;
        public int level = -1;

        public Participant(int slotIndex, int type, boolean master, String name, String playerId)
        {
            setSlotIndex(slotIndex);
            setType(type);
            setMasterFlag(master);
            setDisplayName(name);
            setPlayerId(playerId);
            setScore(0);
            setDisconnected(false);
            lastAction = null;
            points = -1;
            statusText = "";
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

        public String getStatusText()
        {
            return statusText;
        }

        public boolean isReady()
        {
            return ready;
        }

        public boolean isMaster()
        {
            return this.masterFlag;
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
            this.displayName = formatPlayerName(GoogleGameManager.this, displayName);
        }

        public void setMasterFlag(boolean master)
        {
            this.masterFlag = master;
        }

        public void setDisconnected(boolean disconnected)
        {
            this.disconnected = disconnected;
        }

        /**
         * addParticipantMultiplayer uses this to switch the local entry from 2 to 1, which is what
         * findParticipant((byte) 1) depends on.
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

        public void setStatusText(String statusText)
        {
            this.statusText = statusText;
        }
    }
}
