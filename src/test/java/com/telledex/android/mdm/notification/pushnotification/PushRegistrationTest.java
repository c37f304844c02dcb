/*
 * Checks push registration on an enrolled device. Setting the Play-services flag and firing the
 * alarms makes the app fetch a Firebase token and send it with setRegistrationID. Polling counts
 * as active while an alarm targets AdvancedTimerService, and Wi-Fi changes are simulated by
 * broadcasting NETWORK_STATE_CHANGED_ACTION with a shadow NetworkInfo. Further tests disable the
 * device admin to see the token revoked, and queue results while a token is unsent to see it sent
 * only once.
 */
package com.telledex.android.mdm.notification.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.telledex.android.mdm.EnrolledDeviceTest;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.controller.policycontrol.PolicyReceiver;
import com.telledex.android.mdm.notification.polling.timerservice.alarmmanager.AdvancedTimerService;
import com.telledex.android.mdm.persistence.MessageQueueController;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Push registration of a device with Play services: the token reaches the server, Wi-Fi then
 * decides about polling, and the reset unregisters.
 */
public class PushRegistrationTest extends EnrolledDeviceTest {

    /** A device with Play services registers with the polling tick; returns the token the server got. */
    private String register() throws Exception {
        PreferenceEdit.getInstance(host.app).setSetting(PreferenceEdit.PrefenceCommands.SetPlayServicesInstalled, true);
        host.fireAlarms();
        // The token is the first setRegistrationID payload the server records.
        String token = awaitReceived("setRegistrationID", 1).get(0);
        // Waits up to 30 s for the token to be saved locally as well, since the server call and
        // the local save happen separately.
        host.until(() -> PreferenceEdit.getInstance(host.app).getC2DMDeviceId() != null, 30000);
        return token;
    }

    private boolean polling() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Only alarms whose PendingIntent starts AdvancedTimerService count; any other
            // scheduled alarm is ignored.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(AdvancedTimerService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    private void wifi(NetworkInfo.State state) {
        // CONNECTED maps to the detailed state CONNECTED and any other state to DISCONNECTED; the
        // type is TYPE_WIFI, the subtype 0 and availability true.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        host.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        // settle lets the receiver handle the broadcast before polling() is read.
        host.settle();
    }

    @Test
    public void tokenReachesTheServerAndThenPollingFollowsWifi() throws Exception {
        String token = register();
        // The server gets the token as a JSON string, hence the surrounding quotes.
        assertEquals("\"" + FirebaseInstanceId.getInstance().getToken() + "\"", token);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), PreferenceEdit.getInstance(host.app).getC2DMDeviceId());
        assertTrue(polling());
        // Losing Wi-Fi must drop the polling alarm, and regaining Wi-Fi must schedule it again.
        wifi(NetworkInfo.State.DISCONNECTED);
        assertFalse(polling());
        wifi(NetworkInfo.State.CONNECTED);
        assertTrue(polling());
    }

    @Test
    public void resetAfterTheAdminIsDisabledUnregistersFromPush() throws Exception {
        register();
        String token = FirebaseInstanceId.getInstance().getToken();
        ComponentName admin = new ComponentName(host.app, PolicyReceiver.class);
        ((DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE)).removeActiveAdmin(admin);
        host.app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        // The reset shows at the server as the second changeManagedState call, whose value must be
        // 4.
        assertEquals("4", awaitReceived("changeManagedState", 2).get(1));
        // Unregistering changes the Firebase token, so within 10 s the current token must be null
        // or different from the old one.
        assertTrue(host.until(() -> !token.equals(FirebaseInstanceId.getInstance().getToken()), 10000));
    }

    @Test
    public void tokenSentWithQueuedResultsIsSentOnce() throws Exception {
        PreferenceEdit settings = PreferenceEdit.getInstance(host.app);
        // A token the server has not got yet and a result still queued.
        settings.setSetting(PreferenceEdit.PrefenceCommands.SetC2DMDeviceId, "token-1");
        // Marking token-1 as not transmitted makes it due to be sent along with the next transfer.
        settings.setSetting(PreferenceEdit.PrefenceCommands.SetC2DMIdTransmitted, false);
        MessageQueueController queue = MessageQueueController.getInstance(host.app);
        // Each injected result is followed by a transfer, giving two transferExecutionStates calls
        // that each carry two results (J0 with J1, then J2 with J3).
        queue.injectMessage("J0", true, "S0", null);
        assertTrue(queue.transferMessages("J1", true, "S1", null));
        queue.injectMessage("J2", true, "S0", null);
        assertTrue(queue.transferMessages("J3", true, "S1", null));
        // Counts JobInstanceId across both payloads: split gives one more piece than there are
        // matches, so 2 + 2 results give 5 pieces, minus 1 is 4.
        assertEquals(4, String.join("", awaitReceived("transferExecutionStates", 2)).split("JobInstanceId").length - 1);
        // Two transfers ran, but the token went out only once.
        assertEquals(1, server.received("setRegistrationID").size());
    }
}
