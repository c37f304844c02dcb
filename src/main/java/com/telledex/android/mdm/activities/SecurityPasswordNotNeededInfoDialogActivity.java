/*
 * Shows a fixed notice that no password is needed and posts a notification entry the first time it
 * is created; the entry reopens this activity. Pressing OK removes the entry and closes the dialog
 * without sending any broadcast.
 */
package com.telledex.android.mdm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.util.NotificationHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityPasswordNotNeededInfoDialogActivity extends Activity {
    private Logger logger = LoggerFactory.getLogger(SecurityPasswordNotNeededInfoDialogActivity.class);
    /**
     * The same id is used to post and to remove the entry.
     */
    private int notificationId = 454;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.password_info_dialog);

        // The text comes only from a string resource, so no intent extras are read.
        String dialogString = this.getResources().getString(R.string.pw_info_nopwneeded);
        TextView tv = (TextView)this.findViewById(R.id.textViewExchangeEmailAddress);
        tv.setText(dialogString);

        // Create notification bar entry...
        // Check if this activity is first launched or re-established due to
        // orientation change:
        boolean createNotification = (savedInstanceState == null || (!savedInstanceState.getBoolean("alreadyRan")));
        if (createNotification) {
            createNotificationBarEntry();
        }
    }
    @Override
    protected void onStart(){

        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // On recreation this stops onCreate from posting the notification a second time.
        outState.putBoolean("alreadyRan", true);
        super.onSaveInstanceState(outState);
    }

    /**
     * Unlike SecurityPasswordInfoDialogActivity, OK sends no broadcast; it only removes the entry
     * and finishes.
     */
    public void passwordEnteredOk(View v) {
        removeNotificationBarEntry();
        finish();
    }

    private void createNotificationBarEntry() {
        logger.info("Initializing lockscreen password info activity notification.");
        // The intent carries no extras, since this dialog's text is fixed.
        Intent intent = new Intent(this, SecurityPasswordNotNeededInfoDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


        String notificationTickerText = this.getResources().getString(R.string.lockscreen_dialog_notification_ticker);

        String notificationContentText = this.getResources().getString(R.string.lockscreen_dialog_notification_content2);

        NotificationHelper.showNotificationIcon(this, notificationId, notificationTickerText, notificationContentText, intent, null, false);
    }

    private void removeNotificationBarEntry() {
        logger.info("Lockscreen password info notification bar will be removed...");
        NotificationHelper.removeNotificationIcon(this, notificationId);
    }
}
