/*
 * Runs single job steps through JobTest.run and checks the step results the server gets back,
 * along with their effects on the device. The hardware step must report an inventory and trigger
 * one more ReportState. The software step must list an installed package and an account. The lock
 * and wipe tasks must act on the keyguard, the storage and the device policy shadow. Vendor-only
 * steps must fail with code 35, and an unknown step must fail with code 25 and end the job before
 * the steps after it run.
 */
package com.telledex.android.mdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.telledex.android.mdm.R;

import org.junit.Test;

import java.io.File;
import java.util.Map;

/** Inventory and direct-task steps, the vendor-only steps a plain device refuses, and an unknown step. */
public class InventoryTaskAndVendorJobsTest extends JobTest {

    @Test
    public void hardwareInventoryReportsTheDevice() throws Exception {
        // Reports sent so far are counted, because the hardware step must cause one more
        // ReportState.
        int reports = server.received("ReportState").size();

        JsonObject inventory = run(step("JobstepHardwareInventory", "S1", "")).get("S1").getAsJsonObject("PostResult");
        assertTrue(inventory.get("__type").getAsString().startsWith("AndroidHardwareInventory"));
        assertTrue(inventory.get("AvailableFeatures").toString().contains("android.hardware.camera"));
        assertEquals("192.168.1.20", inventory.get("IpAddress").getAsString());
        // The inventory echoes the current polling interval from the preferences under Oscd.
        assertEquals(settings().getPollingInterval(), inventory.getAsJsonObject("Oscd").get("PollingInterval").getAsInt());
        awaitReceived("ReportState", reports + 1);
    }

    @Test
    public void softwareInventoryListsPackagesAndAccounts() throws Exception {
        PackageInfo tools = new PackageInfo();
        tools.packageName = "com.example.tools";
        tools.versionName = "2.1";
        tools.applicationInfo = new ApplicationInfo();
        tools.applicationInfo.packageName = tools.packageName;
        // The package is installed through the Robolectric shadow, so the inventory must read it
        // from the package manager.
        shadowOf(host.app.getPackageManager()).installPackage(tools);
        shadowOf(AccountManager.get(host.app)).addAccount(new Account("alice@example.com", "com.example"));

        JsonObject result = run(step("JobstepSoftwareInventory", "S1", "")).get("S1");
        assertTrue(result.get("IsSucceeded").getAsBoolean());
        String inventory = result.getAsJsonObject("PostResult").toString();
        assertTrue(inventory, inventory.contains("com.example.tools") && inventory.contains("2.1"));
        assertTrue(inventory, inventory.contains("alice@example.com"));
    }

    @Test
    public void lockLocksTheScreen() throws Exception {
        // Code 0 means the result carries no ErrorCodeForStep, as code returns.
        assertEquals(0, code(run(step("JobstepDirectTask", "S1", "'Task':'lock'")).get("S1")));
        assertTrue(((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }

    @Test
    public void wipeEmptiesTheStorageAndWipesTheDevice() throws Exception {
        // A file under DCIM in external storage shows whether the wipe emptied the storage.
        File photos = new File(Environment.getExternalStorageDirectory(), "DCIM");
        photos.mkdirs();
        assertTrue(new File(photos, "photo.jpg").createNewFile());

        JsonObject result = run(step("JobstepDirectTask", "S1", "'Task':'wipe'")).get("S1");
        assertTrue(result.get("IsSucceeded").getAsBoolean());
        assertFalse(photos.exists());
        // The device policy shadow counts wipeData calls; the step must call it exactly once.
        assertEquals(1, device().getWipeCalledTimes());
    }

    @Test
    public void vendorOnlyStepsAnswerUnsupportedOperationWithTheirReason() throws Exception {
        // Each row pairs a step with the DetailedError it must return; the app management list
        // step expects an empty detail.
        String[][] steps = {
                {step("JobstepEmailConfiguration", "S1", "'profileEntryId':'E1','AndroidEmailConfig':{'exchangeSetting':"
                        + "{'exchangeEmailAddress':'alice@example.com'},'specificConfigurations':[{'__type':'SSExchangeSpecificConfiguration'}]}"),
                        host.app.getString(R.string.onlyCompatibleOnHTCandKNOXdevice)},
                {step("JobstepVpnConfiguration", "S1", "'profileEntryId':'E1','genericVpnConfiguration':{'vpnSettings':{'name':'Work VPN','serverAddress':'vpn.example.com'}}"),
                        host.app.getString(R.string.errorSamsungExtensionNotInstalled)},
                {step("JobstepAPNConfiguration", "S1", "'profileEntryId':'E1','genericAPNConfiguration':{'apnSettings':{'displayname':'Work APN','name':'internet.example'},"
                        + "'specificConfigurations':[{'__type':'AndroidAPNSpecificConfiguration'}]}"), host.app.getString(R.string.NotCompatibleOnNonKNOXdevice)},
                {step("JobstepAppMgmtListConfiguration", "S1", "'genericAppMgmtListConfiguration':{'appMgmtListSettings':{'blacklist':true}}"), ""}};
        for (String[] step : steps) {
            JsonObject result = run(step[0]).get("S1");
            // Every vendor-only step must answer code 35, and the step JSON is the failure message
            // so a failing row can be told apart.
            assertEquals(step[0], 35, code(result));
            assertEquals(step[1], detail(result));
        }
    }

    @Test
    public void unknownStepAnswersUnknownJobstepAndStopsTheJob() throws Exception {
        // S1 fails, which makes results stop waiting; S2 must be absent and the keyguard unlocked,
        // proving the lock step never ran.
        Map<String, JsonObject> results = run(step("JobstepTeleport", "S1", ""), step("JobstepDirectTask", "S2", "'Task':'lock'"));
        assertEquals(25, code(results.get("S1")));
        assertFalse(results.containsKey("S2"));
        assertFalse(((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }
}
