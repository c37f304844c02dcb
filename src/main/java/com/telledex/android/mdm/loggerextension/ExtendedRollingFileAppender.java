package com.telledex.android.mdm.loggerextension;

import ch.qos.logback.core.rolling.RollingFileAppender;

import com.telledex.android.mdm.util.LoggerConfigHelper;

/**
 * Extends the configuration filename of {@link RollingFileAppender} with an adhoc suffix that represents
 * the process that the logger is being called.
 */
public class ExtendedRollingFileAppender extends RollingFileAppender {
    @Override
    public void setFile(String file) {
        String theLog = "Log";
        // Every "Log" in the path gets the process name appended, so "Log.txt" becomes
        // "Log(<process>).txt" and each process writes its own file.
        String cherryPickedFileName = file.replace(theLog, theLog + "(" + LoggerConfigHelper.getProcessName() + ")");
        super.setFile(cherryPickedFileName);
    }
}
