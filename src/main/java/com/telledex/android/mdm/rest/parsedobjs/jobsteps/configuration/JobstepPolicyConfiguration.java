/*
 * Deprecated configuration job step wrapping a policy configuration, with no setter for it here.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration;

import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;

@Deprecated
public class JobstepPolicyConfiguration extends JobstepConfiguration {


    private AndroidPolicyConfiguration AndroidPolicyConfig;

    public AndroidPolicyConfiguration getAndroidPolicyConfiguration() {
        return AndroidPolicyConfig;
    }

    /**
     * Returns null, as getUninstallStringFromEntry does; this class declares no type name constant
     * of its own.
     */
    @Override
    public String getJobStepType() {
        return null;
    }

    @Override
    public String getUninstallStringFromEntry() {
        return null;
    }
}
