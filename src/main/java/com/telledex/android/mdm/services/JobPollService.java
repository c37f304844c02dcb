package com.telledex.android.mdm.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telledex.android.mdm.execution.JobExecutionWorkType;
import com.telledex.android.mdm.execution.JobExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the server for a job at once, outside the polling timer. With the "showToast" extra set,
 * the person is told when no job is ready.
 */
public class JobPollService extends Service {

    private static Logger logger = LoggerFactory.getLogger(JobPollService.class);

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean showToast = intent.getBooleanExtra("showToast", false);
        logger.info("Job request started from the app.");
        JobExecutor.getInstance().startJobProcess(getApplicationContext(), JobExecutionWorkType.PollRequest, showToast);
        // Not restarted after the process is killed, so onStartCommand never gets a null intent.
        return START_NOT_STICKY;
    }
}
