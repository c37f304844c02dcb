package com.telledex.android.mdm.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telledex.android.mdm.execution.JobExecutionThread;
import com.telledex.android.mdm.execution.JobExecutionWorkType;
import com.telledex.android.mdm.execution.JobExecutor;
import com.telledex.android.mdm.util.HelperUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the requests of the polling timer, push messages, the resend timer, enrollment and the
 * reset and hands them to the job execution. Extras: "jobType" (a JobExecutionWorkType value),
 * "refreshCommunication" and "resetLogFile".
 */
public class ServiceControlWrapper extends Service {

    private static Logger logger = LoggerFactory.getLogger(ServiceControlWrapper.class);

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }

        if (intent.getBooleanExtra("refreshCommunication", false)) {
            // The next execution resets the signer and the transfer module before it runs.
            logger.info("Communication is refreshed with the next job execution.");
            JobExecutionThread.refresh.set(true);
        }

        if (intent.getBooleanExtra("resetLogFile", false)) {
            HelperUtils.resetLogFile(this);
        }

        // A missing or unknown value starts nothing.
        int jobType = intent.getIntExtra("jobType", 0);
        for (JobExecutionWorkType type : JobExecutionWorkType.values()) {
            if (type.getValue() == jobType) {
                logger.info("Starting job execution: " + type);
                JobExecutor.getInstance().startJobProcess(getApplicationContext(), type, false);
            }
        }

        // Like the timer services, this service does not stop itself. Requests lost with a killed
        // process are not redelivered.
        return START_NOT_STICKY;
    }
}
