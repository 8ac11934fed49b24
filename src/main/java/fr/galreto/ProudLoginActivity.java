/*
 * Signs a user in from an email and a password field. onCreate opens the private preferences file,
 * pre-fills the email from it and wires the two buttons. attemptLogin checks the fields on the
 * main thread, and UserLoginTask calls the user service off it. On success the task writes the
 * email and session token through sharedPref, sets ToolBox.connectedUserId and forwards any stored
 * Firebase token, and onPostExecute opens the settings screen. An IOException or an absent user
 * ends as an error on the password field instead. sharedPref must be opened in onCreate before any
 * task runs, because the task reads and writes through it.
 */
package fr.galreto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import fr.galreto.activity.ForgotPasswordActivity;
import fr.galreto.activity.SettingsActivity;
import fr.galreto.model.UserDTO;
import fr.galreto.task.ProudFirebaseRestClient;
import fr.galreto.task.ProudUserRestClient;
import fr.galreto.utils.ToolBox;

import java.io.IOException;

/**
 * Sign-in screen, the app's start. A good email and password store the email and the session
 * token, send the Firebase token to the server and open the settings.
 */
public class ProudLoginActivity extends AppCompatActivity {
    // UI references.
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    /**
     * Replaced on each valid click without cancelling the task before it, so two quick clicks
     * queue two logins.
     */
    private UserLoginTask userLoginTask = null;

    /**
     * Created in the constructor and used only from doInBackground, so the calls run off the main
     * thread.
     */
    private ProudUserRestClient proudUserRestClient;
    private ProudFirebaseRestClient proudFirebaseRestClient;
    /**
     * Null until onCreate assigns it; nothing may read it earlier.
     */
    SharedPreferences sharedPref = null;

    public ProudLoginActivity() {
        this.proudUserRestClient = new ProudUserRestClient();
        this.proudFirebaseRestClient = new ProudFirebaseRestClient();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Application context and MODE_PRIVATE, keyed by R.string.pref_file_key: the same file
        // that OpenChannelActivity later reads the email and token from.
        sharedPref = getApplicationContext().getSharedPreferences(
                getString(R.string.pref_file_key), Context.MODE_PRIVATE);

        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);
        // Logout keeps the email in the preferences, so the field is pre-filled with it.
        mEmailView.setText(sharedPref.getString(getString(R.string.pref_email), ""));
        mPasswordView = (EditText) findViewById(R.id.password);

        Button signInButton = (Button) findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        Button forgotPasswordButton = (Button) findViewById(R.id.forgot_password_button);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ProudLoginActivity.this, ForgotPasswordActivity.class));
            }
        });
    }

    /**
     * The same email check as the forgot password screen. A bad field shows an error and no
     * request is sent.
     */
    private void attemptLogin() {
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // Any non-empty value with an '@' somewhere passes: "bob.example.org" fails, a lone "@"
        // passes. The email is checked first, so with both fields bad only the email error shows.
        if (TextUtils.isEmpty(email) || !email.contains("@")) {
            mEmailView.setError(getString(R.string.error_invalid_email));
        } else if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
        } else {
            // execute queues doInBackground on AsyncTask's serial executor and returns at once;
            // the result reaches onPostExecute on the main thread.
            userLoginTask = new UserLoginTask(email, password);
            userLoginTask.execute((Void) null);
        }
    }

    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        private final String mEmail;
        private final String mPassword;

        UserLoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            UserDTO user;
            try {
                // Gives the user with its id and token, or null. An IOException, such as no
                // connection, ends the same way as bad credentials.
                user = proudUserRestClient.doLogin(mEmail, mPassword);
            } catch (IOException e) {
                return false;
            }
            // No user comes back for a wrong email or password.
            if (user == null) {
                return false;
            }
            // commit writes synchronously on this background thread, so the email and token are on
            // disk before onPostExecute opens the next screen.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getString(R.string.pref_email), mEmail);
            editor.putString(getString(R.string.pref_token), user.getToken());
            editor.commit();
            // Static and read later by OpenChannelActivity, both to pick the conversation and as
            // the sender of new messages.
            ToolBox.connectedUserId = user.getId();

            // Firebase may have issued its token before anyone signed in: it is sent now.
            String firebaseToken = sharedPref.getString(getString(R.string.firebase_token), "");
            // The empty default means no Firebase token was ever stored, and then nothing is sent.
            if (!firebaseToken.isEmpty()) {
                // Called on this background thread; nothing it returns is checked, so the sign-in
                // counts as a success either way.
                proudFirebaseRestClient.doUpdateToken(mEmail, user.getToken(), firebaseToken);
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // doInBackground returns only true or false, so unboxing success here cannot throw.
            if (success) {
                startActivity(new Intent(ProudLoginActivity.this, SettingsActivity.class));
            } else {
                // A network error and wrong credentials show this same message.
                mPasswordView.setError(getString(R.string.error_incorrect_password));
            }
        }
    }
}
