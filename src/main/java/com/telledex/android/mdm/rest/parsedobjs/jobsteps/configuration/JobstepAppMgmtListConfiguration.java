/*
 * Configuration job step wrapping an app management list configuration, with a fixed type name.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration;

import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.restrictions.GenericAppMgmtListConfiguration;

public class JobstepAppMgmtListConfiguration extends JobstepConfiguration {

    /**
     * getJobStepType returns this value.
     */
    public static final String JobStepType = "AppMgmtListConfiguration";
    private GenericAppMgmtListConfiguration genericAppMgmtListConfiguration;

    public GenericAppMgmtListConfiguration getGenericAppMgmtListConfiguration() {
        return genericAppMgmtListConfiguration;
    }

    public void setGenericAppMgmtListConfiguration(GenericAppMgmtListConfiguration genericAppMgmtListConfiguration) {
        this.genericAppMgmtListConfiguration = genericAppMgmtListConfiguration;
    }

    @Override
    public String getJobStepType() {
        return JobStepType;
    }

    /**
     * Always returns an empty string constant, never null, so callers get a non-null value without
     * any setter being called.
     */
    @Override
    public String getUninstallStringFromEntry() {
        return "";
    }
}
