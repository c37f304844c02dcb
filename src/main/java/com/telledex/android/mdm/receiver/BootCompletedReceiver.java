/*
 * Starts OnBootCompletedService for every broadcast it receives; the intent's action is not
 * checked.
 */
package com.telledex.android.mdm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telledex.android.mdm.util.OnBootCompletedService;

/**
 * Starts the {@link OnBootCompletedService} once the device has booted.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, OnBootCompletedService.class));
    }
}
