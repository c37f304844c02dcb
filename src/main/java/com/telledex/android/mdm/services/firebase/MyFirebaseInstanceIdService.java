/*
 * Sends the device's Firebase push token to the server and keeps local preferences in step with
 * the result. onTokenRefresh and RegistrationIntentService both enter through
 * sendRegistrationToServer. It cancels the repeating token-retry alarm and skips the upload when
 * the stored device id already equals the new token; otherwise triggerTransferProcess uploads on a
 * background thread. On success it stores the token and the transmitted flag; on failure it starts
 * a repeating transfer alarm. The skip path and the success path both set the
 * registration-performed preference.
 */
package com.telledex.android.mdm.services.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.controller.PreferenceEdit.PrefenceCommands;
import com.telledex.android.mdm.notification.polling.timerservice.alarmmanager.AlarmManagerControl;
import com.telledex.android.mdm.rest.DataTransferController;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {


    private static Logger logger = LoggerFactory.getLogger(MyFirebaseInstanceIdService.class);


    @Override
    public void onTokenRefresh() {
        logger.info("New Firebase push token generated!");
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        sendRegistrationToServer(getApplicationContext(), refreshedToken);
    }


    public static void sendRegistrationToServer(Context context, String newToken) {
        AlarmManagerControl alarmManagerControl = new AlarmManagerControl();
        logger.info("Trying to transfer push token to MDM-Server.");
        logger.info("Automatic retry service for getting Firebase push token will be stopped, if running");
        // Stopped first because a token has now arrived; either no upload is needed or the
        // transfer below sets up its own retry on failure.
        alarmManagerControl.stopGetNewPushIDRepeating(context);
        String localPushToken = PreferenceEdit.getInstance(context).getC2DMDeviceId();
        // A null stored id always counts as changed, so the first token is uploaded; a matching
        // token only sets the registration flag, with no network call.
        if (localPushToken != null && localPushToken.equals(newToken)) {
            logger.info("Firebase token doesn't need update.");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferences.edit().putBoolean(RegistrationIntentService.PREF_NEW_GCM_REGISTRATION_PERFORMED, true).apply();
        } else {
            logger.info(String.format("Firebase token needs update. is '%s', was '%s'", newToken, localPushToken));
            triggerTransferProcess(newToken, context);
        }
    }

    /**
     * This method will initiate a transfer process of the given push token to the MDM-Server.
     */
    private static void triggerTransferProcess(final String c2DMDeviceId, final Context context) {
        // The upload runs in doInBackground, off the main thread; onPostExecute then applies the
        // outcome to the preferences on the main thread.
        new AsyncTask<String, Void, Boolean>() {

            private String token;

            @Override
            protected Boolean doInBackground(String... tokens) {
                // Kept in a field so onPostExecute stores exactly the token that was uploaded.
                token = tokens[0];
                DataTransferController dtc = new DataTransferController(context);
                boolean success = dtc.transferPushToken(token);
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The stored device id changes only after a confirmed upload, so after a failure
                // the same token still differs from the stored id and is sent again on the next
                // call.
                if (success) {
                    logger.info("Firebase token transfer to server successful");
                    //success
                    PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.SetC2DMIdTransmitted, true);
                    //now we are really sure, that the last push token is correctly registered at server-side

                    //Set the current device token for next token refresh check
                    PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.SetC2DMDeviceId, token);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    preferences.edit().putBoolean(RegistrationIntentService.PREF_NEW_GCM_REGISTRATION_PERFORMED, true).apply();
                } else {
                    logger.error("Firebase token transfer to server failed");
                    // Failure clears the transmitted flag and hands retrying to the repeating
                    // result-transfer alarm; the stored device id keeps its old value.
                    PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.SetC2DMIdTransmitted, false);
                    AlarmManagerControl alarmManagerControl = new AlarmManagerControl();
                    alarmManagerControl.startResultTransferRepeating(context);
                }
            }
        }.execute(c2DMDeviceId);
    }


}
