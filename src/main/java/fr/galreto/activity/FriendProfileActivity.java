/*
 * Shows one friend's name, presentation and picture. onCreate takes the friend id from the
 * FRIEND_ID intent extra and the email and token from shared preferences. It then starts
 * GetCandidateTask for the text and GetCandidateImageTask for the picture, both through the swap
 * REST client. Each task stores its result in an activity field on its worker thread and copies it
 * into the views in onPostExecute on the UI thread.
 */
package fr.galreto.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import fr.galreto.R;
import fr.galreto.model.Candidate;
import fr.galreto.task.ProudSwapRestClient;

public class FriendProfileActivity extends AppCompatActivity {

    GetCandidateImageTask getCandidateImageTask;
    GetCandidateTask getCandidateTask;
    ProudSwapRestClient proudSwapRestClient;
    SharedPreferences sharedPref;
    /**
     * Written by GetCandidateTask on its worker thread and read in that task's onPostExecute;
     * bitmap plays the same role for the image task.
     */
    Candidate friend;
    Long friendId;

    String email;
    String token;
    Bitmap bitmap;

    ImageView candidateImage;
    TextView candidateName;
    TextView candidateText;


    public FriendProfileActivity() {
        this.proudSwapRestClient = new ProudSwapRestClient();
        this.sharedPref = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_profile);

        candidateImage = (ImageView) findViewById(R.id.friendimage);
        candidateName = (TextView) findViewById(R.id.friendname);
        candidateText = (TextView) findViewById(R.id.friendtext);

        this.sharedPref = getApplicationContext().getSharedPreferences(
                getString(R.string.pref_file_key), Context.MODE_PRIVATE);
        email = this.sharedPref.getString(getString(R.string.pref_email), "");
        token = this.sharedPref.getString(getString(R.string.pref_token), "");

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; when the FRIEND_ID key is absent, getLong
        // returns 0 and that id is requested.
        friendId = extras.getLong("FRIEND_ID");

        // Text fields are filled before the image. AsyncTasks run one after another, so the two
        // requests never overlap.
        this.populateFriendFields();
        this.loadFriendImage();
    }

    private void loadFriendImage() {
        this.getCandidateImageTask = new GetCandidateImageTask(email, token, friendId);
        this.getCandidateImageTask.execute((Void) null);
    }

    private void populateFriendFields() {
        this.getCandidateTask = new GetCandidateTask(email, token, friendId);
        this.getCandidateTask.execute((Void) null);
    }

    public class GetCandidateImageTask extends AsyncTask<Void, Void, Boolean> {
        private final String mEmail;
        private final String mToken;
        private final Long mFriendId;

        GetCandidateImageTask(String email, String token, Long friendId) {
            mEmail = email;
            mToken = token;
            mFriendId = friendId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns true whatever comes back, so onPostExecute always passes the fetched value,
            // null included, to the image view.
            bitmap = proudSwapRestClient.getCandidatePicture(mEmail, mToken, friendId);
            return true;
        }

        /**
         * The task writes the bitmap field. It is read only once doInBackground has returned, so
         * it holds this load's result.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            candidateImage.setImageBitmap(bitmap);
        }
    }

    public class GetCandidateTask extends AsyncTask<Void, Void, Boolean> {
        private final String mEmail;
        private final String mToken;
        private final Long mFriendId;

        GetCandidateTask(String email, String token, Long friendId) {
            mEmail = email;
            mToken = token;
            mFriendId = friendId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            friend = proudSwapRestClient.getFriendProfile(mEmail, mToken, mFriendId);
            // Success means a profile arrived; onPostExecute relies on this to read friend only
            // when it is set.
            return friend != null;
        }

        /**
         * A failed request gives no profile, and the text views stay empty.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                candidateName.setText(friend.getName());
                candidateText.setText(friend.getPresentation());
            }
        }
    }
}
