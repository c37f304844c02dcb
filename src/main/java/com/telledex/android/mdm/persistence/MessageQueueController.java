package com.telledex.android.mdm.persistence;

import android.annotation.SuppressLint;
import android.content.Context;

import telledex.hubs.android.common.mdmmessages.AndroidEndpointMessages;

import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.notification.polling.timerservice.alarmmanager.AlarmManagerControl;
import com.telledex.android.mdm.rest.DataTransferController;
import com.telledex.android.mdm.rest.universaljobprocessing.UniversalJobDataTransferController;
import com.telledex.android.mdm.util.HelperUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that sends job step results to the server and keeps those that could not be sent in
 * the local SQLite queue. It also retransmits a pending push registration id.
 */
public class MessageQueueController {

    private static Logger logger = LoggerFactory.getLogger(MessageQueueController.class);

    @SuppressLint("StaticFieldLeak")
    private static MessageQueueController instance;
    private Context context;

    private MessageQueueController(Context context) {
        this.context = context;
    }

    public static synchronized MessageQueueController getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the static instance does not hold on to an
            // activity. A context passed on later calls is ignored.
            instance = new MessageQueueController(context.getApplicationContext());
        }
        return instance;
    }


    /**
     * Transfers the entries of the queue together with one additional result. The first parameter is not used.
     * Nothing is deleted from or added to the queue.
     *
     * @param lastResult not used
     * @param list       the result appended to the queued entries before the transfer
     * @return true if everthing was processed/transmitted.
     */
    public boolean transferMessagesWithoutAdding(ExecutionResultContainer lastResult, ExecutionResultContainer list) {
        logger.info("Trying to transfer last job execution results until device is getting wiped.");
        MessageQueueHandler msgQueueHandler = MessageQueueHandler.getInstance(context);
        List<ExecutionResultContainer> listExec = msgQueueHandler.getQueuedObjects();
        logger.info("Receiving queued job execution entries. List size: " + listExec.size());
        // The extra result is added only to this in-memory list, so the stored queue stays
        // unchanged whether or not the transfer succeeds.
        listExec.add(list);
        DataTransferController transferController = new DataTransferController(context);
        boolean status = transferController.transferExecutionStates(listExec);
        logger.info("list successfully transferred: " + status);
        return status;
    }

    /**
     * Reports a job step result to the telledex server and stores it in the queue in case of connection problems.
     * A pending C2DM registration id is transferred as well.
     *
     * @return true if the result could be transferred
     */

    public boolean transferMessages(String jobInstanceId, boolean isSucceeded, String jobStepInstanceId, Serializable result) {
        //Without job id, job step id and result only the queue gets flushed.
        if (jobInstanceId == null && jobStepInstanceId == null && result == null) {
            return flushMessageQueue();
        }

        // Evaluated once before any transfer, so both branches below act on the same decision.
        boolean regIdChanged = regIdChanged();

        logger.info("Starting transferring execution results");

        DataTransferController transferController = new DataTransferController(context);
        // A new result gets 0 as its first argument. Success is stored as 1 and failure as 0.
        ExecutionResultContainer resultContainer = new ExecutionResultContainer(0, jobInstanceId, HelperUtils.getUUID(context), isSucceeded ? 1 : 0, jobStepInstanceId, result);
        boolean exResultStatus;
        boolean c2DMTransferStatus;
        // True when either the job result table or the proto job result table has rows. The queued
        // results and the new one are then sent together in one call.
        if (MessageQueueHandler.getInstance(context).isTransferNecessary()) {

            if (regIdChanged) {
                c2DMTransferStatus = transferController.transferPushToken(PreferenceEdit.getInstance(context).getC2DMDeviceId());
                PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetC2DMIdTransmitted, c2DMTransferStatus);
            } else {
                c2DMTransferStatus = true;
            }

            //get all messages from the messageQueue on the device
            ArrayList<ExecutionResultContainer> executionResultArray = MessageQueueHandler.getInstance(context).getQueuedObjects();
            logger.info("Current message size is" + executionResultArray.size());

            //then append the new execution result to the array of messages
            executionResultArray.add(resultContainer);

            // The transfer is all or nothing for the whole list, including the new result.
            exResultStatus = transferController.transferExecutionStates(executionResultArray);
            if (exResultStatus) {
                logger.info("Execution results successfully transferred");
                //all results could be successfully transferred, meaning that the currently enqueued messages can be deleted from the
                //device queue
                MessageQueueHandler msgQueueHandler = MessageQueueHandler.getInstance(context);
                msgQueueHandler.deleteById(executionResultArray);
                logger.info("Enqueued execution results deleted");
            } else {
                //transfer not possible, messages have to be enqueued
                MessageQueueHandler.getInstance(context).addEntry(resultContainer);
                logger.info("Unable to transfer execution results, last message enqueued");
            }
        } else {
            if (regIdChanged) {

                if (!transferController.transferPushToken(PreferenceEdit.getInstance(context).getC2DMDeviceId())) {
                    c2DMTransferStatus = false;
                    PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetC2DMIdTransmitted, false);
                } else {
                    c2DMTransferStatus = true;
                    PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetC2DMIdTransmitted, true);
                }
            } else {
                c2DMTransferStatus = true;
            }

            //the queue is empty, so only the new result is sent
            ArrayList<ExecutionResultContainer> list = new ArrayList<ExecutionResultContainer>();
            list.add(resultContainer);
            exResultStatus = transferController.transferExecutionStates(list);
            // With an empty queue, a failed transfer leaves exactly one stored entry, the new
            // result.
            if (!exResultStatus) {
                //connection not available, the messages can not be sent to the server
                MessageQueueHandler msgQueueHandler = MessageQueueHandler.getInstance(context);
                msgQueueHandler.addEntry(resultContainer);
                logger.info("No connection available, enqueued messages cannot be transferred");
            }
        }

        // True only if the result and any pending push token were both sent. A false return does
        // not mean the result is lost, because it was queued.
        return exResultStatus && c2DMTransferStatus;
    }


    /**
     * Flushes the queue
     *
     * @return true if everything was transmited successfully
     */
    private boolean flushMessageQueue() {
        // Sends every queued result in one call, then the pending push token. An empty queue
        // counts as success, so the return value then depends only on the token.
        logger.info("Starting transfering execution results");
        //determine whether or not a new push token has to be transferred
        boolean regIdChanged = regIdChanged();

        //prepare the transfer
        DataTransferController transferController = new DataTransferController(this.context);
        ArrayList<ExecutionResultContainer> executionResultArray = MessageQueueHandler.getInstance(this.context).getQueuedObjects();
        boolean execStateTransferSuccessful = true;

        //if the queue has entries, they have to be transmitted
        if (executionResultArray.size() > 0) {
            execStateTransferSuccessful = transferController.transferExecutionStates(executionResultArray);
            if (!execStateTransferSuccessful) {
                logger.info("Execution result transfer not possible due to a missing connection");
            } else {
                logger.info("Execution results successfully transferred");
                // Rows are removed only after a successful transfer, so a failure leaves the queue
                // intact for the next flush.
                MessageQueueHandler.getInstance(context).deleteById(executionResultArray);
                logger.info("Enqueued execution results deleted");
            }
        }
        //if the push token has to be transferred, then do it now
        boolean c2DMTransmitSuccessful = true;
        if (regIdChanged) {
            c2DMTransmitSuccessful = transferController.transferPushToken(PreferenceEdit.getInstance(context).getC2DMDeviceId());
            if (c2DMTransmitSuccessful) {
                // The flag is written in both branches, so regIdChanged() turns false only once
                // the id has reached the server.
                PreferenceEdit.getInstance(this.context).setSetting(PreferenceEdit.PrefenceCommands.SetC2DMIdTransmitted, true);
                logger.info("Registration Id successfully transferred");
            } else {
                logger.info("Registration Id transfer was not possible");
                PreferenceEdit.getInstance(this.context).setSetting(PreferenceEdit.PrefenceCommands.SetC2DMIdTransmitted, false);
            }
            if (!c2DMTransmitSuccessful) {
                logger.info("Registration Id transfer was not possible");
            }
        }
        return c2DMTransmitSuccessful && execStateTransferSuccessful;
    }


    /**
     * Checks whether or not the C2DM registration id has to be transferred.
     *
     * @return true if an id is set but has not been transmitted yet
     */
    private boolean regIdChanged() {
        //true if the push device id exists but could not be transferred in an older call
        boolean c2DMIdTransmitted = PreferenceEdit.getInstance(context).getC2DMIdTransmitted();
        String c2DmDeviceId = PreferenceEdit.getInstance(context).getC2DMDeviceId();
        // A null id means there is no push registration yet, so nothing has to be sent.
        return (!c2DMIdTransmitted && c2DmDeviceId != null);
    }


    /**
     * Injects a result into the enqueued messages
     *
     * @param jobInstanceId the job id
     * @param isSucceeded   if success
     * @param jobStepId     the job step
     * @param result        the result object
     */
    public void injectMessage(String jobInstanceId, boolean isSucceeded, String jobStepId, Serializable result) {
        // Stored without any transfer attempt. It goes out with the next transferMessages or flush
        // call.
        ExecutionResultContainer resultContainer = new ExecutionResultContainer(0, jobInstanceId,
                HelperUtils.getUUID(context), isSucceeded ? 1 : 0, jobStepId, result);
        MessageQueueHandler.getInstance(context).addEntry(resultContainer);
    }

    public void trySendAndQueueProtoAndroidJobResult(AndroidEndpointMessages.AndroidJobResult androidJobResult) {
        UniversalJobDataTransferController transferController = new UniversalJobDataTransferController(null);
        // Sends one proto job result right away. Only on TRANSMISSION_FAILED is it stored in the
        // proto job table and ControlPollingManager called with false.
        if (transferController.transferAndroidJobResult(androidJobResult) == UniversalJobDataTransferController.JobResultTransferStatus.TRANSMISSION_FAILED) {
            logger.debug("Safing AndroidJobResult Object to sqlite database because inital transmission failed.");
            SQLiteDBHelper.getInstance(context).addProtoJobResultEntry(androidJobResult);
            new AlarmManagerControl().ControlPollingManager(false, context);
        }
    }

    /**
     * @return TRANSMISSION_SUCCESSFUL if all AndroidJobResults could be transmitted or the table is empty
     */
    public UniversalJobDataTransferController.JobResultTransferStatus transferProtoAndroidJobResults() {
        SQLiteDBHelper dbinstance = SQLiteDBHelper.getInstance(context);
        UniversalJobDataTransferController transferController = new UniversalJobDataTransferController(context);
        // Entries are sent one at a time, starting from the first row. The first failure ends the
        // loop, so the remaining rows stay stored.
        while (!dbinstance.isProtoJobResultTableEmpty()) {
            logger.debug("Starting AndroidJobResult transmission loop...");
            SQLiteDBHelper.SqLiteAndroidJobResult encapsulatedAndroidJobResult = dbinstance.getFirstProtoJobResultEntry();
            //Sanity check - a missing entry counts as failed transmission.
            if (encapsulatedAndroidJobResult != null) {
                UniversalJobDataTransferController.JobResultTransferStatus transferStatus = transferController.transferAndroidJobResult(encapsulatedAndroidJobResult.androidJobResult);
                if (transferStatus == UniversalJobDataTransferController.JobResultTransferStatus.TRANSMISSION_SUCCESSFUL) {
                    // If the delete fails, the same row comes back from
                    // getFirstProtoJobResultEntry on the next pass and is sent again.
                    if (!dbinstance.deleteProtoJobResultEntryById(encapsulatedAndroidJobResult.row_id)) {
                        logger.error("Could not delete AndroidJobResult. The agent will try to transmit the result again and retry the delete afterwards.");
                    }
                } else {
                    return UniversalJobDataTransferController.JobResultTransferStatus.TRANSMISSION_FAILED;
                }
            } else {
                // A null entry while the table is reported non-empty ends the loop as a failed
                // transfer.
                return UniversalJobDataTransferController.JobResultTransferStatus.TRANSMISSION_FAILED;
            }
        }
        logger.info("All AndroidJobResults where succesfully transmitted.");
        return UniversalJobDataTransferController.JobResultTransferStatus.TRANSMISSION_SUCCESSFUL;
    }
}
