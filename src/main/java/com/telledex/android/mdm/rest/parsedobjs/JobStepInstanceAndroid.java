/*
 * Serializable base for job step objects, holding a step id, a universal-job flag and the job
 * request as public fields.
 */
package com.telledex.android.mdm.rest.parsedobjs;

import telledex.hubs.android.common.mdmmessages.AndroidEndpointMessages;

import java.io.Serializable;

public class JobStepInstanceAndroid implements Serializable {

    public String JobStepId;
    public boolean IsUniversalJob;
    public AndroidEndpointMessages.AndroidJobRequest JobRequest;
}
