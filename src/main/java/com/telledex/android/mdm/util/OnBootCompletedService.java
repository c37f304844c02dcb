/*
 * Service run after boot that settles a pending storage-encryption job step and then, off the main
 * thread, sends a mini inventory before stopping itself. The pending step is identified by a job
 * target id and step id held in PreferenceEdit. Its result is queued through
 * MessageQueueController, the ids are reset, and ServiceControlWrapper is started with the
 * ResendQueue work type to deliver it.
 */
package com.telledex.android.mdm.util;

import android.annotation.TargetApi;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.telledex.android.mdm.controller.PolicyController;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.execution.JobExecutionWorkType;
import com.telledex.android.mdm.persistence.MessageQueueController;
import com.telledex.android.mdm.rest.DataTransferController;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.services.ServiceControlWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class OnBootCompletedService extends Service {

	private Logger logger = LoggerFactory.getLogger(OnBootCompletedService.class);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.info("OnBootCompletedService - onStartCommand");
		
		// Report the result of a pending encryption job step, failed if encryption is not active
		String tempJobTargetId = PreferenceEdit.getInstance(this).getTemporaryJobTargetId();
		String tempJobStepId = PreferenceEdit.getInstance(this).getTemporaryJobStepId();
		if (tempJobTargetId != null && tempJobStepId != null) {
			ErrorCode result = ErrorCode.JobHasFailedSteps;
			String errorMessage = "Encryption not active";

			PolicyController pc = new PolicyController(this);
			// Active encryption counts as success: the message is queued with a true flag and no
			// result object. Any other state sends JobHasFailedSteps with the text "Encryption not
			// active".
			boolean isEncrypting = (pc.getStorageEncryptionState() == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);

            // Inject message
            MessageQueueController.getInstance(this).injectMessage(
                    tempJobTargetId,
                    isEncrypting,
                    tempJobStepId,
                    isEncrypting ? null : new AndroidJobstepResult(result, errorMessage));

            // Remember to reset
            PreferenceEdit.getInstance(this).setSetting(
                    PreferenceEdit.PrefenceCommands.ResetJobTargetIdAndJobStepId,
                    null);

            // Inject Message by starting MessageQueue resender
			Intent resendIntent = new Intent(this, ServiceControlWrapper.class);
			resendIntent.putExtra("jobType", JobExecutionWorkType.ResendQueue.getValue());
			this.startService(resendIntent);
		}

		final Context ctx = this;
		// Captured for the thread below, which stops only this start request.
		final int id = startId;

		new Thread() {

			@Override
			public void run() {

				// Skipped on first run or when offline; in both cases the service still stops.
				if (!PreferenceEdit.getInstance(ctx).getFirstTime() && HelperUtils.isOnline(ctx)) {
					new DataTransferController(ctx).transferMiniInventory();
					logger.info("Root status transferred");
				}
				// stopSelf with a start id only stops the service if no later start request has
				// arrived in the meantime.
				OnBootCompletedService.this.stopSelf(id);
			}
		}.start();
		// Uses the default Service start mode. The service stops itself once the thread is done.
		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is used only through startService.
		return null;
	}

}
