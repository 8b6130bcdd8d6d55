package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import it.dt.assopigliatutto.ui.MainActivity;
import it.dt.assopigliatutto.ui.R;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * For the online tests: a process started afresh, the user signed in through the sign-in screen,
 * the in-memory database written as another player's device does (AccountTest.read reads it).
 */
public class OnlineTestSupport {

    public static final String SEP = "_assopigliatutto_";

    /**
     * Forgets what an earlier test left in this JVM (the database, the signed-in account, the
     * Firebase user, the online manager, the engine) and opens the main screen.
     */
    public static MainActivity start() throws Exception {
        Field database = FirebaseDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        database.set(null, null);
        GoogleSignIn.getClient(org.robolectric.RuntimeEnvironment.getApplication(), null).signOut();
        FirebaseAuth.getInstance().signOut();
        GoogleGameManager.instance = null;
        RequestQueueSingleton.instance = null;
        EngineJobsTest.restart();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The sign-in button, then the sign-in screen's answer for this account. */
    public static void signIn(MainActivity activity, String playerId, String displayName) {
        activity.findViewById(R.id.btn_sign_in).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, AccountTest.account(playerId, displayName, null));
        AccountTest.idle();
    }

    /** What another device writes; its listeners' callbacks run before this returns. */
    public static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        AccountTest.idle();
    }

    /** Lets the app's count-down timers run for this long. */
    public static void runFor(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Firebase Cloud Messaging stands in: the notifications the app sends are kept here. */
    public static List<JSONObject> recordNotifications(MainActivity activity) {
        final List<JSONObject> sent = new ArrayList<>();
        RequestQueueSingleton.getInstance(activity).requestQueue = new RequestQueue(new NoCache(), null) {
            @Override
            public <T> Request<T> add(Request<T> request) {
                try {
                    sent.add(new JSONObject(new String(request.getBody(), StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return request;
            }
        };
        return sent;
    }
}
