/*
 * Shows a password notice made of a fixed lead-in string followed by the "PasswordMessage" extra,
 * and posts a notification entry the first time it is created. The entry's intent reopens this
 * activity with the same message. Pressing OK removes the entry, broadcasts the passwordinfoshown
 * action and closes the dialog.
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

public class SecurityPasswordInfoDialogActivity extends Activity {
    private Logger logger = LoggerFactory.getLogger(SecurityPasswordInfoDialogActivity.class);
    /**
     * The same id is used to post and to remove the entry.
     */
    private int notificationId = 7654;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.password_info_dialog);
        Intent intent = getIntent();

        String passwordMessage = intent.getStringExtra("PasswordMessage");
        String dialogStartString = this.getResources().getString(R.string.pw_dialogString);
        // A missing extra yields null, and Java string concatenation then appends the text "null".
        String dialogString = dialogStartString+passwordMessage;

        TextView tv = (TextView)this.findViewById(R.id.textViewExchangeEmailAddress);
        tv.setText(dialogString);

        // Create notification bar entry...
        // Check if this activity is first launched or re-established due to
        // orientation change:
        boolean createNotification = (savedInstanceState == null || (!savedInstanceState.getBoolean("alreadyRan")));
        if (createNotification) {
            createNotificationBarEntry(passwordMessage);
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
     * Order: the entry is removed, the passwordinfoshown action is broadcast, then the activity
     * finishes. The View parameter is unused.
     */
    public void passwordEnteredOk(View v) {
        removeNotificationBarEntry();
        Intent i = new Intent();
        i.setAction("com.telledex.android.passwordinfoshown");
        sendBroadcast(i);
        finish();
    }

    private void createNotificationBarEntry(String pwMessage) {
        logger.info("Initializing lockscreen password info activity notification.");
        Intent intent = new Intent(this, SecurityPasswordInfoDialogActivity.class);

        // Carries the message, so a dialog reopened from the notification shows the same text.
        intent.putExtra("PasswordMessage", pwMessage);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


        String notificationTickerText = this.getResources().getString(R.string.lockscreen_dialog_notification_ticker);

        String notificationContentText = this.getResources().getString(R.string.lockscreen_dialog_notification_content);

        NotificationHelper.showNotificationIcon(this, notificationId, notificationTickerText, notificationContentText, intent, null, false);
    }

    private void removeNotificationBarEntry() {
        logger.info("Lockscreen password info notification bar will be removed...");
        NotificationHelper.removeNotificationIcon(this, notificationId);
    }
}
