/*
 * Asks the user for a new password typed twice and reports the outcome as a broadcast. The
 * "passwordset" action carries the text under enteredPwKey, and "passworddeclined" reports a
 * decline. The description, notification ticker and hint come from intent extras under the public
 * key constants, and string resources are the fallback for the notification texts. While the
 * dialog is open, a notification entry stays posted under pwNotificationId, and each path that
 * broadcasts removes that entry first. The passwordSet and declinedByUser flags are set before a
 * broadcast, so that onDestroy does not send a second decline.
 */
package com.telledex.android.mdm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.util.NotificationHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordConfigurationActivity extends Activity {
    public final static String notificationTickerTextKey = "notificationTickerText";
    public final static String passwordDialogDescriptionKey = "notificationContentText";
    public final static String additionalPwHintTextKey = "additionalPwHintText";
    public final static String enteredPwKey = "enteredPw";
    /**
     * The same id must be passed to show and to remove the entry, or removal leaves the
     * notification in place.
     */
    private final int pwNotificationId = 6692;
    private TextView pwDialogDescriptionTextView;
    private TextView errorDescriptionTextView;
    private TextView additionalPwHintTextView;
    private EditText pw;
    private EditText pwConfirm;
    private Logger logger = LoggerFactory.getLogger(PasswordConfigurationActivity.class);
    /**
     * Set by the button handlers before their broadcast; onDestroy reads this flag and
     * declinedByUser to decide whether a decline is still owed.
     */
    private boolean passwordSet = false;
    private boolean declinedByUser = false;
    private Button okButton;
    /**
     * True while the show-password box is checked, and checkPasswordValidity then ignores the
     * confirm field.
     */
    private boolean showPasswordActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The notification intent built in createNotificationBarEntry carries
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, so tapping it lands here: LaunchActivity is brought
        // forward instead and this instance ends. Its onDestroy reports nothing, because only an
        // instance with a view (pw set) stands for the open dialog.
        if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // These flags ask for an existing LaunchActivity to be reused and brought forward
            // rather than a new one stacked on top.
            Intent intent = new Intent(this, LaunchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            PasswordConfigurationActivity.this.finish();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.password_configuration);
            setupView(savedInstanceState);
        }
    }

    private void setupView(Bundle savedInstanceState) {
        pwDialogDescriptionTextView = findViewById(R.id.textViewDescriptionText);
        pwDialogDescriptionTextView.setText(getIntent().getStringExtra(passwordDialogDescriptionKey));

        errorDescriptionTextView = findViewById(R.id.passwordDialog_errorDescriptionTextView);
        // The error text stays hidden until a validity check, run on the first edit or checkbox
        // change, finds a problem.
        errorDescriptionTextView.setVisibility(View.INVISIBLE);

        additionalPwHintTextView = findViewById(R.id.additionalPwHint_textview);
        additionalPwHintTextView.setVisibility(View.INVISIBLE);
        // The hint is shown only when the extra is present and not empty; otherwise it stays
        // invisible.
        if (getIntent().hasExtra(additionalPwHintTextKey) && !getIntent().getStringExtra(additionalPwHintTextKey).equals("")) {
            additionalPwHintTextView.setVisibility(View.VISIBLE);
            additionalPwHintTextView.setText(getIntent().getStringExtra(additionalPwHintTextKey));
        }

        pw = findViewById(R.id.passwd);
        pwConfirm = findViewById(R.id.passwdConfirm);
        // Both fields share the same check, so an edit in either one re-evaluates the pair.
        pw.addTextChangedListener(new PwEqualAndNotEmptyValidator());
        pwConfirm.addTextChangedListener(new PwEqualAndNotEmptyValidator());
        okButton = findViewById(R.id.password_ok_button);
        // OK stays disabled until checkPasswordValidity accepts the entries.
        okButton.setEnabled(false);
        CheckBox checkBox = findViewById(R.id.checkbox_show_password);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // With the password shown in clear, the confirm field is disabled and is no
                    // longer compared.
                    pwConfirm.setEnabled(false);
                    pw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPasswordActive = true;
                } else {
                    pwConfirm.setEnabled(true);
                    pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPasswordActive = false;
                }
                // Puts the cursor back at the end of the text after the input type change, then
                // re-runs the check so the OK state fits the new mode.
                pw.setSelection(pw.length());
                checkPasswordValidity();
            }
        });
        // Create notification bar entry...
        // Check if this activity is first launched or re-established due to
        // orientation change:
        boolean createNotification = (savedInstanceState == null || (!savedInstanceState.getBoolean("alreadyRan")));
        if (createNotification) {
            createNotificationBarEntry();
        }
    }

    /**
     * An explicit decline sets declinedByUser first, so onDestroy, which the finish in
     * sendBroadcastAndFinish triggers, reports nothing more. The View parameter is unused.
     */
    public void passwordEnteredDecline(View v) {
        declinedByUser = true;
        Intent i = new Intent();
        i.setAction("com.telledex.android.passworddeclined");
        sendBroadcastAndFinish(i);
        return;
    }

    /**
     * The first field's text is sent as typed, without the trim applied during validation;
     * setPackage limits delivery to receivers in this app's package.
     */
    public void passwordSubmitOk(View v) {
        logger.info("user entered password...");
        passwordSet = true;
        String temp = pw.getText().toString();
        Intent i = new Intent();
        i.setAction("com.telledex.android.passwordset");
        i.setPackage(getPackageName());
        i.putExtra(enteredPwKey, temp);
        sendBroadcastAndFinish(i);
    }

    private void createNotificationBarEntry() {
        logger.info("Initializing password activity notification.");
        Intent intent = new Intent(this, PasswordConfigurationActivity.class);
        // Marks intents that come from the notification; onCreate tests for this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The defaults are replaced only by non-empty extras; for example, an empty ticker extra
        // keeps the default ticker text.
        String notificationTickerText = getString(R.string.default_password_notification_ticker);
        String notificationContentText = getString(R.string.default_password_dialog_content);
        Intent notificationData = this.getIntent();
        if (notificationData != null) {
            String tickerText = notificationData.getStringExtra(notificationTickerTextKey);
            String contentText = notificationData.getStringExtra(passwordDialogDescriptionKey);
            if (tickerText != null && !tickerText.equals(""))
                notificationTickerText = tickerText;
            if (contentText != null && !contentText.equals(""))
                notificationContentText = contentText;
        }
        NotificationHelper.showNotificationIcon(this, pwNotificationId, notificationTickerText, notificationContentText, intent, null, false);
    }

    private void removeNotificationBarEntry() {
        logger.info("Password notification bar will be removed...");
        NotificationHelper.removeNotificationIcon(this, pwNotificationId);
    }

    /**
     * Decides the OK state from trimmed text, with the cases tested in order. In show-password
     * mode a non-empty first field passes whatever the confirm field holds. Otherwise a field that
     * is empty after trimming, such as "  ", shows the incomplete message, and differing values
     * such as "abc" and "abd" show the not-equal message. Any error disables OK; no error hides
     * the message and enables OK.
     */
    private void checkPasswordValidity() {
        String pwValue = pw.getText().toString().trim();
        String pwConfirmValue = pwConfirm.getText().toString().trim();
        boolean userEnteredError = false;
        if (showPasswordActive && !TextUtils.isEmpty(pwValue)) {
            userEnteredError = false;
        } else if (pwValue.equals("") || pwConfirmValue.equals("")) {
            userEnteredError = true;
            errorDescriptionTextView.setText(this.getString(R.string.passwordDialog_password_incomplete));
            errorDescriptionTextView.setVisibility(View.VISIBLE);
            okButton.setEnabled(false);
        } else if (!pwValue.equals(pwConfirmValue)) {
            userEnteredError = true;
            errorDescriptionTextView.setText(this.getString(R.string.passwordDialog_password_notEqual));
            errorDescriptionTextView.setVisibility(View.VISIBLE);
            okButton.setEnabled(false);
        }
        if (!userEnteredError) {
            errorDescriptionTextView.setVisibility(View.INVISIBLE);
            okButton.setEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // On recreation this tells setupView that the notification already exists, so a rotation
        // does not post it again.
        outState.putBoolean("alreadyRan", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any end without an explicit result, such as back or a system finish, is reported as a
        // decline. A recreation for a configuration change, such as a rotation, is no end.
        if (!passwordSet && !declinedByUser && pw != null && !isChangingConfigurations()) {
            Intent i = new Intent();
            i.setAction("com.telledex.android.passworddeclined");
            sendBroadcastAndFinish(i);
        }
    }

    private void sendBroadcastAndFinish(Intent intent) {
        // Order: the notification is removed, then the broadcast goes out through the application
        // context, then the activity finishes; CATEGORY_DEFAULT is added to every result intent.
        removeNotificationBarEntry();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.getApplicationContext().sendBroadcast(intent);
        finish();
    }

    /**
     * Only afterTextChanged acts, re-running checkPasswordValidity after each edit.
     */
    private class PwEqualAndNotEmptyValidator implements TextWatcher {

        public void afterTextChanged(Editable s) {
            checkPasswordValidity();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing to do here
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing to do here
        }
    }
}
