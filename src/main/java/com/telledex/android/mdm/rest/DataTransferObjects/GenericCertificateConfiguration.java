/*
 * Pairs certificate settings with a list of specific configuration entries. Both start as null and
 * the setters store whatever is passed. The getter returns the same list object, so a change made
 * through it is seen by every holder of that list.
 */
package com.telledex.android.mdm.rest.DataTransferObjects;

import com.telledex.android.sharedlib.DataTransferObjects.SpecificConfiguration;

import java.util.List;

public class GenericCertificateConfiguration {
    private GenericCertificateSettings certificateSettings;
    private List<SpecificConfiguration> specificConfigurations;

    public List<SpecificConfiguration> getSpecificConfigurations() {
        return specificConfigurations;
    }

    public void setSpecificConfigurations(List<SpecificConfiguration> specificConfigurations) {
        this.specificConfigurations = specificConfigurations;
    }

    public GenericCertificateSettings getCertificateSettings() {
        return certificateSettings;
    }

    public void setCertificateSettings(GenericCertificateSettings certificateSettings) {
        this.certificateSettings = certificateSettings;
    }

}
