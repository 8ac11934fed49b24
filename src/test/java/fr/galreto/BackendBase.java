/*
 * Base for the Robolectric tests. Before each test it calls Backend.start(). Its helpers create
 * and sign in accounts through the app's own REST clients, save a profile, make two users friends
 * and list candidate ids. signUp writes the email and token into the preferences and sets
 * ToolBox.connectedUserId, so screens started afterwards act as that user. idle, waitForTasks and
 * clickDialog drain the main looper and the AsyncTask queue, so a test can assert right after a
 * click.
 */
package fr.galreto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import fr.galreto.model.Candidate;
import fr.galreto.model.FeatureEnum;
import fr.galreto.model.SexEnum;
import fr.galreto.model.UserDTO;
import fr.galreto.model.UserProfile;
import fr.galreto.stub.Backend;
import fr.galreto.task.ProudProfileRestClient;
import fr.galreto.task.ProudSwapRestClient;
import fr.galreto.task.ProudUserRestClient;
import fr.galreto.utils.ToolBox;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the backend stand-in and signs users up, as the app's sign-in screen leaves them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendBase {
    private static int users = 0;

    protected final Context context = RuntimeEnvironment.getApplication();
    protected final ProudUserRestClient userClient = new ProudUserRestClient();
    protected final ProudProfileRestClient profileClient = new ProudProfileRestClient();
    protected final ProudSwapRestClient swapClient = new ProudSwapRestClient();

    @Before
    public void startBackend() throws Exception {
        Backend.start();
    }

    /** Creates an account and signs it in: its email and token in the preferences. */
    protected User signUp(String name) throws Exception {
        String email = name + (++users) + "@example.org";
        userClient.doCreateUser(name, email, "secret");
        // doLogin gives the UserDTO whose token and id User copies; a null result would throw
        // inside User's constructor.
        User user = new User(email, userClient.doLogin(email, "secret"));
        prefs().edit().putString(context.getString(R.string.pref_email), email)
                .putString(context.getString(R.string.pref_token), user.token).commit();
        // Screens that read the static id, such as the conversation screen, then act as this user.
        ToolBox.connectedUserId = user.id;
        return user;
    }

    /** A woman with a wheelchair, aged 30, whom a new user's default settings search for. */
    protected User signUpCandidate(String name) throws Exception {
        User user = signUp(name);
        UserProfile profile = new UserProfile();
        profile.setName(name);
        profile.setPresentation("Hello, I am " + name);
        profile.setAge(30);
        profile.setSex(SexEnum.FEMALE);
        profile.setFeatures(EnumSet.of(FeatureEnum.WHEELCHAIR));
        // Saved with this account's own email and token rather than the preferences, so it works
        // whoever is signed in.
        profileClient.saveProfile(user.email, user.token, profile);
        return user;
    }

    protected void befriend(User user, User friend) {
        // Each side accepts the other, the user first and then the friend.
        swapClient.acceptCandidate(user.email, user.token, friend.id);
        swapClient.acceptCandidate(friend.email, friend.token, user.id);
    }

    protected List<Long> candidates(User user) {
        List<Long> ids = new ArrayList<>();
        // Only ids are kept, in the order the service returns the candidates.
        for (Candidate candidate : swapClient.getCandidates(user.email, user.token)) {
            ids.add(candidate.getId());
        }
        return ids;
    }

    protected SharedPreferences prefs() {
        return context.getSharedPreferences(context.getString(R.string.pref_file_key), Context.MODE_PRIVATE);
    }

    /**
     * An empty string when the key is absent, which is what tests compare against after clearing
     * the preferences.
     */
    protected String pref(int key) {
        return prefs().getString(context.getString(key), "");
    }

    /** Runs what tasks and clicks posted to the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the AsyncTasks started before: they run one after another. */
    protected static void waitForTasks() throws Exception {
        // An empty task on the same serial default executor: get() returns only after every task
        // queued before it has run.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get();
        // onPostExecute of those tasks is posted to the main looper, so it runs only here.
        idle();
    }

    /** Clicks a button of the dialog shown last, then waits for the tasks that the click starts. */
    protected static void clickDialog(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // idle first, so the click's work posted to the main thread runs and can start tasks, then
        // waitForTasks waits for them.
        idle();
        waitForTasks();
    }

    /**
     * An account as a test uses it: its email, and the token and id from its login.
     */
    protected static class User {
        public final String email;
        public final String token;
        public final long id;

        User(String email, UserDTO user) {
            this.email = email;
            this.token = user.getToken();
            this.id = user.getId();
        }
    }
}
