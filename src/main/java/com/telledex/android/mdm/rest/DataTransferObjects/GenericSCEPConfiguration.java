/*
 * Groups SCEP settings, a display title and a list of specific configuration entries. All three
 * start as null and are set independently. The title is stored here, apart from the settings
 * object.
 */
package com.telledex.android.mdm.rest.DataTransferObjects;

import com.telledex.android.sharedlib.DataTransferObjects.SpecificConfiguration;

import java.util.List;

public class GenericSCEPConfiguration {
    private GenericSCEPSettings scepSettings;
    private List<SpecificConfiguration> specificConfigurations;

    public List<SpecificConfiguration> getSpecificConfigurations() {
        return specificConfigurations;
    }

    public void setSpecificConfigurations(List<SpecificConfiguration> specificConfigurations) {
        this.specificConfigurations = specificConfigurations;
    }

    public GenericSCEPSettings getScepSettings() {
        return scepSettings;
    }

    public void setScepSettings(GenericSCEPSettings scepSettings) {
        this.scepSettings = scepSettings;
    }

    /**
     * Not validated or trimmed; an unset title reads as null.
     */
    private String scepEntryTitle;

    public String getScepEntryTitle() {
        return scepEntryTitle;
    }

    public void setScepEntryTitle(String scepEntryTitle) {
        this.scepEntryTitle = scepEntryTitle;
    }
}
