/*
 * Determines the name of the current Android process once and caches it in a static field. When
 * the name cannot be found, it falls back to the numeric process id.
 */
package com.telledex.android.mdm.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.telledex.android.mdm.BmaApplication;

public class LoggerConfigHelper {


    private static String processName;

    private final static String TAG = LoggerConfigHelper.class.getName();

    public static String getProcessName() {

        if (processName != null) {
            Log.d(TAG, "returning stored process name: " + processName);
            return processName;
        }

        int pid = android.os.Process.myPid();
        // Stored before the lookup, so when no running process matches or the lookup throws, the
        // pid string is kept. Later calls return that cached value without trying again.
        processName = "" + pid;

        try {
            ActivityManager manager = (ActivityManager)BmaApplication.getAppContext().
                    getSystemService(Context.ACTIVITY_SERVICE);
            boolean found = false;
            // Requires BmaApplication.getAppContext() to be usable; any exception here is caught
            // and leaves the pid string as the result.
            for (ActivityManager.RunningAppProcessInfo i : manager.getRunningAppProcesses()) {
                if (i.pid == pid) {
                    processName = i.processName;
                    // Strips the package prefix from secondary processes, e.g.
                    // "com.telledex.android.mdm:foo" becomes "foo". The main process name has no
                    // colon and stays unchanged.
                    processName = processName.replace("com.telledex.android.mdm:","");
                    Log.i(TAG, "Process name retrieved: " + processName);

                    found = true;
                    break;
                }
            }
            if (!found) {
                Log.e(TAG, "could not retrieve process Name from ActivityManager");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving process name", e);
            processName = "" + pid;
        }

        return processName;

    }
}
