/*
 * Drives the sign-in screen with Robolectric. signIn types both fields, clicks and waits for the
 * login task. The tests then check the preferences, ToolBox.connectedUserId, the Firebase token
 * the backend holds and the activity started next. Accounts come from signUp, and its own sign-in
 * is erased by clearing the preferences and the id, so what the checks see comes from the screen
 * alone.
 */
package fr.galreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import fr.galreto.activity.ForgotPasswordActivity;
import fr.galreto.activity.SettingsActivity;
import fr.galreto.stub.Backend;
import fr.galreto.utils.ToolBox;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends BackendBase {

    private ProudLoginActivity signIn(String email, String password) throws Exception {
        ProudLoginActivity activity = Robolectric.setupActivity(ProudLoginActivity.class);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        // The login runs in an AsyncTask, so this waits for it and its onPostExecute before
        // returning.
        waitForTasks();
        return activity;
    }

    @Test
    public void signInStoresSessionSendsFirebaseTokenAndOpensSettings() throws Exception {
        User user = signUp("ana");
        // clear removes signUp's email and token; only the Firebase token stays, as if it had
        // arrived before anyone signed in.
        prefs().edit().clear().putString(context.getString(R.string.firebase_token), "fcm-1").commit();
        // Reset, so the id check below shows the screen set it.
        ToolBox.connectedUserId = 0;

        ProudLoginActivity activity = signIn(user.email, "secret");

        assertEquals(user.email, pref(R.string.pref_email));
        // The stored token is checked with the user service, not compared with signUp's, so any
        // token the service accepts passes.
        assertEquals(true, userClient.doCheckToken(user.email, pref(R.string.pref_token)));
        assertEquals(user.id, ToolBox.connectedUserId);
        assertEquals("fcm-1", Backend.account(user.email).firebaseToken);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordOrMalformedEmailShowAnErrorAndStoreNothing() throws Exception {
        User user = signUp("bob");
        // Nothing left, so any token seen later would have been written by these attempts.
        prefs().edit().clear().commit();

        ProudLoginActivity wrong = signIn(user.email, "wrong");
        assertEquals(context.getString(R.string.error_incorrect_password),
                ((EditText) wrong.findViewById(R.id.password)).getError().toString());
        // No '@', so attemptLogin stops before any request.
        ProudLoginActivity malformed = signIn("bob.example.org", "secret");
        assertEquals(context.getString(R.string.error_invalid_email),
                ((EditText) malformed.findViewById(R.id.email)).getError().toString());

        // Neither attempt wrote a token: the wrong password gets no user back, and the malformed
        // email never starts a task.
        assertEquals("", pref(R.string.pref_token));
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertNull(shadowOf(malformed).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordButtonOpensItsScreen() {
        ProudLoginActivity activity = Robolectric.setupActivity(ProudLoginActivity.class);
        activity.findViewById(R.id.forgot_password_button).performClick();
        assertEquals(ForgotPasswordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
