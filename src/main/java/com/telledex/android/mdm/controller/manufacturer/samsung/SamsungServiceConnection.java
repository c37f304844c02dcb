/*
 * Records whether the service is bound by setting a flag in the connect and disconnect callbacks.
 * isBound reads false until the first connection, and the given IBinder is not kept.
 */
package com.telledex.android.mdm.controller.manufacturer.samsung;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class SamsungServiceConnection implements ServiceConnection {

    private boolean isBound;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        isBound = true;
        System.out.println("DEBUG: Service connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        isBound = false;
        System.out.println("DEBUG: Service disconnected");
    }

    public boolean isBound() {
        return isBound;
    }
}
