package com.telledex.android.mdm.loggerextension;

import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.io.File;

/**
 * A time based rolling policy that uses {@link AdjustedTimeBasedTriggeringPolicyBase} for file naming and
 * triggering.
 */
public class ExtendedTimeBasedTriggeringPolicy extends TimeBasedRollingPolicy {

    public ExtendedTimeBasedTriggeringPolicy() {
        // Set in the constructor so the hourly, eight-hour calendar policy is in place before
        // start() runs.
        super.setTimeBasedFileNamingAndTriggeringPolicy(new AdjustedTimeBasedTriggeringPolicyBase());
    }

    @Override
    public boolean isTriggeringEvent(File activeFile, Object event) {
        // Delegates unchanged; the timing decision comes from the policy set in the constructor.
        return super.isTriggeringEvent(activeFile, event);
    }
}
