/*
 * Runs the system's set-new-password screen for PasswordActivityLauncher. Each resume launches the
 * DevicePolicyManager screen, and its result is judged by whether the active password now meets
 * policy. The outcome is sent back as an app broadcast with the nativeDialogCalled extra. The
 * notification that can reopen this activity is then removed and the activity finishes. A
 * saved-state flag keeps the notification from being posted again when the activity is recreated.
 */
package com.telledex.android.mdm.activities;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.util.NotificationHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativePasswordConfigurationActivity extends Activity {

    private Logger logger;
    /**
     * Serves as both the request code and the notification id, so the entry created and removed
     * below match.
     */
    private final int REQUEST_CODE_SET_NEW_PASSWORD = 6443;

    public NativePasswordConfigurationActivity()
    {
        this.logger = LoggerFactory.getLogger(PasswordConfigurationActivity.class);
    }

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        //create the notification entry only on the first start (not if phone rotated for example)
        if(savedInstanceState == null || !savedInstanceState.getBoolean("alreadyRan")) {
            createNotificationBarEntry();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including after the password screen returns; onActivityResult is
        // delivered before that resume.
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_SET_NEW_PASSWORD);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SET_NEW_PASSWORD:
                DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                // The result code is not consulted: backing out and setting a password that falls
                // short of policy both count as declined, since only this policy check decides.
                if(!dpm.isActivePasswordSufficient()){
                    logger.info("Display lock password entry dialog has been aborted by the user.");
                    Intent declineIntent = new Intent();
                    // The action strings come from PasswordActivityLauncher so that its receiver's
                    // filter matches them.
                    declineIntent.setAction(PasswordActivityLauncher.passwordDeclined);
                    declineIntent.putExtra(PasswordActivityLauncher.nativeDialogCalled, true);
                    sendBroadcastAndFinish(declineIntent);
                } else {
                    logger.info("Display lock password successfully set by the user.");
                    Intent pwEnteredIntent = new Intent();
                    pwEnteredIntent.setAction(PasswordActivityLauncher.passwordSet);
                    pwEnteredIntent.putExtra(PasswordActivityLauncher.nativeDialogCalled, true);
                    sendBroadcastAndFinish(pwEnteredIntent);
                }
                break;
        }
    }


    private void createNotificationBarEntry(){

        // Tapping the notification brings this activity back to the front, and its resume launches
        // the password screen again.
        Intent notificationIntent = new Intent(this, NativePasswordConfigurationActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationHelper.showNotificationIcon(this, REQUEST_CODE_SET_NEW_PASSWORD, getString(R.string.default_password_notification_ticker),
                getString(R.string.default_password_dialog_content), notificationIntent, null, false);
    }

    private void removeNotificationBarEntry(){
        logger.info("Native display lock password dialog notification bar will be removed...");
        NotificationHelper.removeNotificationIcon(this, REQUEST_CODE_SET_NEW_PASSWORD);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Records that the notification was already posted; onCreate reads it back after
        // recreation.
        outState.putBoolean("alreadyRan", true);
        super.onSaveInstanceState(outState);
    }

    private void sendBroadcastAndFinish(Intent intent){
        logger.info("Finishing native display lock password entry process.");
        removeNotificationBarEntry();
        // Adds the category that the launcher's filter declares, then broadcasts through the
        // application context and finishes.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        getApplicationContext().sendBroadcast(intent);
        finish();
    }

}
