package com.telledex.android.mdm.loggerextension;

import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import java.io.File;

/**
 * A size-based trigger that only checks the file size on every few invocations.
 *
 * @param <E> the element type
 */
public class ExtendedSizeBasedTrigger<E> extends SizeBasedTriggeringPolicy<E> {
    /**
     * Number of invocations skipped between two file size checks.
     */
    private final int thresh = 12;
    private volatile int invocation = 0;

    @Override
    public boolean isTriggeringEvent(File activeFile, final E event) {
        // Post-increment: calls that see 0 to 11 return false, so only every 13th call reads the
        // file size.
        if (invocation++ < this.thresh) {
            return false;
        }

        // The counter is reset before the size check, so the next 12 calls are skipped whatever
        // this check returns.
        invocation = 0;
        // The configured maximum size is parsed again on each check, so a changed setting takes
        // effect at the next check.
        boolean triggerOccurred = activeFile.length() >= FileSize.valueOf(getMaxFileSize()).getSize();
        System.out.println("Trigger invoked. Triggering result: " + triggerOccurred);
        return triggerOccurred;
    }
}
