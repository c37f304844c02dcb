/*
 * Drives whole job cycles on an enrolled device and checks what reaches the server. Each cycle has
 * a different trigger: the polling alarm, a push message delivered to the messaging service, the
 * refresh menu item, a resend alarm or the boot broadcast. Jobs are put in place with serve, or
 * written under jobs in data, before the trigger fires. Each test then waits with awaitReceived
 * for the posts it expects. The two private helpers find a scheduled alarm by the service its
 * pending intent starts, and build and deliver a push intent.
 */
package com.telledex.android.mdm.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.telledex.android.mdm.EnrolledDeviceTest;
import com.telledex.android.mdm.R;
import com.telledex.android.mdm.notification.polling.timerservice.alarmmanager.AdvancedTimerService;
import com.telledex.android.mdm.notification.polling.timerservice.alarmmanager.MessageTransferTimerService;
import com.telledex.android.mdm.persistence.MessageQueueHandler;
import com.telledex.android.mdm.services.firebase.FirebaseMessagingService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import telledex.hubs.android.common.mdmmessages.AndroidEndpointMessages.AndroidJobRequest;
import telledex.hubs.android.common.mdmmessages.AndroidEndpointMessages.AndroidJobResult;
import telledex.hubs.android.common.mdmmessages.AndroidEndpointMessages.AndroidJobStepType;
import telledex.hubs.android.common.mdmmessages.AndroidEndpointMessages.AndroidMicroStepState;
import telledex.hubs.android.common.mdmmessages.AndroidEndpointMessages.AndroidMicrostepIdentifier;

/**
 * The job cycle from each of its triggers: the polling alarm, a push, the home screen, the resend
 * alarm and the boot, through the job execution to the results the server receives.
 */
public class JobCycleTest extends EnrolledDeviceTest {

    /**
     * A one-step software inventory job, used as the served job in most tests; its id J-sw is what
     * the result checks look for.
     */
    private static final String SOFTWARE_JOB = "{\"JobInstanceId\":\"J-sw\",\"JobSteps\":[{\"__type\":\"JobstepSoftwareInventory\",\"JobStepId\":\"S1\"}]}";

    /**
     * Returns the first scheduled alarm whose saved intent targets the given service class, or
     * null when none is scheduled; the tests use null to mean the alarm was cancelled or never
     * set.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmOf(Class<?> service) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Delivers a push message with the given data, as the platform starts the messaging service. */
    private void push(String... data) {
        // The extras are taken as key and value pairs, so an odd number of arguments throws
        // ArrayIndexOutOfBoundsException on the last key.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(host.app, FirebaseMessagingService.class);
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        host.app.startService(intent);
        // settle lets the service handle the intent before the test goes on.
        host.settle();
    }

    @Test
    public void pollingAlarmRunsTheServedJobsOneAfterTheOther() throws Exception {
        // The polling alarm starts with a one-hour interval (3600000 ms).
        assertEquals(3600000L, alarmOf(AdvancedTimerService.class).interval);
        serve("1.json", "{\"JobInstanceId\":\"J-other\",\"JobSteps\":[{\"__type\":\"JobstepOtherSettingsConfiguration\",\"JobStepId\":\"S1\",\"AndroidOtherConfig\":{\"PollingInterval\":60}}]}");
        serve("2.json", SOFTWARE_JOB);
        // Both jobs are already served when the alarm fires, so one poll must run them in turn;
        // the results are expected in serve order, J-other first.
        host.fireAlarms();
        List<String> results = awaitReceived("transferExecutionStates", 2);
        // Checks that the J-other result also carries a Uid field right after its job id.
        assertTrue(results.get(0), results.get(0).contains("\"JobInstanceId\":\"J-other\",\"Uid\""));
        assertTrue(results.get(1), results.get(1).contains("\"JobInstanceId\":\"J-sw\""));
        assertTrue(results.get(1), results.get(1).contains("AndroidSoftwareInventory"));
        // J-other set PollingInterval to 60, and the alarm is rescheduled at 60 × 1000 = 60000 ms.
        assertEquals(60000L, alarmOf(AdvancedTimerService.class).interval);
    }

