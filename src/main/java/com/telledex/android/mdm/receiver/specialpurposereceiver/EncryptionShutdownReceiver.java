/*
 * When a broadcast arrives while storage encryption is activating or active, stores the job step
 * and job target IDs as temporary settings through PreferenceEdit. The receiver holds only these
 * two IDs, which the constructor takes in target-then-step order, and it does not register itself.
 */
package com.telledex.android.mdm.receiver.specialpurposereceiver;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telledex.android.mdm.controller.PolicyController;
import com.telledex.android.mdm.controller.PreferenceEdit;

public class EncryptionShutdownReceiver extends BroadcastReceiver {

    private String jobStepId;
    private String jobTargetId;

    public EncryptionShutdownReceiver(String jobTargetId, String jobStepId){
        this.jobStepId = jobStepId;
        this.jobTargetId = jobTargetId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action is not checked, so any delivered broadcast leads to this state
        // check. Any other encryption state leaves the settings untouched.
        int storageEncryptionState = new PolicyController(context).getStorageEncryptionState();
        if(storageEncryptionState == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING ||
                storageEncryptionState == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE){
            PreferenceEdit.getInstance(context)
                    .setSetting(PreferenceEdit.PrefenceCommands.SetTemporaryJobStepId, jobStepId);
            PreferenceEdit.getInstance(context)
                    .setSetting(PreferenceEdit.PrefenceCommands.SetTemporaryJobTargetId, jobTargetId);
        }
    }
}
