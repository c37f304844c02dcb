package com.telledex.android.mdm.notification.polling.timerservice.alarmmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.persistence.MessageQueueController;
import com.telledex.android.mdm.persistence.MessageQueueHandler;
import com.telledex.android.mdm.rest.universaljobprocessing.UniversalJobDataTransferController;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class AlarmManagerControl is responsible for the creation and scheduling of the {@link AlarmManager} which is
 * repeatedly responsible for polling a request from the server.
 */
public class AlarmManagerControl {

    /** Logger for the AlarmManagerControl class. */
    private static Logger logger = LoggerFactory.getLogger(AlarmManagerControl.class);
    /** Indicate if polling is running */
    private static boolean pollingActive = false;

    /**
     * Get current status of polling.
     */
    public static boolean isPollingActive()
    {
        // Static, so a new process starts with false even if an alarm set earlier is still
        // registered. Only startAdvancedTimerService, stopAdvancedTimerService and
        // adjustAlarmManagerInterval change it.
        return pollingActive;
    }

    /**
     * Control polling manager.
     *
     * @param startPolling indicates if manager has to start
     */
    public void ControlPollingManager(boolean startPolling, final Context context)
    {
        if(startPolling)
        {
            startAdvancedTimerService(context);
        }
        else
        {
            stopAdvancedTimerService(context);
        }
    }

    /**
     * Stops the AdvancedTimerService
     */
    private void stopAdvancedTimerService(Context context) {
        logger.info("Trying to stop AdvancedTimerService...");
        Intent serviceIntent = new Intent(context, AdvancedTimerService.class);
        // For cancel to find the alarm, the PendingIntent must match the one used when scheduling:
        // same component, request code 0 and flags.
        PendingIntent sender = PendingIntent.getService(context, 0, serviceIntent, 0);
        AlarmManager alarmManager = getAlarmManager(context);
        alarmManager.cancel(sender);

        // Cancelling the alarm does not destroy a running service instance, so the flag is cleared
        // here as well as in onDestroy.
        AdvancedTimerService.setAlreadyInUse(false);
        logger.info("Disconnected from Wifi Hotspot. Disabling Polling.");
        logger.info("AdvancedTimerService stopped successfully!");

        // Start the repeating message transfer if queued results are pending
        MessageQueueHandler mgHandler = MessageQueueHandler.getInstance(context);
        logger.info("Checking whether further JobExecutionResults are queued...");
        if(mgHandler.isTransferNecessary()) {
            this.startResultTransferRepeating(context);
        }

        // Set last, so isPollingActive() stays true until the queue check above has run.
        pollingActive = false;
    }

    /**
     * Start the repeating Alarm Manager (AdvancedTimerService)
     */
    private void startAdvancedTimerService(Context context) {

        // If results are queued, the transfer alarm is only cancelled later, after a successful
        // background transfer; until then both alarms may fire.
        stopResultTransferRepeating(context);
        Intent serviceIntent = new Intent(context, AdvancedTimerService.class);
        PendingIntent sender = PendingIntent.getService(context, 0, serviceIntent, 0);
        // Interval is in seconds; 900 gives 900000 ms, with the first tick 15 minutes from now
        // rather than immediately.
        int timerValue = PreferenceEdit.getInstance(context).getPollingInterval();
        long timerValueinMillis = this.calcTimeAsMillis(0, 0, timerValue);
        long firstTime = System.currentTimeMillis() + timerValueinMillis;
        AlarmManager alarmManager = getAlarmManager(context);
        // Scheduling with an equal PendingIntent replaces any alarm already set for it. Since API
        // 19, repeating alarms are inexact.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, timerValueinMillis, sender);
        logger.info("Connected to Wifi Hotspot. Enabling Polling.");
        logger.info("AdvancedTimerService launched with interval value: " + timerValueinMillis + ".");

        pollingActive = true;
    }

