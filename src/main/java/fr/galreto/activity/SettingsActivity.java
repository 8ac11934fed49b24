/*
 * Lets the signed-in user view and change search settings, reset the search, and log out or delete
 * the account. onCreate reads the stored email and token from private preferences, binds the
 * controls and starts SetValuesTask, which fetches the saved settings and fills the controls.
 * Control listeners copy the distance and age range into the progressDistance, ageMin and ageMax
 * fields, which UpdateSettingsTask reads when the save button sends the form back. Each server
 * call runs in its own AsyncTask, and its result is handled on the UI thread by showing a toast on
 * failure or by closing the screen; logout and deletion also open the login screen.
 */
package fr.galreto.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import fr.galreto.ProudLoginActivity;
import fr.galreto.R;
import fr.galreto.model.FeatureEnum;
import fr.galreto.model.SexEnum;
import fr.galreto.model.UserSettings;
import fr.galreto.task.ProudProfileRestClient;
import fr.galreto.task.ProudUserRestClient;
import fr.galreto.utils.ToolBox;

import java.util.HashSet;

/**
 * Screen for editing search settings, logging out and deleting the account.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Each task field holds the latest task of its kind. saveSettings and the other starters build
     * a fresh instance on every call because an AsyncTask can be executed only once.
     */
    private UserDeleteTask userDeleteTask = null;
    private UserLogoutTask userLogoutTask = null;
    private UpdateSettingsTask updateSettingsTask = null;
    private ResetSearchTask resetSearchTask = null;
    private SetValuesTask setValuesTask = null;
    /**
     * Both clients are created with the activity and shared by every task below.
     */
    private ProudUserRestClient proudUserRestClient= new ProudUserRestClient();
    private ProudProfileRestClient proudProfileRestClient = new ProudProfileRestClient();

    /**
     * Assigned in onCreate. The delete and logout tasks write to it to end the session.
     */
    private SharedPreferences sharedPref = null;

    /**
     * Both default to the empty string when nothing is stored, and every task receives them
     * unchanged.
     */
    private String email ="";
    private String token ="";
    private SeekBar distanceControl = null;
    RangeSeekBar<Integer> ageSeekBar = null;
    private TextView distanceView;
    private TextView ageMaxView;
    private TextView ageMinView;
    private Switch notification_switch = null;
    private Switch vibrate_switch = null;


    RadioButton femaleRadioButton;
    RadioButton maleRadioButton;
    CheckBox wheelchairCheckBox;
    CheckBox downSyndromCheckBox;
    CheckBox neurodivergentCheckBox;
    CheckBox otherCheckBox;



    /**
     * Last value reported by the distance bar, which saveSettings sends. It stays 0 until the bar
     * reports a change, whether the change comes from the user or from the loaded settings.
     */
    int progressDistance = 0;
    /**
     * ageMin and ageMax are updated by the range bar listener and by the settings load.
     */
    int ageMin = 15;
    int ageMax = 75;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The preferences file is named by a string resource and opened in private mode, so the
        // email, token and their later clearing all go through this one file.
        sharedPref = getApplicationContext().getSharedPreferences(
                getString(R.string.pref_file_key), Context.MODE_PRIVATE);

        email= sharedPref.getString(getString(R.string.pref_email), "");
        token= sharedPref.getString(getString(R.string.pref_token), "");

        Button edit_profile_button = (Button) findViewById(R.id.edit_profile_button);
        edit_profile_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToProfile();
            }
        });

        // Resetting asks for confirmation first: only the Yes button calls resetSearch, and No
        // does nothing.
        Button reset_search_button = (Button) findViewById(R.id.reset_search_button);
        reset_search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                resetSearch();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setMessage(getString(R.string.warning_reset_search)).setPositiveButton(getString(R.string.action_yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.action_no), dialogClickListener).show();
            }
        });

        notification_switch = (Switch) findViewById(R.id.notification_switch);

        vibrate_switch = (Switch) findViewById(R.id.vibrate_switch);
        // The vibrate switch is hidden but is still set from the loaded settings and read on save,
        // so the value sent back is the loaded one, or the layout default if loading failed.
        vibrate_switch.setVisibility(View.INVISIBLE);


        distanceView = (TextView) findViewById(R.id.distanceValueText);

        distanceControl = (SeekBar) findViewById(R.id.distance_bar);

        // Every change updates both progressDistance and the label with the raw progress; for
        // example, progress 30 stores 30 and shows "30".
        distanceControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressDistance = progress;
                distanceView.setText(String.valueOf(progress));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ageMinView = (TextView) findViewById(R.id.ageMinValueText);
        ageMaxView = (TextView) findViewById(R.id.ageMaxValueText);

        ageSeekBar = (RangeSeekBar<Integer>) findViewById(R.id.ageRangeSeekbar);
        // These bounds match the initial ageMin and ageMax.
        ageSeekBar.setRangeValues(15,75);

        // Keeps the labels and the age fields in step with the thumbs; for example, dragging to 20
        // and 40 stores ageMin 20 and ageMax 40 and shows "20" and "40".
        ageSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                ageMinView.setText(String.valueOf(minValue));
                ageMaxView.setText(String.valueOf(maxValue));
                ageMin = minValue;
                ageMax = maxValue;
            }
        });

        wheelchairCheckBox = (CheckBox)findViewById(R.id.settingsWheelchairCheckBox);
        downSyndromCheckBox = (CheckBox)findViewById(R.id.settingsTrisoCheckBox);
        neurodivergentCheckBox = (CheckBox)findViewById(R.id.settingsNeurodivergentCheckBox);
        otherCheckBox = (CheckBox)findViewById(R.id.settingsOtherCheckBox);

        Button save_settings_button = (Button) findViewById(R.id.save_settings_button);
        save_settings_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs at least one feature box checked. With all four unchecked, a
                // warning dialog appears and nothing is sent; its OK button has no listener and
                // only closes the dialog.
                if(!wheelchairCheckBox.isChecked() &&
                        !downSyndromCheckBox.isChecked() &&
                        !neurodivergentCheckBox.isChecked() &&
                        !otherCheckBox.isChecked()){
                    final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle("Warning");
                    builder.setMessage(getString(R.string.alert_choose_feature));
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }else {
                    saveSettings();
                }
            }
        });

        femaleRadioButton= (RadioButton) findViewById(R.id.femaleSettingRadioButton);
        maleRadioButton= (RadioButton) findViewById(R.id.maleSettingRadioButton);

        // The intent is built once and reused on every click.
        final Intent donateIntent = new Intent(this, IBANActivity.class);
        Button settings_donate_button = (Button) findViewById(R.id.settings_donate_button);
        settings_donate_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(donateIntent);
            }
        });

        // Started last so that every control it fills has already been looked up. Until it
        // finishes, the controls show the layout's values and the fields keep their defaults of 0,
        // 15 and 75.
        setSettings();


    }

    private void saveSettings(){
        // The distance is captured here from progressDistance. The age range, switches, boxes and
        // sex are read later, while the task runs.
        updateSettingsTask = new UpdateSettingsTask(email, token, progressDistance);
        // onPostExecute closes the screen once the server has saved the settings.
        updateSettingsTask.execute((Void) null);
    }

    private void resetSearch(){
        resetSearchTask = new ResetSearchTask(email, token);
        resetSearchTask.execute((Void) null);
    }

    private void setSettings(){
        setValuesTask = new SetValuesTask(email, token);
        setValuesTask.execute((Void) null);
    }

    private void goToProfile(){
        Intent intent = new Intent(this, EditProfileActivity.class);
        startActivity(intent);
    }

    /**
     * Unlike deletion, logout asks for no confirmation.
     */
    private void logout(){
        userLogoutTask = new UserLogoutTask(email, token);
        userLogoutTask.execute((Void) null);
    }

    private void warnDeleteUser() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        deleteUser();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        // The theme wrapper gives the dialog an AppCompat theme whatever theme the activity itself
        // uses.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat));
        builder.setMessage(getString(R.string.warning_delete_account)).setPositiveButton(getString(R.string.action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.action_no), dialogClickListener).show();
    }

    private void deleteUser(){
        userDeleteTask = new UserDeleteTask(email, token);
        userDeleteTask.execute((Void) null);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item id returns true, unmatched ones included, so the event counts as handled and
        // the superclass method is never called.
        switch (item.getItemId()) {

            case R.id.action_settings_delete_account:
                warnDeleteUser();
                break;

            case R.id.action_settings_logout:
                logout();
                break;
        }
        return true;
    }

    /**
     * Represents an asynchronous task used to reset the user's search.
     */
    public class ResetSearchTask extends AsyncTask<Void, Void, Boolean> {

        private final String mEmail;
        private final String mToken;

        ResetSearchTask(String email, String token) {
            mEmail = email;
            mToken = token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The client's boolean is returned as is. On success, nothing on screen changes.
            return proudProfileRestClient.resetSearch(mEmail, mToken );
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (!success) {
                Toast.makeText(SettingsActivity.this, R.string.error_request_failed, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Loads the saved settings into the form. The radio buttons and check boxes are set through
     * runOnUiThread during the background work, and the bars, labels and switches are set in
     * onPostExecute.
     */
    public class SetValuesTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Computed in the background from the short values, where only 1 means on; for example, a
         * notification value of 1 gives true, and 0 or 2 give false.
         */
        private boolean isNotif = false;
        private boolean isVibrate = false;
        private UserSettings settings;
        private final String mEmail;
        private final String mToken;

        SetValuesTask(String email, String token) {
            mEmail = email;
            mToken = token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            settings = proudProfileRestClient.getUserSettings(mEmail, mToken);
            // A failed request gives no settings, and the controls keep the layout's values.
            if (settings == null) {
                return false;
            }

            isNotif = settings.getNotification() == 1;
            isVibrate = settings.getVibrate() == 1;

            runOnUiThread(new Runnable() {
                public void run() {
                    // Only FEMALE and MALE check a button. Any other wanted sex leaves both radio
                    // buttons as the layout set them.
                    switch (settings.getWantedSex()){
                        case FEMALE:
                            femaleRadioButton.setChecked(true);
                            break;
                        case MALE:
                            maleRadioButton.setChecked(true);
                            break;
                        default:
                            break;

                    }
                    // Each box is checked exactly when the feature set contains its value; for
                    // example, the set {WHEELCHAIR, OTHER} checks the first and the fourth box and
                    // clears the other two.
                    wheelchairCheckBox.setChecked(settings.getFeatures().contains(FeatureEnum.WHEELCHAIR));
                    downSyndromCheckBox.setChecked(settings.getFeatures().contains(FeatureEnum.DOWN_SYNDROM));
                    neurodivergentCheckBox.setChecked(settings.getFeatures().contains(FeatureEnum.NEURODIVERGENT));
                    otherCheckBox.setChecked(settings.getFeatures().contains(FeatureEnum.OTHER));
                }
            });


            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (!success) {
                return;
            }
            // The other controls are set here, on the UI thread too.
            // SeekBar.setProgress fires onProgressChanged when the value changes. The listener in
            // onCreate then also updates progressDistance, which saveSettings sends back.
            distanceControl.setProgress(settings.getDistance());
            distanceView.setText(String.valueOf(settings.getDistance()));
            ageSeekBar.setSelectedMinValue(settings.getAgeMin());
            ageSeekBar.setSelectedMaxValue(settings.getAgeMax());
            // These setters don't call the bar's listener, so the loaded range is kept here too.
            ageMin = settings.getAgeMin();
            ageMax = settings.getAgeMax();
            ageMinView.setText(String.valueOf(settings.getAgeMin()));
            ageMaxView.setText(String.valueOf(settings.getAgeMax()));

            notification_switch.setChecked(isNotif);
            vibrate_switch.setChecked(isVibrate);

            // These static flags in ToolBox take the loaded values, so other code that reads them
            // sees the server's settings once this load succeeds. UpdateSettingsTask does not
            // change them.
            ToolBox.isNotification = isNotif;
            ToolBox.isVibrate = isVibrate;

        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Builds a UserSettings from the form and sends it. Only the distance is passed in; everything
     * else is read from fields and controls while the task runs.
     */
    public class UpdateSettingsTask extends AsyncTask<Void, Void, Boolean> {

        private final String mEmail;
        private final String mToken;
        private final int mDistance;

        UpdateSettingsTask(String email, String token, int distance) {
            mEmail = email;
            mToken = token;
            mDistance = distance;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            final UserSettings settings = new UserSettings();
            // The feature set must exist before the checks below add to it. With no box checked it
            // would stay empty, but the save button stops that case before this task starts.
            settings.setFeatures(new HashSet<FeatureEnum>());
            settings.setDistance(mDistance);
            // Each switch is sent as the short 1 or 0, which matches the == 1 test SetValuesTask
            // applies when loading.
            settings.setNotification(notification_switch.isChecked()?(short)1:(short)0);
            settings.setVibrate(vibrate_switch.isChecked()?(short)1:(short)0);
            settings.setAgeMin(ageMin);
            settings.setAgeMax(ageMax);

            if(wheelchairCheckBox.isChecked()){
                settings.getFeatures().add(FeatureEnum.WHEELCHAIR);
            }
            if(downSyndromCheckBox.isChecked()){
                settings.getFeatures().add(FeatureEnum.DOWN_SYNDROM);
            }
            if(neurodivergentCheckBox.isChecked()){
                settings.getFeatures().add(FeatureEnum.NEURODIVERGENT);
            }
            if(otherCheckBox.isChecked()){
                settings.getFeatures().add(FeatureEnum.OTHER);
            }

            // FEMALE is sent only when its button is checked. Any other state, including neither
            // button checked, sends MALE.
            if(femaleRadioButton.isChecked()){
                settings.setWantedSex(SexEnum.FEMALE);
            }else{
                settings.setWantedSex(SexEnum.MALE);
            }


            return proudProfileRestClient.updateSettings(mEmail, mToken, settings);
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Closes the settings screen once the server has saved them; otherwise it stays open.
            if (success) {
                finish();
            } else {
                Toast.makeText(SettingsActivity.this, R.string.error_request_failed, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }


    /**
     * Represents an asynchronous delete task used to delete user profile.
     */
    public class UserDeleteTask extends AsyncTask<Void, Void, Boolean> {

        private final String mEmail;
        private final String mToken;

        UserDeleteTask(String email, String token) {
            mEmail = email;
            mToken = token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // A delete that the server did not take keeps the session.
            if (!proudUserRestClient.doDelete(mEmail, mToken )) {
                return false;
            }

            // After a confirmed delete, both the token and the email are blanked. commit writes
            // synchronously, so both are stored before the login screen starts.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getString(R.string.pref_token), "");
            editor.putString(getString(R.string.pref_email), "");
            editor.commit();
            Intent intent = new Intent(getApplicationContext(), ProudLoginActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, if the login activity is already in the task, the
            // activities above it are closed and it is brought to the front.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // The screen closes once the account is deleted; otherwise it stays open and says so.
            if (success) {
                finish();
            } else {
                Toast.makeText(SettingsActivity.this, R.string.error_request_failed, Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Logs the user out on the server, then clears the stored token and closes this screen.
     */
    public class UserLogoutTask extends AsyncTask<Void, Void, Boolean> {

        private final String mEmail;
        private final String mToken;

        UserLogoutTask(String email, String token) {
            mEmail = email;
            mToken = token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The server's answer is not kept, so this task always returns true.
            proudUserRestClient.doLogout(mEmail, mToken );

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // The stored token is cleared only once the server logout call has returned. The
            // email stays in preferences; only account deletion clears it too.
            SharedPreferences.Editor editor = sharedPref.edit();
            // Since success is always true here, the token is cleared, the login screen opens and
            // this screen closes after every logout.
            editor.putString(getString(R.string.pref_token), "");
            editor.commit();
            Intent intent = new Intent(SettingsActivity.this, ProudLoginActivity.class);
            // As with deletion, any login activity already in the task is reused and the
            // activities above it are closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            if (success) {
                finish();
            }

        }

        @Override
        protected void onCancelled() {

        }
    }
}
