/*
 * Wakes every thread waiting on a shared lock object once Wi-Fi reports enabled, then unregisters
 * itself. Other Wi-Fi states leave it registered.
 */
package com.telledex.android.mdm.receiver.specialpurposereceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

public class WifiActivationReceiver extends BroadcastReceiver {
    private final Object  lockObject;

    public WifiActivationReceiver( Context context, IntentFilter filter, Object lockObject) {

        this.lockObject = lockObject;
        // Registered last: the sticky state broadcast may arrive at once and reads lockObject.
        context.getApplicationContext().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0 and is ignored, like every state other than enabled.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
        if(wifiState == WifiManager.WIFI_STATE_ENABLED){
            // notifyAll requires holding the monitor of lockObject, and waiting threads resume
            // only after this block exits.
            synchronized (lockObject) {
                lockObject.notifyAll();
                // Unregister the Receiver
                context.getApplicationContext().unregisterReceiver(this);
            }
        }
    }
}
