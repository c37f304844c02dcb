/*
 * Configuration job step wrapping a restriction configuration object, readable through a getter
 * with no setter in this class.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration;

import com.telledex.android.mdm.rest.DataTransferObjects.GenericRestrictionConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;

public class JobstepRestrictionConfiguration extends JobstepConfiguration {

    public static final String JobStepType = "Restrictions";

    private GenericRestrictionConfiguration genericRestrictionConfiguration;

    public GenericRestrictionConfiguration getGenericRestrictionConfiguration() {
        return genericRestrictionConfiguration;
    }

    /**
     * Returns the type name, Restrictions, as the uninstall string, so both methods give the same
     * value.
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
