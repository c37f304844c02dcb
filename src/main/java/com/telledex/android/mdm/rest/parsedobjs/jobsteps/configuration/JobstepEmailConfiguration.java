/*
 * Configuration job step wrapping an email configuration, from whose Exchange setting it takes its
 * uninstall string.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration;

import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.Exchange.AndroidEmailConfiguration;

public class JobstepEmailConfiguration extends JobstepConfiguration {

    public static final String JobStepType = "Email";


    private AndroidEmailConfiguration AndroidEmailConfig;

    public AndroidEmailConfiguration getAndroidEmailConfiguration() {
        return AndroidEmailConfig;
    }

    /**
     * Private, so code outside this class cannot set the configuration through it.
     */
    private void setAndroidEmailConfiguration(AndroidEmailConfiguration config) {
        this.AndroidEmailConfig = config;
    }

    public String getUninstallStringFromEntry() {
        return AndroidEmailConfig.getExchangeSetting().getUninstallString();
    }

    @Override
    public String getJobStepType() {
        return JobStepType;
    }
}
