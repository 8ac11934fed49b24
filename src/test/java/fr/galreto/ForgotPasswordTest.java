/*
 * Checks the forgot password screen against the backend. A well-formed email, confirmed with the
 * dialog's positive button, gives the account a new password: the old one no longer signs in and
 * the screen finishes. An email without '@' shows an error on the field, keeps the password and
 * leaves the screen open.
 */
package fr.galreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import fr.galreto.activity.ForgotPasswordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForgotPasswordTest extends BackendBase {

    private ForgotPasswordActivity send(String email) throws Exception {
        ForgotPasswordActivity activity = Robolectric.setupActivity(ForgotPasswordActivity.class);
        ((EditText) activity.findViewById(R.id.forgot_password_email)).setText(email);
        activity.findViewById(R.id.send_new_password_button).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    @Test
    public void yesGivesTheAccountANewPasswordAndCloses() throws Exception {
        User user = signUp("ida");
        ForgotPasswordActivity activity = send(user.email);

        // doLogin gives null for a rejected password, so null here shows the password was changed.
        assertNull(userClient.doLogin(user.email, "secret"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void malformedEmailShowsAnErrorAndSendsNothing() throws Exception {
        User user = signUp("jack");
        // Removing the '@' makes the address fail the screen's email check.
        ForgotPasswordActivity activity = send(user.email.replace("@", ""));

        assertEquals(context.getString(R.string.error_invalid_email),
                ((EditText) activity.findViewById(R.id.forgot_password_email)).getError().toString());
        // Not null: "secret" still signs in, so the account's password was left unchanged.
        assertNotNull(userClient.doLogin(user.email, "secret"));
        assertFalse(activity.isFinishing());
    }
}
