/*
 * Holds password and storage security values as a SpecificConfiguration subtype. Apart from
 * passwordSetByAdmin, every field has only a getter, so in this class those values stay at their
 * initial values. The counts start at 0, and the pattern string starts empty.
 */
package com.telledex.android.sharedlib.DataTransferObjects.security;

import com.telledex.android.sharedlib.DataTransferObjects.SpecificConfiguration;

public class SSSecuritySpecificConfiguration extends SpecificConfiguration {
    private boolean encryptExternalMemory;
    private boolean passwordSetByAdmin;
    /**
     * Starts as a single space, not an empty string, so a new instance returns " " from
     * getForbiddenStrings.
     */
    private String forbiddenStrings = " ";
    private int maximumCharacterOccurrences = 0;
    private int maximumFailedPasswordsForDeviceDisable = 0;
    private int maximumNumericSequenceLength = 0;
    private String passwordPatternRegex = "";

    public String getForbiddenStrings() {
        return forbiddenStrings;
    }

    public int getMaximumCharacterOccurrences() {
        return maximumCharacterOccurrences;
    }

    public int getMaximumFailedPasswordsForDeviceDisable() {
        return maximumFailedPasswordsForDeviceDisable;
    }

    public int getMaximumNumericSequenceLength() {
        return maximumNumericSequenceLength;
    }

    public String getPasswordPatternRegex() {
        return passwordPatternRegex;
    }

    public boolean isEncryptExternalMemory() {
        return encryptExternalMemory;
    }

    public boolean isPasswordSetByAdmin() {
		return passwordSetByAdmin;
	}

	public void setPasswordSetByAdmin(boolean passwordSetByAdmin) {
		this.passwordSetByAdmin = passwordSetByAdmin;
	}

	/**
	 * Always returns an empty string for this configuration. Nothing in the body throws.
	 */
	@Override
	public String getUninstallString() throws Exception
{
		return "";
	}

	
}
