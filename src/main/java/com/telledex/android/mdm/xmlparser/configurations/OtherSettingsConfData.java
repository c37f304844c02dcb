/*
 * Serializable holder for one polling interval; the getter returns null until setPollingInterval
 * stores a value.
 */
package com.telledex.android.mdm.xmlparser.configurations;

import java.io.Serializable;

/**
 * Container for a configuration container
 *
 */
public class OtherSettingsConfData implements Serializable {

    private Integer pollingInterval;

    public OtherSettingsConfData(){}

        public Integer getPollingInterval() {
        return pollingInterval;
    }

    public void setPollingInterval(int pollingInterval) {
        this.pollingInterval = pollingInterval;
    }
}
