package com.telledex.android.mdm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * This receiver registers itself in its constructor.
 * To unregister the broadcast receiver use the unregisterReceiver() method.
 * You can reuse the Receiver object by creating a new object or calling the
 * registerReceiver() method.
 */
public abstract class OneTimeReceiver extends BroadcastReceiver {

    protected final Context c;
    private final IntentFilter intentFilter;

    public OneTimeReceiver(Context context, IntentFilter intentFilter) {
        // Registers on the application context. unregisterReceiver() uses that same context, which
        // unregistering requires.
        this.c = context.getApplicationContext();
        this.intentFilter = intentFilter;
        registerReceiver();
    }

    public void registerReceiver(){
        c.registerReceiver(this,intentFilter);
    }

    public void unregisterReceiver(){
        c.unregisterReceiver(this);
    }
}
