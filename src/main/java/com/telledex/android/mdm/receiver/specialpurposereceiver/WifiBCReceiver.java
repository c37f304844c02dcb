/*
 * Defers Wi-Fi configuration until Wi-Fi is enabled. The constructor captures the configuration,
 * the WifiManager, the earlier enabled flag and the job identifiers, then registers the receiver
 * on the application context. When a state broadcast reports enabled, onReceive hands all of them
 * to WiFiController.configureWiFi and unregisters, so the configuration runs once per instance.
 */
package com.telledex.android.mdm.receiver.specialpurposereceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.telledex.android.mdm.controller.WiFiController;
import com.telledex.android.mdm.xmlparser.configurations.WiFiConfData;

public class WifiBCReceiver extends BroadcastReceiver {
    private final WiFiController  wc;
    private final WiFiConfData wiFiConfData;
    private final WifiManager wMan;
    /**
     * This class never reads the flag itself and only passes it unchanged to configureWiFi.
     */
    private final boolean wasEnabled;
    private final String jobTargetId;
    private final String jobStepGuid;

    public WifiBCReceiver(WiFiController wc, WiFiConfData wiFiConfData, WifiManager wMan, boolean wasEnabled,
                          Context context, IntentFilter filter, String jobStepGuid, String jobTargetId) {

        this.wc = wc;
        this.wiFiConfData = wiFiConfData;
        this.wMan = wMan;
        this.wasEnabled = wasEnabled;
        this.jobTargetId = jobTargetId;
        this.jobStepGuid = jobStepGuid;
        // Registered last: the sticky state broadcast may arrive at once and reads the fields.
        context.getApplicationContext().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
        if(wifiState == WifiManager.WIFI_STATE_ENABLED){
            wc.configureWiFi(wiFiConfData, wMan, wasEnabled, jobStepGuid, jobTargetId);
            // Unregister the Receiver
            context.getApplicationContext().unregisterReceiver(this);
        }
    }
}
