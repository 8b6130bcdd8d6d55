/*
 * Drives the engine through whole matches under Robolectric. Each test resets the static
 * singletons, starts a single-player match and deals its first hand again from a fixed seed. It
 * then alternates plays between the computer (player 0, which plays by itself) and the user
 * (player 1, whose card the test selects). One test checks a full match hand by hand for card
 * counts, last-capture collection and score arithmetic until a side reaches the target. The other
 * saves mid-hand, recreates the screen, then rebuilds the singletons and compares the restored
 * state with a snapshot taken at the save point.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.dt.assopigliatutto.ui.MainActivity;
import it.dt.assopigliatutto.ui.R;

/** Jobs 2 and 3 of issue 7: a match against the computer, and a saved match after a restart or a new screen. */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {

    // a deal (java.util.Random: the same on every machine) where the user can choose a capture at card 7
    static final String SEED = "43";

    /**
     * Rebound in setUp from a freshly built AppSession; state is that session's GameState, which
     * is why the restore test keeps the second restart's result in its own variable.
     */
    AppSession session;
    AppSession.GameState state;

    /** Drops the engine's singletons, as a new process starts without them. */
    static AppSession restart() {
        // Nulling each static instance makes the next getInstance calls build new objects, so no
        // board, trick or rules state carries over between tests; a match saved earlier is still
        // found afterwards, as the restore test asserts.
        AppSession.aiManager = null;
        AppSession.GameState.instance = null;
        AppSession.TrickState.instance = null;
        AppSession.BoardGame.instance = null;
        RulesEngine.instance = null;
        PersistenceManager.instance = null;
        return AppSession.getInstance();
    }

    @Before
    public void setUp() {
        // Runs on the old PersistenceManager before the reset, so a match stored by an earlier
        // test cannot satisfy the restore test's saved-match check.
        PersistenceManager.getInstance().clearMatch();
        session = restart();
        state = session.getStateGame();
    }

    /** As MainActivity starts a match, then the first hand dealt again from SEED (a restore's deal). */
    void startMatch(int target, boolean napola, boolean rebello) {
        session.startSinglePlayer(target, true, false, napola, rebello, "");
        assertFalse(state.isEndGame());
        // Seed and dealer are overwritten after the match has started, and startNewHand then deals
        // again from them: every run gets the same hands, with the computer (0) dealing and the
        // user (1 - 0) on turn first.
        state.setString("seed_carte", SEED);
        state.setInteger("giocatore_mazziere", 0);
        session.startNewHand(false, true);
    }

    /**
     * Counts the filled slots over rows 1 to 6 of one player's board; playOne expects this count
     * to fall by exactly one per play.
     */
    int cardsOnBoard(int player) {
        int n = 0;
        for (byte r = 1; r <= 6; r++) {
            for (AppSession.Card c : session.getPlayerBoard((byte) player).getRow(r)) {
                n += c == null ? 0 : 1;
            }
        }
        return n;
    }

    /**
     * One play of whoever is on turn. The user plays from the lowest row still holding a card,
     * preferring a card with several captures, and then picks the second one. Returns true when
     * the user chose.
     */
    boolean playOne() {
        // Counter, turn and board count are read before the play so the closing assertions can
        // check how far each one moved.
        int before = state.getInteger("progressivo_carta");
        int turn = state.getInteger("giocatore_di_turno");
        int held = cardsOnBoard(turn);
        boolean chose = false;
        if (turn == 0) {
            assertTrue(session.playNextCard(false, false));
        } else {
            assertFalse("waits for the user", session.playNextCard(false, false));
            AppSession.Card pick = null;
            // Stops after the first row that holds a card; within it a later card replaces the
            // pick only when it has more than one capture combination, so the pick is that row's
            // last multi-capture card, or else its first card.
            for (byte r = 1; r <= 6 && pick == null; r++) {
                for (AppSession.Card c : session.getPlayerBoard((byte) 1).getRow(r)) {
                    if (c != null && (pick == null || session.getBoardGame().findCombinations(c).size() > 1)) {
                        pick = c;
                    }
                }
            }
            // With -1 the engine resolves the capture itself; when several combinations exist it
            // leaves the counter unchanged and offers them as candidates, which the check below
            // detects.
            session.onBottomCardSelected(pick.getSuit(), pick.getRank(), -1);
            if (state.getInteger("progressivo_carta") == before) {
                List candidates = state.getTrickState().getCandidates();
                assertTrue(candidates.size() > 1);
                // Copied so that removeAll below works on the test's own lists and not on the
                // engine's.
                List first = new ArrayList((List) candidates.get(0));
                List chosen = new ArrayList((List) candidates.get(1));
                session.onBottomCardSelected(pick.getSuit(), pick.getRank(), 1);
                // What is left of the first candidate after removing the chosen cards must still
                // lie on the table, showing that only the chosen set went to the user's side
                // (location 1).
                first.removeAll(chosen);
                for (Object o : chosen) {
                    assertEquals(1, ((AppSession.Card) o).getLocation());
                    assertFalse(((AppSession.Card) o).isInPlay());
                }
                assertTrue(session.getBoardGame().getCards().containsAll(first));
                chose = true;
            }
        }
        // A play, whether resolved at once or after a choice, advances the counter by one, takes
        // one card off the player's board and passes the turn; 1 - turn maps 0 to 1 and 1 to 0.
        assertEquals(before + 1, (int) state.getInteger("progressivo_carta"));
        assertEquals(held - 1, cardsOnBoard(turn));
        assertEquals(1 - turn, (int) state.getInteger("giocatore_di_turno"));
        return chose;
    }

    /**
     * Rebuilds a side's points for the hand from the stored results: napola points plus scopa
     * points, plus one for each of the five category flags that side won.
     */
    int points(String who) {
        String[] flags = { "score_cards_", "score_denier_", "score_seven_beautiful_", "score_primiera_",
                           "score_ten_beautiful_" };
        int p = state.getInteger("score_napola_" + who) +
                state.getInteger(who.equals("user") ? "score_brooms_user" : "score_broms_android");
        for (String f : flags) {
            p += state.getBoolean(f + who) ? 1 : 0;
        }
        return p;
    }

    @Test
    public void singlePlayerMatchIsPlayedHandByHandToTheTargetScore() {
        startMatch(21, true, true);
        boolean chose = false;
        int hands = 0;
        // One pass is one hand; the 60-hand cap turns a match that never ends into a failure
        // instead of a hang.
        while (!state.isEndGame()) {
            assertTrue("the match ends", ++hands < 60);
            int user = state.getInteger("score_score_user");
            int android = state.getInteger("score_score_android");
            int dealer = state.getInteger("giocatore_mazziere");
            assertEquals(1 - dealer, (int) state.getInteger("giocatore_di_turno"));
            // If nobody captures during the hand, the test expects the leftover table cards to go
            // to the dealer.
            int lastCapture = dealer;
            while (state.getInteger("progressivo_carta") < 36) {
                int turn = state.getInteger("giocatore_di_turno");
                int onTable = session.getBoardGame().getCardCount();
                chose |= playOne();
                // A play that captures nothing adds its card, so the count rises (3 to 4); any
                // capture leaves it equal or lower (3 to 2), marking the player as the latest
                // capturer.
                if (session.getBoardGame().getCardCount() <= onTable) {
                    lastCapture = turn;
                }
            }
            List left = new ArrayList(session.getBoardGame().getCards());
            // After the counter reaches 36, one more call collects the table, and each card left
            // there must move to the last capturer's location.
            assertTrue("the table is collected", session.playNextCard(false, false));
            for (Object o : left) {
                assertEquals(lastCapture, ((AppSession.Card) o).getLocation());
            }
            session.calculateScore();
            // Every one of the 40 cards ends on one side or the other.
            assertEquals(40, session.getUserCards().size() + session.getAndroidCards().size());
            assertEquals(user + points("user"), (int) state.getInteger("score_score_user"));
            assertEquals(android + points("android"), (int) state.getInteger("score_score_android"));
            // XOR: exactly one side holds the settebello.
            assertTrue("settebello goes to one side",
                       state.getBoolean("score_seven_beautiful_user") ^ state.getBoolean("score_seven_beautiful_android"));
            if (!state.isEndGame()) {
                // The next hand's dealer is the other player.
                session.startNewHand(false, false);
                assertEquals(1 - dealer, (int) state.getInteger("giocatore_mazziere"));
            }
        }
        assertTrue("a capture was chosen", chose);
        assertTrue(hands > 1);
        int user = state.getInteger("score_score_user");
        int android = state.getInteger("score_score_android");
        // The match ends only with a side at or past 21 and the two totals different.
        assertTrue(Math.max(user, android) >= 21);
        assertTrue(user != android);
    }

    /**
     * Serialises what a restore must bring back: each card's suit, rank, location, in-play flag,
     * capture order and mark; the table in order; both boards slot by slot with '-' for an empty
     * slot; eight counters; the table's value sum and the end flag. Two snapshots are equal only
     * when all of these match.
     */
    static String snapshot(AppSession s) {
        StringBuilder b = new StringBuilder();
        for (AppSession.Card c : s.getStateGame().getBoardCards()) {
            b.append(c.getSuit()).append('/').append(c.getRank()).append(':').append(c.getLocation())
             .append(c.isInPlay()).append(c.getCaptureOrder()).append(c.isMarked()).append(' ');
        }
        for (Object o : s.getBoardGame().getCards()) {
            b.append(((AppSession.Card) o).getSuit()).append('/').append(((AppSession.Card) o).getRank()).append(',');
        }
        for (byte p = 0; p < 2; p++) {
            for (byte r = 1; r <= 6; r++) {
                for (AppSession.Card c : s.getPlayerBoard(p).getRow(r)) {
                    b.append(c == null ? "-" : c.getSuit() + "/" + c.getRank()).append(' ');
                }
            }
        }
        String[] keys = { "progressivo_carta", "giocatore_di_turno", "giocatore_mazziere", "scope_utente",
                          "scope_avversario", "ultimo_gioc_presa_carte_banco", "progressivo_prese",
                          "op_punteggio_fine_partita" };
        for (String k : keys) {
            b.append(k).append('=').append(s.getStateGame().getInteger(k)).append(' ');
        }
        return b.append(s.getBoardGame().getValueSum()).append(s.getStateGame().isEndGame()).toString();
    }

    @Test
    public void matchSavedDuringPlayComesBackAfterRestart() {
        startMatch(11, false, false);
        boolean chose = false;
        // the whole match is saved every six cards
        while (state.getInteger("progressivo_carta") < 12) {
            chose |= playOne();
        }
        assertTrue("the saved plays include a chosen capture", chose);
        String before = snapshot(session);

        // the screen created again at a card that is not a save point: the match goes on as it is
        playOne();
        String now = snapshot(session);
        // Recreating the activity must keep the live session: the snapshot stays equal to now, not
        // to before.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.recreate();
        assertEquals(now, snapshot(session));
        assertTrue(screen.get().isBoardShown());

        // A second restart stands for a new process; starting the activity restores the stored
        // match, which matches the card-12 snapshot and not the later play.
        AppSession restarted = restart();
        assertNotNull(PersistenceManager.getInstance().getSavedMatch());
        MainActivity started = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(before, snapshot(restarted));
        assertTrue(restarted.getStateGame().getBoolean("op_asso_piglia_tutto"));
        assertEquals(started.getString(R.string.match_restored), started.notice.getText().toString());
        // Leaving clears the restore notice.
        started.findViewById(R.id.btn_leave).performClick();
        assertEquals("", started.notice.getText().toString());
    }
}
