/*
 * Serializable holder for a single int polling interval with a getter and setter; it is 0 until
 * set.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration;

import java.io.Serializable;

public class AndroidOtherSettingsConfiguration implements Serializable {
    private int PollingInterval;

    public void setPollingInterval(int pollingInterval) {
        PollingInterval = pollingInterval;
    }

    public int getPollingInterval() {
        return PollingInterval;
    }
}
