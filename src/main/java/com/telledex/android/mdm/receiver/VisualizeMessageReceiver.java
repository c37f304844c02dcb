/*
 * Shows the text from the "baraMSG" extra of a broadcast as a long toast; the action constant
 * names the broadcast to register for.
 */
package com.telledex.android.mdm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * The receiver intercepts broadcasts for visualized data.
 *
 */
public class VisualizeMessageReceiver extends BroadcastReceiver {
    public static final String action = "com.telledex.android.mdm.visualizetext";
    public static final String msg = "baraMSG";

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, intent.getStringExtra(VisualizeMessageReceiver.msg), Toast.LENGTH_LONG).show();
    }

}
