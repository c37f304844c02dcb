/*
 * Device-admin receiver. When admin is disabled it resets all app state. When the password changes
 * it removes the expiry notification. When the password is expiring it converts a small stored
 * timeout from days to milliseconds and, on non-Samsung devices, shows a notification if the
 * expiration time has passed. The other overrides only delegate to the base class.
 */
package com.telledex.android.mdm.controller.policycontrol;

import android.annotation.SuppressLint;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.activities.PasswordExpiredActivity;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.mdm.util.NotificationHelper;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keep in mind OEMs may ignore, modify or implement methods of the API differently.
 */
public class PolicyReceiver extends DeviceAdminReceiver {

    private static final String TAG = PolicyReceiver.class.getCanonicalName();
    private static Logger logger = LoggerFactory.getLogger(PolicyReceiver.class);
    /**
     * One id is used both to show and to remove the notification, so a password change clears the
     * notification raised on expiry.
     */
    public static final int NOTIFICATION_PW_EXPIRED_ID = 88888;

    @Override
    public DevicePolicyManager getManager(Context context) {
        return super.getManager(context);
    }

    @Override
    public ComponentName getWho(Context context) {
        return super.getWho(context);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
    }

    /**
     * The returned text is shown to the user as a warning when they ask to turn off device admin.
     */
    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        CharSequence cha = context.getResources().getString(R.string.device_admin_disabled);
        return cha;
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        // The reset runs before the base handler, on the application context rather than the
        // receiver's short-lived one.
        HelperUtils.resetEverything(context.getApplicationContext());
        super.onDisabled(context, intent);
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        super.onPasswordChanged(context, intent);
        logger.info("onPasswordChanged()");
        android.util.Log.i(TAG, "onPasswordChanged()");
        NotificationHelper.removeNotificationIcon(context, NOTIFICATION_PW_EXPIRED_ID);
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        super.onPasswordFailed(context, intent);
    }

    @Override
    public void onPasswordExpiring(Context context, Intent intent) {

        super.onPasswordExpiring(context, intent);
        logger.info(TAG + ": onPasswordExpiring()");
        android.util.Log.i(TAG, "onPasswordExpiring()");
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName componentName = new ComponentName(context, PolicyReceiver.class);
        long currentPWvalidity = dpm.getPasswordExpirationTimeout(componentName);
        android.util.Log.i(TAG, "stored PW validity: " + currentPWvalidity);
        logger.info("stored PW validity:" + currentPWvalidity);

        // a stored value in this range is taken as a number of days and converted to milliseconds
        if(currentPWvalidity >= 1 && currentPWvalidity <= 9999 ){//less than 10000 days
            // The multiplication happens in long because currentPWvalidity is long, so it cannot
            // overflow int. A stored 90 becomes 90*86,400,000 = 7,776,000,000 ms, and 9999 becomes
            // 863,913,600,000. Any result is at least 86,400,000, which is above 9999, so a later
            // callback will not convert it again.
            long newPWvalidityMillis = currentPWvalidity * 24 * 60 * 60 * 1000;
            dpm.setPasswordExpirationTimeout(componentName, newPWvalidityMillis);
            android.util.Log.i(TAG, "set new PW validity: " + newPWvalidityMillis);
            logger.info("set new PW validity: " + newPWvalidityMillis);
        }

        // Samsung devices skip the expiry check and the notification here.
        if(!Build.MANUFACTURER.equalsIgnoreCase("samsung")){
            android.util.Log.d(TAG, "not a samsung device. Handle password expiration");
            long expireDate = dpm.getPasswordExpiration(componentName);
            long timeRemaining = expireDate- System.currentTimeMillis();
            // Counts as expired only when the expiration time is strictly in the past. A remaining
            // time of exactly 0 is treated as not expired.
            boolean expired = timeRemaining < 0L;
            if(expired){
                android.util.Log.i(TAG, "password expired at: " + new Date(expireDate));
                showPasswordExpirationNotification(context);
            }else{
                android.util.Log.d(TAG, "password not yet expired. expires: " + new Date(expireDate));
            }
        }
    }

    /**
     * Static so that it can also be called without a receiver instance. NEW_TASK is needed because
     * the context may not be an Activity. NO_HISTORY keeps the password screen off the back stack.
     */
    public static void showPasswordExpirationNotification(Context ctx){
        Intent notificationIntent= new Intent(ctx, PasswordExpiredActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationHelper.showNotificationIcon(ctx, NOTIFICATION_PW_EXPIRED_ID,
                ctx.getString(R.string.password_expired), ctx.getString(R.string.password_expired_notification_content),
                notificationIntent,
                ctx.getString(R.string.password_expired), false);
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        super.onPasswordSucceeded(context, intent);
    }

    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive(Context context, Intent intent) {
        // The base implementation routes the intent to the callbacks above, so removing this call
        // would stop all of them.
        super.onReceive(context, intent);
    }
}
