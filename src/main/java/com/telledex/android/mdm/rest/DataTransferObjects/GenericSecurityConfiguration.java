/*
 * Pairs security settings with a list of specific configuration entries. The list starts empty,
 * and getSpecificConfigurations and getSpecificConfigurationList both return that same field.
 * After setSpecificConfigurations runs, both return the new list, which is null if null was
 * passed.
 */
package com.telledex.android.mdm.rest.DataTransferObjects;

import com.telledex.android.sharedlib.DataTransferObjects.SpecificConfiguration;

import java.util.ArrayList;
import java.util.List;

public class GenericSecurityConfiguration {
    private GenericSecuritySettings securitySettings;

    public GenericSecuritySettings getSecuritySettings() {
        return securitySettings;
    }

    public void setSecuritySettings(GenericSecuritySettings securitySettings) {
        this.securitySettings = securitySettings;
    }

    public List<SpecificConfiguration> getSpecificConfigurations() {
        return specificConfigurations;
    }

    public void setSpecificConfigurations(List<SpecificConfiguration> specificConfigurations) {
        this.specificConfigurations = specificConfigurations;
    }

    private List<SpecificConfiguration> specificConfigurations = new ArrayList<>();

    public List<SpecificConfiguration> getSpecificConfigurationList() {
        return specificConfigurations;
    }

}
