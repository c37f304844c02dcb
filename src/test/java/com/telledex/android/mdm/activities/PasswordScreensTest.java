/*
 * Answers password, encryption and info screens as a person would. Calls that block until the
 * person answers, such as showPasswordActivity and setStorageEncryption, run on another thread
 * through inBackground. Meanwhile the test thread types and clicks through the host, then reads
 * the call's result from the FutureTask with a ten-second limit. Notifications are read from the
 * shadowed NotificationManager and tapped by sending their content intent.
 */
package com.telledex.android.mdm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.telledex.android.mdm.EnrolledDeviceTest;
import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.PolicyController;
import com.telledex.android.mdm.controller.policycontrol.PolicyReceiver;

import org.junit.Test;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The password, encryption and test screens, opened the way the app opens them.
 */
public class PasswordScreensTest extends EnrolledDeviceTest {

    /**
     * Starts the job on a new thread and returns its FutureTask. Otherwise the blocking call would
     * hold the test thread, and no screen could be answered.
     */
    private <T> FutureTask<T> inBackground(Callable<T> job) {
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        return task;
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Waits up to ten seconds for the notification, sends its content intent as a tap would, then
     * settles so the opened screen is current.
     */
    private void tapNotification(int id) throws Exception {
        host.until(() -> shadowOf(notifications()).getNotification(id) != null, 10000);
        shadowOf(notifications()).getNotification(id).contentIntent.send();
        host.settle();
    }

    /**
     * setText fires the screen's text listeners, and settle lets their checks update the hint and
     * the OK button.
     */
    private void type(int id, String text) {
        ((EditText) host.current().findViewById(id)).setText(text);
        host.settle();
    }

    /**
     * True when the current screen text contains the string resource.
     */
    private boolean shows(int text) {
        return host.screen().contains(host.app.getString(text));
    }

    @Test
    public void passwordPromptRefusesEmptyOrDifferentPasswords() throws Exception {
        // Blocks until OK is pressed and returns the typed password.
        FutureTask<String> prompt = inBackground(() -> new PasswordActivityLauncher(host.app).showPasswordActivity("Wi-Fi", "Password of Office", ""));
        host.until(() -> host.current() instanceof PasswordConfigurationActivity, 10000);
        assertTrue(host.screen(), host.screen().contains("Password of Office"));
        // With only the first field filled, the prompt reports the password as incomplete.
        type(R.id.passwd, "secret");
        assertTrue(host.screen(), shows(R.string.passwordDialog_password_incomplete));
        assertFalse(host.current().findViewById(R.id.password_ok_button).isEnabled());
        // The confirmation differs only in case, which still counts as not equal.
        type(R.id.passwdConfirm, "secreT");
        assertTrue(host.screen(), shows(R.string.passwordDialog_password_notEqual));
        assertFalse(host.current().findViewById(R.id.password_ok_button).isEnabled());
        type(R.id.passwdConfirm, "secret");
        host.current().findViewById(R.id.password_ok_button).performClick();
        host.settle();
        // The confirmed password reaches the caller that was waiting.
        assertEquals("secret", prompt.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void passwordPromptStaysOpenThroughATapOnItsNotificationAndARotation() throws Exception {
        FutureTask<String> prompt = inBackground(() -> new PasswordActivityLauncher(host.app).showPasswordActivity("Wi-Fi", "Password of Office", ""));
        host.until(() -> host.current() instanceof PasswordConfigurationActivity, 10000);
        // Tapping the prompt's notification 6692 brings up the home screen. The notification
        // stays, so the prompt is still waiting.
        tapNotification(6692);
        assertTrue(host.current() instanceof LaunchActivity);
        assertNotNull(shadowOf(notifications()).getNotification(6692));
        // Finishing the home screen returns to the prompt, and recreate rebuilds it as a rotation
        // would.
        host.current().finish();
        host.settle();
        host.current().recreate();
        host.settle();
        // The notification survives the recreation.
        assertNotNull(shadowOf(notifications()).getNotification(6692));
        type(R.id.passwd, "secret");
        type(R.id.passwdConfirm, "secret");
        host.current().findViewById(R.id.password_ok_button).performClick();
        host.settle();
        assertEquals("secret", prompt.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void expiredPasswordNotificationOpensTheScreenThatSetsANewOne() throws Exception {
        // TestActivity has a button that raises the password expired notification.
        host.app.startActivity(new Intent(host.app, TestActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        host.current().findViewById(R.id.buttonTestExpirePassword).performClick();
        tapNotification(PolicyReceiver.NOTIFICATION_PW_EXPIRED_ID);
        assertTrue(host.current() instanceof PasswordExpiredActivity);
        assertTrue(host.screen(), shows(R.string.password_expired_description));
        type(R.id.passwd, "Secret1!");
        type(R.id.passwdConfirm, "Secret1!");
        host.current().findViewById(R.id.password_ok_button).performClick();
        host.settle();
        DevicePolicyManager dpm = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The shadow DevicePolicyManager records the new password as set.
        assertEquals("Secret1!", shadowOf(dpm).getLastSetPassword());
        // Setting the password removes the expired notification.
        assertNull(shadowOf(notifications()).getNotification(PolicyReceiver.NOTIFICATION_PW_EXPIRED_ID));
    }

    @Test
    public void encryptionScreenWaitsForThePersonsAnswer() throws Exception {
        // Blocks until the person answers the encryption screen.
        FutureTask<Boolean> job = inBackground(() -> new PolicyController(host.app).setStorageEncryption("T1", "S1"));
        // The test only taps the notification, and that lets the call return true.
        tapNotification(PolicyController.notificationBarEntryId);
        assertTrue(job.get(10, TimeUnit.SECONDS));
        assertNull(shadowOf(notifications()).getNotification(PolicyController.notificationBarEntryId));
    }

    @Test
    public void passwordInfoDialogsShowTheirTexts() throws Exception {
        FutureTask<Void> info = inBackground(() -> {
            // The call blocks until the info dialog is closed.
            new PolicyController(host.app).showNewPasswordInfoDialog(null);
            return null;
        });
        host.until(() -> host.current() instanceof SecurityPasswordInfoDialogActivity, 10000);
        assertTrue(host.screen(), shows(R.string.pw_dialogString));
        ((android.view.ViewGroup) host.current().findViewById(R.id.textViewExchangeEmailAddress).getParent().getParent()).getChildAt(1).performClick();
        host.settle();
        // Returns once the click on the dialog's button ended the call, or throws a
        // TimeoutException after ten seconds.
        info.get(10, TimeUnit.SECONDS);

        // Started from the application context, so FLAG_ACTIVITY_NEW_TASK is required.
        host.app.startActivity(new Intent(host.app, SecurityPasswordNotNeededInfoDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        assertTrue(host.screen(), shows(R.string.pw_info_nopwneeded));
    }
}
