/*
 * Application job step that adds only a fixed version string field.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.applicationdeploy;

public class JobstepApplicationUninstall extends JobstepApplicationHandling {

    private final String jsiVer = "1.0";
}
