package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountTest.idle;
import static unnamed.AccountTest.read;
import static unnamed.OnlineTestSupport.runFor;
import static unnamed.OnlineTestSupport.write;

import com.google.firebase.database.FirebaseDatabase;

import it.dt.assopigliatutto.ui.CustomApplication;
import it.dt.assopigliatutto.ui.MainActivity;
import it.dt.assopigliatutto.ui.R;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 10, 11 and 12 of issue 7 (online play, leaving, a failed remote step retried), then the
 * online message checks they rest on. Anna plays here; Bea's device created the game, and the
 * test writes what Bea's device writes.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlinePlayTest {

    static final String GAME = "apt0Games/G1/";

    MainActivity activity;
    GoogleGameManager ggm;
    AppSession.GameState state;
    int beaMessages;

    @Before
    public void setUp() throws Exception {
        activity = OnlineTestSupport.start();
        OnlineTestSupport.signIn(activity, "p-anna", "Anna");
        ggm = GoogleGameManager.getInstance();
        state = AppSession.getInstance().getStateGame();
    }

    /**
     * Bea's device made game G1 (as findMatchOnline does) and waits in the matchmaker; Anna's
     * random search joins it, and the match starts: Bea deals (seat 0), Anna plays first.
     */
    void startMatch(boolean readyToPlayWritten) {
        write(GAME + "time", 12345L);
        write(GAME + "info", "Bea_Bea_1");
        write(GAME + "readyToPlay", readyToPlayWritten ? 0 : null);
        write(GAME + "message", "none");
        write("aptMMatchMaker", "1_assopigliatutto_G1_assopigliatutto_Bea");
        activity.findViewById(R.id.btn_online_0).performClick();
        runFor(3);
        assertTrue(AppSession.getInstance().isMultiplayerStarted());
        assertEquals("Bea_Bea_1_assopigliatutto_Anna_Anna_1", read(GAME + "info"));
    }

    /** Bea's move as her device sends it: seat*counter*name*0=b*rank;suit;capture. */
    AppSession.Card beaPlays() {
        AppSession.Card card = activity.handOf(0).get(0);
        write(GAME + "message", "0*" + (++beaMessages) + "*0*0=b*" + card.getRank() + ";" + card.getSuit() + ";0");
        return card;
    }

    void beaReady() {
        idle(); // Anna's ready transaction first
        write(GAME + "readyToPlay", ((Number) read(GAME + "readyToPlay")).intValue() + 1);
    }

    int played() {
        return state.getInteger("progressivo_carta");
    }

    /** Anna and Bea play their first cards until the hand's summary shows. */
    void playHand() {
        while (!activity.isSummaryDialogShowing()) {
            if (state.getInteger("giocatore_di_turno") == 1) {
                activity.playUserCard(activity.handOf(1).get(0), 0, false);
                runFor(3); // the move goes out on the send timer
            } else {
                beaPlays();
            }
        }
    }

    /** Job 10: moves both ways in order, the turn timer, the next hand and a rematch, each with a new deal. */
    @Test
    public void onlinePlay() {
        startMatch(true);
        assertEquals(1, (int) state.getInteger("giocatore_di_turno"));
        // each device's random, from the game's time: the first hand's deal, then one a hand
        Random shared = new Random(12345L);
        assertEquals("" + shared.nextLong(), state.getString("seed_carte_multiplayer"));

        // Anna lets her 10 s run out: her first card is played for her and sent (her echo is
        // not played again)
        AppSession.Card mine = activity.handOf(1).get(0);
        runFor(13);
        assertEquals(1, played());
        assertEquals("1*1*0*0=b*" + mine.getRank() + ";" + mine.getSuit() + ";-1", read(GAME + "message"));
        assertEquals(1, ggm.findParticipant((byte) 1).getSkipTurnCounter());

        // Bea's card is played once, also when the message is read again
        AppSession.Card hers = beaPlays();
        assertEquals(2, played());
        assertNull(AppSession.getInstance().getPlayerBoard((byte) 0).findCard(hers.getSuit(), hers.getRank()));
        ggm.listenForInvites();
        idle();
        assertEquals(2, played());
        assertEquals(1, (int) state.getInteger("giocatore_di_turno"));

        // the next hand: both say they are ready, Anna deals now and Bea plays first
        playHand();
        assertEquals("hands played", 1, (int) state.getInteger("contatore_smazzate_multiplayer"));
        activity.handleSummaryBack(false);
        beaReady();
        runFor(6);
        assertEquals(0, played());
        assertEquals(1, (int) state.getInteger("giocatore_mazziere"));
        assertEquals(0, (int) state.getInteger("giocatore_di_turno"));
        assertEquals(3, activity.handOf(1).size());
        assertEquals("" + shared.nextLong(), state.getString("seed_carte_multiplayer"));

        for (int hand = 2; !state.isEndGame(); hand++) {
            assertTrue("11 points within 8 hands", hand <= 8);
            if (hand > 2) {
                activity.handleSummaryBack(false);
                beaReady();
                runFor(6);
                assertEquals("" + shared.nextLong(), state.getString("seed_carte_multiplayer"));
                assertNoCountdown();
            }
            playHand();
        }
        // a rematch: both ready again after the last hand
        int dealer = state.getInteger("giocatore_mazziere");
        activity.summaryDialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        beaReady();
        runFor(6);
        assertFalse(state.isEndGame());
        assertEquals(1, (int) state.getInteger("num_rivincite_in_multi_fatte_stesso_avversario"));
        assertEquals(0, state.getInteger("score_score_user") + state.getInteger("score_score_android"));
        assertEquals(dealer, (int) state.getInteger("giocatore_mazziere"));
        assertEquals(3, activity.handOf(1).size());
        assertEquals("" + shared.nextLong(), state.getString("seed_carte_multiplayer"));
        assertNoCountdown();
    }

    /** A hand under way, dealt by either device, shows no next-hand countdown. */
    void assertNoCountdown() {
        assertFalse(activity.scoreText.getText().toString().contains("Next hand in"));
        assertFalse(activity.statusText.getText().toString().contains("Waiting for the other players"));
    }

    /** Job 11: Bea abandons (her device removes the two-player game); Anna is told, all is torn down. */
    @Test
    public void opponentLeaves() throws Exception {
        startMatch(true);
        assertTrue(activity.getCustomApplication().isTempoDiGiocoActive());
        write("apt0Games/G1", null);
        assertEquals(activity.getString(R.string.player_left, "Bea"), activity.notice.getText().toString());
        assertFalse(activity.isBoardShown());
        assertFalse(AppSession.getInstance().isMultiplayerStarted());
        assertFalse(activity.getCustomApplication().isTempoDiGiocoActive());
        assertEquals("", ggm.idGameMultiplayerString);
        assertEquals(0, listenersUnder("apt0Games"));
    }

    /** With no screen to show it on, Bea's leaving still tears the match down. */
    @Test
    public void opponentLeavesWithNoScreen() {
        startMatch(true);
        activity.getCustomApplication().setMainActivity(null);
        ggm.mainActivity = null;
        write("apt0Games/G1", null);
        assertFalse(AppSession.getInstance().isMultiplayerStarted());
        assertEquals("", ggm.idGameMultiplayerString);
    }

    /** Listeners still registered in the in-memory database at or below path. */
    static int listenersUnder(String path) throws Exception {
        Field field = FirebaseDatabase.class.getDeclaredField("registrations");
        field.setAccessible(true);
        int n = 0;
        for (Object registration : (List<?>) field.get(FirebaseDatabase.getInstance())) {
            Field query = registration.getClass().getDeclaredField("query");
            query.setAccessible(true);
            Field queryPath = Class.forName("com.google.firebase.database.Query").getDeclaredField("path");
            queryPath.setAccessible(true);
            n += ((String) queryPath.get(query.get(registration))).startsWith(path) ? 1 : 0;
        }
        return n;
    }

    /**
     * Job 12: "readyToPlay" is missing, so Anna's ready transaction aborts; its timer tries
     * again until the value is there, and gives up after ten tries.
     */
    @Test
    public void failedStepRetried() {
        startMatch(false);
        runFor(4);
        assertNull(read(GAME + "readyToPlay"));
        write(GAME + "readyToPlay", 0);
        runFor(3);
        assertEquals(1L, read(GAME + "readyToPlay"));

        write(GAME + "readyToPlay", null);
        activity.handleSummaryBack(false);
        int retries = 0;
        Object timer = CustomApplication.readyToPlayTimer;
        for (int i = 0; i < 300; i++) { // 30 s, each retry waits 1 or 2 s
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (CustomApplication.readyToPlayTimer != timer) {
                timer = CustomApplication.readyToPlayTimer;
                retries++;
            }
        }
        assertEquals(9, retries);
        write(GAME + "readyToPlay", 0);
        runFor(3);
        assertEquals(0L, read(GAME + "readyToPlay"));
    }

    /** isNewMessage: the next message of an online opponent only; a gap leaves the match. */
    @Test
    public void messageOrder() {
        startMatch(true);
        assertEquals(0, ggm.isNewMessage("0*1*0*0=b*1;99;0"));
        assertEquals(-1, ggm.isNewMessage("0*1*0*0=b*2;99;0"));  // a repeat
        assertEquals(-1, ggm.isNewMessage("1*1*0*0=b*2;99;0"));  // Anna's own
        assertEquals(-1, ggm.isNewMessage("3*1*0*0=b*2;99;0"));  // nobody's seat
        assertEquals(0, ggm.isNewMessage("0*2*0*0=b*2;99;0"));
        assertTrue(AppSession.getInstance().isMultiplayerStarted());
        assertEquals(-1, ggm.isNewMessage("0*4*0*0=b*3;99;0"));  // message 3 was lost
        assertFalse(AppSession.getInstance().isMultiplayerStarted());
    }

    /** checkSkipTurnCounter: a card played by hand resets the count; the 13th in a row leaves. */
    @Test
    public void skipTurnLimit() {
        startMatch(true);
        for (int i = 0; i < 12; i++) {
            ggm.checkSkipTurnCounter(true);
        }
        ggm.checkSkipTurnCounter(false);
        for (int i = 0; i < 12; i++) {
            ggm.checkSkipTurnCounter(true);
        }
        assertTrue(AppSession.getInstance().isMultiplayerStarted());
        ggm.checkSkipTurnCounter(true);
        assertFalse(AppSession.getInstance().isMultiplayerStarted());
    }
}
