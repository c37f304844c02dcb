/*
 * Pairs APN settings with a list of specific configuration entries through plain getters and
 * setters. The list starts as null, not empty, until setSpecificConfigurations is called, so
 * readers must check for null before iterating.
 */
package com.telledex.android.mdm.rest.DataTransferObjects;

import com.telledex.android.sharedlib.DataTransferObjects.SpecificConfiguration;

import java.util.List;

public class GenericAPNConfiguration {
    private GenericAPNSettings apnSettings;

    private List<SpecificConfiguration> specificConfigurations;

    public GenericAPNSettings getApnSettings() {
        return apnSettings;
    }

    public void setApnSettings(GenericAPNSettings apnSettings) {
        this.apnSettings = apnSettings;
    }

    public List<SpecificConfiguration> getSpecificConfigurations() {
        return specificConfigurations;
    }

    public void setSpecificConfigurations(List<SpecificConfiguration> specificConfigurations) {
        this.specificConfigurations = specificConfigurations;
    }
}
