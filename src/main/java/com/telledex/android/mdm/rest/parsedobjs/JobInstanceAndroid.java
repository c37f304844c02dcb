/*
 * Holds one job: its instance id, read through getJobId, and its step list, which executeJobSteps
 * runs in order. Both stay null until set.
 */
package com.telledex.android.mdm.rest.parsedobjs;

import java.util.ArrayList;

public class JobInstanceAndroid {

    private String JobInstanceId;
    private ArrayList<JobStepInstanceAndroid> JobSteps;

    public String getJobId() {
        return JobInstanceId;
    }

    public void setJobId(String jobId) {
        this.JobInstanceId = jobId;
    }

    public ArrayList<JobStepInstanceAndroid> getJobSteps() {
        return JobSteps;
    }

    public void setJobSteps(ArrayList<JobStepInstanceAndroid> jobSteps) {
        this.JobSteps = jobSteps;
    }


}
