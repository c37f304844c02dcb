/*
 * Configuration job step wrapping a security configuration object, readable through a getter with
 * no setter in this class.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration;

import com.telledex.android.mdm.rest.DataTransferObjects.GenericSecurityConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;

public class JobstepSecurityConfiguration extends JobstepConfiguration {

    public static final String JobStepType = "Security";

    private GenericSecurityConfiguration genericSecurityConfiguration;

    public GenericSecurityConfiguration getGenericSecurityConfiguration() {
        return genericSecurityConfiguration;
    }

    /**
     * Returns the type name, Security, as the uninstall string, the same value getJobStepType
     * gives.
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
