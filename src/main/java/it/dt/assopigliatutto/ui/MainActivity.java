/*
 * Runs the single screen of a card game. It switches between a menu and a board, and redraws the
 * opponent's hidden cards, the table and the user's hand from the AppSession engine. After every
 * move, afterMove redraws the board and nextTurn decides what happens next: it schedules the
 * computer through the application's card-to-play timer, lets the engine play an online turn, or
 * scores the hand with endHand and a summary dialog. Online play goes through GoogleGameManager,
 * which calls back into the public methods here (waiting dialog, participants, game start, all
 * players ready, leave, cancel), and each card the user plays online is also sent as a room
 * message. The lifecycle flags and the application's reference to this activity let those
 * callbacks tell whether the screen can still be used.
 */
package it.dt.assopigliatutto.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppSession;
import unnamed.CardImageProvider;
import unnamed.DebugLog;
import unnamed.GameConstants;
import unnamed.GoogleGameManager;
import unnamed.MultiplayerSession;
import unnamed.PersistenceManager;
import unnamed.StatisticsManager;

/**
 * The one screen of the app. The menu starts every job (a match against the computer, sign-in,
 * profile, leaderboards, friends, the online tables, the statistics); the board shows the
 * opponent's cards face down, the table and the user's cards, which the user taps to play.
 * AppSession is the engine, GoogleGameManager the online play, and CustomApplication's timers
 * pace the game: the activity is the only one that starts the card-to-play and inactivity timers.
 * Player 0 is the opponent (top), 1 the local user (bottom), as in AppSession.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    /** The waiting dialog of the online matches; GoogleGameManager.cancelGame dismisses it. */
    public static final int DIALOG_WAITING = 21;
    /** Section of openSection: the player's profile. */
    public static final int SECTION_PROFILE = 10;

    /**
     * Set to true by onPause and to false by onResume, so it stays true from creation until the
     * first resume.
     */
    public boolean paused = true;
    /**
     * Set to true between onStart and onStop; isRunning also requires destroyed to be false.
     */
    public boolean running = false;
    /**
     * Set only in onDestroy and never cleared; isAlive, isRunning and isFinishingActivity all read
     * it.
     */
    public boolean destroyed = false;

    /**
     * Bound once in onCreate; notice is the one-line message that showNotice sets, and an empty
     * string clears it.
     */
    public TextView notice, playerName, opponentName, scoreText, statusText, statsText;
    /**
     * menu and board are shown in turn, and isBoardShown reads board's visibility;
     * updateBoardViews rebuilds the three card rows from scratch.
     */
    public LinearLayout menu, board, topCards, tableCards, bottomCards;
    public ImageView avatar;
    public Button signInButton, signOutButton;

    /**
     * waitingDialog is built by onCreateDialog; summaryDialog is null whenever no summary is open;
     * tablesDialog is kept so that a new list of tables replaces the one still on screen.
     */
    public AlertDialog waitingDialog, summaryDialog, tablesDialog;
    /**
     * summaryText is kept so the next-hand countdown can be appended to it on each tick without
     * rebuilding the summary; statusLine is the base text that updateBoardViews extends with the
     * wait countdown.
     */
    public String waitingText = "", participantsText = "", summaryText = "", statusLine = "";
    /**
     * The opponent's name shown is always opponentLabel followed by opponentLevel; an empty
     * roomName means the player's name is not known yet.
     */
    public String opponentLabel = "", opponentLevel = "", roomName = "";
    /**
     * -1 means no countdown; any value of 0 or more is appended to the status, score or waiting
     * text.
     */
    public int waitSeconds = -1, scoreSeconds = -1;
    /** The profile waits for the player's name (openSection). */
    public boolean profilePending = false;

    // ------------------------------------------------------------------ lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views must be bound before anything below runs, because refreshView,
        // updateStatisticsView and the board methods write to them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        notice = (TextView) findViewById(R.id.notice);
        playerName = (TextView) findViewById(R.id.player_name);
        opponentName = (TextView) findViewById(R.id.opponent_name);
        scoreText = (TextView) findViewById(R.id.score_text);
        statusText = (TextView) findViewById(R.id.status_text);
        statsText = (TextView) findViewById(R.id.stats_text);
        menu = (LinearLayout) findViewById(R.id.menu);
        board = (LinearLayout) findViewById(R.id.board);
        topCards = (LinearLayout) findViewById(R.id.top_cards);
        tableCards = (LinearLayout) findViewById(R.id.table_cards);
        bottomCards = (LinearLayout) findViewById(R.id.bottom_cards);
        avatar = (ImageView) findViewById(R.id.avatar);
        signInButton = (Button) findViewById(R.id.btn_sign_in);
        signOutButton = (Button) findViewById(R.id.btn_sign_out);
        // Every menu and board button goes to onClick; the sign-in and sign-out buttons are also
        // kept as fields so that refreshView can swap their visibility.
        int[] buttons = {R.id.btn_single, R.id.btn_settings, R.id.btn_sign_in, R.id.btn_sign_out,
                R.id.btn_profile, R.id.btn_leaderboards, R.id.btn_friends, R.id.btn_online_0,
                R.id.btn_online_1, R.id.btn_online_2, R.id.btn_online_3, R.id.btn_create_table,
                R.id.btn_tables, R.id.btn_reset_stats, R.id.btn_leave};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }

        // The application keeps this activity as its main screen; onResume registers it again, and
        // onDestroy clears it only while it is still this instance.
        getCustomApplication().setMainActivity(this);
        GoogleGameManager.getInstance().initialize(this);

        // statistics: one-time copy from the game state; today's figures for a new day in onResume
        StatisticsManager.getInstance().migrateStatistics(this, AppSession.getInstance().getStateGame());
        updateStatisticsView();

        // The order matters: a saved match is restored first, then a silent sign-in is tried,
        // refreshView shows the sign-in state, and finally an invitation carried by the launching
        // Intent is handled.
        restoreSavedMatch();
        GoogleGameManager.getInstance().signInSilently();
        refreshView();
        handleInvite(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An invitation that arrives while the activity already exists goes through the same
        // handler as one that launched it.
        handleInvite(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        running = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // It is registered again on each resume, so that the application points at the visible
        // instance even if another instance registered itself in the meantime.
        getCustomApplication().setMainActivity(this);
        // back in time: the idle online match is kept
        getCustomApplication().stopInactivityGameTimer();
        // The today figures are redrawn only when resetTodayIfNewDay reports that it has reset
        // them.
        if (StatisticsManager.getInstance().resetTodayIfNewDay(this)) {
            updateStatisticsView();
        }
    }

    @Override
    protected void onPause() {
        paused = true;
        // an online match left in the background for too long is abandoned (handleInactivity)
        if (AppSession.getInstance().isMultiplayerStarted()) {
            getCustomApplication().startInactivityGameTimer();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        running = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // If a newer instance has already registered itself, it keeps its place and only a stale
        // reference to this instance is cleared.
        if (CustomApplication.getMainActivity() == this) {
            getCustomApplication().setMainActivity(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.log("MainActivity onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
        // 9001 is the sign-in; 9004 leaderboards and 10000 compare profile need nothing back
        GoogleGameManager.getInstance().onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10001 && resultCode == RESULT_OK) {
            // friends permission granted: load them again
            GoogleGameManager.getInstance().getAllFriends(false);
        }
        // The sign-in state may have changed in the activity that just returned, so the name and
        // the sign-in buttons are redrawn.
        refreshView();
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isRunning() {
        // True only between onStart and onStop of an instance that has not been destroyed.
        return running && !destroyed;
    }

    public boolean isAlive() {
        // isAlive and isFinishingActivity are exact negations of each other; dialogs are shown
        // only while isAlive holds.
        return !destroyed && !isFinishing();
    }

    public boolean isFinishingActivity() {
        return destroyed || isFinishing();
    }

    public CustomApplication getCustomApplication() {
        // The application object must be a CustomApplication, otherwise this cast throws
        // ClassCastException.
        return (CustomApplication) getApplication();
    }

    // ------------------------------------------------------------------ controls

    @Override
    public void onClick(View view) {
        GoogleGameManager ggm = GoogleGameManager.getInstance();
        int id = view.getId();
        if (id == R.id.btn_single) {
            startSinglePlayer();
        } else if (id == R.id.btn_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.btn_sign_in) {
            // the flag makes the Firebase sign-in refresh the views
            ggm.requestSignIn(true);
        } else if (id == R.id.btn_sign_out) {
            // After sign-out the known name and the avatar are dropped; setRoomName also calls
            // refreshView to swap the buttons.
            ggm.signOut();
            setRoomName("");
            setAvatar(null);
        } else if (id == R.id.btn_profile) {
            // signed in: openSection(10) now; otherwise after the sign-in
            ggm.showProfiloUtente();
        } else if (id == R.id.btn_leaderboards) {
            ggm.showAllLeaderboards();
        } else if (id == R.id.btn_friends) {
            if (ggm.isSignedIn()) {
                ggm.getAllFriends(true);
            } else {
                showNotice(getString(R.string.sign_in_first));
                ggm.signInWithIntent(false);
            }
        } else if (id == R.id.btn_online_0 || id == R.id.btn_online_1 || id == R.id.btn_online_2 || id == R.id.btn_online_3) {
            // The four online buttons map in order to variants 0 to 3, the same indexes as
            // variantNames.
            startRandomMatch(id == R.id.btn_online_0 ? 0 : id == R.id.btn_online_1 ? 1 : id == R.id.btn_online_2 ? 2 : 3);
        } else if (id == R.id.btn_create_table) {
            chooseVariant();
        } else if (id == R.id.btn_tables) {
            // This passes false, whereas chooseVariant passes true once a variant has been picked
            // for a new table.
            ggm.checkMultiplayer(false);
        } else if (id == R.id.btn_reset_stats) {
            // Statistics are wiped only when the user confirms with OK; Cancel only closes the
            // dialog.
            new AlertDialog.Builder(this).setMessage(R.string.reset_statistics_confirm)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StatisticsManager.getInstance().resetAllStatistics(MainActivity.this);
                            updateStatisticsView();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        } else if (id == R.id.btn_leave) {
            // The single Leave button ends either kind of match, depending on the engine's online
            // flag.
            if (AppSession.getInstance().isMultiplayerStarted()) {
                leaveOnline();
            } else {
                leaveSinglePlayer();
            }
        }
    }

    public void showNotice(String text) {
        DebugLog.log("MainActivity notice: " + text);
        notice.setText(text);
    }

    // ------------------------------------------------------------------ single player

    /**
     * A match against the computer with the options of the settings screen (default
     * SharedPreferences, under the names GameState gives them): "op_punteggio_fine_partita" (the
     * target score, 11 when unset; a list preference keeps it as text), "op_asso_piglia_tutto"
     * (on when unset), "op_sbarazzino", "op_napola", "op_rebello".
     */
    public void startSinglePlayer() {
        // Countdowns from any earlier match are stopped before the engine starts a new one, so
        // that none of them can fire into it.
        getCustomApplication().stopAllCountDownTimers(true);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        int target = 11;
        try {
            // When the key is unset, String.valueOf(null) gives "null" and parseInt throws, so the
            // target stays 11; a list preference stored as "21" parses to 21.
            target = Integer.parseInt(String.valueOf(p.getAll().get("op_punteggio_fine_partita")));
        } catch (NumberFormatException e) {
            // unset: 11
        }
        AppSession session = AppSession.getInstance();
        // The online flag is cleared first, so that nextTurn and the timers treat this match as
        // one against the computer.
        session.setMultiplayerStarted(false);
        session.startSinglePlayer(target, p.getBoolean("op_asso_piglia_tutto", true), p.getBoolean("op_sbarazzino", false),
                p.getBoolean("op_napola", false), p.getBoolean("op_rebello", false), "");
        opponentLabel = getString(R.string.computer);
        opponentLevel = "";
        showNotice("");
        // showBoard must come before afterMove, which does nothing while the board is hidden;
        // afterMove then draws the cards and starts the first turn.
        showBoard();
        afterMove();
    }

    /**
     * A match saved by PersistenceManager comes back on start; an online one cannot resume. A match
     * against the computer that the engine still holds (the screen created again) goes on as it is.
     */
    public void restoreSavedMatch() {
        try {
            AppSession session = AppSession.getInstance();
            AppSession.GameState state = session.getStateGame();
            // A saved match is loaded only when the engine holds no live local match; otherwise
            // the match in memory is simply drawn again below.
            if (state.isEndGame() || session.isMultiplayerStarted()) {
                String[] saved = PersistenceManager.getInstance().getSavedMatch();
                // With nothing saved, the screen stays on the menu.
                if (saved == null) {
                    return;
                }
                session.restoreGameState(saved[0], saved[1], saved[2], saved[3], saved[4]);
                // A restored online match cannot go on, so both the engine and the saved copy are
                // reset.
                if (state.getBoolean("inizio_partita_multiplayer")) {
                    state.resetGame();
                    PersistenceManager.getInstance().clearMatch();
                    return;
                }
                // A saved match that had already ended leaves the menu shown.
                if (state.isEndGame()) {
                    return;
                }
                showNotice(getString(R.string.match_restored));
            }
            // This is reached both for a restored match and for a local match the engine still
            // holds; either way the board is shown and play continues.
            opponentLabel = getString(R.string.computer);
            showBoard();
            afterMove();
        } catch (Exception e) {
            Log.e("AssoPigliaTutto", "Exception MainActivity restoreSavedMatch");
            e.printStackTrace();
        }
    }

    public void leaveSinglePlayer() {
        // Timers stop first so that none can act on the match after reset; the saved copy is
        // cleared so that restoreSavedMatch will not bring it back.
        getCustomApplication().stopAllCountDownTimers(true);
        dismissSummary();
        AppSession.getInstance().getStateGame().resetGame();
        PersistenceManager.getInstance().clearMatch();
        showNotice("");
        showMainMenu();
    }

    // ------------------------------------------------------------------ board

    public void showBoard() {
        menu.setVisibility(View.GONE);
        board.setVisibility(View.VISIBLE);
    }

    public void showMainMenu() {
        board.setVisibility(View.GONE);
        menu.setVisibility(View.VISIBLE);
        // The sign-in state and the statistics may have changed during the match, so both are
        // redrawn when the menu comes back.
        refreshView();
        updateStatisticsView();
    }

    public boolean isBoardShown() {
        return board.getVisibility() == View.VISIBLE;
    }

    /** The cards the player holds now: the grid row of the current round of three. */
    public List<AppSession.Card> handOf(int player) {
        List<AppSession.Card> hand = new ArrayList<>();
        AppSession session = AppSession.getInstance();
        // Cards 0 to 5 belong to row 1, 6 to 11 to row 2, and so on; for example, counter 8 gives
        // 8 / 6 + 1 = 2.
        int card = session.getStateGame().getInteger("progressivo_carta");
        AppSession.Card[] row = session.getPlayerBoard((byte) player).getRow((byte) (card / 6 + 1));
        // At counter 36 or more the hand is over and the list stays empty; null slots, which are
        // cards already played, are skipped.
        if (row != null && card < 36) {
            for (AppSession.Card c : row) {
                if (c != null) {
                    hand.add(c);
                }
            }
        }
        return hand;
    }

    public String cardName(AppSession.Card card) {
        // The empty string forces string concatenation; without it, the int rank and the char suit
        // would be added as numbers.
        return card.getRank() + "" + (char) card.getSuit();
    }

    public void addCardView(LinearLayout row, final AppSession.Card card, boolean faceUp, boolean playable) {
        Button view = new Button(this);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are in dp and converted by density; at density 2.0 a card is 96 by 144 pixels with
        // 4-pixel side margins, truncated by the int cast.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (48 * density), (int) (72 * density));
        params.setMargins((int) (2 * density), 0, (int) (2 * density), 0);
        view.setLayoutParams(params);
        view.setPadding(0, 0, 0, 0);
        // A face-up card shows its image, its name and a content description, while a face-down
        // card shows only the cover.
        if (faceUp) {
            view.setBackgroundResource(CardImageProvider.getInstance().getImageId(card));
            view.setText(cardName(card));
            view.setContentDescription(cardName(card));
        } else {
            view.setBackgroundResource(R.drawable.cover);
        }
        // Only playable cards get a listener, and onUserCard still checks the turn before anything
        // is played.
        if (playable) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUserCard(card);
                }
            });
        }
        row.addView(view);
    }

    /** Redraws the three rows of cards and the score. */
    public void updateBoardViews() {
        AppSession session = AppSession.getInstance();
        AppSession.GameState state = session.getStateGame();
        // Each redraw clears every row and rebuilds it from the engine; no card view is reused.
        topCards.removeAllViews();
        tableCards.removeAllViews();
        bottomCards.removeAllViews();
        // The opponent's cards are drawn face down and cannot be tapped.
        for (AppSession.Card card : handOf(0)) {
            addCardView(topCards, card, false, false);
        }
        List table = session.getBoardGame().getCards();
        for (int i = 0; i < table.size(); i++) {
            // The table list is untyped, so each element is cast to a card.
            addCardView(tableCards, (AppSession.Card) table.get(i), true, false);
        }
        // The user's hand is always tappable, even on the opponent's turn; onUserCard rejects taps
        // that come out of turn.
        for (AppSession.Card card : handOf(1)) {
            addCardView(bottomCards, card, true, true);
        }
        opponentName.setText(opponentLabel + opponentLevel);
        // The arguments are the user's score, the opponent's score and the target, with the
        // next-hand countdown appended while scoreSeconds is 0 or more.
        scoreText.setText(getString(R.string.score_line, state.getInteger("score_score_user"),
                state.getInteger("score_score_android"), state.getInteger("op_punteggio_fine_partita"))
                + (scoreSeconds >= 0 ? "  " + getString(R.string.next_hand_in, scoreSeconds) : ""));
        statusText.setText(statusLine + (waitSeconds >= 0 ? "  " + getString(R.string.wait_sync, waitSeconds) : ""));
    }

    public void setStatus(int resId) {
        // statusLine keeps the text, so later redraws by updateBoardViews show the same status.
        statusLine = getString(resId);
        statusText.setText(statusLine);
    }

    /** Empties the board views (no cards, no countdowns). */
    public void resetTable() {
        topCards.removeAllViews();
        tableCards.removeAllViews();
        bottomCards.removeAllViews();
        scoreText.setText("");
        statusLine = "";
        statusText.setText("");
    }

    /** Redraws the board after the opponent's move (online: the move came as a message). */
    public void updateGameBoard() {
        // The opponent has moved, so the running turn timer is stopped before the board moves on.
        getCustomApplication().stopTempoDiGiocoTimer("updateGameBoard");
        afterMove();
    }

    public void afterMove() {
        // A late callback cannot redraw or move the game on while the menu or a hand's summary is
        // shown.
        if (!isBoardShown() || isSummaryDialogShowing()) {
            return;
        }
        updateBoardViews();
        nextTurn();
    }

    /**
     * Moves the game on: at card 36 the hand ends; the computer answers one second after the
     * card-to-play timer starts; otherwise playNextCard starts the online turn timers and returns
     * true only when it played a card itself (an online opponent no longer ready).
     */
    public void nextTurn() {
        AppSession session = AppSession.getInstance();
        AppSession.GameState state = session.getStateGame();
        // Once all 36 cards are out, the engine gets a last playNextCard call before the hand is
        // scored.
        if (state.getInteger("progressivo_carta") >= 36) {
            session.playNextCard(false, false);
            endHand();
            return;
        }
        int turn = state.getInteger("giocatore_di_turno");
        // The computer's turn is only scheduled here; playCard makes the move when the timer
        // fires.
        if (turn == 0 && !session.isMultiplayerStarted()) {
            setStatus(R.string.computer_turn);
            getCustomApplication().startCardToPlayTimer();
            return;
        }
        // When the engine has played a card itself, afterMove redraws the board and calls nextTurn
        // again; otherwise only the status tells whose turn it is.
        if (session.playNextCard(false, false)) {
            afterMove();
            return;
        }
        setStatus(turn == 1 ? R.string.your_turn : R.string.opponent_turn);
    }

    /** Called one second after startCardToPlayTimer: the computer plays its card. */
    public void playCard() {
        AppSession session = AppSession.getInstance();
        AppSession.GameState state = session.getStateGame();
        // The timer can fire after the state has changed (the menu is shown, a summary is open,
        // the match is online, the turn has passed or the hand has ended), so every one of these
        // cases is checked again.
        if (!isBoardShown() || isSummaryDialogShowing() || session.isMultiplayerStarted()
                || state.getInteger("giocatore_di_turno") != 0 || state.getInteger("progressivo_carta") >= 36) {
            return;
        }
        if (session.playNextCard(false, false)) {
            afterMove();
        }
    }

    public void onUserCard(AppSession.Card card) {
        AppSession.GameState state = AppSession.getInstance().getStateGame();
        // A tap counts only on the user's turn, with cards still to play and no summary open.
        if (isSummaryDialogShowing() || state.getInteger("giocatore_di_turno") != 1
                || state.getInteger("progressivo_carta") >= 36) {
            return;
        }
        playUserCard(card, -1, false);
    }

    /**
     * Plays the user's card with the capture chosen (comb); when several captures are possible
     * and none is chosen, the engine keeps the card in hand and the user picks one from a list.
     * Online, the move goes to the other player as "position*counter*name*0=b*rank;suit;comb".
     */
    public void playUserCard(final AppSession.Card card, int comb, final boolean automatic) {
        AppSession session = AppSession.getInstance();
        final AppSession.GameState state = session.getStateGame();
        // The card counter is read before the move; if it has not changed afterwards, the engine
        // did not play the card.
        final int before = state.getInteger("progressivo_carta");
        session.onBottomCardSelected(card.getSuit(), card.getRank(), comb);
        if (state.getInteger("progressivo_carta") == before) {
            List candidates = state.getTrickState().getCandidates();
            // An unchanged counter with fewer than two captures to choose from leaves nothing to
            // ask, and the tap is dropped.
            if (candidates == null || candidates.size() < 2) {
                return;
            }
            if (automatic) {
                // A move made by the timer takes the first capture without asking.
                playUserCard(card, 0, true);
                return;
            }
            String[] items = new String[candidates.size()];
            // Each capture is listed as its card names joined with " + "; a capture of two cards
            // shows as two names with " + " between them.
            for (int i = 0; i < items.length; i++) {
                List capture = (List) candidates.get(i);
                StringBuilder text = new StringBuilder();
                for (int j = 0; j < capture.size(); j++) {
                    text.append(j > 0 ? " + " : "").append(cardName((AppSession.Card) capture.get(j)));
                }
                items[i] = text.toString();
            }
            new AlertDialog.Builder(this).setTitle(R.string.choose_capture)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The counter is checked again when the choice is made, so that a pick
                            // made after the card was already played (for example, by the turn
                            // timer) does not play it twice.
                            if (state.getInteger("progressivo_carta") == before) {
                                playUserCard(card, which, false);
                            }
                        }
                    }).show();
            return;
        }
        // The move is sent only after the engine has accepted it; if the participant is not found,
        // slot 0 is used.
        if (session.isMultiplayerStarted()) {
            GoogleGameManager ggm = GoogleGameManager.getInstance();
            getCustomApplication().stopTempoDiGiocoTimer("playUserCard");
            ggm.checkSkipTurnCounter(automatic);
            GoogleGameManager.Participant me = ggm.findParticipant(GameConstants.USER);
            ggm.sendMessageToRoom((me != null ? me.getSlotIndex() : 0) + "*" + ggm.nextMessageNumber() + "*0*0=b*"
                    + card.getRank() + ";" + card.getSuit() + ";" + state.getTrickState().getWinnerIndex());
        }
        // Local and online moves both end with the same redraw and turn step.
        afterMove();
    }

    /**
     * The turn time of a player ran out (or the player went offline): the user's first card is
     * played for the user, the opponent's card is chosen by the engine.
     */
    public void onTurnTimerEnd(int player, boolean fromTimer, String origin) {
        DebugLog.log("MainActivity onTurnTimerEnd player: " + player + " fromTimer: " + fromTimer + " origin: " + origin);
        AppSession session = AppSession.getInstance();
        AppSession.GameState state = session.getStateGame();
        // Online play only, and only while it is still this player's turn with cards left, so a
        // timer that fires late does nothing.
        if (!session.isMultiplayerStarted() || isSummaryDialogShowing()
                || state.getInteger("giocatore_di_turno") != player || state.getInteger("progressivo_carta") >= 36) {
            return;
        }
        // For the user, the first card in hand is played with capture 0 as an automatic move; with
        // an empty hand nothing happens.
        if (player == 1) {
            List<AppSession.Card> hand = handOf(1);
            if (!hand.isEmpty()) {
                playUserCard(hand.get(0), 0, true);
            }
        } else if (session.playNextCard(false, true)) {
            afterMove();
        }
    }

    // ------------------------------------------------------------------ end of hand

    /**
     * Scores the hand and shows its summary. At the match's end the statistics and the
     * leaderboards are updated once, as the flag update_data_statistics_leaderboard_end_game says.
     */
    public void endHand() {
        AppSession session = AppSession.getInstance();
        AppSession.GameState state = session.getStateGame();
        // The scores are computed before they are read and before the board is redrawn.
        session.calculateScore();
        setStatus(R.string.hand_over);
        updateBoardViews();
        int user = state.getInteger("score_score_user");
        int opponent = state.getInteger("score_score_android");
        if (state.isEndGame() && !state.getBoolean("update_data_statistics_leaderboard_end_game")) {
            state.updateLeaderboardFlag();
            // Only a strictly higher score counts as a win; a tie is counted as a loss.
            boolean won = user > opponent;
            StatisticsManager.getInstance().updateStatistics(this, won);
            // points waiting for the leaderboards (submitScore sets them back to 0)
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
            // The pending amounts are added to: with 5 points already pending and 11 scored, 16 is
            // stored, and the leader count grows by 1 only on a win; commit has written them by
            // the time updateLeaderboards is called.
            p.edit().putInt("last_increment_score_leaderboard", p.getInt("last_increment_score_leaderboard", 0) + user)
                    .putInt("leader_last_increment_score_leaderboard", p.getInt("leader_last_increment_score_leaderboard", 0) + (won ? 1 : 0))
                    .putBoolean("leader_match_winner_leaderboard", won).commit();
            GoogleGameManager.getInstance().updateLeaderboards();
            // A finished match is removed from storage, so it is not restored on the next start.
            PersistenceManager.getInstance().clearMatch();
            updateStatisticsView();
        }
        showSummary();
    }

    public String summaryLine(int label, int user, int opponent) {
        // Each line ends with a newline, so the lines can be appended one after another.
        return getString(R.string.summary_line, getString(label), user, opponent) + "\n";
    }

    public int flag(AppSession.GameState state, String key) {
        // Turns a flag of the engine into 0 or 1 for the summary.
        return state.getBoolean(key) ? 1 : 0;
    }

    public void showSummary() {
        AppSession.GameState state = AppSession.getInstance().getStateGame();
        StringBuilder text = new StringBuilder();
        // Cards, denari, settebello and primiera show 0 or 1 for each side; the scope row shows
        // counts.
        text.append(summaryLine(R.string.sum_cards, flag(state, "score_cards_user"), flag(state, "score_cards_android")));
        text.append(summaryLine(R.string.sum_denari, flag(state, "score_denier_user"), flag(state, "score_denier_android")));
        text.append(summaryLine(R.string.sum_settebello, flag(state, "score_seven_beautiful_user"), flag(state, "score_seven_beautiful_android")));
        text.append(summaryLine(R.string.sum_primiera, flag(state, "score_primiera_user"), flag(state, "score_primiera_android")));
        text.append(summaryLine(R.string.sum_scope, state.getInteger("score_brooms_user"), state.getInteger("score_broms_android")));
        // The optional rows appear only when that option is on for the match.
        if (state.getBoolean("op_napola")) {
            text.append(summaryLine(R.string.sum_napola, state.getInteger("score_napola_user"), state.getInteger("score_napola_android")));
        }
        if (state.getBoolean("op_rebello")) {
            text.append(summaryLine(R.string.sum_rebello, flag(state, "score_ten_beautiful_user"), flag(state, "score_ten_beautiful_android")));
        }
        int user = state.getInteger("score_score_user");
        int opponent = state.getInteger("score_score_android");
        // The hand's points are the total minus the subscore; with a total of 9 and a subscore of
        // 6, the line shows 3.
        text.append(summaryLine(R.string.sum_hand, user - state.getInteger("score_subscore_user"),
                opponent - state.getInteger("score_subscore_android")));
        text.append(summaryLine(R.string.sum_total, user, opponent));
        boolean end = state.isEndGame();
        if (end) {
            // A tie shows the losing message, the same as the statistics.
            text.append(getString(user > opponent ? R.string.you_won : R.string.you_lost));
        }
        summaryText = text.toString();
        // The dialog cannot be cancelled, so it closes only through its buttons or the timer, and
        // both go through handleSummaryBack or dismissSummary.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(end ? R.string.match_over : R.string.hand_over)
                .setMessage(summaryText).setCancelable(false)
                .setPositiveButton(end ? R.string.close : R.string.next_hand, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleSummaryBack(false);
                    }
                });
        if (end && AppSession.getInstance().isMultiplayerStarted()) {
            // online, a rematch with the same opponent starts once both players are ready again
            builder.setNeutralButton(R.string.rematch, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissSummary();
                    setStatus(R.string.waiting_players);
                    GoogleGameManager.getInstance().addReadyToPlay();
                }
            });
        }
        // The reference is kept so that isSummaryDialogShowing and the countdown can reach the
        // open dialog.
        summaryDialog = builder.show();
    }

    public boolean isSummaryDialogShowing() {
        return summaryDialog != null && summaryDialog.isShowing();
    }

    public void dismissSummary() {
        if (isSummaryDialogShowing()) {
            summaryDialog.dismiss();
        }
        // The reference is dropped even when the dialog was already closed, so a later check sees
        // no summary.
        summaryDialog = null;
    }

    /**
     * Leaves the summary (the user's button, or the next-hand time ran out). Alone, the next hand
     * is dealt; online, the player says it is ready and the next hand comes with playMultiplayer.
     */
    public void handleSummaryBack(boolean fromTimer) {
        // This is read before dismissSummary clears it, to tell the user's button apart from a
        // timer that fires after the dialog is gone.
        boolean wasShowing = isSummaryDialogShowing();
        dismissSummary();
        AppSession session = AppSession.getInstance();
        AppSession.GameState state = session.getStateGame();
        if (session.isMultiplayerStarted()) {
            // Online, a timer that fires when the summary is already gone (for example, after the
            // rematch button) does nothing.
            if (fromTimer && !wasShowing) {
                return;
            }
            // Online, the end of the match leaves the room; otherwise the player is marked ready
            // for the next hand.
            if (state.isEndGame()) {
                leaveOnline();
                return;
            }
            setStatus(R.string.waiting_players);
            GoogleGameManager.getInstance().addReadyToPlay();
            return;
        }
        if (state.isEndGame()) {
            leaveSinglePlayer();
            return;
        }
        // Against the computer, a new hand is dealt at once and the turns start again.
        session.startNewHand(false, false);
        afterMove();
    }

    public void updateNextSmazzataCountdown(int seconds) {
        if (isSummaryDialogShowing()) {
            // The message is rebuilt from summaryText on each tick; a negative value removes the
            // countdown line.
            summaryDialog.setMessage(summaryText + (seconds >= 0 ? "\n" + getString(R.string.next_hand_in, seconds) : ""));
        }
    }

    public void updateScoreCountdown(int seconds) {
        // The value is kept so that every later redraw shows it, and the board is redrawn only
        // while it is visible.
        scoreSeconds = seconds;
        if (isBoardShown()) {
            updateBoardViews();
        }
    }

    public void updateWaitSync(int seconds) {
        // The same value is shown on the board and in the waiting dialog.
        waitSeconds = seconds;
        if (isBoardShown()) {
            updateBoardViews();
        }
        updateWaitingDialog();
    }

    /** Prepares the board for the next online hand while the others get ready. */
    public void prepareNextSmazzata() {
        dismissSummary();
        resetTable();
        setStatus(R.string.waiting_players);
    }

    // ------------------------------------------------------------------ online match

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 21 is the only one built here; any other id goes to the default handling.
        if (id != DIALOG_WAITING) {
            return super.onCreateDialog(id);
        }
        // The activity builds this managed dialog once and reuses it for later showDialog calls,
        // so its text is changed through updateWaitingDialog; Leave is the only way to close it.
        waitingDialog = new AlertDialog.Builder(this).setTitle(R.string.waiting_room).setMessage(waitingText)
                .setCancelable(false)
                .setNegativeButton(R.string.leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leaveOnline();
                    }
                }).create();
        return waitingDialog;
    }

    public void updateWaitingDialog() {
        // Before the dialog is first created there is nothing to update.
        if (waitingDialog != null) {
            waitingDialog.setMessage(waitingText + "\n" + participantsText
                    + (waitSeconds >= 0 ? getString(R.string.wait_sync, waitSeconds) : ""));
        }
    }

    /** Shows the waiting dialog (21): every online match starts behind it. */
    public void showWaitingDialog(boolean rematch, boolean levelling, String text) {
        // A null or blank text falls back to the generic waiting message.
        waitingText = text == null || text.trim().equals("") ? getString(R.string.waiting_players) : text;
        participantsText = "";
        waitSeconds = -1;
        // Because the dialog is reused, it still holds the old text, so the new message is set
        // right after it is shown.
        showDialog(DIALOG_WAITING);
        updateWaitingDialog();
    }

    public boolean isWaitingRoomOpen() {
        return waitingDialog != null && waitingDialog.isShowing();
    }

    public void closeWaitingRoom() {
        if (isWaitingRoomOpen()) {
            // A managed dialog is closed through dismissDialog, and only while it is showing.
            dismissDialog(DIALOG_WAITING);
        }
    }

    public void hideWaitingViews() {
        // Both countdowns are cleared, so the next redraw shows neither one.
        waitSeconds = -1;
        scoreSeconds = -1;
        closeWaitingRoom();
    }

    /** Participants of the room, each "name_id_flag_1|0" (1 = this player). */
    public void showParticipants(List<String> participants) {
        StringBuilder text = new StringBuilder();
        if (participants != null) {
            for (String participant : participants) {
                // Only the text before the first underscore is shown; an entry ending in "_1" gets
                // the "you" mark, and a null list gives empty text.
                text.append(participant.split("_")[0]);
                if (participant.endsWith("_1")) {
                    text.append(" (").append(getString(R.string.you)).append(")");
                }
                text.append("\n");
            }
        }
        participantsText = text.toString();
        updateWaitingDialog();
    }

    /** Online play needs the Google sign-in. */
    public boolean checkSignedIn() {
        if (GoogleGameManager.getInstance().isSignedIn()) {
            return true;
        }
        // Without a sign-in, a notice is shown, the sign-in starts and false is returned, so the
        // caller stops.
        showNotice(getString(R.string.sign_in_first));
        GoogleGameManager.getInstance().signInWithIntent(false);
        return false;
    }

    /** Clears the previous online game and opens the waiting dialog. */
    public void prepareOnline(String text) {
        // The old timers, the manager's state and the engine's online flag are all reset before
        // the waiting dialog opens.
        getCustomApplication().stopAllCountDownTimers(true);
        GoogleGameManager ggm = GoogleGameManager.getInstance();
        ggm.resetGameState();
        ggm.resetGame();
        AppSession.getInstance().setMultiplayerStarted(false);
        showNotice("");
        showWaitingDialog(false, false, text);
    }

    /** A random match on a variant's table (0 asso piglia tutto, 1 + napola e rebello, 2 sbarazzino, 3 + napola e rebello). */
    public void startRandomMatch(int variant) {
        if (!checkSignedIn()) {
            return;
        }
        GoogleGameManager ggm = GoogleGameManager.getInstance();
        // The variant is set first, so that the waiting text names the right table; matchmaking is
        // paced by the application's timer.
        ggm.setGameVariant(variant);
        prepareOnline(getString(R.string.searching_table, ggm.getVariantModeString(variant)));
        getCustomApplication().startMatchMakerRunTransactionTimer();
    }

    public String[] variantNames() {
        GoogleGameManager ggm = GoogleGameManager.getInstance();
        // Array index equals variant number; chooseVariant and setOpponentList both rely on this.
        return new String[]{ggm.getVariantModeString(0), ggm.getVariantModeString(1),
                ggm.getVariantModeString(2), ggm.getVariantModeString(3)};
    }

    /** Friend match: the variant of the new table, then the online users to invite. */
    public void chooseVariant() {
        new AlertDialog.Builder(this).setTitle(R.string.create_table)
                .setItems(variantNames(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen index 0 to 3 becomes the variant of the new table before the
                        // check for a table to create.
                        GoogleGameManager.getInstance().setGameVariant(which);
                        GoogleGameManager.getInstance().checkMultiplayer(true);
                    }
                }).show();
    }

    /** Signed in and connected: the users to invite (createTable) or the open tables. */
    public void showMultiplayerDialog(boolean createTable) {
        GoogleGameManager ggm = GoogleGameManager.getInstance();
        if (createTable) {
            showNotice(getString(R.string.loading_users));
            // the player's own online entry is left out
            List<String> excluded = new ArrayList<>();
            excluded.add(ggm.getDisplayNameUserPlayer());
            ggm.queryUserOnlineInvited(excluded);
        } else {
            showNotice(getString(R.string.loading_tables));
            // the reads skip while a match torn down earlier still has removeGameBoolean set
            ggm.resetGameState();
            for (int variant = 0; variant < 4; variant++) {
                ggm.readTableAvailable(variant);
            }
        }
    }

    /** Users online to invite; null when the query failed. */
    public void setOnlineUsers(List<String> users) {
        // null, meaning the query failed, and an empty list, meaning no one is online, give
        // different notices.
        if (users == null) {
            showNotice(getString(R.string.error_online_users));
            return;
        }
        if (users.isEmpty()) {
            showNotice(getString(R.string.no_online_users));
            return;
        }
        showNotice("");
        final String[] items = users.toArray(new String[0]);
        // The listener writes into this array, which starts with every user unticked.
        final boolean[] checked = new boolean[items.length];
        new AlertDialog.Builder(this).setTitle(R.string.invite_title)
                .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.invite, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each ticked name is followed by a newline; ticking two users gives
                        // "first\nsecond\n".
                        StringBuilder players = new StringBuilder();
                        for (int i = 0; i < items.length; i++) {
                            if (checked[i]) {
                                players.append(items[i]).append("\n");
                            }
                        }
                        // With no one ticked, the dialog closes and nothing is created.
                        if (players.length() == 0) {
                            return;
                        }
                        GoogleGameManager ggm = GoogleGameManager.getInstance();
                        // The waiting dialog opens before the room is created.
                        prepareOnline(getString(R.string.waiting_invited, ggm.getVariantModeString(ggm.getGameVariant())));
                        ggm.createMultiplayerRoom(players.toString());
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /** The open tables, each "<tableId> <host>"; choosing one joins it. */
    public void setOpponentList(List tables) {
        // A list that is still open is closed, so that only the latest tables are shown.
        if (tablesDialog != null && tablesDialog.isShowing()) {
            tablesDialog.dismiss();
        }
        if (tables == null || tables.isEmpty()) {
            showNotice(getString(R.string.no_open_tables));
            return;
        }
        showNotice("");
        String[] names = variantNames();
        final int[] ids = new int[tables.size()];
        String[] items = new String[tables.size()];
        for (int i = 0; i < items.length; i++) {
            String table = String.valueOf(tables.get(i));
            // "2 host" gives id 2 and the item "<variant 2> - host"; text that does not parse
            // gives id 0; "7 x" gives id 7, which is out of range, so the raw text is shown as "7
            // x - x".
            int space = table.indexOf(' ');
            try {
                ids[i] = Integer.parseInt(space < 0 ? table : table.substring(0, space));
            } catch (NumberFormatException e) {
                ids[i] = 0;
            }
            items[i] = (ids[i] >= 0 && ids[i] < 4 ? names[ids[i]] : table) + (space < 0 ? "" : " - " + table.substring(space + 1));
        }
        tablesDialog = new AlertDialog.Builder(this).setTitle(R.string.open_tables)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen id is used as the variant of a random match.
                        startRandomMatch(ids[which]);
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /** An invitation (or a decline) delivered by a notification's Intent extras. */
    public void handleInvite(Intent intent) {
        // An Intent without idGame is not an invitation and is ignored.
        if (intent == null || intent.getStringExtra("idGame") == null) {
            return;
        }
        final String idGame = intent.getStringExtra("idGame");
        // A decline carries the name of the player who declined, and only a notice is shown.
        if (intent.getStringExtra("declineInvitePlayerToPlay") != null) {
            showNotice(getString(R.string.invite_declined_by, intent.getStringExtra("declineInvitePlayerToPlay")));
            return;
        }
        // The game id is stored before the user answers.
        MultiplayerSession.getInstance().setIdGame(idGame);
        // a notification's data values come as text
        Object variantExtra = intent.getExtras().get("variantGame");
        // getExtras is non-null here because idGame was read from it; "2" gives variant 2, and a
        // missing value gives 0.
        final int variant = variantExtra == null ? 0 : Integer.parseInt(variantExtra.toString());
        String from = intent.getStringExtra("displayNamePlayer");
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.invite_received, from == null ? "" : from,
                        GoogleGameManager.getInstance().getVariantModeString(variant)))
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepting without a sign-in starts the sign-in and does not join the
                        // game.
                        if (checkSignedIn()) {
                            showNotice("");
                            showWaitingDialog(false, false, "");
                            GoogleGameManager.getInstance().findFriendMatch(idGame, variant);
                        }
                    }
                })
                .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GoogleGameManager.getInstance().declineFriendMatch(idGame);
                    }
                }).show();
    }

    /** The room is full: the match is about to start. */
    public void onMultiplayerGameStarting() {
        closeWaitingRoom();
        opponentLevel = "";
        // startSeedRoom calls this before assignRoles: the other seat is still of type 2
        GoogleGameManager.Participant opponent = GoogleGameManager.getInstance().findParticipant((byte) 2);
        // Without a participant or a display name, the generic opponent label is used.
        opponentLabel = opponent != null && opponent.getDisplayName() != null
                ? GoogleGameManager.getInstance().getNameUser(opponent.getDisplayName()) : getString(R.string.opponent);
        showBoard();
        // Cards and status left from an earlier match are cleared before the match starts.
        resetTable();
        setStatus(R.string.match_starting);
    }

    /** Starts or joins the online hand (first hand, next hand or rematch). */
    public void playMultiplayer() {
        AppSession session = AppSession.getInstance();
        AppSession.GameState state = session.getStateGame();
        closeWaitingRoom();
        dismissSummary();
        if (!session.isMultiplayerStarted()) {
            session.setMultiplayerStarted(true);
        }
        // The first hand of a match starts the online game; any later hand draws a seed from the
        // manager's random.
        if (state.isNewMatch()) {
            session.startMultiplayerGame("");
        } else {
            if (state.isEndGame()) {
                // If the previous match has ended, the new hand is a rematch.
                session.setRematchInMulti(true);
            }
            // a later hand's deal (next hand or rematch): every device draws it from the match's random in step
            session.setSeedMultiplayer("" + GoogleGameManager.getInstance().random.nextLong());
            session.startNewMultiplayerHand(false, false);
        }
        // the next-hand countdown stops on every device, the one that does not deal included
        getCustomApplication().stopNextSmazzataTimer();
        // The board countdowns end as the hand starts.
        scoreSeconds = -1;
        waitSeconds = -1;
        // dismissSummary and showBoard must both come before afterMove, which does nothing while a
        // summary is open or the board is hidden.
        showBoard();
        afterMove();
    }

    public void onAllPlayersReady() {
        // Every player being ready leads to the same start as any online hand.
        playMultiplayer();
    }

    /** Leaves the online match at the user's request. */
    public void leaveOnline() {
        GoogleGameManager.getInstance().leaveGame(true);
    }

    /** Whatever ended the online match: timers stop, the engine forgets it. */
    public void endOnline() {
        getCustomApplication().stopAllCountDownTimers(true);
        hideWaitingViews();
        dismissSummary();
        AppSession session = AppSession.getInstance();
        // The engine and the saved match are reset only while the online flag is set, so a local
        // match is left as it is.
        if (session.isMultiplayerStarted()) {
            session.setMultiplayerStarted(false);
            session.getStateGame().resetGame();
            PersistenceManager.getInstance().clearMatch();
        }
    }

    public void onGameLeft() {
        // The online state is cleared before the menu returns.
        endOnline();
        showMainMenu();
    }

    public void onGameCancelled(boolean direct) {
        dismissSummary(); // cancelGame has stopped the timers and reset the engine
        // A cancellation requested directly shows no notice.
        if (!direct) {
            showNotice(getString(R.string.match_cancelled));
        }
    }

    public void onAddInfoPlayerAborted() {
        // A failed join clears the online state, returns to the menu and then shows the error, so
        // the menu's redraw does not hide it.
        endOnline();
        showMainMenu();
        showNotice(getString(R.string.error_join));
    }

    public void onInviteDeclined() {
        showNotice(getString(R.string.invite_declined));
    }

    /** 7: the own game was declined by the invited players. */
    public void onMultiplayerEvent(int event) {
        DebugLog.log("MainActivity onMultiplayerEvent: " + event);
        // Any event other than 7 is only logged.
        if (event == 7) {
            endOnline();
            showMainMenu();
            showNotice(getString(R.string.own_game_declined));
        }
    }

    public void showPlayerLeft(String name, int seat) {
        if (seat != 1) { // seat 1 is this player: cancelGame names every seat still online
            showNotice(getString(R.string.player_left, name));
        }
    }

    public void updateOpponentName(String name) {
        // null gives an empty name; the level suffix is kept.
        opponentLabel = name == null ? "" : name;
        opponentName.setText(opponentLabel + opponentLevel);
    }

    public void setLivelloOpponent(int level) {
        // A negative level removes the level suffix.
        opponentLevel = level >= 0 ? " " + getString(R.string.level, level) : "";
        opponentName.setText(opponentLabel + opponentLevel);
    }

    // ------------------------------------------------------------------ messages

    public void showMessageDialog(String title, String message) {
        // Showing a dialog on a destroyed or finishing activity fails, so nothing is shown then.
        if (isAlive()) {
            new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    public void showErrorDialog() {
        // The waiting dialog and the countdowns are cleared before the connection error is shown.
        hideWaitingViews();
        showMessageDialog(getString(R.string.error_title), getString(R.string.error_connection));
    }

    public void showDialogMessage(int message) {
        showMessageDialog(getString(R.string.app_name), getString(R.string.msg_no_players));
    }

    public void reportError(boolean show, String origin) {
        // The origin is always logged; the user sees a notice only when show is true.
        Log.e("AssoPigliaTutto", "MainActivity reportError: " + origin);
        if (show) {
            showNotice(getString(R.string.error_generic));
        }
    }

    /** The version published online; a newer one than this app's is announced. */
    public void onAppVersionReceived(Integer version, boolean mandatory) {
        try {
            // The installed versionCode is compared: a published 12 against an installed 11 gives
            // both a notice and a dialog, while null, equal or lower values do nothing.
            int installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (version != null && version > installed) {
                showNotice(getString(R.string.new_version));
                showMessageDialog(getString(R.string.app_name), getString(R.string.new_version));
            }
        } catch (Exception e) {
            // A failed package lookup is only printed.
            e.printStackTrace();
        }
    }

    /** New privacy terms are shown until the user accepts them. */
    public void onPrivacyTermsVersionReceived(final String version, boolean mandatory) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        // The dialog is skipped when the version is null, already accepted, or the activity is no
        // longer alive.
        if (version == null || version.equals(p.getString("privacy_terms_version", "")) || !isAlive()) {
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.privacy_terms).setMessage(R.string.privacy_terms_new)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only Accept stores the version; a dialog closed with Back shows again
                        // the next time the version arrives.
                        p.edit().putString("privacy_terms_version", version).apply();
                    }
                }).show();
    }

    // ------------------------------------------------------------------ player

    public void setRoomName(String name) {
        // null is stored as an empty name, and refreshView shows the result.
        roomName = name == null ? "" : name;
        refreshView();
        // A profile requested before the name arrived opens now; openSection then finds the name
        // set and shows the dialog.
        if (profilePending && !roomName.equals("")) {
            openSection(SECTION_PROFILE);
        }
    }

    public void setAvatar(Uri uri) {
        if (uri != null) {
            avatar.setImageURI(uri);
        } else {
            // Without a URI, the default avatar is shown.
            avatar.setImageResource(R.drawable.avatar);
        }
    }

    /** Sign-in state: the name, and the sign-in or sign-out button. */
    public void refreshView() {
        boolean signedIn = GoogleGameManager.getInstance().isSignedIn();
        signInButton.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        signOutButton.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        // The name is shown only when signed in with a known name; otherwise the guest label is
        // shown.
        playerName.setText(signedIn && !roomName.equals("") ? roomName : getString(R.string.guest));
    }

    /** Signed in to Firebase too, after the "Sign in" button: the views refresh. */
    public void refreshGameViews() {
        refreshView();
    }

    /** The profile; right after a sign-in, before the player's name has come, setRoomName opens it with the name. */
    public void openSection(int section) {
        if (section != SECTION_PROFILE) {
            return;
        }
        // Signed in without a name, the profile waits for setRoomName; signed out, or with the
        // name known, it opens now with the name and the statistics text.
        profilePending = GoogleGameManager.getInstance().isSignedIn() && roomName.equals("");
        if (!profilePending) {
            showMessageDialog(getString(R.string.profile), playerName.getText() + "\n\n" + statsText.getText());
        }
    }

    public void onFriendsLoaded(PlayerBuffer friends, boolean loaded, boolean needsResolution) {
        // needsResolution chooses the permission message over the generic error.
        if (!loaded || friends == null) {
            showNotice(getString(needsResolution ? R.string.friends_permission : R.string.error_friends));
            return;
        }
        final List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Ids and names are copied into two parallel lists before the buffer is released, since
        // its entries cannot be read after release.
        for (int i = 0; i < friends.getCount(); i++) {
            Player friend = friends.get(i);
            ids.add(friend.getPlayerId());
            names.add(friend.getDisplayName());
        }
        friends.release();
        if (ids.isEmpty()) {
            showNotice(getString(R.string.no_friends));
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.friends)
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped index selects the matching player id from the parallel list.
                        GoogleGameManager.getInstance().showProfilePlayer(ids.get(which));
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    // ------------------------------------------------------------------ statistics

    /** Today's and overall results from the "statistics" preferences. */
    public void updateStatisticsView() {
        // If the views are not bound yet, nothing is drawn.
        if (statsText == null) {
            return;
        }
        // Mode 0 is private storage; every missing key reads as 0.
        SharedPreferences s = getSharedPreferences("statistics", 0);
        String[] scopes = {"today", "general"};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < scopes.length; i++) {
            // The keys look like "stat_today_match" or "stat_general_max_serie_negativa", with the
            // same seven figures for each scope.
            String k = "stat_" + scopes[i] + "_";
            text.append(getString(i == 0 ? R.string.stats_today : R.string.stats_general, s.getInt(k + "match", 0),
                    s.getInt(k + "match_winner", 0), s.getInt(k + "match_lose", 0), s.getInt(k + "match_win_percent", 0),
                    s.getInt(k + "serie_corrente", 0), s.getInt(k + "max_serie_positiva", 0), s.getInt(k + "max_serie_negativa", 0)));
            // A newline separates today from the overall figures, with none after the last.
            text.append(i == 0 ? "\n" : "");
        }
        statsText.setText(text.toString());
    }
}
