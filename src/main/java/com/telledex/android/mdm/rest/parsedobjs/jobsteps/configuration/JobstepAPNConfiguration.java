/*
 * Configuration job step wrapping an APN configuration object and a stored uninstall string, both
 * set through setters.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration;

import com.telledex.android.mdm.rest.DataTransferObjects.GenericAPNConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;

public class JobstepAPNConfiguration extends JobstepConfiguration {

    /**
     * Hides the base JobStepType; getJobStepType returns this value.
     */
    public static final String JobStepType = "JobstepAPNConfiguration";
    private GenericAPNConfiguration genericAPNConfiguration;
    private String uninstallString;

    public GenericAPNConfiguration getGenericAPNConfiguration() {
        return genericAPNConfiguration;
    }

    public void setGenericAPNConfiguration(GenericAPNConfiguration genericAPNConfiguration) {
        this.genericAPNConfiguration = genericAPNConfiguration;
    }

    /**
     * Returns whatever setUninstallString stored, and null until that is called.
     */
    @Override
    public String getUninstallStringFromEntry() {
        return uninstallString;
    }

    public void setUninstallString(String uninstallString) {
        this.uninstallString = uninstallString;
    }

    @Override
    public String getJobStepType() {
        return JobStepType;
    }
}
