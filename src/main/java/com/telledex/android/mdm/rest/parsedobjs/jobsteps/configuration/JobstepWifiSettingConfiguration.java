/*
 * Holds a Wi-Fi job step's settings as a GenericWifiConfiguration and reports the fixed step type
 * "Wifi" plus the configured network's SSID as its uninstall string.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration;

import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.wifi.GenericWifiConfiguration;

public class JobstepWifiSettingConfiguration extends JobstepConfiguration{
	public static final String JobStepType = "Wifi";

	private GenericWifiConfiguration genericWifiConfiguration;

	public GenericWifiConfiguration getGenericWifiConfiguration() {
		return genericWifiConfiguration;
	}

	@Override
	public String getUninstallStringFromEntry() {
		// The configuration and its Wi-Fi settings must be non-null, or this throws a
		// NullPointerException.
		return genericWifiConfiguration.getWifiSettings().getSsid();
	}

	@Override
	public String getJobStepType() {
		return JobStepType;
	}

}
