/*
 * Contract for controllers that apply app management list settings from a configuration jobstep
 * using a Context, and return the outcome as an AndroidJobstepResult.
 */
package com.telledex.android.mdm.controller;

import android.content.Context;

import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.sharedlib.DataTransferObjects.restrictions.GenericAppMgmtListSettings;

public interface IAppMgmtListController {
    AndroidJobstepResult installAppMgmtList(Context context, GenericAppMgmtListSettings genAppMgmt, JobstepConfiguration jobstepConfiguration);
}