    @Test
    public void pushGetjobRunsTheServedJob() throws Exception {
        serve("1.json", SOFTWARE_JOB);
        push("payload", "GetJob", "serverscheme", "880");
        List<String> results = awaitReceived("transferExecutionStates", 1);
        assertTrue(results.get(0), results.get(0).contains("\"JobInstanceId\":\"J-sw\""));
    }

    @Test
    public void pushWithoutServerSchemeRunsTheJobAndANewerSchemeDoesNot() throws Exception {
        serve("1.json", SOFTWARE_JOB);
        push("payload", "getjob", "serverscheme", "881");
        // until with a condition that is never true just runs for the full 2000 ms, giving the
        // push with scheme 881 time to act.
        host.until(() -> false, 2000);
        // The job file is still in place, so the push carrying scheme 881 did not take the job.
        assertTrue(new File(data, "jobs/1.json").exists());
        // The same payload without a serverscheme extra does run it, and exactly one result
        // arrives.
        push("payload", "getjob");
        assertEquals(1, awaitReceived("transferExecutionStates", 1).size());
    }

    @Test
    public void protobufLockJobReturnsItsJobResult() throws Exception {
        new File(data, "jobs").mkdirs();
        AndroidJobRequest request = AndroidJobRequest.newBuilder().setJobStepType(AndroidJobStepType.DEVICE_LOCK)
                .setAndroidMicrostepIdentifier(AndroidMicrostepIdentifier.newBuilder().setJobInstanceId(42)).setAndroidEndpointGuid("E-1").build();
        // A protobuf request written as a .pb file is run by the same poll as the JSON jobs.
        Files.write(new File(data, "jobs/1.pb").toPath(), request.toByteArray());
        host.fireAlarms();
        // ISO-8859-1 maps each of the 256 byte values to one char and back, so the received string
        // returns the exact protobuf bytes.
        AndroidJobResult result = AndroidJobResult.parseFrom(awaitReceived("jobresult", 1).get(0).getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(AndroidJobStepType.DEVICE_LOCK, result.getJobStepType());
        assertEquals(42, result.getAndroidMicrostepIdentifier().getJobInstanceId());
        assertEquals("E-1", result.getAndroidEndpointGuid());
        assertEquals(AndroidMicroStepState.Success, result.getMicroStepState());
    }

    @Test
    public void refreshFromTheHomeScreenTellsThatNoJobIsReady() {
        shadowOf(host.current()).clickMenuItem(R.id.launchactivity_menuitem_refresh);
        String noJobs = host.app.getString(R.string.job_sync_no_jobs_ready_for_execution);
        // Passing the screen text as the message shows what was on screen if the notice never
        // appears within 30 s.
        assertTrue(host.screen(), host.until(() -> host.screen().contains(noJobs), 30000));
    }

    @Test
    public void resultRefusedByTheServerIsQueuedAndResentByTheTransferAlarm() throws Exception {
        // With results refused, the job result must go to the message queue instead of the server.
        server.refuseResults(true);
        serve("1.json", SOFTWARE_JOB);
        push("payload", "getjob", "serverscheme", "880");
        assertTrue(host.until(() -> alarmOf(MessageTransferTimerService.class) != null, 30000));
        // The resend alarm repeats every 180000 ms, three minutes.
        assertEquals(180000L, alarmOf(MessageTransferTimerService.class).interval);
        assertEquals(1, MessageQueueHandler.getInstance(host.app).getQueuedObjectsCount());
        assertTrue(server.received("transferExecutionStates").isEmpty());

        server.refuseResults(false);
        // Sends the alarm's pending intent directly instead of waiting for the interval.
        alarmOf(MessageTransferTimerService.class).operation.send();
        List<String> results = awaitReceived("transferExecutionStates", 1);
        assertTrue(results.get(0), results.get(0).contains("\"JobInstanceId\":\"J-sw\""));
        // Once the queue is drained the resend alarm is cancelled, so alarmOf returns null.
        assertTrue(host.until(() -> alarmOf(MessageTransferTimerService.class) == null, 30000));
        assertEquals(0, MessageQueueHandler.getInstance(host.app).getQueuedObjectsCount());
    }

    @Test
    public void bootReportsTheDeviceState() throws Exception {
        // Counts earlier reports first, so the test needs exactly one more report after the boot
        // broadcast and does not depend on how many arrived before it.
        int reports = server.received("ReportState").size();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(reports + 1, awaitReceived("ReportState", reports + 1).size());
    }
}
