/*
 * Stand-in for Firebase's FirebaseMessagingService (the push service, whose client no registry
 * here serves in this form). A push is delivered the way the platform does it: the host starts
 * the app's messaging service with an intent of action "com.google.firebase.MESSAGING_EVENT"
 * whose string extras are the message data (e.g. "payload" = "getjob"); onStartCommand hands
 * them to onMessageReceived as a RemoteMessage, on the thread that started the service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
