/*
 * Lets the signed-in user edit name, presentation, age, sex, feature checkboxes and picture.
 * onCreate reads email and token from shared preferences and starts GetImageTask and
 * GetPresentationTask, which fill the views from the server. picFile is the state that ties the
 * flow together: the server picture and any picture picked from the gallery are both written to
 * it, the save check reads its length, and UploadImageTask sends it. Saving runs in a fixed order:
 * SavePresentationTask, then on success uploadImage, then a plain thread that blocks on
 * UploadImageTask and finishes the activity when the upload returns true.
 */
package fr.galreto.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.util.Strings;

import fr.galreto.R;
import fr.galreto.model.FeatureEnum;
import fr.galreto.model.SexEnum;
import fr.galreto.model.UserProfile;
import fr.galreto.task.ProudProfileRestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;

/**
 * Screen for editing the signed-in user's profile. On open it loads the stored picture and profile
 * from the server. On save it sends the profile first and then uploads the picture, and the screen
 * closes once the upload succeeds.
 */
public class EditProfileActivity extends AppCompatActivity {

    /**
     * Each task field holds the latest instance started; an AsyncTask can be executed only once,
     * so every load or save builds a new task object.
     */
    GetImageTask getImageTask;
    UploadImageTask uploadImageTask;
    GetPresentationTask getPresentationTask;
    SavePresentationTask savePresentationTask;

    /**
     * Read from shared preferences in onCreate, with an empty string when nothing is stored, and
     * passed as is to every server request.
     */
    String email;
    String token;

    ProudProfileRestClient proudProfileRestClient;
    SharedPreferences sharedPref;

    CheckBox wheelchairCheckBox;
    CheckBox downSyndromCheckBox;
    CheckBox neurodivergentCheckBox;
    CheckBox otherCheckBox;
    RadioButton femaleRadioButton;
    RadioButton maleRadioButton;

    EditText presentationText;
    EditText ageText;
    EditText nameText;
    /**
     * Name of the picture file in the app's internal files directory; picFile is built from it in
     * onCreate.
     */
    String filename = "picFile.jpg";
    ImageView targetImage;
    private ProgressDialog progressBar;

    //send/upload the file
    File picFile = null;

