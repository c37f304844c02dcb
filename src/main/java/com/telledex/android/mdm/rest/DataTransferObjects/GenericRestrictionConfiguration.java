/*
 * Holds the specific configuration entries for restrictions in a list that starts empty rather
 * than null.
 */
package com.telledex.android.mdm.rest.DataTransferObjects;

import com.telledex.android.sharedlib.DataTransferObjects.SpecificConfiguration;

import java.util.ArrayList;
import java.util.List;

public class GenericRestrictionConfiguration {
    private GenericRestrictionSettings restrictionSettings;

    /**
     * Returns the live list. With no setter, callers add entries by mutating this list directly.
     */
    public List<SpecificConfiguration> getSpecificConfigurationList() {
        return specificConfigurations;
    }

    private List<SpecificConfiguration> specificConfigurations = new ArrayList<>();

}
