/*
 * Coordinates Google sign-in, leaderboard scores and online multiplayer rooms for the card game.
 * The sign-in client lives in gameRoom and must be built by initialize, directly or through
 * signInSilently, before the other sign-in calls use it. Score methods submit to a leaderboard and
 * record each submission in default SharedPreferences. Room creation writes a match under abortRef
 * and attaches zD callbacks, and the many public fields hold state shared across those callbacks.
 * Incoming move messages pass through isNewMessage, which enforces strict per-sender ordering, and
 * nearly every method catches and logs its own exceptions, so a failure can leave state partly
 * updated instead of propagating.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import it.dt.assopigliatutto.ui.CustomApplication;
import it.dt.assopigliatutto.ui.MainActivity;
import it.dt.assopigliatutto.ui.R;
import java.util.List;
import java.util.regex.Pattern;

public class GoogleGameManager {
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

    public MainActivity mainActivity;

    public v9 globalSettings;
    public v9 appVersion;
    public v9 privacyTermsVersion;
    /**
     * Built by initialize, or lazily by signInSilently; signOut and signInWithIntent use it
     * directly, so initialize must have run first.
     */
    public oh gameRoom = null;
    public GoogleSignInAccount signInAccount = null;
    public String gameMessage = null;
    public String inviteIdBuffer = null;
    public byte[] snapshotBytes = null;
    public byte numeroMassimoPlayer = 2;
    public FirebaseUser firebaseUser;
    public zD infoListener;
    public zD gameInfoListener;
    public zD invitedPlayerRef;
    public zD gameListener;
    public zD player1BisListener;
    /**
     * Shortened opponent name that isNewMessage produces with getNameUser and passes to
     * updateOpponentName.
     */
    public String displayName = "";
    public boolean isConnected;
    /**
     * Cleared and refilled by createMultiplayerRoom with one trimmed entry per invited line; its
     * size plus one is written as invitedPlayers. It must be non-null before a room is created.
     */
    public List displayNamePlayersInvited;
    /**
     * Entries have the form '<idTavolo> <host part>', with at most one per table id;
     * checkAvailableTables maintains them and pushes the list to setOpponentList after each
     * change.
     */
    public List tavoliDisponibiliList;
    /**
     * Stored with every leaderboard submission under id_player_last_submit_score_leaderboard or
     * its leader_ variant.
     */
    public String idWhoMasterSlave = "";
    /**
     * Reset to -1 by signInWithIntent when asked; set to 1 whenever a score method finds the user
     * not signed in.
     */
    public int gameStatus = -1;
    /**
     * Set from q() on the new match child in createMultiplayerRoom; chatText starts out as this
     * same value.
     */
    public String idPartitaMultiplayer;
    public boolean uscitaMultiplayer = false;
    public String chatText;
    public String nuovoMessaggio;
    public int numeroVittorie;
    public int counterR0;
    public v9 roomReference;
    public v9 matchGameReference;
    public v9 messageRef;
    public v9 abortRef;
    /**
     * Per-table counters for table ids 1, 3, 2 and 0 in declaration order; checkAvailableTables
     * resets a table's counter to 0 whenever that table's snapshot carries a String.
     */
    public int counterAbortTableAvailableListener;
    public int counterAbortNRTableAvailableListener;
    public int counterAbortSbarazzinoTableAvailableListener;
    public int counterAbortSbarazzinoNRTableAvailableListener;

    /**
     * Ensures the client exists, then waits on the task returned by gameRoom.f(). A successful
     * task hands its result, cast to GoogleSignInAccount, to onConnected; an unsuccessful one goes
     * to onDisconnected2.
     */
    public void signInSilently() {
        try {
            DebugLog.log("GoogleGameManager signInSilently mGoogleSignInClient == null: " + (gameRoom == null));
            // gameRoom is created on first use here, so this works even if initialize was never
            // called; when getActivity() is null, initialize returns without building it.
            if (gameRoom == null) {
                initialize(getActivity());
            }

            DebugLog.log("GoogleGameManager signInSilently()");
            // The listener is bound to the activity, so the Tasks API drops it once that activity
            // stops and the callback may then never run.
            gameRoom.f().addOnCompleteListener(getActivity(), new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    try {
                        if (task != null && task.isSuccessful()) {
                            DebugLog.log("GoogleGameManager signInSilently(): success");
                            onConnected((GoogleSignInAccount) task.getResult());
                        } else {
                            DebugLog.log("GoogleGameManager signInSilently(): failure " + task.getException());
                            onDisconnected2();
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
     * Stores the activity, clears nuovoMessaggio and builds gameRoom with GoogleSignIn.getClient.
     * The options start from GoogleSignInOptions.s, take the web client id string resource through
     * e(...) and Ib.f through d(...). A null activity leaves all state untouched.
     */
    public void initialize(MainActivity activity) {
        if (activity == null)
            return;

        try {
            mainActivity = activity;
            nuovoMessaggio = "";

            gameRoom = GoogleSignIn.getClient(mainActivity, new GoogleSignInOptions.Builder(GoogleSignInOptions.s)
                    .e(mainActivity.getString(R.string.assopigliatutto_web_client_id))
                    .d(Ib.f)
                    .build());
        } catch (Exception e) {
            // If building fails, gameRoom keeps its earlier value, which may still be null.
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager inizialize");
            e.printStackTrace();
        }
    }

    /**
     * Tears down sign-in state in a fixed order: preferences, FirebaseAuth through k(), the cached
     * firebaseUser, the logged-in flags of three singletons, and finally the sign-in client.
     */
    public void signOut() {
        try {
            DebugLog.log("signOut()");

            // Preferences are cleared before the client sign-out completes, so stored data is gone
            // even if that sign-out later fails.
            clearPreferences();

            FirebaseAuth.getInstance().k();
            firebaseUser = null;

            LeaderboardManager.getInstance().setLoggedIn(false);
            StatisticsManager.getInstance().setLoggedIn(false);
            GameSessionStore.getInstance().setLoggedIn(false);

            gameRoom.signOut().addOnCompleteListener(getActivity(), new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    boolean successful = task.isSuccessful();
                    if (successful) {
                        DebugLog.log("GoogleGameManager signOut(): success");
                    }

                    // onDisconnected2 runs whether or not the sign-out succeeded; success only
                    // adds a log line.
                    onDisconnected2();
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
            if (playerBean != null && playerBean.isActive()) {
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
     * 1000/2 + 50 = 550 through submitScoreWithBonus. When not signed in it sets gameStatus to 1
     * and submits nothing.
     */
    public final void initializeScoreNewPlayer(final int idClassificaLeaderBoard, final int punteggioNuovoGiocatore) {
        try {
            if (!isSignedIn2()) {
                gameStatus = 1;
                return;
            }

            Dg.a(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()))
                    .loadTopScores(getActivity().getString(idClassificaLeaderBoard), 2, 0, 1)
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<f1>() {
                        @Override
                        public void onSuccess(f1 scores) {
                            try {
                                // A null result, or a null a(), submits nothing at all, not even
                                // the score without the bonus.
                                if (scores != null && scores.a() != null) {
                                    // score of the leaderboard's top player
                                    long punteggioServer = 0L;

                                    // A missing or empty buffer leaves punteggioServer at 0, so
                                    // the bonus equals the player's own points.
                                    if (((kl.a) scores.a()).a() != null && ((kl.a) scores.a()).a().getCount() > 0 &&
                                            ((kl.a) scores.a()).a().get(0) != null)
                                        punteggioServer = ((kl.a) scores.a()).a().get(0).b0();

                                    // Integer division drops an odd remainder: a top score of 1001
                                    // contributes 500.
                                    long punteggioNuovoGiocatoreBonus = (punteggioServer / 2) + punteggioNuovoGiocatore;

                                    submitScoreWithBonus(idClassificaLeaderBoard, punteggioNuovoGiocatoreBonus);
                                }
                            } catch (Exception e) {
                                // If reading the scores throws, the plain points go through
                                // submitScoreWithoutBonus instead, so the player still gets an
                                // entry.
                                submitScoreWithoutBonus(idClassificaLeaderBoard, punteggioNuovoGiocatore);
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
     * Starts interactive sign-in by launching the Intent from gameRoom.d() for a result under
     * RC_SIGN_IN. Passing true first resets gameStatus to -1. With no activity, nothing is
     * launched.
     */
    public void signInWithIntent(boolean isResetInitializeClass) {
        try {
            if (isResetInitializeClass)
                gameStatus = -1;

            if (getActivity() != null)
                getActivity().startActivityForResult(gameRoom.d(), RC_SIGN_IN);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps tavoliDisponibiliList in step with one table's value. It notifies the application for
     * the table id, then calls the table's abort method when the value is missing, removes the
     * table on 'none', and records any other string as that table's new host. Ids 0 to 3 map to
     * Assopigliatutto, Asso con Napola, Sbarazzino and Sbarazzino con Napola, matching the
     * typeMatch order in createMultiplayerRoom.
     */
    public final synchronized void checkAvailableTables(p9 dataSnapshot, Integer idTavolo) {
        try {
            DebugLog.log("GoogleGameManager checkTavoliDisponibili dataSnapshot: " + dataSnapshot);

            if (getActivity() != null && getActivity().getApplication() != null) {
                switch (idTavolo) {
                    case 1:
                        ((CustomApplication) getActivity().getApplication()).onAssoNapolaTableUpdate();
                        break;
                    case 3:
                        ((CustomApplication) getActivity().getApplication()).onSbarazzinoNapolaTableUpdate();
                        break;
                    case 2:
                        ((CustomApplication) getActivity().getApplication()).onSbarazzinoTableUpdate();
                        break;
                    case 0:
                        ((CustomApplication) getActivity().getApplication()).onAssopigliatuttoTableUpdate();
                        break;
                }
            }

            // A null snapshot or value goes to the table's abort method and returns without
            // touching the list; a present value instead resets that table's abort counter below.
            if (dataSnapshot == null || dataSnapshot.f(String.class) == null) {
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
                        counterAbortNRTableAvailableListener = 0;
                        break;
                    case 3:
                        counterAbortSbarazzinoNRTableAvailableListener = 0;
                        break;
                    case 2:
                        counterAbortSbarazzinoTableAvailableListener = 0;
                        break;
                    case 0:
                        counterAbortTableAvailableListener = 0;
                        break;
                }

            DebugLog.log("GoogleGameManager checkTavoliDisponibili dataSnapshot.getValue(String.class).equals(NONE): " + ((String) dataSnapshot.f(String.class)).equals("none"));
            // 'none' removes the first entry whose text starts with the table id and pushes the
            // list to the activity; when no entry matches, nothing is pushed.
            if (((String) dataSnapshot.f(String.class)).equals("none")) {
                DebugLog.log("GoogleGameManager checkTavoliDisponibili tavoliDisponibiliOnlineList != null: " + (tavoliDisponibiliList != null));
                if (tavoliDisponibiliList != null) {
                    for (int i = 0; i < tavoliDisponibiliList.size(); i++) {
                        String tavoloListString = (String) tavoliDisponibiliList.get(i);
                        if (tavoloListString != null && !tavoloListString.equals("") && tavoloListString.startsWith("" + idTavolo)) {
                            tavoliDisponibiliList.remove(tavoloListString);
                            if (getActivity() != null)
                                getActivity().setOpponentList(tavoliDisponibiliList);
                            return;
                        }
                    }
                }
                return;
            }

            // When tavoliDisponibiliList is null, a new host is ignored entirely.
            if (tavoliDisponibiliList != null) {

                // The host part is everything before the first '_assopigliatutto_'. Example: id 2
                // with value 'Host_assopigliatutto_abc' replaces any entry starting with '2' by '2
                // Host', and a value that begins with the separator yields '2 '.
                String[] stringaNuovoTavolo = ((String) dataSnapshot.f(String.class)).split("_assopigliatutto_");

                // Removing before adding keeps at most one entry per table id; the break stops
                // indexing as soon as the list has been modified.
                for (int i = 0; i < tavoliDisponibiliList.size(); i++) {
                    String tavoloListString = (String) tavoliDisponibiliList.get(i);
                    if (tavoloListString != null && !tavoloListString.equals("") && tavoloListString.startsWith("" + idTavolo)) {
                        tavoliDisponibiliList.remove(tavoloListString);
                        break;
                    }
                }

                tavoliDisponibiliList.add(idTavolo + " " + ((stringaNuovoTavolo != null && !stringaNuovoTavolo[0].equals("")) ? stringaNuovoTavolo[0] : ""));
                if (getActivity() != null)
                    getActivity().setOpponentList(tavoliDisponibiliList);
            }
        } catch (Exception e) {
            Log.e("AssoPigliaTutto", "Exception GoogleGameManager checkTavoliDisponibili");
            e.printStackTrace();
        }
    }

    /**
     * Creates a match under abortRef and invites players. It writes time, typeMatch, info,
     * readyToPlay 0 and invitedPlayers, sets message to 'none', attaches the message, players,
     * info, readyToPlay, invitedPlayers and game listeners, and marks CardGameManager as
     * multiplayer. playersValue holds one invitee per line; a null or blank value returns before
     * anything is written.
     */
    public void createMultiplayerRoom(String playersValue) {
        if (playersValue == null || playersValue.trim().equals(""))
            return;

        try {
            matchGameReference = abortRef.s();
            matchGameReference.p("time").w(System.currentTimeMillis());
            // typeMatch follows getGameVariant: 0 is Assopigliatutto, 1 is Asso con Napola e
            // Rebello, 2 is Sbarazzino, and any other value is Sbarazzino con Napola e Rebello.
            matchGameReference.p("typeMatch").w(getGameVariant() == 0 ? "Assopigliatutto" : (getGameVariant() == 1 ? "Asso con Napola e Rebello" : (getGameVariant() == 2 ? "Sbarazzino" : "Sbarazzino con Napola e Rebello")));
            matchGameReference.p("info").w(buildUserKey());
            matchGameReference.p("readyToPlay").w(0);

            idPartitaMultiplayer = matchGameReference.q();
            chatText = idPartitaMultiplayer;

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
            matchGameReference.p("invitedPlayers").w(displayNamePlayersInvited.size() + 1);

            messageRef = matchGameReference.p("message");
            messageRef.w("none");

            // The listeners are attached only after every initial value above has been written.
            addMessageListener();
            setMyInfoPlayerValue();
            addPlayersListener();

            gameInfoListener = getInfoValueEventListener();
            matchGameReference.p("info").c(gameInfoListener);

            player1BisListener = getReadyToPlayValueEventListener();
            matchGameReference.p("readyToPlay").c(player1BisListener);

            invitedPlayerRef = getInvitedPlayersValueEventListener();
            matchGameReference.p("invitedPlayers").c(invitedPlayerRef);

            addGameListener();
            // The multiplayer flag is set last, so an exception earlier leaves CardGameManager in
            // its previous mode while the partly written match remains.
            CardGameManager.getInstance().setMultiplayer(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the current game through the GoogleGameManager singleton, which may be a different
     * instance from this one, and only when CardGameManager reports multiplayer; the
     * inizio_partita_multiplayer state is only logged.
     */
    public void stopGameInMultiplayer() {
        try {
            DebugLog.log("GoogleGameManager stopGameInMultiplayer isMultiplayer? " + CardGameManager.getInstance().isMultiplayer());
            DebugLog.log("GoogleGameManager stopGameInMultiplayer INIZIO_PARTITA_MULTIPLAYER? " + CardGameManager.getInstance().getState().get("inizio_partita_multiplayer"));
            if (CardGameManager.getInstance().isMultiplayer()) {
                GoogleGameManager.getInstance().leaveGame(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands a zD callback to appVersion.b and forwards an Integer value to
     * mainActivity.onAppVersionReceived with false. It does nothing unless appVersion is set, the
     * user is signed in and firebaseUser is present; a null snapshot or value is only logged.
     */
    public void checkVersionApp() {
        try {
            if (appVersion == null || !isSignedIn2() || !hasFirebaseUser())
                return;

            zD versionApp = new zD() {
                @Override
                public void a(t9 databaseError) {
                    DebugLog.log("GoogleGameManager checkVersionApp onCancelled");
                }

                @Override
                public void b(p9 dataSnapshot) {
                    try {
                        if (dataSnapshot == null || dataSnapshot.f(Integer.class) == null) {
                            DebugLog.log("GoogleGameManager checkVersionApp onDataChange dataSnapshot null or value null");
                            return;
                        }
                        DebugLog.log("GoogleGameManager closeRoomForTimeout dataSnapshot.getValue(String.class): " + dataSnapshot.f(Integer.class));

                        // mainActivity is read when the callback runs, so a null there skips
                        // delivery without an error.
                        if (mainActivity != null)
                            mainActivity.onAppVersionReceived((Integer) dataSnapshot.f(Integer.class), false);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            appVersion.b(versionApp);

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
        return isConnected;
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
            if (!isSignedIn2()) {
                gameStatus = 1;
                return;
            }

            Dg.a(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()))
                    .submitScore(getActivity().getString(idClassificaLeaderBoard), punteggio);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getInstance());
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
            if (privacyTermsVersion == null || !isSignedIn2() || !hasFirebaseUser())
                return;

            DebugLog.log("GoogleGameManager checkVersionPrivacyTerms ok");
            zD privacyTermsVersion2 = new zD() {
                @Override
                public void a(t9 databaseError) {
                    DebugLog.log("GoogleGameManager checkVersionPrivacyTerms onCancelled");
                }

                @Override
                public void b(p9 dataSnapshot) {
                    try {
                        if (dataSnapshot == null || dataSnapshot.f(String.class) == null) {
                            DebugLog.log("GoogleGameManager checkVersionPrivacyTerms onDataChange dataSnapshot null or value null");
                            return;
                        }
                        DebugLog.log("GoogleGameManager checkVersionPrivacyTerms dataSnapshot.getValue(String.class): " + (String) dataSnapshot.f(String.class));

                        if (mainActivity != null)
                            mainActivity.onPrivacyTermsVersionReceived((String) dataSnapshot.f(String.class), false);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            privacyTermsVersion.b(privacyTermsVersion2);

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
            if (!isSignedIn2()) {
                gameStatus = 1;
                return;
            }

            Dg.a(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()))
                    .submitScore(getActivity().getString(idClassificaLeaderBoard), numeroPartiteVinte);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getInstance());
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
     * Then, if roomReference is set, it passes a callback to roomReference.b, and that callback
     * runs u(...) on getGlobalSettings() to replace the stored value with 'none' when it contains
     * getGameMessage().
     */
    public void closeRoomForTimeout() {
        try {
            if (getActivity() != null && getActivity().getApplication() != null)
                ((CustomApplication) getActivity().getApplication()).logEvent("closeRoomForTimeout");

            if (getActivity() != null && getActivity().getApplication() != null)
                ((CustomApplication) getActivity().getApplication()).onCloseRoom();

            // startSeedRoom runs before the roomReference check, so it happens even when there is
            // no room to close.
            startSeedRoom();

            if (roomReference == null)
                return;

            roomReference.b(new zD() {
                @Override
                public void a(t9 databaseError) {
                    DebugLog.log("GoogleGameManager closeRoomForTimeout abortCloseRoomForTimeout 3");
                    abortCloseRoomForTimeout();
                }

                @Override
                public void b(p9 dataSnapshot) {
                    try {
                        // A cancelled callback or a missing value goes to
                        // abortCloseRoomForTimeout, and the global setting is left alone.
                        if (dataSnapshot == null || dataSnapshot.f(String.class) == null) {
                            DebugLog.log("GoogleGameManager closeRoomForTimeout abortCloseRoomForTimeout 1");
                            abortCloseRoomForTimeout();
                            return;
                        }
                        DebugLog.log("GoogleGameManager closeRoomForTimeout dataSnapshot.getValue(String.class): " + (String) dataSnapshot.f(String.class));

                        getGlobalSettings().u(new VB.b() {
                            @Override
                            public VB.c a(yo mutableData) {
                                try {
                                    if (mutableData == null || mutableData.c(String.class) == null) {
                                        DebugLog.log("GoogleGameManager closeRoomForTimeout abortCloseRoomForTimeout 1");
                                        abortCloseRoomForTimeout();
                                        return VB.a();
                                    }

                                    DebugLog.log("GoogleGameManager closeRoomForTimeout mutableData.getValue(String.class): " + (String) mutableData.c(String.class));
                                    // Only a value containing getGameMessage() is changed and
                                    // returned through VB.b; every other path, including an
                                    // exception, returns VB.a() with the data unchanged.
                                    if (((String) mutableData.c(String.class)).contains(getGameMessage())) {
                                        mutableData.d("none");

                                        return VB.b(mutableData);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return VB.a();
                            }

                            @Override
                            public void b(t9 databaseError, boolean committed, p9 dataSnapshot) {
                                DebugLog.log("GoogleGameManager closeRoomForTimeout onComplete commit: " + committed);

                                // The win count is reset only when committed is true; an update
                                // that does not commit leaves it as it was.
                                if (committed) {
                                    setWinCount(0);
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
                                participantMultiplayerParam = getPlayerByRoomPosition(positionRoom);
                                // Position 1 is refused, as is an unknown or inactive participant.
                                esito = participantMultiplayerParam != null && participantMultiplayerParam.getPosition() != 1 && participantMultiplayerParam.isActive();
                                DebugLog.log("GoogleGameManager 12 isNewMessage participantMultiplayerParam != null: " + (participantMultiplayerParam != null));
                                break;
                            case 1:

                                if (participantMultiplayerParam == null || !participantMultiplayerParam.isActive()) {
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
                                        DebugLog.log("GoogleGameManager isNewMessage error participantMultiplayerParam posizione: " + GameConstants.getPositionName((byte) participantMultiplayerParam.getPosition()));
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
                                // updated; otherwise displayName takes the shortened form and the
                                // participant keeps the raw text.
                                if (participantMultiplayerParam.getDisplayName().equalsIgnoreCase(infoParamString) && displayName.equalsIgnoreCase(infoParamString)) {
                                    break;
                                }

                                displayName = getNameUser(infoParamString);
                                participantMultiplayerParam.setDisplayName(infoParamString);

                                if (getActivity() != null)
                                    getActivity().updateOpponentName(displayName);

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


}
