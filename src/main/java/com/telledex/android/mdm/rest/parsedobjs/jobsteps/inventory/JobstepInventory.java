/*
 * Common base for the inventory job steps; it adds nothing to JobStepInstanceAndroid.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.inventory;

import com.telledex.android.mdm.rest.parsedobjs.JobStepInstanceAndroid;

public class JobstepInventory extends JobStepInstanceAndroid {
}
