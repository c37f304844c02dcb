/*
 * Pairs one app-management list settings object with a list of specific configurations so they can
 * be serialized together.
 */
package com.telledex.android.sharedlib.DataTransferObjects.restrictions;

import com.telledex.android.sharedlib.DataTransferObjects.SpecificConfiguration;

import java.io.Serializable;
import java.util.ArrayList;

public class GenericAppMgmtListConfiguration implements Serializable {
    private GenericAppMgmtListSettings appMgmtListSettings;
    private ArrayList<SpecificConfiguration> specificConfigurations;

    public GenericAppMgmtListConfiguration() {
        // The field has no initializer, so this check always passes and a new instance starts with
        // an empty list instead of null. The setter can still replace it with any list, including
        // null.
        if (specificConfigurations == null) {
            specificConfigurations = new ArrayList<SpecificConfiguration>();
        }
    }

    public GenericAppMgmtListSettings getAppMgmtListSettings() {
        return appMgmtListSettings;
    }

    public void setAppMgmtListSettings(GenericAppMgmtListSettings appMgmtListSettings) {
        this.appMgmtListSettings = appMgmtListSettings;
    }

    public ArrayList<SpecificConfiguration> getSpecificConfigurations() {
        return specificConfigurations;
    }

    public void setSpecificConfigurations(ArrayList<SpecificConfiguration> specificConfigurations) {
        this.specificConfigurations = specificConfigurations;
    }

}
