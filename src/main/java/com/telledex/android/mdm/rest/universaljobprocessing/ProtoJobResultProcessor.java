/*
 * Builds an AndroidJobResult protobuf reply for a finished universal direct task and hands it to
 * MessageQueueController to send or queue. The reply echoes the job step type, microstep
 * identifier and endpoint guid of the request stored on the task, so the task must carry that
 * request. Any exception while building or handing off is logged and swallowed.
 */
package com.telledex.android.mdm.rest.universaljobprocessing;

import android.content.Context;

import telledex.hubs.android.common.mdmmessages.AndroidEndpointMessages;

import com.telledex.android.mdm.persistence.MessageQueueController;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepDirectTask;
import com.telledex.android.mdm.results.AndroidJobstepResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for processing {@link AndroidJobstepResult}s and serialize them to protobuf if possible
 */
public class ProtoJobResultProcessor {

    private static Logger logger = LoggerFactory.getLogger(ProtoJobResultProcessor.class);

    public static boolean handleDirectTaskResult(AndroidJobstepResult resultForStep, JobstepDirectTask task, Context context) {
        AndroidEndpointMessages.AndroidJobResult.Builder protobuildedResult = AndroidEndpointMessages.AndroidJobResult.newBuilder();

        try {
            // If task.JobRequest is null, the resulting exception is caught below and only logged,
            // so no result is sent.
            protobuildedResult.setJobStepType(task.JobRequest.getJobStepType());
            protobuildedResult.setAndroidMicrostepIdentifier(task.JobRequest.getAndroidMicrostepIdentifier());
            protobuildedResult.setAndroidEndpointGuid(task.JobRequest.getAndroidEndpointGuid());

            // A null result counts as success; only a non-null result whose success flag is false
            // is reported as Failed.
            if(resultForStep != null && !resultForStep.isSuccess()) {
                protobuildedResult.setMicroStepState(AndroidEndpointMessages.AndroidMicroStepState.Failed);
            } else {
                protobuildedResult.setMicroStepState(AndroidEndpointMessages.AndroidMicroStepState.Success);
            }

            MessageQueueController.getInstance(context).trySendAndQueueProtoAndroidJobResult(protobuildedResult.build());
        } catch (Exception e) {
            logger.error("Error wile sending AndroidJobResult...", e);
        }
        // Returns true whether or not building or sending threw, so callers cannot detect a failed
        // hand-off from this value.
        return true;
    }
}
