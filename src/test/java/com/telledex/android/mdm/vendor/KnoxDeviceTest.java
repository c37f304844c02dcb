package com.telledex.android.mdm.vendor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.EnterpriseDeviceManager.EnterpriseSdkVersion;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.telledex.android.mdm.EnrolledDeviceTest;
import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A Samsung device with Knox: the app calls the Knox SDK itself, behind the ELM licence. */
public class KnoxDeviceTest extends EnrolledDeviceTest {

    private static final String RESTRICTIONS = "{\"JobInstanceId\":\"J-restr\",\"JobSteps\":[{\"__type\":\"JobstepRestrictionConfiguration\",\"JobStepId\":\"S1\",\"genericRestrictionConfiguration\":"
            + "{\"specificConfigurations\":[{\"__type\":\"SSRestrictionSpecificConfiguration\",\"wifiDisabled\":true,\"youTubeUsageDisabled\":true}]}}]}";

    private EnterpriseDeviceManager knox;

    @Before
    public void makeKnoxDevice() {
        ShadowBuild.setManufacturer("samsung");
        knox = new EnterpriseDeviceManager(host.app, EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5);
        ((ShadowContextImpl) Shadow.extract(host.app.getBaseContext())).setSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE, knox);
    }

    @Test
    public void restrictionsSetByAJobAreReadBackByTheHardwareInventory() throws Exception {
        // Behind the licence gate: the licence manager stand-in refuses every key, so only the test
        // can store an activated licence.
        PreferenceEdit.getInstance(host.app).setSetting(PreferenceEdit.PrefenceCommands.SetELMactivationStatus, true);
        shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        FeatureInfo wifi = new FeatureInfo();
        wifi.name = "android.hardware.wifi";
        shadowOf(host.app.getPackageManager()).addSystemAvailableFeature(wifi);
        serve("1.json", RESTRICTIONS);
        serve("2.json", "{\"JobInstanceId\":\"J-hw\",\"JobSteps\":[{\"__type\":\"JobstepHardwareInventory\",\"JobStepId\":\"S1\"}]}");

        host.fireAlarms();
        assertTrue(awaitReceived("transferExecutionStates", 1).get(0).contains("\"IsSucceeded\":true"));
        host.fireAlarms();
        String inventory = awaitReceived("transferExecutionStates", 2).get(1);

        assertTrue(inventory, inventory.contains("{\"Key\":\"Knox: Is WiFi Allowed\",\"Value\":\"false\"}"));
        assertTrue(inventory, inventory.contains("{\"Key\":\"Knox: Is YouTube app allowed\",\"Value\":\"false\"}"));
        assertTrue(inventory, inventory.contains("{\"Key\":\"Knox: Is Bluetooth Allowed\",\"Value\":\"true\"}"));
    }

    @Test
    public void refusedLicenceActivationAnswersTheRestrictionsWithTheLicenceError() throws Exception {
        Files.write(new File(data, "elmkey.txt").toPath(), "ELM-KEY-1".getBytes(StandardCharsets.UTF_8));
        serve("1.json", RESTRICTIONS);

        host.fireAlarms();
        String result = awaitReceived("transferExecutionStates", 1).get(0);

        assertTrue(result, result.contains("\"ErrorCodeForStep\":" + ErrorCode.ELMcouldNotBeActivated.getCode()));
        assertTrue(result, result.contains(host.app.getString(R.string.elm_dialog_probably_declined)));
        assertFalse(PreferenceEdit.getInstance(host.app).getELMactivationStatus());
        assertTrue(knox.getRestrictionPolicy().isWiFiEnabled(false));
    }
}
