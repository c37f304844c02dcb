package com.telledex.android.mdm.notification.polling.timerservice.alarmmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telledex.android.mdm.execution.JobExecutionWorkType;
import com.telledex.android.mdm.services.ServiceControlWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service is started periodically and triggers the resending of queued messages to the server.
 */
public class MessageTransferTimerService extends Service {
    /** Logger for the MessageTransferTimerService class. */
    private static Logger logger = LoggerFactory.getLogger(MessageTransferTimerService.class);

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fired every 3 minutes by the transfer alarm; the resend itself is done by
        // ServiceControlWrapper for the ResendQueue job.
        flushMessages();
        return super.onStartCommand(intent, flags, startId);
    }
 
    /**
     * Starts the resend queue job via {@link ServiceControlWrapper}.
     */
    private void flushMessages() {
        logger.info("Trying to get the execution token. To check if message queue is clean");
        Intent serviceIntent = new Intent(this, ServiceControlWrapper.class);
        serviceIntent.putExtra("jobType", JobExecutionWorkType.ResendQueue.getValue());
        startService(serviceIntent);
    }
}
