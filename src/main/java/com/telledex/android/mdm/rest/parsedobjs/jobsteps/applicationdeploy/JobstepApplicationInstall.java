/*
 * Application job step that differs from its parent only by type.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.applicationdeploy;

public class JobstepApplicationInstall extends JobstepApplicationHandling {
}
