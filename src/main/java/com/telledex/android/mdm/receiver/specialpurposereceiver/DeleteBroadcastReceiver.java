/*
 * Waits for Wi-Fi to report enabled and then has WiFiController delete a legacy Wi-Fi
 * configuration for the given job step and target. The constructor registers the receiver on the
 * application context. It unregisters itself only after the delete runs, so any other Wi-Fi state
 * leaves it listening.
 */
package com.telledex.android.mdm.receiver.specialpurposereceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.telledex.android.mdm.controller.WiFiController;
import com.telledex.android.mdm.xmlparser.configurations.WiFiConfData;

public class DeleteBroadcastReceiver extends BroadcastReceiver {
    private final WiFiController  wc;
    private final WiFiConfData wconf;
    private final String jobStepGuid;
    private final String jobTargetId;

    public DeleteBroadcastReceiver(WiFiController wc, Context context, IntentFilter filter,
                                   WiFiConfData wconf, String jobStepGuid, String jobTargetId) {

        context.getApplicationContext().registerReceiver(this, filter);
        this.wc = wc;
        this.wconf = wconf;
        this.jobStepGuid = jobStepGuid;
        this.jobTargetId = jobTargetId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0, which is WIFI_STATE_DISABLING, so it never triggers the
        // delete.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
        if(wifiState == WifiManager.WIFI_STATE_ENABLED){
            wc.deleteLegacyWifiConfiguration(wconf, jobStepGuid, jobTargetId);
            // Unregister the Receiver
            context.getApplicationContext().unregisterReceiver(this);
        }
    }
}
