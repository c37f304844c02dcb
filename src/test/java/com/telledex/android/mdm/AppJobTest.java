/*
 * Runs app install and uninstall job steps against an enrolled device, using a real package.
 * serveApk builds the package with the aapt tool into the server's data folder, and runJob queues
 * a job file and fires the polling alarm. open then waits for the step's notification and taps it,
 * and result parses the step report the server received under transferExecutionStates.
 * host.packageChangesAccepted decides how the system's installer or uninstaller screen answers.
 * installed asks the shadowed PackageManager whether the package is present. Each test starts from
 * the fresh server and enrolment set up by EnrolledDeviceTest.
 */
package com.telledex.android.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * App install and uninstall job steps: the APK comes from the server, the person answers through
 * the notification and the system's installer or uninstaller, the result goes back to the server.
 */
public class AppJobTest extends EnrolledDeviceTest {

    /**
     * Package name used by serveApk's manifest, by installOnDevice and as appPackageLabel in every
     * step, so installed checks the same app the job acts on.
     */
    private static final String TOOLS = "com.example.tools";

    /** Builds an APK of the package with aapt and gives it to the server under GUID G1. */
    private void serveApk() throws Exception {
        // A minimal manifest: only the package name, a version code and an empty application,
        // which is enough for aapt to write a package.
        File manifest = new File(folder.newFolder(), "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + TOOLS
                + "\" android:versionCode=\"3\"><application/></manifest>").getBytes(StandardCharsets.UTF_8));
        // The output name G1.apk matches the GUID that step puts into ListOfApplications.
        new File(data, "apks").mkdirs();
        // Needs aapt on the PATH and the framework resources at this path on the machine running
        // the tests. -I links against those resources and -F names the package to write, and
        // inheritIO sends aapt's output to the test log.
        Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", new File(data, "apks/G1.apk").getPath()).inheritIO().start();
        // A non-zero exit means no package was written, so the test stops here instead of failing
        // later inside the job.
        assertEquals(0, aapt.waitFor());
    }

    /**
     * Adds the package to the shadow PackageManager without any package file, so an uninstall can
     * start with the app already present.
     */
    private void installOnDevice() {
        PackageInfo info = new PackageInfo();
        info.packageName = TOOLS;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = TOOLS;
        shadowOf(host.app.getPackageManager()).installPackage(info);
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which maps to false.
     */
    private boolean installed() {
        try {
            host.app.getPackageManager().getPackageInfo(TOOLS, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * One step of the given __type for the single app G1. The id becomes JobStepId, which the
     * report returns as JobStepInstanceId.
     */
    private static String step(String type, String id) {
        return "{\"__type\":\"" + type + "\",\"JobStepId\":\"" + id + "\",\"ListOfApplications\":[{\"GUID\":\"G1\",\"appLabel\":\"Tools\",\"appPackageLabel\":\"" + TOOLS + "\"}]}";
    }

    /** Serves the job with these steps and lets the polling alarm fetch it. */
    private void runJob(String... steps) throws Exception {
        // Every call writes 1.json again, so a second runJob in one test replaces the steps of the
        // first.
        serve("1.json", "{\"JobInstanceId\":\"J1\",\"JobSteps\":[" + String.join(",", steps) + "]}");
        // Firing the alarms makes the app poll now instead of waiting for its timer.
        host.fireAlarms();
    }

    /**
     * Returns null when no notification with this id is posted, which is how tests check that a
     * finished step removed it.
     */
    private Object notification(int id) {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Waits for the job's notification, and the person opens it. */
    private void open(final int id) {
        // The step posts its notification while the job runs, so the test polls for up to 30
        // seconds and fails if it never appears.
        assertTrue(host.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notification(id) != null;
            }
        }, 30000));
        // The tap is the person's answer. What the system screen then returns depends on
        // host.packageChangesAccepted.
        host.tapNotification(id);
    }

    /** The step results the server received, oldest first. */
    private JsonObject result(int index) throws Exception {
        // Waits for index + 1 reports. For example, result(1) blocks until a second report has
        // arrived.
        List<String> received = awaitReceived("transferExecutionStates", index + 1);
        // Each received body is a JSON array, and only its first element is read as the step's
        // state.
        return JsonParser.parseString(received.get(index)).getAsJsonArray().get(0).getAsJsonObject();
    }

    /**
     * Reads PostResult.ErrorCodeForStep, the number compared with ErrorCode codes.
     */
    private static int code(JsonObject result) {
        return result.getAsJsonObject("PostResult").get("ErrorCodeForStep").getAsInt();
    }

    @Test
    public void installOfAServedApkEndsInstalledWithSuccessAndInventory() throws Exception {
        serveApk();
        runJob(step("JobstepApplicationInstall", "S1"));
        // 1234 is the notification the install step posts.
        open(1234);
        // Reading the report first waits for the step to finish, so the checks below see the final
        // state.
        JsonObject result = result(0);
        assertTrue(installed());
        assertTrue(result.get("IsSucceeded").getAsBoolean());
        // The report carries the device's app inventory, which must now list the new package.
        assertTrue(result.getAsJsonObject("PostResult").get("AndroidSoftwareInventory").toString().contains("\"AppPackageName\":\"" + TOOLS + "\""));
        // The step removes its notification when it ends.
        assertNull(notification(1234));
    }

    /** The install check waits five minutes for the app; on the host's clock they can pass. */
    @Test
    @Config(instrumentedPackages = "com.telledex.android.mdm.notification.polling.timerservice.alarmmanager")
    public void declinedInstallEndsInTheDeclineResult() throws Exception {
        serveApk();
        // The person declines, so the package never appears and the step keeps waiting for it.
        host.packageChangesAccepted = false;
        runJob(step("JobstepApplicationInstall", "S1"));
        open(1234);
        assertTrue(host.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Each check moves the clock one minute ahead, so the five-minute wait ends after
                // a few checks within the 60 real seconds allowed.
                ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
                return !server.received("transferExecutionStates").isEmpty();
            }
        }, 60000));
        assertFalse(installed());
        // The step reports the decline code rather than a generic failure.
        assertEquals(ErrorCode.AppInstallDeclined.getCode(), code(result(0)));
    }

    @Test
    public void uninstallRemovesAnInstalledAppAndADeclineKeepsIt() throws Exception {
        // Starts with the app present, so the first run's decline has something to keep.
        installOnDevice();
        host.packageChangesAccepted = false;
        runJob(step("JobstepApplicationUninstall", "S1"));
        open(2345);
        // The declined uninstall reports AppUninstallDeclined and leaves the package in place.
        assertEquals(ErrorCode.AppUninstallDeclined.getCode(), code(result(0)));
        assertTrue(installed());

        // The second run accepts, and its report is the second one received, hence result(1).
        host.packageChangesAccepted = true;
        runJob(step("JobstepApplicationUninstall", "S2"));
        open(2345);
        JsonObject result = result(1);
        assertFalse(installed());
        assertTrue(result.get("IsSucceeded").getAsBoolean());
    }

    @Test
    public void uninstallOfAnAppThatIsNotInstalledEndsAppNotInstalled() throws Exception {
        // No prompt is expected, so the test reads the report without calling open.
        runJob(step("JobstepApplicationUninstall", "S1"));
        JsonObject result = result(0);
        // The server counts an app that is already gone as done.
        assertTrue(result.get("IsSucceeded").getAsBoolean());
        assertEquals(ErrorCode.AppNotInstalled.getCode(), code(result));
        // No uninstall notification was posted for an app that is absent.
        assertNull(notification(2345));
    }

    @Test
    public void twoAppStepsOfOneJobEachWaitForTheirOwnOutcome() throws Exception {
        serveApk();
        // One job with two steps on the same package: install first, then uninstall.
        runJob(step("JobstepApplicationInstall", "S1"), step("JobstepApplicationUninstall", "S2"));
        open(1234);
        // The first report belongs to S1 and arrives before the second prompt is even opened, so
        // each step waits for its own answer.
        assertEquals("S1", result(0).get("JobStepInstanceId").getAsString());
        open(2345);
        JsonObject second = result(1);
        assertEquals("S2", second.get("JobStepInstanceId").getAsString());
        assertTrue(second.get("IsSucceeded").getAsBoolean());
        // The package the first step installed is gone after the second step.
        assertFalse(installed());
    }
}
