/*
 * Wraps an AndroidWifiConfiguration given at construction and is marked deprecated; it reports
 * null as both its uninstall string and its step type.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration;

import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;

@SuppressWarnings("ALL")
@Deprecated
public class JobstepWifiConfiguration extends JobstepConfiguration {
    /**
     * Assigned only by the constructor, so it holds whatever was passed there, which may be null.
     */
    private AndroidWifiConfiguration AndroidWifiConfig = null;

    public JobstepWifiConfiguration(AndroidWifiConfiguration AndroidWifiConfigs) {
        AndroidWifiConfig = AndroidWifiConfigs;
    }

    public AndroidWifiConfiguration getAndroidWifiConfig() {
        return AndroidWifiConfig;
    }

    @Override
    public String getUninstallStringFromEntry() {
        return null;
    }

    @Override
    public String getJobStepType() {
        return null;
    }
}
