package com.telledex.android.mdm.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.admin.HtcIfDevicePolicyManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.EditText;

import com.telledex.android.mdm.EnrolledDeviceTest;
import com.telledex.android.mdm.R;
import com.telledex.android.mdm.activities.PasswordConfigurationActivity;
import com.telledex.android.mdm.controller.EmailController;
import com.telledex.android.mdm.controller.PreferenceEdit;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

/** An HTC device: Exchange accounts go through HTC's device policy manager. */
public class HtcDeviceTest extends EnrolledDeviceTest {

    @Test
    public void exchangeAccountIsAddedThroughHtcsDevicePolicyManager() throws Exception {
        ShadowBuild.setManufacturer("HTC");
        // HTC's manager answers where the Exchange controller asks for the device policy service;
        // everything else keeps the device's DevicePolicyManager with the active admin.
        final HtcIfDevicePolicyManager htc = new HtcIfDevicePolicyManager(host.app);
        EmailController.getInstance(new ContextWrapper(host.app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Object getSystemService(String name) {
                return Context.DEVICE_POLICY_SERVICE.equals(name) ? htc : super.getSystemService(name);
            }
        });
        serve("1.json", "{\"JobInstanceId\":\"J-mail\",\"JobSteps\":[{\"__type\":\"JobstepEmailConfiguration\",\"JobStepId\":\"S1\",\"profileEntryId\":\"E1\",\"AndroidEmailConfig\":{\"exchangeSetting\":"
                + "{\"exchangeUsername\":\"alice\",\"exchangeServerAddress\":\"mail.example.com\",\"exchangeDisplayName\":\"Work\",\"exchangeEmailAddress\":\"alice@example.com\",\"exchangeDomain\":\"EXAMPLE\","
                + "\"sslEncryption\":true,\"deleteExchangeProfile\":false}}}]}");

        host.fireAlarms();
        host.until(() -> host.current() instanceof PasswordConfigurationActivity, 30000);
        PasswordConfigurationActivity screen = (PasswordConfigurationActivity) host.current();
        ((EditText) screen.findViewById(R.id.passwd)).setText("secret");
        ((EditText) screen.findViewById(R.id.passwdConfirm)).setText("secret");
        screen.findViewById(R.id.password_ok_button).performClick();
        String result = awaitReceived("transferExecutionStates", 1).get(0);

        assertTrue(result, result.contains("\"IsSucceeded\":true"));
        assertEquals("alice@example.com", PreferenceEdit.getInstance(host.app).getEmailProfileEntries().get(0).getExchangeSetting().getExchangeEmailAddress());
    }
}
