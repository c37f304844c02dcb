/*
 * Handles each tick of the repeating polling alarm: it asks for push re-registration if needed,
 * makes sure a marker file exists on external storage, then hands a PollRequest job to
 * ServiceControlWrapper. The static alreadyInUse flag is raised in onStart and lowered in
 * onDestroy, and AlarmManagerControl also clears it when it cancels the alarm. Failures while
 * writing the marker are only logged, so the poll job still starts.
 */
package com.telledex.android.mdm.notification.polling.timerservice.alarmmanager;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import com.telledex.android.mdm.execution.JobExecutionWorkType;
import com.telledex.android.mdm.notification.pushnotification.FirebaseCloudMessagingServices;
import com.telledex.android.mdm.services.ServiceControlWrapper;

import java.io.File;
import java.io.FileOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class AdvancedTimerService is started repeatedly by the alarm manager and triggers a poll job request on each
 * timer tick. <br/>
 * The timer is started/stopped by {@link AlarmManagerControl#ControlPollingManager(boolean, android.content.Context)}.
 */
public class AdvancedTimerService extends Service {

    /** Logger for the AdvancedTimerService class. */
    private static Logger logger = LoggerFactory.getLogger(AdvancedTimerService.class);

    /** Indicate if AdvancedTimerService is running */
    private static volatile boolean alreadyInUse = false;

    /**
     * Static synchronized accessors lock on the class object, so reads and writes from this
     * service and from AlarmManagerControl are serialized.
     */
    public static synchronized boolean isAlreadyInUse(){
        return AdvancedTimerService.alreadyInUse;
    }

    public static synchronized void setAlreadyInUse(boolean alreadyInUse) {
        AdvancedTimerService.alreadyInUse = alreadyInUse;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        setAlreadyInUse(true);
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.info("Polling timer tick...");

        FirebaseCloudMessagingServices.reRegisterIfNecessary(this);

        this.setSamsungExtensionMigrationCompleted();
        startJobRequest();
        // Service's default onStartCommand calls onStart, which is how alreadyInUse becomes true
        // on each tick.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * TargetApi only silences the lint API check for this body, which uses try-with-resources from
     * API 19; it adds no version check at runtime.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setSamsungExtensionMigrationCompleted() {
        try {
            String externalPath = Environment.getExternalStorageDirectory().getPath();
            // Marker lives inside the "telledex" folder; the folder is created first because
            // FileOutputStream does not create parent directories.
            File doNotDeleteFile = new File(externalPath, "telledex/do_not_delete.bma");
            File telledexFolder = new File(externalPath, "telledex");

            // The marker is only written when absent, so after the first successful tick each call
            // does just an existence check.
            if (!doNotDeleteFile.exists()) {
                logger.info(String.format("File %s does not exist, trying to create it...", doNotDeleteFile.getAbsolutePath()));

                // Starts true so an already present folder skips mkdirs; mkdirs returns false when
                // the folder could not be made.
                boolean folderCreationSuccessful = true;
                if (!telledexFolder.exists()) {
                    folderCreationSuccessful = telledexFolder.mkdirs();
                }

                if (folderCreationSuccessful) {
                    // try-with-resources closes the stream even when write throws; the exception
                    // then reaches the outer catch.
                    try (FileOutputStream outputStream = new FileOutputStream(doNotDeleteFile)) {
                        outputStream.write("Please do not delete this file.".getBytes("UTF-8"));
                        logger.info("Samsung extension migration marker file successfully created");
                    }
                } else {
                    logger.warn("Could not create directories for samsung extension migration marker file.");
                }
            }
        } catch (Exception e) {
            logger.warn("Could not create samsung extension migration marker file.", e);
        }
    }

    @Override
    public void onDestroy() {
        setAlreadyInUse(false);
        super.onDestroy();
    }

    /**
     * Start an Job-Request.
     */
    private void startJobRequest() {
        logger.info("Starting a periodical job-request.");

        logger.info("Execution instance successfully acquired.");
        logger.info("Following job request is executed after polling request");

        // The job kind travels as the value of PollRequest under the key jobType.
        Intent serviceIntent = new Intent(this, ServiceControlWrapper.class);
        serviceIntent.putExtra("jobType", JobExecutionWorkType.PollRequest.getValue());
        startService(serviceIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
