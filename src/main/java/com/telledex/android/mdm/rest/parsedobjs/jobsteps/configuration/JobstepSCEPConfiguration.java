/*
 * Configuration job step wrapping a SCEP configuration object with a getter and setter.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration;

import com.telledex.android.mdm.rest.DataTransferObjects.GenericSCEPConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;

public class JobstepSCEPConfiguration extends JobstepConfiguration {

    public static final String JobStepType = "ScepConfiguration";

    private GenericSCEPConfiguration genericSCEPConfiguration;

    public GenericSCEPConfiguration getGenericSCEPConfiguration() {
        return genericSCEPConfiguration;
    }

    public void setGenericSCEPConfiguration(GenericSCEPConfiguration genericSCEPConfiguration) {
        this.genericSCEPConfiguration = genericSCEPConfiguration;
    }

    /**
     * Returns null; the ScepConfiguration constant above is reachable only through the static
     * field.
     */
    @Override
    public String getJobStepType() {
        return null;
    }

    /**
     * Also returns null, so no uninstall string is given.
     */
    @Override
    public String getUninstallStringFromEntry() {
        return null;
    }
}
