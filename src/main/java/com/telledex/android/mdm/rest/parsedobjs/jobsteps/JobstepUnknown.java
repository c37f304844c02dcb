/*
 * Job step type with no fields beyond the base class.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps;

import com.telledex.android.mdm.rest.parsedobjs.JobStepInstanceAndroid;

public class JobstepUnknown extends JobStepInstanceAndroid  {
}
