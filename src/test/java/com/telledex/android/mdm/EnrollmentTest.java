/*
 * Enrols a device with a freshly started StandInServer whose activationkey.txt holds right-key.
 * The tests cover typed and scanned server settings, a wrong key, an empty address and a
 * certificate the person must trust first. Each test starts its own server with port 0, reads the
 * port back with getPort, and creates a new AppHost. host.enrol fills the server configuration
 * screen and returns the activity shown at the end. Success means landing on LaunchActivity with
 * changeManagedState received by the server.
 */
package com.telledex.android.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.telledex.android.mdm.activities.LaunchActivity;
import com.telledex.android.mdm.activities.ServerConfigurationActivity;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.host.AppHost;
import com.telledex.android.mdm.host.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private AppHost host;
    private String address;

    @Before
    public void startServer() throws Exception {
        File data = folder.newFolder("data");
        // The key the server accepts, so right-key enrols and wrong-key fails.
        Files.write(new File(data, "activationkey.txt").toPath(), "right-key".getBytes(StandardCharsets.UTF_8));
        server = StandInServer.start(0, data);
        host = new AppHost();
        // The host:port form the server field takes.
        address = "127.0.0.1:" + server.getPort();
    }

    @After
    public void stopServer() {
        // Stops the server after each test, so the next test starts with a new one.
        server.stop();
    }

    @Test
    public void enrolmentThroughBothScreensEndsOnTheHomeScreen() throws Exception {
        // Passing the server's thumbprint means the certificate is already accepted, so no trust
        // dialog interrupts the enrolment.
        assertTrue(host.enrol(address, "right-key", server.getThumbprint()) instanceof LaunchActivity);
        PreferenceEdit settings = PreferenceEdit.getInstance(host.app);
        // The typed address is stored split into host and port.
        assertEquals("127.0.0.1", settings.getServerUri());
        assertEquals(server.getPort(), settings.getServerPort());
        // Exactly one changeManagedState message, with body 3, reached the server.
        assertEquals(Collections.singletonList("3"), server.received("changeManagedState"));
    }

    @Test
    public void scannedQrCodeFillsTheServerSettingsAndEnrols() throws Exception {
        // The scanner screen (a camera device) reads the code.
        host.answers.put("com.google.zxing.client.android.SCAN", (request, resultCode) -> {
            // Answers as the scanner would, with RESULT_OK and a text holding address, key and
            // thumbprint on three lines.
            resultCode[0] = Activity.RESULT_OK;
            return new Intent().putExtra("SCAN_RESULT", address + "\nright-key\n" + server.getThumbprint());
        });
        host.launch(LaunchActivity.class);
        host.settle();
        // Goes from the enrolment prompt to server settings, fills them from the scan, then
        // enrols.
        host.current().findViewById(R.id.askenrollment_button).performClick();
        host.settle();
        host.current().findViewById(R.id.serverconfiguration_scan_button).performClick();
        host.settle();
        host.current().findViewById(R.id.serverconfiguration_enroll_button).performClick();
        // Enrolment does not finish with the click, so the test waits up to a minute for the home
        // screen.
        assertTrue(host.until(() -> host.current() instanceof LaunchActivity, 60000));
        assertEquals(Collections.singletonList("3"), server.received("changeManagedState"));
    }

    @Test
    public void wrongActivationKeyShowsTheErrorAndStays() {
        Activity screen = host.enrol(address, "wrong-key", server.getThumbprint());
        assertTrue(screen instanceof ServerConfigurationActivity);
        // The screen text is the assertion message, so a failure shows what was displayed.
        assertTrue(host.screen(), host.screen().contains(screen.getString(R.string.enrollfailureMsgBox)));
        // The first-time flag is still set, so the app still counts as not enrolled.
        assertTrue(PreferenceEdit.getInstance(host.app).getFirstTime());
    }

    @Test
    public void emptyServerAddressShowsItsError() {
        // An empty address is refused before any contact with the server.
        Activity screen = host.enrol("", "right-key", "");
        assertTrue(screen instanceof ServerConfigurationActivity);
        assertTrue(host.screen(), host.screen().contains(screen.getString(R.string.CertError_Empty_Server)));
    }

    @Test
    public void untrustedCertificateIsShownAndTrustingItEnrols() {
        // An empty thumbprint leaves the certificate unaccepted, so enrolment stops at a dialog
        // showing the server's thumbprint.
        Activity screen = host.enrol(address, "right-key", "");
        assertTrue(host.screen(), host.screen().contains(server.getThumbprint()));
        Dialog trustDialog = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) trustDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the dialog lets enrolment continue to the home screen.
        host.until(() -> host.current() instanceof LaunchActivity, 60000);
        assertTrue(host.current() instanceof LaunchActivity);
        // The accepted thumbprint is stored in the preferences.
        assertEquals(server.getThumbprint(), PreferenceEdit.getInstance(screen).getUserAcceptedServerThumbprint());
    }
}