    /**
     * Only the REST client is made here; sharedPref is assigned in onCreate.
     */
    public EditProfileActivity() {
        this.proudProfileRestClient = new ProudProfileRestClient();
        this.sharedPref = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.sharedPref = getApplicationContext().getSharedPreferences(
                getString(R.string.pref_file_key), Context.MODE_PRIVATE);
        // A missing preference reads as an empty string, and that empty value is still sent with
        // each request.
        email = this.sharedPref.getString(getString(R.string.pref_email), "");
        token = this.sharedPref.getString(getString(R.string.pref_token), "");

        final Button loadButton = (Button) findViewById(R.id.loadimage);
        this.targetImage = (ImageView) findViewById(R.id.targetimage);
        this.nameText =  (EditText) findViewById(R.id.textNameprofile);
        this.presentationText =  (EditText) findViewById(R.id.textprofile);
        this.ageText =  (EditText) findViewById(R.id.ageProfile);

        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_PICK on the external images URI opens a gallery picker; the chosen image
                // comes back in onActivityResult with request code 0.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(photoPickerIntent, 0);
            }
        });

        // picFile lives in internal storage and outlives the activity, so a picture written in an
        // earlier session or by GetImageTask already satisfies the non-empty check in the save
        // handler.
        picFile = new File(getApplicationContext().getFilesDir(), filename);

        final Button saveButton = (Button) findViewById(R.id.save_profile);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save needs at least one feature checked, a non-blank presentation and a
                // non-empty picFile; File.length() is also 0 when the file does not exist. The
                // checkbox fields are assigned below this listener, but they are set by the time
                // any click can arrive because onCreate has finished.
                if ((wheelchairCheckBox.isChecked() || downSyndromCheckBox.isChecked() ||
                        neurodivergentCheckBox.isChecked() || otherCheckBox.isChecked())
                        && !Strings.isEmptyOrWhitespace(presentationText.getText().toString())
                        && picFile.length() != 0) {
                    // The image upload starts once the profile is saved.
                    savePresentation();
                } else {
                    // Whichever condition fails, the same alert built from alert_choose_feature is
                    // shown and nothing is sent.
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setTitle("Warning");
                    builder.setMessage(getString(R.string.alert_choose_feature));
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }
            }
        });

        this.wheelchairCheckBox = (CheckBox) findViewById(R.id.profileWheelchairCheckBox);
        this.downSyndromCheckBox = (CheckBox) findViewById(R.id.profileTrisoCheckBox);
        this.neurodivergentCheckBox = (CheckBox) findViewById(R.id.profileNeurodivergentCheckBox);
        this.otherCheckBox = (CheckBox) findViewById(R.id.profileOtherCheckBox);
        this.femaleRadioButton = (RadioButton) findViewById(R.id.femaleProfileRadioButton);
        this.maleRadioButton = (RadioButton) findViewById(R.id.maleProfileRadioButton);

        // AsyncTasks run one after another, so the image is loaded before the presentation.
        getImageFromServer();
        getPresentationFromServer();
    }

    /**
     * If no bitmap comes back, the view and the local file keep what they had.
     */
    private void getImageFromServer() {
        this.getImageTask = new GetImageTask(this.email, this.token);
        this.getImageTask.execute((Void) null);
    }

    private void getPresentationFromServer() {
        this.getPresentationTask = new GetPresentationTask(this.email, this.token);
        this.getPresentationTask.execute((Void) null);
    }

    private void savePresentation() {
        this.savePresentationTask = new SavePresentationTask(this.email, this.token);
        this.savePresentationTask.execute((Void) null);
    }

    private void uploadImage() {
        // The indeterminate dialog stays up until the UI-thread runnable below dismisses it.
        this.progressBar = ProgressDialog.show(this, "wait", "Profile uploading ...", true);
        // Do something on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // get() blocks this plain thread, not the UI thread, until doInBackground
                    // returns, so the upload's result can be tested before deciding whether to
                    // close the screen.
                    uploadImageTask = new UploadImageTask(email, token, picFile);
                    boolean success = uploadImageTask.execute((Void) null).get();
                    // Views may only be touched on the UI thread, so the dialog is dismissed there
                    // before the activity finishes. A failed upload keeps the screen open.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.dismiss();
                            if (!success) {
                                Toast.makeText(EditProfileActivity.this, R.string.error_request_failed, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    if (success) {
                        finish();
                    }

                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Any successful result is handled whatever the request code; a cancelled pick leaves the
        // view and picFile as they were.
        if (resultCode == RESULT_OK) {

            Uri selectedImage = imageReturnedIntent.getData();
            try (InputStream imageStream = getContentResolver().openInputStream(selectedImage)) {
                Bitmap yourSelectedImage = BitmapFactory.decodeStream(imageStream);
                // Scaled so its longer side is 1000 px; the same scaled bitmap is shown and
                // written to picFile, so what is previewed is what gets uploaded.
                Bitmap resizedImage = getResizedBitmap(yourSelectedImage, 1000);
                targetImage.setImageBitmap(resizedImage);

                //Write image to a file (will be sent to server)
                saveLocalPicture(resizedImage);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scales so the longer side equals bitmapWidth while keeping the aspect ratio, scaling small
     * images up too. Example: 2000x1000 gives ratio 2, height 1000/2 = 500, so 1000x500; 1000x2000
     * gives ratio 0.5, height 1000, width 500. A square image has ratio 1, takes the else branch
     * and becomes 1000x1000.
     */
    private Bitmap getResizedBitmap(Bitmap image, int bitmapWidth) {
        int bitmapHeight = 0;
        float ratio = (float) image.getWidth() / (float) image.getHeight();
        if (ratio > 1) {
            bitmapHeight = (int) (bitmapWidth / ratio);
        } else {
            bitmapHeight = bitmapWidth;
            bitmapWidth = (int) (bitmapHeight * ratio);
        }
        return Bitmap.createScaledBitmap(image, bitmapWidth, bitmapHeight, true);
    }

    private void saveLocalPicture(Bitmap image) {
        // Opening a FileOutputStream truncates picFile, so each call replaces the earlier picture;
        // it is written as JPEG at quality 100. Called on the UI thread after a pick and on
        // GetImageTask's worker thread after a server load.
        try (FileOutputStream out = new FileOutputStream(picFile)) {
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Started from uploadImage's thread, which reads the Boolean through get() instead of through
     * onPostExecute.
     */
    public class UploadImageTask extends AsyncTask<Void, Void, Boolean> {
        private final String mEmail;
        private final String mToken;
        private final File mFile;

        UploadImageTask(String email, String token, File file) {
            mEmail = email;
            mToken = token;
            mFile = file;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A missing or empty file has length 0 and is not uploaded, which counts as done.
            if (picFile.length() > 0) {
                // The result is whatever the REST client reports for uploading mFile.
                return proudProfileRestClient.uploadFile(mEmail, mToken, mFile);
            }
            return true;
        }
    }

    public class GetImageTask extends AsyncTask<Void, Void, Boolean> {
        private final String mEmail;
        private final String mToken;

        GetImageTask(String email, String token) {
            mEmail = email;
            mToken = token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on the worker thread: the view update is posted to the UI thread, while the
            // file write below happens here. Saving the server copy into picFile means a save
            // without picking a new picture still passes the file check and sends that same
            // picture back.
            Bitmap bitmap = proudProfileRestClient.getFile(mEmail, mToken);

            if (bitmap != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        targetImage.setImageBitmap(bitmap);
                    }
                });
                saveLocalPicture(bitmap);
            }
            return true;
        }
    }

    public class GetPresentationTask extends AsyncTask<Void, Void, Boolean> {
        private final String mEmail;
        private final String mToken;

        GetPresentationTask(String email, String token) {
            mEmail = email;
            mToken = token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on the worker thread; only the view updates below are moved to the UI thread.
            UserProfile profile = proudProfileRestClient.getProfile(mEmail, mToken);
            // A failed request gives no profile, and the fields keep what they had.
            if (profile == null) {
                return false;
            }
            // The fields, checkboxes and sex buttons are set in one UI-thread block. A sex other
            // than FEMALE or MALE leaves both radio buttons as they were.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    nameText.setText(profile.getName(), TextView.BufferType.EDITABLE);
                    presentationText.setText(profile.getPresentation(), TextView.BufferType.EDITABLE);
                    // The age is shown as its decimal text, for example 34 becomes "34".
                    ageText.setText(String.valueOf(profile.getAge()));
                    // Each checkbox mirrors whether its FeatureEnum is in the profile's feature
                    // set, so boxes for absent features are unchecked as well.
                    wheelchairCheckBox.setChecked(profile.getFeatures().contains(FeatureEnum.WHEELCHAIR));
                    downSyndromCheckBox.setChecked(profile.getFeatures().contains(FeatureEnum.DOWN_SYNDROM));
                    neurodivergentCheckBox.setChecked(profile.getFeatures().contains(FeatureEnum.NEURODIVERGENT));
                    otherCheckBox.setChecked(profile.getFeatures().contains(FeatureEnum.OTHER));
                    switch (profile.getSex()) {
                        case FEMALE:
                            femaleRadioButton.setChecked(true);
                            break;
                        case MALE:
                            maleRadioButton.setChecked(true);
                            break;
                    }
                }
            });
            return true;
        }
    }

    public class SavePresentationTask extends AsyncTask<Void, Void, Boolean> {
        private final String mEmail;
        private final String mToken;

        SavePresentationTask(String email, String token) {
            mEmail = email;
            mToken = token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Built afresh from the current view values on each save; features start from an empty
            // set, so only the boxes checked now are sent.
            UserProfile profile = new UserProfile();
            profile.setFeatures(new HashSet<>());
            profile.setPresentation(presentationText.getText().toString());
            profile.setName(nameText.getText().toString());
            // A blank age field defaults to 20. Otherwise the text is parsed as a decimal int, and
            // a number beyond an int fails the save.
            int age = 20;
            // For example "abc", or " 25" with a leading space, makes parseInt throw, the task
            // returns false and onPostExecute shows the failure toast; "-5" parses to -5.
            if (!Strings.isEmptyOrWhitespace(ageText.getText().toString())) {
                try {
                    age = Integer.parseInt(ageText.getText().toString());
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            profile.setAge(age);
            if (wheelchairCheckBox.isChecked()) {
                profile.getFeatures().add(FeatureEnum.WHEELCHAIR);
            }
            if (downSyndromCheckBox.isChecked()) {
                profile.getFeatures().add(FeatureEnum.DOWN_SYNDROM);
            }
            if (neurodivergentCheckBox.isChecked()) {
                profile.getFeatures().add(FeatureEnum.NEURODIVERGENT);
            }
            if (otherCheckBox.isChecked()) {
                profile.getFeatures().add(FeatureEnum.OTHER);
            }
            // Sex is FEMALE only when that button is checked; anything else, including neither
            // button checked, is sent as MALE.
            if (femaleRadioButton.isChecked()) {
                profile.setSex(SexEnum.FEMALE);
            } else {
                profile.setSex(SexEnum.MALE);
            }
            // The client's Boolean is handed to onPostExecute, where it decides whether the
            // picture upload starts.
            return proudProfileRestClient.saveProfile(mEmail, mToken, profile);
        }

        /**
         * The picture is uploaded only once the profile is saved; otherwise the screen stays open.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                uploadImage();
            } else {
                Toast.makeText(EditProfileActivity.this, R.string.error_request_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
