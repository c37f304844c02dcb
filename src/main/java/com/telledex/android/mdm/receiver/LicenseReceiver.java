/*
 * Handles the license status broadcast for the ELM activation. While the stored ELM activation
 * flag is false, it reads the status extra and stores true, with a toast, only for "success". Any
 * other status stores false and logs the error code. In both cases it then awaits the barrier held
 * by HelperUtils, so a thread waiting on that barrier can continue once all parties arrive. After
 * the flag is true, later broadcasts are only logged.
 */
package com.telledex.android.mdm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import ch.qos.logback.classic.Logger;

import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.mdm.util.LoggerConfigHelper;

import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class LicenseReceiver extends BroadcastReceiver {
    private static final String TAG = LicenseReceiver.class.getName();
    private static Logger logger = (Logger) LoggerFactory.getLogger(LicenseReceiver.class);

    public LicenseReceiver() {
    }

    /**
     * @see android.content.BroadcastReceiver#onReceive(Context,
     * Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The preference acts as a one-way latch: once a success has been stored, this receiver no
        // longer changes it.
        if (!PreferenceEdit.getInstance(context).getELMactivationStatus()) {
            // Broadcasts with any other action fall through without touching the preference or the
            // barrier.
            if (action.equals("edm.intent.action.license.status")) {
                String status = intent.getStringExtra("edm.intent.extra.license.status");
                logger.info("ELM: LicenseReceiver status: "+status);
                // Check the result and perform actions according to the status.
                if (status.equals("success")) {
                    Toast.makeText(context, "KNOX license validation for bMA completed successfully", Toast.LENGTH_LONG).show();
                    PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetELMactivationStatus, true);
                    logger.info("ELM: Successfully activated and stored pref");
                } else {

                    PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetELMactivationStatus, false);
                    logger.error("ELM activation failed");
                    // 999 is the value logged when the broadcast carries no error code extra.
                    int errorCode = intent.getIntExtra("edm.intent.extra.license.errorcode", 999);
                    logger.error("ELM: Error during activation" + errorCode);

                }
                // The barrier is reached for both success and failure, so a waiting party is
                // released either way; exceptions from await are logged, not rethrown.
                if (HelperUtils.getBarrier() != null) {
                    try {
                        HelperUtils.getBarrier().await();
                    } catch (Exception ex) {
                        logger.error("ELM: Error while awaiting barrier. Process: " + LoggerConfigHelper.getProcessName(), ex);
                    }
                } else {
                    logger.error("ELM: Barrier unexpectedly NULL! Process: " + LoggerConfigHelper.getProcessName());
                }
            }

        } else {
            logger.info("ELM: onReceive was invoked, but the status is already set. New activation is not necessary");
        }
    }
}
