/*
 * Lets the user replace an expired lock password, reusing the password configuration layout with
 * texts set in code instead of from intent extras. The hint shows a heading followed by the
 * requirements text that PolicyController builds. The same local checks as in
 * PasswordConfigurationActivity enable OK. On OK, PolicyController judges the trimmed password
 * against the policy, and only a null result applies it, removes the notification with id 88888
 * and closes. Decline only closes the dialog; nothing is broadcast.
 */
package com.telledex.android.mdm.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.PolicyController;
import com.telledex.android.mdm.util.NotificationHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordExpiredActivity extends Activity {

    /**
     * Built in onCreate before setupView, which needs it for the requirements text.
     */
    private PolicyController policyController;
    private TextView textView_description;
    private TextView textView_additionalHint;
    private TextView textView_errorText;
    private Button button_OK;
    private Button button_Cancel;
    private EditText editText_password;
    private EditText editText_passwordConfirm;
    private Logger logger = LoggerFactory.getLogger(PasswordExpiredActivity.class);
    /**
     * True while the show-password box is checked, and checkPasswordValidity then ignores the
     * confirm field.
     */
    private boolean showPasswordActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_configuration);
        policyController = new PolicyController(this);
        setupView();

    }

    private void setupView() {
        textView_description = findViewById(R.id.textViewDescriptionText);

        textView_additionalHint = findViewById(R.id.additionalPwHint_textview);
        textView_additionalHint.setTextColor(Color.BLACK);

        textView_errorText = findViewById(R.id.passwordDialog_errorDescriptionTextView);

        button_OK = findViewById(R.id.password_ok_button);
        // OK stays disabled until checkPasswordValidity accepts the entries.
        button_OK.setEnabled(false);
        button_Cancel = findViewById(R.id.passwd_decline_button);

        editText_password = findViewById(R.id.passwd);
        editText_passwordConfirm = findViewById(R.id.passwdConfirm);
        editText_password.addTextChangedListener(new PwEqualAndNotEmptyValidator());
        editText_passwordConfirm.addTextChangedListener(new PwEqualAndNotEmptyValidator());

        textView_description.setText(R.string.password_expired_description);

        String additionalHintHeading = getString(R.string.password_requirement_heading);
        String additionalHintRequirements = policyController.buildPasswordRequirementsMessage(null);
        // Heading and requirements are joined directly, with no separator added between them.
        textView_additionalHint.setText(String.format("%s%s", additionalHintHeading, additionalHintRequirements));

        CheckBox checkBox = findViewById(R.id.checkbox_show_password);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // In show-password mode only the first field counts, and the confirm field is
                    // disabled.
                    editText_passwordConfirm.setEnabled(false);
                    editText_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPasswordActive = true;
                } else {
                    editText_passwordConfirm.setEnabled(true);
                    editText_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPasswordActive = false;
                }
                // Puts the cursor back at the end after the input type change, then re-runs the
                // check for the new mode.
                editText_password.setSelection(editText_password.length());
                checkPasswordValidity();
            }
        });
    }


    /**
     * Only closes the dialog; no broadcast is sent and the notification entry is not removed here.
     */
    public void passwordEnteredDecline(View v) {
        logger.info("user declined changing password on expiration dialog");
        finish();
    }

    /**
     * The local checks only enable OK; the policy check here decides. A non-null message from
     * getPasswordValidityString is shown and the dialog stays open, while null sets the trimmed
     * password, removes the entry with id 88888 and closes the activity.
     */
    public void passwordSubmitOk(View v) {

        String password = editText_password.getText().toString().trim();
        String messageIfIncompatibleWithPasswordRequirements = policyController.getPasswordValidityString(password);

        if (messageIfIncompatibleWithPasswordRequirements != null) {
            textView_errorText.setVisibility(View.VISIBLE);
            textView_errorText.setText(messageIfIncompatibleWithPasswordRequirements);
        } else {
            textView_errorText.setText("");
            textView_errorText.setVisibility(View.INVISIBLE);
            policyController.setNewLockPassword(password);
            NotificationHelper.removeNotificationIcon(this, 88888);
            finish();
        }
    }

    /**
     * Trimmed values are tested in order: show-password mode with a non-empty first field passes;
     * else an empty field disables OK with the incomplete message; else differing values, e.g.
     * "abc" and "abd", disable OK with the not-equal message.
     */
    private void checkPasswordValidity() {
        String pwValue = editText_password.getText().toString().trim();
        String pwConfirmValue = editText_passwordConfirm.getText().toString().trim();
        boolean userEnteredError = false;
        if (showPasswordActive && !TextUtils.isEmpty(pwValue)) {
            userEnteredError = false;
        } else if (pwValue.equals("") || pwConfirmValue.equals("")) {
            userEnteredError = true;
            textView_errorText.setText(this.getString(R.string.passwordDialog_password_incomplete));
            textView_errorText.setVisibility(View.VISIBLE);
            button_OK.setEnabled(false);
        } else if (!pwValue.equals(pwConfirmValue)) {
            userEnteredError = true;
            textView_errorText.setText(this.getString(R.string.passwordDialog_password_notEqual));
            textView_errorText.setVisibility(View.VISIBLE);
            button_OK.setEnabled(false);
        }
        if (!userEnteredError) {
            textView_errorText.setVisibility(View.INVISIBLE);
            button_OK.setEnabled(true);
        }
    }

    /**
     * Re-runs checkPasswordValidity after every edit of either field.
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
