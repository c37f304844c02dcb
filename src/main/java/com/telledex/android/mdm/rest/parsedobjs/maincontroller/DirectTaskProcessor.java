/*
 * Executes a server direct task, either a remote wipe or an immediate screen lock, through
 * PolicyController and reports the outcome. A null result means success, and each failure produces
 * an AndroidJobstepResult with an error code. Universal jobs are reported through
 * ProtoJobResultProcessor; all others go through handleResult, which forwards the queued messages
 * to the REST queue.
 */
package com.telledex.android.mdm.rest.parsedobjs.maincontroller;

import android.content.Context;

import com.telledex.android.mdm.controller.PolicyController;
import com.telledex.android.mdm.persistence.ExecutionResultContainer;
import com.telledex.android.mdm.persistence.MessageQueueController;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepDirectTask;
import com.telledex.android.mdm.rest.universaljobprocessing.ProtoJobResultProcessor;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.util.HelperUtils;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectTaskProcessor {

    private final Context context;
    private static Logger logger = LoggerFactory.getLogger(DirectTaskProcessor.class);

    public DirectTaskProcessor(Context context) {
        this.context = context;
    }

    /**
     * This method receives an JobstepDirectTask and processes them
     *
     * @param directTask       instance of JobstepDirectTask class, containing JobStepId and Task
     * @param responseChannelId contains the ResponseChannelId for server communications
     * @return the result of the result handling for this direct task
     */
    public boolean processDirectTask(JobstepDirectTask directTask, String responseChannelId) {
        logger.info("Processing directtask");
        AndroidJobstepResult directTaskResult = null;
        // Task names are matched exactly and case-sensitively; anything other than "wipe" or
        // "lock" becomes UnknownTask, and a null task name throws here.
        if (directTask.GetTask().equals("wipe")) {
            PolicyController policyController = new PolicyController(context);
            // Both wipe and lock need an active device admin; without one the result is
            // AdminNotActive and nothing is attempted.
            if (policyController.checkIfAdminIsActive()) {
                try {
                    logger.info("Wipe Job - Good bye!");
                    ExecutionResultContainer firstStep;
                    // Wipe first SD Card
                    if (policyController.wipeSDCards()) {
                        // SD cards are wiped first, and their outcome is queued before wipeDevice
                        // runs: the fourth argument is 1 with no result object on success, and 0
                        // with a RemoteWipeWarn result on failure.
                        firstStep = new ExecutionResultContainer(0, responseChannelId,
                                HelperUtils.getUUID(context), 1, directTask.JobStepId, null);
                    } else {
                        firstStep = new ExecutionResultContainer(0, responseChannelId,
                                HelperUtils.getUUID(context), 0, directTask.JobStepId,
                                new AndroidJobstepResult(ErrorCode.RemoteWipeWarn,
                                        "Remote wipe was executed, but SD-Card deletion failed"));
                    }
                    // transfer messages from MessageQueue to REST queue
                    MessageQueueController.getInstance(context).transferMessagesWithoutAdding(null, firstStep);
                    policyController.wipeDevice();
                } catch (Exception e) {
                    // If any part of the wipe sequence throws, including after the SD-card result
                    // has been queued, the task result becomes RemoteWipe.
                    directTaskResult = new AndroidJobstepResult(ErrorCode.RemoteWipe, "");
                    logger.error("An error occurred while device should be wiped", e);
                }

            } else {
                directTaskResult = new AndroidJobstepResult(ErrorCode.AdminNotActive, "");
                logger.warn("Device wipe could not be performed because DeviceAdmin not active!");
            }
        } else if (directTask.GetTask().equals("lock")) {
            logger.info("Trying to lock display");
            PolicyController policyController = new PolicyController(context);
            if (policyController.checkIfAdminIsActive()) {
                try {
                    // On success directTaskResult stays null, which both result handlers treat as
                    // success.
                    policyController.lockDeviceImmediately();
                    logger.info("Display locked successfully");
                } catch (Exception e) {
                    directTaskResult = new AndroidJobstepResult(ErrorCode.ScreenLock, "");
                    logger.error("Unable to lock display, DeviceAdmin active?", e);
                }
            } else {
                directTaskResult = new AndroidJobstepResult(ErrorCode.AdminNotActive, "");
                logger.error("Unable to lock display, DeviceAdmin active?");
            }
        } else {
            directTaskResult = new AndroidJobstepResult(ErrorCode.UnknownTask, "");
            logger.error("received an unknown task!");
        }
        // Universal jobs are reported through ProtoJobResultProcessor instead of handleResult, and
        // responseChannelId is not passed on that path.
        if (directTask.IsUniversalJob) {
            return ProtoJobResultProcessor.handleDirectTaskResult(directTaskResult, directTask, context);
        } else {
            return handleResult(directTaskResult, responseChannelId, directTask.JobStepId);
        }
    }

    /**
     * This methods handles the result of an processDirectTask()-call
     *
     * @param obj               the result instance, null-compatible
     * @param responseChannelID contains the ResponseChannelId for server comunications
     * @return this method returns true, if the obj param is null, otherwise
     *         false is returned
     */
    public boolean handleResult(Serializable obj, String responseChannelID, String jobStepId) {
        boolean resultIsSuccess = false;
        if (obj == null) {
            resultIsSuccess = true;
        }
        // transferMessages receives the success flag and, only on failure, the result object; on
        // success null is passed in its place.
        MessageQueueController.getInstance(context).transferMessages(responseChannelID, resultIsSuccess, jobStepId,
                resultIsSuccess ? null : obj);
        return resultIsSuccess;
    }
}
