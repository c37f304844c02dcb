package com.telledex.android.mdm;

import android.app.Application;
import android.content.Context;

import com.telledex.android.mdm.util.HelperUtils;

import java.io.File;

/**
 * Created once per process before any other component. Keeps the application context for code
 * that has none and attaches the process's rolling log file.
 */
public class BmaApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: the log setup below names the log file after the process, which it looks up
        // through this context.
        appContext = getApplicationContext();

        // resetLogFile attaches the file appender only when the log folder exists.
        new File(getFilesDir(), "log").mkdirs();
        HelperUtils.resetLogFile(this);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
