/*
 * Handles app management list jobs by queuing the settings to SamsungCommunicationHandler under
 * CommunicationCode.AppMgmtListConfig, returning null at once without waiting for the outcome.
 */
package com.telledex.android.mdm.controller;

import android.content.Context;

import com.telledex.android.mdm.controller.manufacturer.samsung.SamsungCommunicationHandler;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.sharedlib.CommunicationCode;
import com.telledex.android.sharedlib.DataTransferObjects.restrictions.GenericAppMgmtListSettings;

public class AppMgmtListControllerPreELM implements IAppMgmtListController {

    @Override
    public AndroidJobstepResult installAppMgmtList(Context ctx, GenericAppMgmtListSettings appMgmtListSettings, JobstepConfiguration jobStepConfig){
        SamsungCommunicationHandler samsungCommunicationHandler = SamsungCommunicationHandler.getInstance(ctx);
        // Modifies the caller's settings object in place before it is queued.
        appMgmtListSettings.setProfileEntryId(jobStepConfig.getProfileEntryId());
        samsungCommunicationHandler.addMessage(CommunicationCode.AppMgmtListConfig, appMgmtListSettings);
        return null;
    }
}
