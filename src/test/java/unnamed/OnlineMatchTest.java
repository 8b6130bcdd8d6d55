package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.OnlineTestSupport.SEP;
import static unnamed.AccountTest.idle;
import static unnamed.AccountTest.read;
import static unnamed.OnlineTestSupport.runFor;
import static unnamed.OnlineTestSupport.write;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import it.dt.assopigliatutto.ui.CustomApplication;
import it.dt.assopigliatutto.ui.MainActivity;
import it.dt.assopigliatutto.ui.R;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 8 and 9 of issue 7 (a random match on a variant's table, a friend's table), then the
 * rules of the participant strings they rest on. The local user is Anna; Bea and Carla play on
 * other devices, and the test writes what their devices write.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineMatchTest {

    // "info" tokens: the short name, the display name (the player's id in a game) and the online flag
    static final String ANNA = "Anna_anna rossi_1", BEA = "Bea_bea verdi_1", CARLA = "Carla_carla bianchi_1";

    MainActivity activity;
    GoogleGameManager ggm;

    @Before
    public void setUp() throws Exception {
        activity = OnlineTestSupport.start();
        OnlineTestSupport.signIn(activity, "p-anna", "anna rossi");
        ggm = GoogleGameManager.getInstance();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void randomMatchIsCreatedOnTheVariantsTableJoinedAndStarted() {
        activity.findViewById(R.id.btn_online_1).performClick();
        runFor(3);
        // a new game, announced on its variant's matchmaker: one player, the game, its creator
        String[] matchmaker = ((String) read("aptNRMMatchmaker")).split(SEP);
        assertEquals("1", matchmaker[0]);
        assertEquals("anna rossi", matchmaker[2]);
        String game = "apt0Games/" + matchmaker[1];
        assertEquals("Asso con Napola e Rebello", read(game + "/typeMatch"));
        assertEquals(ANNA, read(game + "/info"));
        assertTrue(activity.isWaitingRoomOpen());

        // Bea's device finds the game: the table is full, and her token joins the info
        write("aptNRMMatchmaker", "none");
        write(game + "/info", ANNA + SEP + BEA);
        assertFalse(activity.isWaitingRoomOpen());
        assertTrue(activity.isBoardShown());
        assertEquals("Bea", activity.opponentLabel);
        assertEquals("bea verdi", ggm.findParticipant((byte) 0).getPlayerId());
        assertSame(ggm.participants[0], ggm.findParticipant((byte) 1));
        // every device deals from the game's "time"
        long time = (Long) read(game + "/time");
        assertEquals("" + new Random(time).nextLong(), AppSession.getInstance().getStateGame().getString("seed_carte_multiplayer"));
        assertTrue(((String) read(game + "/player1")).startsWith(ANNA + "_56_"));
        assertEquals("p-anna", read(game + "/player1Bis"));
        assertEquals(1L, read(game + "/readyToPlay"));

        // the first seat deals when its countdown ends
        assertFalse(AppSession.getInstance().isMultiplayerStarted());
        runFor(6);
        assertTrue(AppSession.getInstance().isMultiplayerStarted());
        assertEquals(3, activity.bottomCards.getChildCount());

        // Bea's info: her level is shown, her player id kept
        write(game + "/player2", BEA + "_56_4");
        write(game + "/player2Bis", "p-bea");
        assertEquals("Bea " + activity.getString(R.string.level, 4), activity.opponentName.getText().toString());
        assertEquals("p-bea", ggm.findParticipant((byte) 0).getToken());
    }

    @Test
    public void roomLeftAloneIsClosedWhenItsTimeRunsOut() {
        activity.findViewById(R.id.btn_online_0).performClick();
        runFor(3);
        String game = "apt0Games/" + ((String) read("aptMMatchMaker")).split(SEP)[1];
        // nobody comes; the room's minute (updateParticipants starts it only for tables of more than two)
        ((CustomApplication) activity.getApplication()).startCloseRoomForTimeoutTimer("test");
        runFor(59);
        assertNotNull(read(game));
        runFor(2);
        assertNull(read(game));
        assertEquals("none", read("aptMMatchMaker"));
        assertFalse(activity.isWaitingRoomOpen());
        assertFalse(AppSession.getInstance().isMultiplayerStarted());
    }

    @Test
    public void friendTableDeclinedThenAListedTableJoinedThenAnInvitationAccepted() throws Exception {
        List<JSONObject> sent = OnlineTestSupport.recordNotifications(activity);
        write("aUtentiOnline/carla bianchi/displayName", "Carla");
        write("aUtentiOnline/carla bianchi/time", System.currentTimeMillis());
        activity.findViewById(R.id.btn_create_table).performClick();
        shadowOf(latestDialog()).clickOnItem(1);
        idle();
        AlertDialog users = latestDialog();
        assertEquals(1, users.getListView().getCount());
        users.getListView().performItemClick(null, 0, 0);
        users.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // the table, and the invitation to Carla's topic
        assertEquals(1, sent.size());
        assertEquals("/topics/assopigliatuttocarla bianchi", sent.get(0).getString("to"));
        JSONObject data = sent.get(0).getJSONObject("data");
        assertEquals(1, data.getInt("variantGame"));
        String game = "apt0Games/" + data.getString("idGame");
        assertEquals("Asso con Napola e Rebello", read(game + "/typeMatch"));
        assertEquals(ANNA, read(game + "/info"));
        assertEquals(2L, read(game + "/invitedPlayers"));
        assertTrue(activity.isWaitingRoomOpen());

        // Carla declines: at a table of two her device removes it
        write(game, null);
        assertFalse(activity.isWaitingRoomOpen());
        assertEquals(activity.getString(R.string.msg_no_players), shadowOf(latestDialog()).getMessage());
        assertFalse(AppSession.getInstance().isMultiplayerStarted());

        // the open tables: none at first; then Bea waits at a Sbarazzino table; choosing it joins her game
        activity.findViewById(R.id.btn_tables).performClick();
        idle();
        assertEquals(activity.getString(R.string.no_open_tables), activity.notice.getText().toString());
        write("aptSbarazzinoMMatchmaker", "1" + SEP + "g-bea" + SEP + "bea verdi");
        write("apt0Games/g-bea/time", 12345L);
        write("apt0Games/g-bea/info", BEA);
        write("apt0Games/g-bea/readyToPlay", 0);
        activity.findViewById(R.id.btn_tables).performClick();
        idle();
        AlertDialog tables = latestDialog();
        assertEquals(1, tables.getListView().getCount());
        assertEquals(ggm.getVariantModeString(2) + " - bea verdi", tables.getListView().getItemAtPosition(0).toString());
        tables.getListView().performItemClick(null, 0, 0);
        runFor(3);
        assertEquals("none", read("aptSbarazzinoMMatchmaker"));
        assertEquals(BEA + SEP + ANNA, read("apt0Games/g-bea/info"));
        assertTrue(AppSession.getInstance().isMultiplayerStarted());
        assertEquals("Bea", activity.opponentLabel);
        // Carla, who declined the earlier table, is told nothing more
        assertEquals(1, sent.size());

        // that match left, Carla's invitation to her table comes and is accepted
        activity.findViewById(R.id.btn_leave).performClick();
        runFor(3);
        write("apt0Games/g-carla/time", 54321L);
        write("apt0Games/g-carla/info", CARLA);
        write("apt0Games/g-carla/readyToPlay", 0);
        write("apt0Games/g-carla/invitedPlayers", 2);
        // an earlier invitation withdrawn by its host: its notice goes when Carla's is accepted
        activity.handleInvite(new Intent().putExtra("idGame", "g-dora").putExtra("declineInvitePlayerToPlay", "dora"));
        activity.handleInvite(new Intent().putExtra("idGame", "g-carla").putExtra("variantGame", "3")
                .putExtra("displayNamePlayer", "carla bianchi"));
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(1);
        assertEquals(CARLA + SEP + ANNA, read("apt0Games/g-carla/info"));
        assertEquals(3, ggm.getGameVariant());
        assertTrue(AppSession.getInstance().isMultiplayerStarted());
        assertEquals("Carla", activity.opponentLabel);
        assertEquals("", activity.notice.getText().toString());

        // after the invitation answered, the next sign-in puts Anna online again
        activity.findViewById(R.id.btn_leave).performClick();
        runFor(3);
        activity.findViewById(R.id.btn_sign_out).performClick();
        idle();
        OnlineTestSupport.signIn(activity, "p-anna", "anna rossi");
        assertNotNull(read("aUtentiOnline/anna rossi/time"));
    }

    @Test
    public void aTableLeftBeforeTheStartTellsTheInvitedAndIsRemoved() throws Exception {
        List<JSONObject> sent = OnlineTestSupport.recordNotifications(activity);
        write("aUtentiOnline/carla bianchi/displayName", "Carla");
        write("aUtentiOnline/carla bianchi/time", System.currentTimeMillis());
        activity.findViewById(R.id.btn_create_table).performClick();
        shadowOf(latestDialog()).clickOnItem(0);
        idle();
        AlertDialog users = latestDialog();
        users.getListView().performItemClick(null, 0, 0);
        users.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String game = "apt0Games/" + sent.get(0).getJSONObject("data").getString("idGame");
        // Anna leaves the waiting room before Carla answers: Carla's invitation is withdrawn
        activity.leaveOnline();
        runFor(3);
        assertEquals(2, sent.size());
        assertEquals("/topics/assopigliatuttocarla bianchi", sent.get(1).getString("to"));
        JSONObject data = sent.get(1).getJSONObject("data");
        assertEquals(game, "apt0Games/" + data.getString("idGame"));
        assertEquals("anna rossi", data.getString("declineInvitePlayerToPlay"));
        assertNull(read(game));
        assertFalse(AppSession.getInstance().isMultiplayerStarted());
    }

    @Test
    public void participantTokensGiveSeatsAndRolesAndTheLeaverIsTakenOut() {
        activity.prepareOnline("");
        // one token: a seat, not the local one, and no start
        ggm.updateParticipants(BEA);
        GoogleGameManager.Participant bea = ggm.participants[0];
        assertEquals("Bea", bea.getDisplayName());
        assertEquals("bea verdi", bea.getPlayerId());
        assertTrue(bea.isOnline());
        assertNull(ggm.findParticipant((byte) 1));
        assertFalse(ggm.gameStartBoolean);
        // before the start a leaver's token is cut out of the info
        assertEquals(ANNA + SEP + CARLA, ggm.deleteParticipant(ANNA + SEP + BEA + SEP + CARLA, "bea verdi", false));
        // by its id alone: "bea" leaving keeps "bea verdi"
        assertEquals(ANNA + SEP + BEA, ggm.deleteParticipant(ANNA + SEP + "Bea_bea_1" + SEP + BEA, "bea", false));

        // two tokens start the game: the local seat (found by its id) plays 1, the other 0
        ggm.updateParticipants(BEA + SEP + ANNA);
        assertTrue(ggm.gameStartBoolean);
        assertEquals(1, ggm.participants[1].getType());
        assertSame(ggm.participants[1], ggm.localParticipant);
        assertEquals(0, ggm.participants[0].getType());
        assertEquals("Bea\nAnna (" + activity.getString(R.string.you) + ")\n", activity.participantsText);
        // after the start the leaver goes offline; with one player left the info empties
        assertEquals("", ggm.deleteParticipant(BEA + SEP + ANNA, "bea verdi", false));
        assertFalse(ggm.participants[0].isOnline());

        // the next game's seats get their roles again
        activity.prepareOnline("");
        ggm.updateParticipants(ANNA + SEP + CARLA);
        assertEquals(1, ggm.participants[0].getType());
        assertEquals(0, ggm.participants[1].getType());
        assertEquals("carla bianchi", ggm.findParticipant((byte) 0).getPlayerId());

        // seats with gaps: the walk from the local seat 3 wraps past the empty seat 0
        activity.prepareOnline("");
        ggm.participants[1] = ggm.new Participant(1, 2, true, "Bea", "bea verdi");
        ggm.participants[3] = ggm.new Participant(3, 2, true, "Anna", "anna rossi");
        ggm.assignRoles();
        assertEquals(1, ggm.participants[3].getType());
        assertEquals(0, ggm.participants[1].getType());
    }
}
