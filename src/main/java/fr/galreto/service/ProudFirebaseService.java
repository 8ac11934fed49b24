package fr.galreto.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import fr.galreto.R;
import fr.galreto.task.ProudFirebaseRestClient;

public class ProudFirebaseService extends FirebaseInstanceIdService {

    SharedPreferences sharedPref = null;

    /**
     * Called when the InstanceID token is generated or updated.
     * The new token is stored in the shared preferences.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("TAG", "Refreshed token received");

        // Store token in sharepreference
        sharedPref = getApplicationContext().getSharedPreferences(
                getString(R.string.pref_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getString(R.string.firebase_token), refreshedToken);
        editor.commit();

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Sends the token to the server when a user is signed in; otherwise the next sign-in sends it.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        String email = sharedPref.getString(getString(R.string.pref_email), "");
        String sessionToken = sharedPref.getString(getString(R.string.pref_token), "");
        if (!email.isEmpty() && !sessionToken.isEmpty()) {
            new ProudFirebaseRestClient().doUpdateToken(email, sessionToken, token);
        }
    }
}
