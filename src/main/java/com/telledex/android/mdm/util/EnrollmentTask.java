/*
 * Runs device enrollment off the main thread and reports the outcome by broadcast. doInBackground
 * goes through fixed stages, each only if the ones before succeeded: drop the old stores, download
 * and install the certificate package, reset communication, fetch the sender id, then switch to
 * the Managed state. errorString carries the failing stage's message to onPostExecute.
 * onPostExecute builds the RemoveWaitDialogReceiver broadcast and sets the first-time flag. On
 * success it also sends a mini inventory.
 */
package com.telledex.android.mdm.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.controller.PreferenceEdit.PrefenceCommands;
import com.telledex.android.mdm.notification.pushnotification.FirebaseCloudMessagingServices;
import com.telledex.android.mdm.receiver.RemoveWaitDialogReceiver;
import com.telledex.android.mdm.rest.DataTransferController;
import com.telledex.android.mdm.rest.EndpointManagementState;
import com.telledex.android.mdm.results.RequestResult;
import com.telledex.android.mdm.security.KeyStoreHelper;
import com.telledex.android.mdm.services.ServiceControlWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnrollmentTask extends AsyncTask<Object, Object, Boolean> {


    private static Logger logger = LoggerFactory.getLogger(EnrollmentTask.class);


    private final Context context;
    /**
     * Set on the background thread by the stage that fails and read in onPostExecute; stays null
     * when every stage succeeds.
     */
    private String errorString;

    public EnrollmentTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Object... urls) {
        boolean success = false;
        DataTransferController dtc = new DataTransferController(context);

        logger.info("Enrollment started...");

        PreferenceEdit settings = PreferenceEdit.getInstance(context);
        String activationKey = settings.getActivationKey();

        //clear old keystore
        KeyStoreHelper keyStoreHelper = new KeyStoreHelper(context);
        // Dropped before any download, so later stages start without the previous key and trust
        // stores.
        keyStoreHelper.dropKeyAndTrustStore();

        logger.info("Trying to receive certificate package...");
        RequestResult result = dtc.getCert(activationKey);

        // A null or zero-length package counts as failure; the request is repeated exactly once,
        // giving at most two attempts.
        if (result.result == null || result.result.length == 0) {
            //retry once
            result = dtc.getCert(activationKey);
        }

        if (result.result != null && result.result.length > 0) {
            logger.info(
                    "Certificate package successfully received. Continuing with installation." + "Certificate package successfully received. Continuing " + "with installation.");

            if (keyStoreHelper.delegateCertificates(result.result)) {
                logger.info("Successfully finished keystore / truststore / serverconfiguration" + " installation process.");
                success = true;
            } else {
                errorString = context.getString(R.string.cominstallfailed);
                logger.error("Failed to install keystore / truststore / serverconfiguration." + " Please check logfile for detailed information");
                success = false;
            }
        } else {
            errorString = String.format(context.getString(R.string.missingcerts), StringNullConverter.convert(result.resultError));
            logger.error(String.format("Certificates for secure communication cannot be downloaded: %s", StringNullConverter.convert(result.resultError)));
            success = false;
        }

        if (success) {
            // Once the certificates are installed, the existing controller is reset and
            // ServiceControlWrapper is asked to refresh communication. A fresh
            // DataTransferController then makes the sender id request.
            dtc.reset();

            resetRemoteDTC();

            DataTransferController dataTransferController = new DataTransferController(context);

            logger.info("Trying to gather project id from server.");
            String serverId = dataTransferController.getSenderId();
            // A null or empty sender id ends enrollment as failed with the missingserverid
            // message.
            if (serverId == null || serverId.equals("")) {
                errorString = context.getString(R.string.missingserverid);
                logger.error("Unable to gather project id from servers.");
                success = false;
            } else {
                logger.info("Server project id successfully received. Continuing with enrollment progress.");
                settings.setSetting(PrefenceCommands.SetC2DMSenderId, serverId);
                // Cloud registration starts only when no device id is stored; its outcome does not
                // change success here.
                if (settings.getC2DMDeviceId() == null) {

                    FirebaseCloudMessagingServices.registerDeviceInCloud(this.context);
                }
            }
        }

        if (success) {

            // Runs only after all earlier stages succeeded; its result becomes the final result.
            success = (HelperUtils.changeManagementState(this.context, EndpointManagementState.Managed, false, null,
                    -1));

            if (!success) {
                errorString = "Change Management State did not work, please check logfile for further information";
            }
        }

        if (success) {
            logger.info("Enrollment successfully finished!");
        } else {
            logger.error("An error occurred during enrollment process!");
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        Intent intent = new Intent();
        intent.setAction(RemoveWaitDialogReceiver.removeAction);
        intent.putExtra(RemoveWaitDialogReceiver.removeEnrollmentDialog, true);

        PreferenceEdit setting = PreferenceEdit.getInstance(this.context);

        // On success the dialog gets RESULT_OK and the first-time flag is cleared. The mini
        // inventory upload runs on its own thread because onPostExecute runs on the main thread.
        if (success) {
            intent.putExtra(RemoveWaitDialogReceiver.activityResult, Activity.RESULT_OK);
            if (errorString == null || HelperUtils.equals(errorString, "")) {
            } else {
                intent.putExtra(RemoveWaitDialogReceiver.activityResultString, errorString);
            }
            setting.setSetting(PrefenceCommands.SetFirstTime, false);
            new Thread() {
                @Override
                public void run() {
                    new DataTransferController(EnrollmentTask.this.context).transferMiniInventory();
                }
            }.start();

        } else {
            intent.putExtra(RemoveWaitDialogReceiver.activityResult, Activity.RESULT_CANCELED);

            intent.putExtra(RemoveWaitDialogReceiver.activityResultString, errorString);

            // Failure sets the first-time flag back to true and sends RESULT_CANCELED together
            // with errorString.
            setting.setSetting(PrefenceCommands.SetFirstTime, true);

        }

        // Sent in both cases, with removeEnrollmentDialog set, so the receiver removes the
        // enrollment wait dialog.
        context.sendBroadcast(intent);
    }


    /**
     * Starts ServiceControlWrapper with the refreshCommunication extra after the new certificates
     * are installed.
     */
    private void resetRemoteDTC() {
        Intent intermediateIntent = new Intent(context, ServiceControlWrapper.class);
        intermediateIntent.putExtra("refreshCommunication", true);
        context.startService(intermediateIntent);
    }

}
