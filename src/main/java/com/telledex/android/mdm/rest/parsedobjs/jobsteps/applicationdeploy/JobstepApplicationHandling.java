/*
 * Job step adding a public list of application entries, which stays null until assigned.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.applicationdeploy;

import com.telledex.android.mdm.rest.parsedobjs.JobStepInstanceAndroid;

import java.util.ArrayList;

public class JobstepApplicationHandling extends JobStepInstanceAndroid {

    public ArrayList<ApplicationInformationContainer> ListOfApplications;
}
