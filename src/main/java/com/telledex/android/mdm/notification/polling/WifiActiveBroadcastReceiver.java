/*
 * Turns Wifi broadcasts into a decision to start or stop polling through AlarmManagerControl. A
 * supplicant change only counts when it reports a lost connection, and a network state change only
 * counts in the CONNECTED or DISCONNECTED state; other states return early, while an unlisted
 * action falls through with connected still false. When no device id is stored, polling is kept on
 * whatever the Wifi state.
 */
package com.telledex.android.mdm.notification.polling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.notification.polling.timerservice.alarmmanager.AlarmManagerControl;

/**
 * Reacts to Wifi state broadcasts and starts or stops the polling depending on the connection state.
 * @see AlarmManagerControl
 */
public class WifiActiveBroadcastReceiver  extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = false;
        String action = intent.getAction();
        if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
            connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
            if (connected) {
                // A successful supplicant connection needs no action here
                return;
            }
        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED) ||
                    networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED))
            {
                connected = networkInfo.isConnected();
            }
            else
            {
                return;
            }
        }

        // Without a device id, polling is enabled regardless of the Wifi state
        if (PreferenceEdit.getInstance(context).getC2DMDeviceId() == null) {
            connected = true;
        }

        if(connected){
            // The static flag gates both branches so a repeated broadcast does not reschedule the
            // alarm, which would push its first tick one interval further out; nothing changes
            // while the first-time preference is true.
            if (!AlarmManagerControl.isPollingActive() && !PreferenceEdit.getInstance(context).getFirstTime()) {
                new AlarmManagerControl().ControlPollingManager(true, context);
            }
        } else {
            if (AlarmManagerControl.isPollingActive() && !PreferenceEdit.getInstance(context).getFirstTime()) {
                new AlarmManagerControl().ControlPollingManager(false, context);
            }
        }
    }
}
