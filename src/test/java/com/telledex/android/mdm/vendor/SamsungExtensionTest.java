package com.telledex.android.mdm.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;

import com.telledex.android.mdm.EnrolledDeviceTest;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.controller.manufacturer.samsung.SamsungCommunicationHandler;
import com.telledex.android.mdm.host.SamsungExtensionStandIn;
import com.telledex.android.sharedlib.CommunicationCode;
import com.telledex.android.sharedlib.DataTransferObjects.restrictions.SSRestrictionSpecificConfiguration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

/**
 * A Samsung device without Knox ELM but with the Samsung extension app: the app sends what Knox
 * should do to the extension and handles its answers.
 */
public class SamsungExtensionTest extends EnrolledDeviceTest {

    @Test
    public void restrictionsOfAMixedJobAreSentEncryptedAndTheAnswersAreHandledBehindTheSignatureCheck() throws Exception {
        // The manufacturer, the installed package and the active admin together make the device
        // look like one that has the extension.
        ShadowBuild.setManufacturer("samsung");
        PackageInfo extensionPackage = new PackageInfo();
        extensionPackage.packageName = SamsungExtensionStandIn.PACKAGE;
        shadowOf(host.app.getPackageManager()).installPackage(extensionPackage);
        shadowOf((DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(SamsungExtensionStandIn.PACKAGE, SamsungExtensionStandIn.PACKAGE + ".AdminReceiver"));
        SamsungExtensionStandIn extension = Robolectric.buildService(SamsungExtensionStandIn.class).create().get();
        shadowOf(host.app).setComponentNameAndServiceForBindService(
                new ComponentName(SamsungExtensionStandIn.PACKAGE, SamsungExtensionStandIn.PACKAGE + ".SamsungExtensionControl"), extension.onBind(null));
        // Step S1 is a lock task and step S2 a restriction profile whose only setting disables
        // Bluetooth.
        serve("1.json", "{\"JobInstanceId\":\"J-mixed\",\"JobSteps\":[{\"__type\":\"JobstepDirectTask\",\"JobStepId\":\"S1\",\"Task\":\"lock\"},"
                + "{\"__type\":\"JobstepRestrictionConfiguration\",\"JobStepId\":\"S2\",\"profileIdentifier\":\"restr-1\",\"profileEntryId\":\"E2\",\"genericRestrictionConfiguration\":"
                + "{\"specificConfigurations\":[{\"__type\":\"SSRestrictionSpecificConfiguration\",\"bluetoothDisabled\":true}]}}]}");

        host.fireAlarms();
        for (int answer = 0; answer < 3; answer++) {
            final int count = answer + 1;
            // Each round waits for one more answer than the last: round 0 needs 1 answer and round
            // 2 needs 3.
            host.until(() -> extension.answers.size() >= count, 30000);
            final SamsungCommunicationHandler handler = SamsungCommunicationHandler.getInstance(host.app);
            final Message reply = extension.answers.get(answer);
            // The extension stand-in is not signed with the certificates the handler accepts.
            assertFalse(handler.sendMessage(Message.obtain(reply)));
            // The reply is run on the handler's own looper, as a delivered message would be, but
            // without passing through sendMessage.
            new Handler(handler.getLooper()).post(() -> handler.handleMessage(reply));
        }
        String results = awaitReceived("transferExecutionStates", 2).toString();

        // The order is part of the check: Pong, then the certificate request, then the ELM licence
        // status, and only then the restrictions.
        assertEquals(Arrays.asList(CommunicationCode.Pong, CommunicationCode.GetPublicCertificate, CommunicationCode.GetELMlicenseStatus, CommunicationCode.SetRestrictions), extension.requests);
        assertTrue(((SSRestrictionSpecificConfiguration) extension.payloads.get(1)).getBluetoothDisabled());
        // The whole results string is the failure message, so a mismatch shows what was actually
        // reported.
        assertTrue(results, results.contains("\"IsSucceeded\":true,\"JobStepInstanceId\":\"S2\""));
        assertTrue(PreferenceEdit.getInstance(host.app).checkHasEntry("restr-1", "Restrictions"));
    }
}
