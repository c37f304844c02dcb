/*
 * Turns an incoming AndroidJobRequest protobuf message into a JobInstanceAndroid holding the
 * jobsteps to run. getJobInstanceFromAndroidJobRequest switches on the request's job step type and
 * delegates to a builder for that type. Only DEVICE_LOCK has a builder, so any other type logs an
 * error and yields a job whose step list is empty.
 */
package com.telledex.android.mdm.rest.universaljobprocessing;

import telledex.hubs.android.common.mdmmessages.AndroidEndpointMessages;

import com.telledex.android.mdm.rest.parsedobjs.JobInstanceAndroid;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepDirectTask;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for generating jobs and their jobsteps the bMA can execute from given {@link AndroidEndpointMessages.AndroidJobRequest} messages
 */
public class ProtoJobFactory {
    private static Logger logger = LoggerFactory.getLogger(ProtoJobFactory.class);

    public static JobInstanceAndroid getJobInstanceFromAndroidJobRequest(AndroidEndpointMessages.AndroidJobRequest jobRequest, String connectionName) {

        JobInstanceAndroid parsedJob = new JobInstanceAndroid();
        // The list is created before the switch, so callers get a non-null step list even when the
        // type is unknown.
        parsedJob.setJobSteps(new ArrayList<>());

        switch (jobRequest.getJobStepType()) {
            case DEVICE_LOCK: {
                parsedJob.getJobSteps().add(GetDeviceLockJobStep(jobRequest));
                break;
            }

            default: {
                logger.error("Unknown AndroidJobStepType in " + ProtoJobFactory.class.getName() + " encountered. " +
                        "It looks like the bServer uses a newer Protobuf protocol than the bMA, or the new Jobtype is not yet implemented.");
            }
        }
        return parsedJob;
    }

    private static JobstepDirectTask GetDeviceLockJobStep(AndroidEndpointMessages.AndroidJobRequest jobRequest) {
        JobstepDirectTask jobstep = new JobstepDirectTask("lock");
        // The job instance id from the microstep identifier becomes the step id in its string
        // form; a numeric id 42, for example, becomes "42".
        jobstep.JobStepId         = String.valueOf(jobRequest.getAndroidMicrostepIdentifier().getJobInstanceId());
        jobstep.IsUniversalJob = true;
        // The request is kept on the step so the result processor can copy its type, microstep
        // identifier and endpoint guid into the reply.
        jobstep.JobRequest     = jobRequest;
        return jobstep;
    }
}
