/*
 * Makes the app's device policy service an HtcIfDevicePolicyManager with the app's admin active,
 * and sets the manufacturer string to match. It then runs an Exchange email step whose password
 * comes from PasswordConfigurationActivity. It checks that the account shows up in AccountManager
 * and in the settings, and that uninstalling the profile removes both.
 */
package com.telledex.android.mdm.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.admin.HtcIfDevicePolicyManager;
import android.content.Context;
import android.widget.EditText;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.activities.PasswordConfigurationActivity;
import com.telledex.android.mdm.jobs.JobTest;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;

/** An HTC device: Exchange accounts go through HTC's device policy manager. */
public class HtcDeviceTest extends JobTest {

    @Test
    public void exchangeAccountIsAddedAndRemovedThroughHtcsDevicePolicyManager() throws Exception {
        // The manufacturer string is set before the job starts, ahead of the vendor checks below.
        ShadowBuild.setManufacturer("HTC");
        // HTC's manager is the device's device policy service, with the app as its active admin.
        HtcIfDevicePolicyManager htc = new HtcIfDevicePolicyManager(host.app);
        // The shadow is given the same admin component the app uses, so it treats the app as the
        // active admin.
        shadowOf(htc).setActiveAdmin(admin());
        ((ShadowContextImpl) Shadow.extract(host.app.getBaseContext())).setSystemService(Context.DEVICE_POLICY_SERVICE, htc);
        // start, not run, because the step stops at the password screen.
        start(step("JobstepEmailConfiguration", "S1", "'profileIdentifier':'mail-1','profileEntryId':'E1','AndroidEmailConfig':{'exchangeSetting':{'exchangeUsername':'alice',"
                + "'exchangeServerAddress':'mail.example.com','exchangeDisplayName':'Work','exchangeEmailAddress':'alice@example.com','exchangeDomain':'EXAMPLE','sslEncryption':true}}"));
        PasswordConfigurationActivity screen = awaitScreen(PasswordConfigurationActivity.class);
        ((EditText) screen.findViewById(R.id.passwd)).setText("secret");
        ((EditText) screen.findViewById(R.id.passwdConfirm)).setText("secret");
        screen.findViewById(R.id.password_ok_button).performClick();

        // The settings keep the entry with its email address, and the AccountManager account is
        // named by the email address, not by the username.
        assertEquals(0, code(results().get("S1")));
        assertEquals("alice@example.com", settings().getEmailProfileEntries().get(0).getExchangeSetting().getExchangeEmailAddress());
        assertEquals("alice@example.com", AccountManager.get(host.app).getAccounts()[0].name);

        // Uninstalling by the identifier mail-1 must remove both the account and the stored entry.
        assertEquals(0, code(run(step("JobstepProfileUninstall", "S1", "'profileId':'P1','profileIdentifier':'mail-1'")).get("S1")));
        assertEquals(0, AccountManager.get(host.app).getAccounts().length);
        assertTrue(settings().getEmailProfileEntries().isEmpty());
    }
}
