/*
 * Stand-in for Firebase's FirebaseInstanceIdService, which no served package holds: an Android
 * Service whose onTokenRefresh() Firebase calls when it issues a token.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
