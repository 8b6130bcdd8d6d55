/*
 * Robolectric tests that drive MainActivity's buttons and the sign-in result, then check what
 * reaches the leaderboards, the saved games, the realtime database and the app's preferences.
 * setUp resets the app's singletons and the static data of the service classes, then builds a new
 * activity, so each test starts signed out with nothing stored. The helpers click, answer the
 * sign-in request with a made-up account Intent and idle the main looper so queued work has run
 * before anything is asserted; read does the same for a one-shot database read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import it.dt.assopigliatutto.ui.CustomApplication;
import it.dt.assopigliatutto.ui.MainActivity;
import it.dt.assopigliatutto.ui.R;

/**
 * Jobs 5, 6, 7 and 13 of issue 7: sign in and out, the leaderboards, the cloud saves and the
 * version checks, from MainActivity's buttons and the sign-in screen's result.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Rebuilt in setUp, and rebuilt again inside a test to stand for a restart of the app.
     */
    MainActivity activity;

    /**
     * Runs the tasks queued on the main looper, so work posted by clicks and listeners has
     * finished before the test checks its effects.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each named field must be a static Map declared on type: getDeclaredField throws for a
     * missing name and the cast fails for another type, and either one fails setUp. get(null)
     * works only because the field is static.
     */
    static void clearStatic(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
    }

    @Before
    public void setUp() throws Exception {
        // a new process: the app's singletons, and the services' data, start empty
        CustomApplication.mainActivity = null;
        // A null instance makes the next getInstance build a new object, so values such as
        // loggedIn or livelloScore from an earlier test cannot leak into this one.
        GoogleGameManager.instance = null;
        StatisticsManager.instance = null;
        GameSessionStore.instance = null;
        LeaderboardManager.instance = null;
        clearStatic(LeaderboardsClient.class, "leaderboards");
        clearStatic(SnapshotsClient.class, "savedBytes", "savedDescriptions");
        FirebaseAuth.getInstance().signOut();
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), (GoogleSignInOptions) null).signOut();
        FirebaseDatabase.getInstance().getReference("").removeValue();
        // Idled before the activity is built, so its start sees no signed-in account and an empty
        // database.
        idle();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The extras the sign-in screen would return; photo may be null, as most tests pass. The score
     * helper turns the same Intent into an account for another player.
     */
    static Intent account(String id, String name, String photo) {
        return new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, id).putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, name)
                .putExtra(GoogleSignIn.EXTRA_PHOTO_URL, photo);
    }

    /** The sign-in button, then the sign-in screen's result. */
    void signIn(String id, String name, String photo) {
        signIn(R.id.btn_sign_in, id, name, photo);
    }

    /** A button that asks for the sign-in, then the sign-in screen's result. */
    void signIn(int button, String id, String name, String photo) {
        activity.findViewById(button).performClick();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // Fails the test if the click did not start the sign-in screen with request code 9001;
        // with no started activity, screen is null and this line throws.
        assertEquals(9001, screen.requestCode);
        // Delivers RESULT_OK with the account to the activity's result handling, and the idle lets
        // the work it posts run.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, account(id, name, photo));
        idle();
    }

    void signOut() {
        activity.findViewById(R.id.btn_sign_out).performClick();
        idle();
    }

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /**
     * A one-element array because the anonymous listener can only write to effectively final
     * locals. The value stays null when the path holds nothing or the read is cancelled.
     */
    static Object read(String path) {
        Object[] value = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    @Test
    public void signInShowsTheNameAndAvatarAndPutsThePlayerOnlineUntilSignOut() {
        signIn("mario-5", "mario rossi", "https://example.org/mario.png");
        assertEquals(View.VISIBLE, activity.signOutButton.getVisibility());
        assertEquals(View.GONE, activity.signInButton.getVisibility());
        // Expects only the first word of the display name, with a capital initial.
        assertEquals("Mario", activity.playerName.getText().toString());
        assertEquals(Uri.parse("https://example.org/mario.png"), GoogleGameManager.getInstance().getUriPhotoUser());
        // online under the player's name, for the others to invite
        assertNotNull(read("aUtentiOnline/mario rossi/time"));

        signOut();
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        assertEquals(View.VISIBLE, activity.signInButton.getVisibility());
        assertEquals(activity.getString(R.string.guest), activity.playerName.getText().toString());
        // Asserting null on the parent node proves the whole online list is empty, not just this
        // player's entry.
        assertNull(read("aUtentiOnline"));

        // Profile, signed out: the sign-in, then the profile names the player, and only this time
        signIn(R.id.btn_profile, "mario-5", "mario rossi", null);
        AlertDialog profile = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(profile).getMessage().toString().startsWith("Mario\n"));
        signOut();
        signIn("mario-5", "mario rossi", null);
        // The latest dialog is still the same object, so the sign-in through the plain button
        // opened no second profile dialog.
        assertSame(profile, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Signs in a separate account built from the same Intent helper, so the score is owned by that
     * player and not by the one signed in on the activity.
     */
    static void score(String player, String leaderboard, long score) {
        GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(account(player, player, null)).getResult();
        Games.getLeaderboardsClient(RuntimeEnvironment.getApplication(), account).submitScore(leaderboard, score);
    }

    long score(String leaderboard) {
        return Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .loadCurrentPlayerLeaderboardScore(leaderboard, 2, 0).getResult().get().getRawScore();
    }

    @Test
    public void aMatchEndSubmitsTheScoresWithTheBonusRulesAndTheLeaderboardsAreShown() {
        String points = activity.getString(R.string.leaderboard_id);
        String wins = activity.getString(R.string.leader_leaderboard_id);
        // on other devices: the leaders; and this player's 20 wins from before
        score("rival", points, 1000);
        score("rival", wins, 100);
        score("luigi-6", wins, 20);
        signIn("luigi-6", "luigi", null);

        // a match against the computer to 1 point, and a hand in which the user took every card
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("op_punteggio_fine_partita", "1").commit();
        // Starts a match against the computer with the end-of-match target of 1 point set just
        // above.
        activity.findViewById(R.id.btn_single).performClick();
        AppSession.GameState state = AppSession.getInstance().getStateGame();
        for (AppSession.Card card : state.getBoardCards()) {
            card.setLocation((byte) 1);
        }
        // Scoring the hand with the user holding every board card gives the user points and the
        // computer none, so with a 1-point target the match ends as a win and both leaderboard
        // submissions run.
        activity.endHand();
        idle();
        int user = state.getInteger("score_score_user");
        // The win is checked here because the wins board assertion below only holds for a won
        // match.
        assertTrue(state.isEndGame() && user > 0 && state.getInteger("score_score_android") == 0);

        // new on the points board: half the leader's score to start with, and the match's points
        assertEquals(1000 / 2 + user, score(points));
        // a win: a quarter of the gap to the leader, (100 - 20) / 4, as it beats the plain 1
        assertEquals(20 + 20, score(wins));
        // both submitted: nothing left pending, each board's bookkeeping under its own keys
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(0, p.getInt("last_increment_score_leaderboard", -1));
        assertEquals(0, p.getInt("leader_last_increment_score_leaderboard", -1));
        // What is stored is the int resource id, the same value LeaderboardScoreCalc returns, not
        // the leaderboard string.
        assertEquals(R.string.leaderboard_id, p.getInt("last_id_leaderboard", 0));
        assertEquals(R.string.leader_leaderboard_id, p.getInt("leader_last_id_leaderboard", 0));

        activity.findViewById(R.id.btn_leaderboards).performClick();
        idle();
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        // 9004 with the VIEW_LEADERBOARDS action is the all-leaderboards screen of Play Games,
        // opened for a result.
        assertEquals(9004, shown.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shown.intent.getAction());
    }

    @Test
    public void statisticsOpponentsAndLevelAreSavedToTheCloudAndLoadedAtTheNextSignIn() {
        signIn("gina-7", "gina", null);
        // Passing true records a won match; the count of 1 asserted after the next sign-in comes
        // from this call.
        StatisticsManager.getInstance().updateStatistics(activity, true);
        GameSessionStore.getInstance().addParticipant("p2", "s2", "Piero");
        // (the app has no caller of saveGameLevel)
        GoogleGameManager.getInstance().saveGameLevel("7".getBytes(), "Livello");
        // Lets the saved-game writes finish before the values are read back and the player signs
        // out.
        idle();
        String statistics = StatisticsManager.getInstance().getStatisticsToString(activity);
        SharedPreferences opponents = activity.getSharedPreferences("sfidanti", 0);
        // Opponents are kept as id, second value and name joined by semicolons.
        assertEquals("p2;s2;Piero", opponents.getString("sfidanti", ""));
        signOut();

        // the next sign-in on a device with nothing saved
        activity.getSharedPreferences("statistics", 0).edit().clear().commit();
        // With both local stores emptied, the values asserted after the next sign-in can only come
        // from the cloud load.
        opponents.edit().clear().commit();
        signIn("gina-7", "gina", null);
        assertEquals(statistics, StatisticsManager.getInstance().getStatisticsToString(activity));
        assertEquals(1, activity.getSharedPreferences("statistics", 0).getInt("stat_general_match_winner", 0));
        assertEquals("p2;s2;Piero", opponents.getString("sfidanti", ""));
        // 7 is the level written above, loaded into LeaderboardManager at sign-in and read through
        // LevelManager.
        assertEquals(7, LevelManager.getInstance().getLivello());
        // The level is the last field of the info token sent to the other players.
        assertTrue(GoogleGameManager.getInstance().getInfoParticipant().endsWith("_56_7"));
    }

    @Test
    public void aNewerAppVersionAndNewPrivacyTermsAreNoticedAtSignIn() {
        // 2 is above the version code 1 that the first start records, so the app treats it as a
        // newer version.
        db("versionApp").setValue(2);
        db("versionPrivacyTerms").setValue("2");
        signIn("anna-13", "anna", null);
        assertEquals(activity.getString(R.string.new_version), activity.notice.getText().toString());
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.privacy_terms_new), shadowOf(terms).getMessage().toString());
        // Accepting the terms stores the database's version, so the same terms are not asked
        // again.
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(activity).getString("privacy_terms_version", ""));

        // a restart signed in: the silent sign-in at start checks both again
        db("versionApp").setValue(3);
        db("versionPrivacyTerms").setValue("3");
        // Dropping the manager and building a new activity stands for a restart, while the sign-in
        // account stays, so the start signs in silently.
        GoogleGameManager.instance = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(activity.getString(R.string.new_version), activity.notice.getText().toString());
        terms = ShadowAlertDialog.getLatestAlertDialog();
        // The stored terms version is 2 and the database now holds 3, so the terms dialog shows
        // again.
        assertTrue(terms.isShowing());
        assertEquals(activity.getString(R.string.privacy_terms_new), shadowOf(terms).getMessage().toString());
    }
}
