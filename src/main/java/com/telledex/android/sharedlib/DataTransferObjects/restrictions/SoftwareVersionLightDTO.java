package com.telledex.android.sharedlib.DataTransferObjects.restrictions;

import java.io.Serializable;

/**
 * One app of an app management list: its package identifier and display name.
 */
public class SoftwareVersionLightDTO implements Serializable {
    private String identifier;
    private String name;

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }
}
