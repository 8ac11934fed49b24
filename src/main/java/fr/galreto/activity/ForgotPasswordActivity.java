/*
 * Sends a password reset request for an email address once the user confirms a warning dialog.
 * onCreate pre-fills the email field from shared preferences and wires the button to show a yes/no
 * dialog. On yes the address gets a minimal format check and, if it passes, sendNewPassword starts
 * SendNewPasswordTask. The task calls the user REST client off the UI thread, and its
 * onPostExecute either closes the screen or shows a failure toast.
 */
package fr.galreto.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import fr.galreto.R;
import fr.galreto.task.ProudUserRestClient;

public class ForgotPasswordActivity extends AppCompatActivity {
    // UI references.
    private AutoCompleteTextView mEmailView;
    /**
     * Points to the latest task; an AsyncTask runs only once, so each confirmed request builds a
     * new one.
     */
    private SendNewPasswordTask sendNewPasswordTask = null;

    private ProudUserRestClient proudUserRestClient;
    SharedPreferences sharedPref = null;

    public ForgotPasswordActivity() {
        this.proudUserRestClient = new ProudUserRestClient();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        sharedPref = getApplicationContext().getSharedPreferences(
                getString(R.string.pref_file_key), Context.MODE_PRIVATE);

        mEmailView = (AutoCompleteTextView) findViewById(R.id.forgot_password_email);
        // Pre-fills the address stored under pref_email, or leaves the field empty when none is
        // stored.
        mEmailView.setText(sharedPref.getString(getString(R.string.pref_email), ""));

        Button sendNewPasswordButton = (Button) findViewById(R.id.send_new_password_button);
        sendNewPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });


        // The dialog comes before any validation, so a bad address is flagged only after the user
        // taps yes.
        sendNewPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One listener serves both dialog buttons and tells them apart by which; choosing
                // no does nothing beyond the dialog closing.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                String email = mEmailView.getText().toString();

                                // Only emptiness and the presence of "@" are checked: "a@" passes,
                                // while "abc" fails and puts error_invalid_email on the field
                                // without sending anything.
                                if (!TextUtils.isEmpty(email) && email.contains("@")) {
                                    sendNewPassword(email);
                                } else {
                                    mEmailView.setError(getString(R.string.error_invalid_email));
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setMessage(getString(R.string.warning_reset_password)).setPositiveButton(getString(R.string.action_yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.action_no), dialogClickListener).show();
            }
        });
    }

    /**
     * The task's result decides in onPostExecute whether the screen closes.
     */
    private void sendNewPassword(String email) {
        sendNewPasswordTask = new SendNewPasswordTask(email);
        sendNewPasswordTask.execute((Void) null);
    }

    public class SendNewPasswordTask extends AsyncTask<Void, Void, Boolean> {
        private final String mEmail;

        SendNewPasswordTask(String email) {
            mEmail = email;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a worker thread; the client's Boolean is passed to onPostExecute on the UI
            // thread.
            return proudUserRestClient.sendNewPassword(mEmail);
        }

        /**
         * The screen closes once the server has taken the request; otherwise it stays open and
         * says so.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                finish();
            } else {
                Toast.makeText(ForgotPasswordActivity.this, R.string.error_request_failed, Toast.LENGTH_LONG).show();
            }
        }

    }
}
