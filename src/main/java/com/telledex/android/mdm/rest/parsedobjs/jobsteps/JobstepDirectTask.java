/*
 * Job step holding a task string, set by the constructor, and a payload string, both read through
 * Get-prefixed methods.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps;

import com.telledex.android.mdm.rest.parsedobjs.JobStepInstanceAndroid;

public class JobstepDirectTask extends JobStepInstanceAndroid {

    private String Task;
    private String Payload;

    public JobstepDirectTask(String task) {
        Task = task;
    }

    public String GetTask() {
        return Task;
    }

    public String GetPayload() {
        return Payload;
    }
}
