/*
 * Registers or unregisters the device with Firebase on the IntentService worker thread. The
 * boolean "register" extra chooses the path, and a missing extra means unregister. Registration
 * reuses an existing FirebaseApp whose sender id matches the stored one, or initializes a new app.
 * It then fetches that app's token and hands it to
 * MyFirebaseInstanceIdService.sendRegistrationToServer. Unregistration deletes the token for the
 * stored sender id and then the whole instance id. An exception in either path is logged and
 * restarts the repeating alarm that retries getting a push token.
 */
package com.telledex.android.mdm.services.firebase;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.notification.polling.timerservice.alarmmanager.AlarmManagerControl;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RegistrationIntentService is an IntentService that performs Firebase registration or
 * unregistration asynchronously.
 */
public class RegistrationIntentService extends IntentService {


    private static Logger logger = LoggerFactory.getLogger(RegistrationIntentService.class);


    /**
     * Preference key that MyFirebaseInstanceIdService sets to true once a token is registered,
     * either because it matched the stored id or after a successful upload.
     */
    public static final String PREF_NEW_GCM_REGISTRATION_PERFORMED = "pref_new_gcm_registration_performed";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        boolean register = intent.getBooleanExtra("register", false);

        try {
            String senderId = PreferenceEdit.getInstance(this).getC2DM_ServerId();
            // Registration needs the sender id received at enrollment. Returning here skips the
            // catch block, so no retry alarm is scheduled for this case.
            if (register && TextUtils.isEmpty(senderId)) {
                logger.error("Cannot register with firebase servers if sender ID is empty! Probably not yet enrolled");
                return;
            }

            if (register) {
                logger.info("Firebase registration started");

                boolean createApp = true;

                // is there already a running firebase app?
                List<FirebaseApp> apps = FirebaseApp.getApps(getApplicationContext());

                FirebaseApp app = null;

                if (!apps.isEmpty()) {
                    logger.info("There is at least one firebase app registered.");

                    // Looks for an app whose sender id equals the stored one. A mismatched app
                    // with another name is only logged and skipped. A mismatched app named
                    // "[DEFAULT]" throws into the catch, which schedules a retry.
                    for (FirebaseApp currApp : apps) {
                        // is the sender id valid?
                        String currSenderId = currApp.getOptions().getGcmSenderId();

                        if (currSenderId != null && senderId.equals(currSenderId)) {
                            // ok - all is well - do not reinitialize firebase app
                            logger.info("Firebase app is already initialized. Sender ID is " + currSenderId);
                            createApp = false;
                            app = currApp;
                            break;
                        } else {
                            logger.warn("There is an invalid firebase app initialized ID=[" + currSenderId + "].");
                            if (currApp.getName().equals("[DEFAULT]")) {
                                // the default app has an invalid project id -- there is
                                // nothing we can do --
                                throw new Exception(
                                        "The default firebase app is registered to a different sender id. The push service cannot be used on this device until the device is rebooted. If the error persists please uninstall the app completely before reenrolling.");
                            }
                        }
                    }
                }

                // Reached when no apps exist, or only mismatched apps not named "[DEFAULT]"; a new
                // app is initialized with the stored sender id.
                if (createApp) {
                    logger.info("No firebase app initialized yet, initializing app now.");

                    FirebaseOptions newOptions = new FirebaseOptions.Builder().setApplicationId("com.telledex.android.mdm").setGcmSenderId(senderId).setApiKey("123").build();

                    app = FirebaseApp.initializeApp(this.getBaseContext(), newOptions);
                }

                // pushtoken vom Server holen
                FirebaseInstanceId firebaseInstance = FirebaseInstanceId.getInstance(app);
                // The token is passed on unchecked; sendRegistrationToServer compares it with the
                // stored id and uploads only when it differs.
                String token = firebaseInstance.getToken();
                logger.info("Firebase push token: " + token);

                // pushtoken an Server senden
                MyFirebaseInstanceIdService.sendRegistrationToServer(getApplicationContext(), token);
            } else {
                logger.info("Firebase Unregistration started");
                String cloudToMessageDeviceId = PreferenceEdit.getInstance(getApplicationContext()).getC2DMDeviceId();
                //Remove the OLD cloud to message id stuff
                if (!TextUtils.isEmpty(cloudToMessageDeviceId) && !TextUtils.isEmpty(senderId)) {
                    FirebaseInstanceId.getInstance().deleteToken(senderId,
                            FirebaseMessaging.INSTANCE_ID_SCOPE);
                }
                FirebaseInstanceId.getInstance().deleteInstanceId();

                logger.info("Firebase unregistration successful");
            }
        } catch (Exception e) {
            logger.error("Failed to complete token refresh", e);
            // Failures from both registration and unregistration end here and restart the alarm
            // that drives a new attempt.
            resheduleFirebaseRegistrationIntentService();
        }
    }


    private void resheduleFirebaseRegistrationIntentService() {
        logger.info("Automatic retry service for getting Firebase push token will be restarted now");
        AlarmManagerControl alarmManagerControl = new AlarmManagerControl();
        alarmManagerControl.startGetNewPushIDRepeating(this);
    }
}
