/*
 * Stand-in for Firebase's FirebaseInstanceIdService (the push service, whose client no registry
 * here serves in this form): the service told when the push token changes. A host that changes
 * the token calls onTokenRefresh on it.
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
