package com.telledex.android.mdm.loggerextension;

import ch.qos.logback.core.rolling.DefaultTimeBasedFileNamingAndTriggeringPolicy;

/**
 * The time-based triggering policy that is used by {@link ExtendedTimeBasedTriggeringPolicy}.
 */
public class AdjustedTimeBasedTriggeringPolicyBase extends DefaultTimeBasedFileNamingAndTriggeringPolicy {
    @Override
    public void start() {
        super.start();
        // Must come after super.start(), which sets up its own calendar; swapping the order would
        // let the default calendar replace this one.
        this.rc = new AdjustedRollingCalendar();
    }
}
