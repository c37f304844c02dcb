/*
 * Abstract base for configuration job steps that adds three profile identifiers, each with a
 * getter and setter, and makes every subclass supply its type name and an uninstall string.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps;

import com.telledex.android.mdm.rest.parsedobjs.JobStepInstanceAndroid;

public abstract class JobstepConfiguration extends JobStepInstanceAndroid {

    /**
     * Static fields are hidden, not overridden, so a base reference reads this one; getJobStepType
     * is how each subclass reports its own type.
     */
    public static final String JobStepType = "";

    private String profileIdentifier;
    private String profileId;
    private String profileEntryId;

    public String getProfileIdentifier() {
        return profileIdentifier;
    }

    public void setProfileIdentifier(String profileIdentifier) {
        this.profileIdentifier = profileIdentifier;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getProfileEntryId() {
        return profileEntryId;
    }

    public void setProfileEntryId(String profileEntryId) {
        this.profileEntryId = profileEntryId;
    }

    public abstract String getUninstallStringFromEntry();

    public abstract String getJobStepType();
}
