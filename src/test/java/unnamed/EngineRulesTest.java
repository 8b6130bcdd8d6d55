/*
 * Checks single rules of the engine on positions built by hand. setUp resets the singletons
 * through EngineJobsTest.restart and sets the end flag, target 11 and counter 10 directly, so
 * plays happen mid-hand without a started match. Helpers look up one deck card by suit and rank,
 * lay cards on the table, place a card on a player's board and play it, and assign captured cards
 * to the user from a compact spec. Tests then read the results through findCombinations, the table
 * contents, the scopa counters, the flags and totals written by calculateScore, and the computer's
 * pick from RulesEngine.chooseCard.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the jobs: captures, scopas, each scoring rule, the computer's choice. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    static final int D = 100, S = 115, C = 99, B = 98; // denari, spade, coppe, bastoni

    AppSession session;
    AppSession.GameState state;
    AppSession.BoardGame table;

    @Before
    public void setUp() {
        session = EngineJobsTest.restart();
        state = session.getStateGame();
        table = session.getBoardGame();
        // Counter 10 keeps plays well away from the hand's last card (36), where a sweep is no
        // scopa.
        state.setBoolean("score_end_game", false);
        state.setInteger("op_punteggio_fine_partita", 11);
        state.setInteger("progressivo_carta", 10);
    }

    /**
     * Returns the deck's own Card object, so tests move and compare the same instances the engine
     * holds; an absent card fails with its suit/rank.
     */
    AppSession.Card card(int suit, int rank) {
        for (AppSession.Card c : state.getBoardCards()) {
            if (c.getSuit() == suit && c.getRank() == rank) {
                return c;
            }
        }
        throw new AssertionError(suit + "/" + rank);
    }

    /**
     * Replaces the table; each card is marked in play before it is added, and with no arguments
     * the table ends up empty.
     */
    void onTable(AppSession.Card... cards) {
        table.clearCards();
        for (AppSession.Card c : cards) {
            c.setInPlay(true);
            table.addCard(c);
        }
    }

    /** Puts the card into row 1 of the player's board (0 computer, 1 user) and plays it. */
    AppSession.Card play(int player, AppSession.Card c, int combination) {
        // Gives the card an owner, a location (0 or 1 is a side, 2 the table, as the tests show),
        // slot 1 of row 1 and the in-play flag before placing it, so playCard treats it as held;
        // -1 lets the engine choose the combination.
        c.setPlayerIndex((byte) player);
        c.setLocation((byte) player);
        c.setCardIndex((byte) 1);
        c.setPosition((byte) 1);
        c.setInPlay(true);
        session.getPlayerBoard((byte) player).placeCard(c);
        session.playCard(c, combination, session.getPlayerBoard((byte) player));
        return c;
    }

    /** The user's captured cards, as "d12347 s0" (suit letter, ranks, 0 for 10); the rest the computer's. */
    void userTook(String spec) {
        // Every card first goes to the computer (location 0, out of play), so any card the spec
        // leaves out counts as the computer's.
        for (AppSession.Card c : state.getBoardCards()) {
            c.setInPlay(false);
            c.setLocation((byte) 0);
        }
        int suit = D;
        for (char ch : spec.toCharArray()) {
            if (Character.isLetter(ch)) {
                // Any letter other than d, s or c selects bastoni; "s0" gives the 10 of spade.
                suit = ch == 'd' ? D : ch == 's' ? S : ch == 'c' ? C : B;
            } else if (Character.isDigit(ch)) {
                card(suit, ch == '0' ? 10 : ch - '0').setLocation((byte) 1);
            }
        }
    }

    void assertScore(int user, int android) {
        assertEquals(user, (int) state.getInteger("score_score_user"));
        assertEquals(android, (int) state.getInteger("score_score_android"));
    }

    @Test
    public void anEqualRankIsTakenBeforeAnySum() {
        // Two 5s and a 2+3 on the table: the 5 of denari is offered each single 5 as its own
        // combination, and not the sum.
        onTable(card(S, 2), card(C, 5), card(B, 3), card(S, 5));
        assertEquals(List.of(List.of(card(C, 5)), List.of(card(S, 5))), table.findCombinations(card(D, 5)));
    }

    @Test
    public void sumsOfferEverySetLargerFirstAndNoCaptureLeavesTheCard() {
        // Sets summing to 6 are 2+1+3 and 4+2, the three-card set first; the 9 is too large.
        onTable(card(S, 4), card(C, 2), card(B, 1), card(D, 3), card(C, 9));
        assertEquals(List.of(List.of(card(C, 2), card(B, 1), card(D, 3)), List.of(card(S, 4), card(C, 2))),
                     table.findCombinations(card(B, 6)));

        onTable(card(C, 9), card(D, 6));
        // Nothing on the table makes 8 (9 alone, 6 alone), so the 8 joins the table last: sum
        // 9+6+8 = 23, counter 10 to 11, turn from user 1 to computer 0.
        AppSession.Card eight = play(1, card(S, 8), -1);
        assertEquals(2, eight.getLocation());
        assertTrue(eight.isInPlay());
        assertEquals(List.of(card(C, 9), card(D, 6), eight), table.getCards());
        assertEquals(23, table.getValueSum());
        assertEquals(11, (int) state.getInteger("progressivo_carta"));
        assertEquals(0, (int) state.getInteger("giocatore_di_turno"));
    }

    @Test
    public void aSweepIsAScopaButNotWithTheLastCard() {
        onTable(card(S, 3), card(C, 4));
        // 7 = 3+4 clears the table: the capturing card is marked and the user's scopa count
        // becomes 1.
        assertTrue(play(1, card(B, 7), -1).isMarked());
        assertEquals(1, (int) state.getInteger("scope_utente"));

        // Counter 35 makes this the hand's last card: 8 = 2+6 clears the table, yet the computer's
        // scopa count stays 0.
        state.setInteger("progressivo_carta", 35);
        onTable(card(S, 2), card(C, 6));
        play(0, card(B, 8), -1);
        assertEquals(0, table.getCardCount());
        assertEquals(0, (int) state.getInteger("scope_avversario"));
    }

    @Test
    public void aceTakesAllIsNoScopaUnlessItTookALoneAce() {
        // With the option on, an ace facing no ace takes the whole table to the computer's side,
        // with no scopa.
        state.setBoolean("op_asso_piglia_tutto", true);
        onTable(card(C, 5), card(S, 7), card(B, 10));
        play(0, card(C, 1), -1);
        assertEquals(0, table.getCardCount());
        assertEquals(0, card(S, 7).getLocation());
        assertEquals(0, (int) state.getInteger("scope_avversario"));

        // with an ace on the table the ace takes only that ace
        onTable(card(D, 1), card(S, 4));
        play(1, card(B, 1), -1);
        assertEquals(List.of(card(S, 4)), table.getCards());
        assertEquals(1, card(D, 1).getLocation());

        // Ace onto a lone ace clears the table by equal rank, and that counts as a scopa.
        onTable(card(S, 1));
        play(0, card(C, 1), -1);
        assertEquals(1, (int) state.getInteger("scope_avversario"));
    }

    @Test
    public void underSbarazzinoTheAceSweepIsAScopa() {
        // Under sbarazzino the ace sweeping 5 and 7 gives the user a scopa.
        state.setBoolean("op_sbarazzino", true);
        onTable(card(C, 5), card(S, 7));
        play(1, card(B, 1), -1);
        assertEquals(0, table.getCardCount());
        assertEquals(1, (int) state.getInteger("scope_utente"));

        // onto an empty table the ace takes nothing: it stays there, no scopa
        onTable();
        AppSession.Card ace = play(0, card(D, 1), -1);
        assertEquals(List.of(ace), table.getCards());
        assertEquals(0, (int) state.getInteger("scope_avversario"));
    }

    @Test
    public void handScoresCardsDenariSettebelloScopeAndPrimieraByItsWeights() {
        // user: 26 cards, 6 denari with the settebello; primiera 21+16+16+16 = 69 against the
        // computer's 18+21+21+21 = 81 (by rank alone the user's 7+10+10+9 would beat 10+7+7+10)
        userTook("d123457 s1234890 c1234890 b123489");
        state.setInteger("scope_utente", 2);
        state.setInteger("scope_avversario", 1);
        state.setInteger("score_score_user", 3);
        state.setInteger("score_score_android", 4);
        // User 3 + cards + denari + settebello + 2 scopas = 8; computer 4 + primiera + 1 scopa =
        // 6.
        session.calculateScore();
        assertTrue(state.getBoolean("score_cards_user") && state.getBoolean("score_denier_user"));
        assertTrue(state.getBoolean("score_seven_beautiful_user") && state.getBoolean("score_primiera_android"));
        assertFalse(state.getBoolean("score_primiera_user") || state.getBoolean("score_ten_beautiful_android"));
        assertEquals(0, (int) state.getInteger("score_napola_user"));
        assertScore(3 + 1 + 1 + 1 + 2, 4 + 1 + 1);
        assertFalse(state.isEndGame());

        // Totals stay 8 and 6, so the engine keeps a record that the hand was scored; the next
        // test clears it through score_calcolato.
        session.calculateScore(); // a hand is counted once
        assertScore(8, 6);
    }

    @Test
    public void evenSplitsScoreNothingAndOnlyALeadAtTheTargetEndsTheMatch() {
        // 20 cards and 5 denari each, primiera 16+21+16+21 = 74 each; the computer has the settebello
        userTook("d12345 s67890 c12345 b67890");
        state.setInteger("scope_utente", 1);
        state.setInteger("score_score_user", 10);
        state.setInteger("score_score_android", 10);
        // Only scopa and settebello differ: user 10 + 1 = 11, computer 10 + 1 = 11, a tie at the
        // target.
        session.calculateScore();
        assertFalse(state.getBoolean("score_cards_user") || state.getBoolean("score_cards_android"));
        assertFalse(state.getBoolean("score_denier_user") || state.getBoolean("score_denier_android"));
        assertFalse(state.getBoolean("score_primiera_user") || state.getBoolean("score_primiera_android"));
        assertScore(11, 11);
        assertFalse("a tie at the target plays on", state.isEndGame());

        // Clearing the flag allows a recount from 11 and 11: with no user scopa, the computer's
        // settebello gives 11 to 12, a lead at the target.
        state.setBoolean("score_calcolato", false);
        state.setInteger("scope_utente", 0);
        session.calculateScore();
        assertScore(11, 12);
        assertTrue(state.isEndGame());
    }

    @Test
    public void napolaRebelloAndAPrimieraOnlyWithAllFourSuits() {
        state.setBoolean("op_napola", true);
        state.setBoolean("op_rebello", true);
        // the user lacks bastoni, so it has no primiera though its 21+21+21 match the computer's
        // 18+12+12+21; the user's denari run 1-4, then 7 and 10
        userTook("d123470 s134567 c134567");
        // User: denari, the ten flag, 4 napola points and the settebello = 7; computer: cards (22
        // to 18) and primiera = 2.
        session.calculateScore();
        assertEquals(4, (int) state.getInteger("score_napola_user"));
        assertTrue(state.getBoolean("score_ten_beautiful_user") && state.getBoolean("score_denier_user"));
        assertTrue(state.getBoolean("score_primiera_android") && state.getBoolean("score_cards_android"));
        assertScore(1 + 1 + 4 + 1, 1 + 1);
        // A run from the ace that breaks at 3 scores 0, and so does 2-3-4 without the ace.
        assertEquals(0, AppSession.countNapola(List.of(card(D, 1), card(D, 2), card(D, 4))));
        assertEquals(0, AppSession.countNapola(List.of(card(D, 2), card(D, 3), card(D, 4))));
    }

    @Test
    public void computerPlaysFromItsHandPreferringAScopaThenACapture() {
        // Row 2 serves as the computer's hand; the row 3 card lies outside it.
        AppSession.PlayerBoard top = session.getPlayerBoard((byte) 0);
        AppSession.Card[] hand = top.getRow((byte) 2);
        hand[0] = card(B, 4);
        hand[2] = card(S, 2);
        top.getRow((byte) 3)[0] = card(C, 7); // not dealt yet
        onTable(card(S, 3), card(C, 4));
        // With 3 and 4 on the table, the 4 takes the 4 and the 2 takes nothing, so the capture
        // wins; the 7 that would sweep 3+4 is in row 3 and is not considered.
        assertSame(card(B, 4), RulesEngine.getInstance().chooseCard(top, false));

        // a sweep with a figure beats taking a 7 with the settebello
        hand[0] = card(D, 7);
        hand[1] = card(C, 8);
        onTable(card(S, 7), card(B, 1));
        // The 7 of denari can take only the 7 by equal rank, leaving the ace, while 8 = 7+1 clears
        // the table.
        assertSame(card(C, 8), RulesEngine.getInstance().chooseCard(top, false));

        // an ace onto an empty table takes nothing, so it is kept for a table to sweep
        state.setBoolean("op_sbarazzino", true);
        hand[0] = card(D, 1);
        onTable();
        // Only the ace is ruled out; which other card is chosen is not checked.
        assertNotSame(card(D, 1), RulesEngine.getInstance().chooseCard(top, true));
    }
}
