package com.telledex.android.mdm.loggerextension;

import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;

import com.telledex.android.mdm.util.LoggerConfigHelper;

/**
 * Extends the configuration filename pattern of {@link ch.qos.logback.core.rolling.FixedWindowRollingPolicy} with an adhoc suffix that represents
 * the process that the logger is being called.
 */
public class ProcessDependingFixedWindowPolicy extends FixedWindowRollingPolicy {

    @Override
    public void setFileNamePattern(String fnp) {
        String theLog = "Log";
        // Applies the same "Log" substitution as ExtendedRollingFileAppender, so archives match
        // the active file: "Log.%i.txt" becomes "Log(<process>).%i.txt".
        String processDependingFnp = fnp.replace(theLog, theLog + "(" + LoggerConfigHelper.getProcessName() + ")");
        super.setFileNamePattern(processDependingFnp);
    }
}
