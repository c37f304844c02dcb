/*
 * Runs each time the ten-minute alarm set by AlarmManagerControl.startGetNewPushIDRepeating fires,
 * until stopGetNewPushIDRepeating cancels it, and on each start asks
 * FirebaseCloudMessagingServices to register the device again.
 */
package com.telledex.android.mdm.notification.polling.timerservice.alarmmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telledex.android.mdm.notification.pushnotification.FirebaseCloudMessagingServices;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryGetRegistrationIdService extends Service {

    /** Logger for this class. */
    private static Logger logger = LoggerFactory.getLogger(RetryGetRegistrationIdService.class);

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startGettingId();
        // The default onStartCommand returns START_STICKY for apps targeting API 5 and later, so
        // the system may restart this service if it is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    private void startGettingId()
    {
        logger.info("Starting a periodical registration ID request. Trying to acquire a registration ID.");
        FirebaseCloudMessagingServices.registerDeviceInCloud(getApplicationContext());
    }
}