    /**
     * Adjust alarm manager interval by given value.
     *
     * @param pollValue the polling interval
     */
    public void adjustAlarmManagerInterval(Context context, int pollValue) {
        // Change timer interval value
        stopAdvancedTimerService(context);

        Intent serviceIntent = new Intent(context, AdvancedTimerService.class);
        PendingIntent sender = PendingIntent.getService(context, 0, serviceIntent, 0);
        // pollValue is in seconds, like the stored polling interval.
        long timerValueinMillis = this.calcTimeAsMillis(0,0,pollValue);
        long firstTime = System.currentTimeMillis() + timerValueinMillis;
        AlarmManager alarmManager = getAlarmManager(context);
        alarmManager.setRepeating( AlarmManager.RTC_WAKEUP, firstTime, timerValueinMillis, sender);
        pollingActive = true;

        // Used only for the log line, in device-local time.
        SimpleDateFormat sdt = new SimpleDateFormat("HH-mm-ss", Locale.getDefault());
        logger.info(String.format("AlarmManager scheduled: interval: %s first start: %s", pollValue, sdt.format(firstTime)));

        // Stored after scheduling, so a later startAdvancedTimerService uses this interval.
        PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetPollingInterval, pollValue);
    }

    /**
     * Gets the alarm manager.
     *
     * @return the alarm manager
     */
    private AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Calculates the time in ms.
     *
     * @param hour   the hour
     * @param min    the min
     * @param second the second
     * @return the long value
     */
    private long calcTimeAsMillis(int hour, int min, int second) {
        // Computed in int before widening to long, so inputs above 2147483 total seconds wrap.
        // Example: (0, 0, 180) gives 180000 ms.
        return (hour * 60 * 60 + min * 60 + second) * 1000;
    }

    /**
     * Start the message transferring process. More precisely, instantiate the {@link MessageTransferTimerService}. 
     */
    public void startResultTransferRepeating(Context context) {
        logger.info("Trying to start MessageTransferTimerService...");
        Intent serviceIntent = new Intent(context, MessageTransferTimerService.class);

        // Uses the same request code 0 as the other alarms, but the different component keeps the
        // PendingIntents distinct.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 180 s = 180000 ms.
        long timer = this.calcTimeAsMillis(0,0,180);
        // Start alarm every 3 minutes
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timer, timer, pendingIntent);
        logger.info("MessageTransferTimerService started successfully with interval value: " + timer + " ms.");
    }

    /**
     * Stop the message transferring process. If results are still queued, they are transferred first and the
     * {@link MessageTransferTimerService} is only cancelled after a successful transfer.
     */
    public void stopResultTransferRepeating(Context context) {
        final MessageQueueHandler mgHandler = MessageQueueHandler.getInstance(context);

        // The cancel waits for both transfers to succeed. A failed or throwing transfer leaves the
        // alarm running, so retries continue every 3 minutes.
        if (mgHandler.isTransferNecessary()) {
            // Transfers run on their own thread; this path is reached from
            // WifiActiveBroadcastReceiver.onReceive, which runs on the main thread.
            new Thread("trigger transfer process") {
                @Override
                public void run() {
                    try {
                        final MessageQueueController mgController = MessageQueueController.getInstance(context);

                        // Messages go first; job results are only sent if that succeeds, and both
                        // must succeed before the alarm is cancelled.
                        if (mgController.transferMessages(null, true, null, null)) {
                            if (mgController.transferProtoAndroidJobResults() == UniversalJobDataTransferController.JobResultTransferStatus.TRANSMISSION_SUCCESSFUL) {
                                stopResultTransferRepeatingFinally(context);
                            }
                        }
                    }
                    catch (Exception e) {
                        logger.error("An Exception occured in the AlarmManagerControl Thread: ", e);
                    }

                }
            }.start();
        }  else {

            stopResultTransferRepeatingFinally(context);
        }
    }

    /**
     * Cancels only if the PendingIntent matches the one from startResultTransferRepeating: same
     * component, request code 0 and flags.
     */
    private void stopResultTransferRepeatingFinally(Context context) {

        Intent serviceIntent = new Intent(context, MessageTransferTimerService.class);

        PendingIntent sender = PendingIntent.getService(context, 0, serviceIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        logger.info("MessageTransferTimerService stopped!");
    }

    public void startGetNewPushIDRepeating(Context context)
    {
        logger.info("Trying to start RetryGetRegistrationIdService...");
        Intent serviceIntent = new Intent(context, RetryGetRegistrationIdService.class);

        PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 10 minutes = 600000 ms.
        long timer = this.calcTimeAsMillis(0, 10, 0);
        // Start alarm every 10 minutes
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timer, timer, pendingIntent);
        logger.info("Automatic retry service for getting push token started successfully with interval '10 minutes'");
    }

    public void stopGetNewPushIDRepeating(Context context)
    {
        Intent serviceIntent = new Intent(context, RetryGetRegistrationIdService.class);
        // Must match the PendingIntent from startGetNewPushIDRepeating for cancel to take effect.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        logger.info("Automatic retry service for getting push token stopped!");
    }
}
