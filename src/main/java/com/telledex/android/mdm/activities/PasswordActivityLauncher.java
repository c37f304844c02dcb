/*
 * Shows a password-entry screen and blocks the calling thread until the user finishes it, then
 * returns the entered password or throws UserAbortedPasswordEntryException. It registers a
 * PasswordBroadcastReceiver for the set and declined actions. It then starts either the native
 * system-dialog activity or PasswordConfigurationActivity, and waits on a two-party CyclicBarrier
 * shared with that receiver. After the wait the receiver is unregistered, and the barrier and
 * receiver state decide the outcome.
 */
package com.telledex.android.mdm.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.telledex.android.mdm.exceptions.UserAbortedPasswordEntryException;
import com.telledex.android.mdm.receiver.PasswordBroadcastReceiver;
import com.telledex.android.mdm.util.StackTraceUtility;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordActivityLauncher {

    /**
     * Broadcast actions shared with the activities that report the outcome; nativeDialogCalled
     * names the extra set when the system dialog was used.
     */
    public static final String passwordDeclined = "com.telledex.android.passworddeclined";
    public static final String passwordSet = "com.telledex.android.passwordset";
    public static final String nativeDialogCalled = "nativeDialogCalled";

    private Context context;
    private boolean showNativePwDialog;
    private Logger logger = LoggerFactory.getLogger(PasswordActivityLauncher.class);

    public PasswordActivityLauncher(Context context, boolean showNativePasswordDialog){
        this.context = context;
        this.showNativePwDialog = showNativePasswordDialog;
    }

    /**
     * Uses the app's own password activity rather than the native dialog.
     */
    public PasswordActivityLauncher(Context context) {
        this(context, false);
    }

    /**
     * Call this from a worker thread: the receiver is registered without a Handler, so its
     * broadcasts arrive on the main thread, which must stay free while this thread waits.
     */
    public String showPasswordActivity(String notificationTickerText, String notificationContentText, String additionalPasswordHint) throws UserAbortedPasswordEntryException {
        final CyclicBarrier barrier = new CyclicBarrier(2);
        IntentFilter filter = new IntentFilter();
        PasswordBroadcastReceiver passwordReceiver = new PasswordBroadcastReceiver(barrier);
        filter.addAction(passwordSet);
        filter.addAction(passwordDeclined);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From API level 33 an export flag is passed; NOT_EXPORTED limits delivery to broadcasts
        // from this app, such as the one NativePasswordConfigurationActivity sends.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(passwordReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(passwordReceiver, filter);
        }

        Intent configurationIntent;
            if (showNativePwDialog) {
                configurationIntent = new Intent(context.getApplicationContext(), NativePasswordConfigurationActivity.class);
                // NEW_TASK lets the activity start from a non-activity context; the native path
                // ignores the notification texts and hint and uses its own strings.
                configurationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }else {
                configurationIntent = new Intent(context.getApplicationContext(), PasswordConfigurationActivity.class);
                configurationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                configurationIntent.putExtra("notificationTickerText", notificationTickerText);
                configurationIntent.putExtra("notificationContentText", notificationContentText);

                // The hint extra is left out for null or empty input.
                if (additionalPasswordHint != null && !additionalPasswordHint.equals("")) {
                    configurationIntent.putExtra("additionalPwHintText", additionalPasswordHint);
                }
            }
            context.startActivity(configurationIntent);

        stopUntilBarrierIsReached(barrier);
        // Unregistered only after the wait ends, however it ends.
        context.unregisterReceiver(passwordReceiver);
        // An interrupted wait also breaks the barrier, so an interruption is reported as an abort,
        // just like a decline.
        if(barrier.isBroken() || passwordReceiver.isUserDeclined())
        {
            throw new UserAbortedPasswordEntryException();
        }
        else {
            //password was read successfully!
            return passwordReceiver.getPassword();
        }
    }

    /**
     * Never throws: both failures are logged and left to the caller to detect through
     * barrier.isBroken(), and an interrupt also restores the thread's interrupt flag.
     */
    private void stopUntilBarrierIsReached(CyclicBarrier barrier){
        try{
            logger.info("Thread will sleep right now until user entered password or quit configuration");
            barrier.await();
            logger.info("Thread continued work");
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            logger.error("Barrier was interrupted, exception details follow...");
            logger.error(StackTraceUtility.getStackTraceAsString(ex));
        }
        catch (BrokenBarrierException ex){
            logger.error("Barrier broken exception. Details follow... ");
            logger.error(StackTraceUtility.getStackTraceAsString(ex));
        }

    }
}
