/*
 * Configuration job step wrapping an other-settings object; this class has no setter for it.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration;

import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;

public class JobstepOtherSettingsConfiguration extends JobstepConfiguration {

    public static final String JobStepType = "OtherSettings";

    private AndroidOtherSettingsConfiguration AndroidOtherConfig;

    public AndroidOtherSettingsConfiguration getAndroidOtherSettingsConfiguration(){
        return AndroidOtherConfig;
    }

    /**
     * Uses the type name, OtherSettings, as the uninstall string.
     */
    @Override
    public String getUninstallStringFromEntry() {
        return getJobStepType();
    }

    @Override
    public String getJobStepType() {
        return JobStepType;
    }
}
