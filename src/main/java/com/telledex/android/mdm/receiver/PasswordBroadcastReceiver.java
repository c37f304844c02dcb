/*
 * Collects the result of a password prompt that arrives by broadcast and hands control back
 * through the CyclicBarrier given to the constructor. After each broadcast with a non-null action,
 * onReceive stores the password or the decline flag and then awaits the barrier. Code awaiting the
 * same barrier can read the getters once the barrier trips.
 */
package com.telledex.android.mdm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telledex.android.mdm.util.StackTraceUtility;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordBroadcastReceiver extends BroadcastReceiver {

    /**
     * Stays null unless a "passwordset" broadcast arrives without the native-dialog flag; a
     * decline sets it back to null.
     */
    private String password;
    private boolean userDeclined=false;
    private Logger logger = LoggerFactory.getLogger(PasswordBroadcastReceiver.class);
    private CyclicBarrier barrier;



    public PasswordBroadcastReceiver(CyclicBarrier barrier) {
        this.barrier = barrier;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.info("received password broadcast... starting with result evaluation...");
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // When the native dialog was used, the set action leaves the password untouched, so the
        // caller gets no text from this receiver.
        final boolean nativeDialogCalled = intent.getBooleanExtra("nativeDialogCalled", false);


        if (action.equals("com.telledex.android.passwordset")) {
            logger.info("User entered password");
            if (!nativeDialogCalled) {
                password = intent.getStringExtra("enteredPw");
            }
        } else if (action.equals("com.telledex.android.passworddeclined")) {
            logger.info("User aborted password entry");
            userDeclined = true;
            password = null;
        }
        // The barrier is awaited for every non-null action, including actions other than set or
        // declined, which change no field.
        synchronizeExecutionOrder();
    }

    /**
     * wait for the barrier to trigger
     */
    private void synchronizeExecutionOrder() {
        try {
            // With a null barrier the result is stored and onReceive returns without any handoff.
            if (barrier != null) {
                barrier.await();
            }
        } catch (InterruptedException e) {
            logger.error("Barrier interrupted, correct order is not predictable any longer. Exception details follow:");
            logger.error(StackTraceUtility.getStackTraceAsString(e));
        } catch (BrokenBarrierException e) {
            logger.error("Barrier broken: see stacktrace for further Information.");
            logger.error(StackTraceUtility.getStackTraceAsString(e));

        }
    }

    public boolean isUserDeclined() {
        return userDeclined;
    }

    public String getPassword() {
        return password;
    }
}
