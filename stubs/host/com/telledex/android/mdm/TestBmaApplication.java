/*
 * Stand-in for the platform's process start under Robolectric, which takes this class (named
 * "Test" + the manifest's Application) in place of the app's Application. Robolectric runs every
 * component in one process named after the package; Android runs the application in the process
 * its manifest names (android:process). Before the app's own start runs, the host states that
 * process in the running-process list, where the app looks up its process name.
 */
package com.telledex.android.mdm;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.Collections;

public class TestBmaApplication extends BmaApplication {

    @Override
    public void onCreate() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                getApplicationInfo().processName, Process.myPid(), new String[]{getPackageName()});
        shadowOf((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        super.onCreate();
    }
}
