/*
 * Holds a VPN job step's settings as a GenericVpnConfiguration and reports the fixed step type
 * "VPN" plus an uninstall string read from those settings.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration;

import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.vpn.GenericVpnConfiguration;

public class JobstepVpnConfiguration extends JobstepConfiguration {
    public static final String JobStepType = "VPN";

    private GenericVpnConfiguration genericVpnConfiguration;

    public GenericVpnConfiguration getGenericVpnConfiguration() {
        return genericVpnConfiguration;
    }

    @Override
    public String getUninstallStringFromEntry() {
        // Reads through the configuration and its settings without null checks, so both must be
        // present or a NullPointerException follows.
        return genericVpnConfiguration.getGenericVpnSettings().getUninstallString();
    }

    @Override
    public String getJobStepType() {
        return JobStepType;
    }

}
