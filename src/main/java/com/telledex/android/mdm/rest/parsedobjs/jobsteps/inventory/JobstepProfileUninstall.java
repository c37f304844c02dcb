/*
 * Configuration job step for removing a profile; it returns null as both its uninstall string and
 * its step type.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.inventory;

import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;

public class JobstepProfileUninstall extends JobstepConfiguration {

	@Override
	public String getUninstallStringFromEntry() {
		return null;
	}

	@Override
	public String getJobStepType() {
		return null;
	}

}
