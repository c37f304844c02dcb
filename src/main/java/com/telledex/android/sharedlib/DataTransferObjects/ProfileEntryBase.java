package com.telledex.android.sharedlib.DataTransferObjects;

import java.io.Serializable;

/**
 * This item must be implemented by every data container that is part of the profiles.
 */
public abstract class ProfileEntryBase implements Serializable {

    /**
     * Stays null until set; getInstanceFromUninstallString fills it from the first "///"-separated
     * part of an uninstall string.
     */
    private String profileEntryId;

    public String getProfileEntryId() {
        return profileEntryId;
    }

    public void setProfileEntryId(String profileEntryId) {
        this.profileEntryId = profileEntryId;
    }

    /**
     * Returns an uninstall key for a profile entry item
     */
    public abstract String getUninstallString() throws Exception;
}
