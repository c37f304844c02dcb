/*
 * Opens the system's device encryption screen as soon as it is created and finishes when that
 * screen returns. Only a result for request code 666 cancels notification 2222 and calls
 * PolicyController.triggerBarrier.
 */
package com.telledex.android.mdm.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;

import com.telledex.android.mdm.controller.PolicyController;

public class DeviceEncryptionActivity extends Activity {

    @TargetApi(11)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("Encryption: started");
        super.onCreate(savedInstanceState);

        Intent encrypt_intent = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
        // onActivityResult matches this same request code, 666.
        startActivityForResult(encrypt_intent, 666);
        System.out.println("Encryption: triggeret");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("Encryption: closed");
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 666) {
            System.out.println("Encryption: 666");
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(2222);
            PolicyController.triggerBarrier();
        }

        System.out.println("Encryption: finish");
        // Reached for every result, so the activity never stays open after the encryption screen
        // closes.
        finish();
    }
}
