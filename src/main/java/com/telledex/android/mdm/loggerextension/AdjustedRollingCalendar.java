package com.telledex.android.mdm.loggerextension;

import ch.qos.logback.core.rolling.helper.PeriodicityType;
import ch.qos.logback.core.rolling.helper.RollingCalendar;

import java.util.Date;

/**
 * Used by {@link AdjustedTimeBasedTriggeringPolicyBase} in order to adjust the rolling calendar to an hourly
 * periodicity.
 */
public class AdjustedRollingCalendar extends RollingCalendar {
    /** Number of periods (hours) until the next rollover. */
    private final int triggeringHour = 8;

    /**
     * Instantiates a new AdjustedRollingCalendar.
     */
    public AdjustedRollingCalendar() {
        // The periodicity is fixed by computePeriodicityType, so the pattern is not used
        super.init("This-String-Is-Actually-Not-Relevant");
    }

    /**
     * Always hourly, whatever pattern is passed, so the placeholder string given to init in the
     * constructor has no effect on the periodicity.
     */
    @Override
    public PeriodicityType computePeriodicityType(String datePattern) {
        return PeriodicityType.TOP_OF_HOUR;
    }

    @Override
    public Date getNextTriggeringDate(Date now) {
        // Moves eight hourly periods ahead to the top of the hour; for example, 10:37 gives a
        // rollover at 18:00.
        return super.getRelativeDate(now, this.triggeringHour);
    }
}
