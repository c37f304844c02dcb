/*
 * Walks the screens reached from the home screen, driven by files the test writes into the
 * server's data folder. These are compliance.json, kiosk.json, endpoint.json, icons under icons/
 * and refusals under failure/. The helpers write that data, wait for screen text, click a view or
 * a menu item, and let the host settle after each action. Two tests stop the server and refresh,
 * to check what a screen shows when the server cannot be reached.
 */
package com.telledex.android.mdm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telledex.android.mdm.EnrolledDeviceTest;
import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.persistence.IconCache;
import com.telledex.android.mdm.rest.parsedobjs.JobKioskItem;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.mdm.util.LogfileHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;

/**
 * The screens reached from the home screen's navigation, with the stand-in server's data.
 */
public class ScreensTest extends EnrolledDeviceTest {

    /**
     * Icon bytes the server hands out under icons/. The tests check only that the app caches an
     * icon.
     */
    private static final byte[] ICON = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /**
     * Writes the text as UTF-8 under the data folder, at the given relative path.
     */
    private void put(String name, String content) throws Exception {
        put(name, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates parent folders first, so paths such as icons/… and failure/… can be written.
     */
    private void put(String name, byte[] content) throws Exception {
        File file = new File(data, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private String text(int id) {
        return host.app.getString(id);
    }

    /** Waits until the screen shows the text and returns what it shows. */
    private String shows(String text) {
        // The screen text is the failure message, so a timeout shows what was there instead.
        assertTrue(host.screen(), host.until(() -> host.screen().contains(text), 30000));
        return host.screen();
    }

    private void tap(int id) {
        host.current().findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        // Robolectric's shadow picks the options menu item as if the person chose it.
        shadowOf(host.current()).clickMenuItem(id);
        host.settle();
    }

    @Test
    public void homeShowsTheComplianceStateAndLeadsToKioskAndSettings() throws Exception {
        // Before compliance.json exists the state is unknown.
        shows(text(R.string.status_compliance_unknown));
        // The file appears after the first load, so only the refresh menu fetches it.
        put("compliance.json", "{\"ComplianceState\":\"NonCompliant\",\"IncidentInformation\":[]}");
        menu(R.id.launchactivity_menuitem_refresh);
        shows(text(R.string.status_compliance_notcompliant));

        // Without kiosk.json the kiosk shows no jobs, under its kiosk title.
        tap(R.id.kioskelement);
        assertTrue(shows(text(R.string.nojobsavailableonkiosk)).contains(text(R.string.kiosk)));
        tap(R.id.button_home);
        menu(R.id.settings);
        shows(text(R.string.settingsfragment_title));
        // The switch turns on extended logging, which HelperUtils reads back.
        tap(R.id.settings_extended_logging);
        assertTrue(HelperUtils.isExtendedLoggingEnabled(host.app));
    }

    @Test
    public void kioskListsTheServersJobsWithIconsAndRequestsOne() throws Exception {
        // One kiosk job whose IconHint names the package whose icon is written on the next line.
        put("kiosk.json", "[{\"JobDefinitionId\":\"K1\",\"JobName\":\"Install tools\",\"State\":0,\"Description\":\"Tools for work\",\"IconHint\":\"com.example.tools\",\"JobType\":1}]");
        put("icons/com.example.tools.png", ICON);
        tap(R.id.button_kiosk);
        assertTrue(shows("Install tools").contains("Tools for work"));
        final ListView list = (ListView) host.current().findViewById(android.R.id.list);
        // Icons arrive after the list shows, so the test waits for the first item's icon and then
        // checks the cache holds it.
        assertTrue(host.until(() -> ((JobKioskItem) list.getAdapter().getItem(0)).getIcon() != null, 15000));
        assertNotNull(IconCache.getIcon(host.app, "com.example.tools"));

        // Clicking the first row opens that job's detail screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.settle();
        assertTrue(host.current() instanceof StartJobFromKioskActivity);
        assertTrue(host.screen(), host.screen().contains("Tools for work"));
        tap(R.id.execute_selected_job_button);
        // The server receives a RunJob request naming the job definition K1.
        assertTrue(awaitReceived("RunJob", 1).get(0).contains("K1"));
        shows(text(R.string.jobretrieved));
        // After confirming, the app returns to the home screen.
        assertTrue(host.current() instanceof LaunchActivity);
    }

    @Test
    public void kioskShowsTheServersRefusalNoJobsAndWithTheServerDownTheConnectionError() throws Exception {
        // This file makes the server refuse GetKioskList with AgentUpdateRequired. The screen then
        // shows the update text together with the no-connection text.
        put("failure/GetKioskList.json", "{\"AgentUpdateRequired\":true}");
        tap(R.id.button_kiosk);
        assertTrue(shows(text(R.string.agentupdaterequired)).contains(text(R.string.noconnectiontokiosk)));
        // Deleting the file lets the next refresh succeed, with no jobs.
        new File(data, "failure/GetKioskList.json").delete();
        menu(R.id.kiosk_menuitem_refresh);
        shows(text(R.string.nojobsavailableonkiosk));
        // With the server stopped, the refresh can only fail.
        server.stop();
        menu(R.id.kiosk_menuitem_refresh);
        shows(text(R.string.noconnectiontokiosk));
    }

    @Test
    public void complianceListsIncidentsBySectionAndShowsTheirDetails() throws Exception {
        // Two incidents of types 2 and 4, each with one app. The check below shows they land in
        // different sections.
        put("compliance.json", "{\"ComplianceState\":\"NonCompliant\",\"IncidentInformation\":["
                + "{\"Type\":2,\"Timestamp\":\"2024-05-01T10:00:00\",\"Description\":\"Games are not allowed\",\"ViolatedRuleIdentifier\":\"R1\","
                + "\"Apps\":[{\"Name\":\"Game\",\"BundleIdentifier\":\"com.example.game\",\"Version\":\"1.0\",\"TargetVersion\":\"\",\"InventoryName\":\"\"}]},"
                + "{\"Type\":4,\"Timestamp\":\"2024-05-02T10:00:00\",\"Description\":\"Mail is required\",\"ViolatedRuleIdentifier\":\"R2\","
                + "\"Apps\":[{\"Name\":\"Mail\",\"BundleIdentifier\":\"com.example.mail\",\"Version\":\"\",\"TargetVersion\":\"2.0\",\"InventoryName\":\"\"}]}]}");
        put("icons/com.example.game.png", ICON);
        tap(R.id.complianceelement);
        String screen = shows("Mail");
        // Order check: Game appears after the blacklisted apps header and before the missing apps
        // header.
        assertTrue(screen, screen.indexOf(text(R.string.blacklistedApps)) < screen.indexOf("Game") && screen.indexOf("Game") < screen.indexOf(text(R.string.missingApps)));
        // The icon for com.example.game is fetched after the list shows, so the test waits for it.
        assertTrue(host.until(() -> IconCache.getIcon(host.app, "com.example.game") != null, 15000));

        ListView list = (ListView) host.current().findViewById(android.R.id.list);
        // Row 1 opens the details of the first incident, whose description then shows.
        list.performItemClick(list.getChildAt(1), 1, 1);
        host.settle();
        assertTrue(host.current() instanceof ShowComplianceIncidentDescriptionActivity);
        assertTrue(host.screen(), host.screen().contains("Games are not allowed"));
        host.current().onBackPressed();
        host.settle();

        server.stop();
        menu(R.id.compliance_menuitem_refresh);
        // Without the server the state is indeterminable and no incident sections are listed.
        assertFalse(shows(text(R.string.status_compliance_indeterminable)).contains(text(R.string.blacklistedApps)));
    }

    @Test
    public void deviceInfoShowsTheEndpointAndTappingPushRegisters() throws Exception {
        // Endpoint values shown on the info screen. The user is also stored in the preferences.
        put("endpoint.json", "{\"Name\":\"Device 1\",\"User\":\"alice\"}");
        tap(R.id.button_info);
        String screen = shows("alice");
        // The address shown is the one the device enrolled with.
        assertTrue(screen, screen.contains("Device 1") && screen.contains("127.0.0.1:" + server.getPort()));
        assertEquals("alice", PreferenceEdit.getInstance(host.app).getEndpointUser());

        // The device has Play services, as the app's own check has recorded.
        PreferenceEdit.getInstance(host.app).setSetting(PreferenceEdit.PrefenceCommands.SetPlayServicesInstalled, true);
        ListView list = (ListView) host.current().findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(6), 6, 6); // the push row
        // The tap sends setRegistrationID to the server, and the test waits for one such message.
        awaitReceived("setRegistrationID", 1);

        menu(R.id.show_about);
        // The about screen shows a revision line, and the licences are opened from the info screen
        // again.
        shows("Revision");
        tap(R.id.button_info);
        menu(R.id.show_lics);
        shows(text(R.string.opensrclicenses));
    }

    @Test
    public void logViewerShowsWhatTheAppWroteAndSharesIt() throws Exception {
        tap(R.id.button_info);
        // Opens the log viewer from the info screen's menu.
        menu(R.id.menuitem_logging);
        assertTrue(host.current() instanceof ShowLogfileActivity);
        // The log holds the success line enrolment wrote.
        assertTrue(shows("Enrollment successfully finished").contains(text(R.string.eventlog)));

        menu(R.id.sharelog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the dialog's confirmation posted to the main looper before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The share goes through a chooser whose EXTRA_INTENT holds the actual share intent.
        Intent chooser = shadowOf(host.current()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The device info file comes first, followed by at least one more file.
        assertTrue(files.toString(), files.get(0).toString().endsWith("info/device_info.txt") && files.size() > 1);

        menu(R.id.dumpLog);
        // The success message names LogfileHandler.logFileDir as the copy's folder.
        shows(String.format(text(R.string.logcopysucceeded), LogfileHandler.logFileDir));
    }

    @Test
    public void manageSpaceEmptiesTheAppsOwnRecords() throws Exception {
        // The main process log in the app's files folder, which already holds the enrolment line.
        File events = new File(host.app.getFilesDir(), "log/bMDM-Log(MainProcess).log");
        assertTrue(new String(Files.readAllBytes(events.toPath()), StandardCharsets.UTF_8).contains("Enrollment successfully finished"));
        host.app.startActivity(new Intent(host.app, SpaceManagementActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        // The button pressed is the second child of the first view in the content layout.
        SpaceManagementActivity screen = (SpaceManagementActivity) host.current();
        ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // The screen closes once it has emptied the records, so the test waits until it is no
        // longer current.
        host.until(() -> !(host.current() instanceof SpaceManagementActivity), 15000);
        // The log no longer holds the enrolment line.
        assertFalse(new String(Files.readAllBytes(events.toPath()), StandardCharsets.UTF_8).contains("Enrollment successfully finished"));
    }
}
