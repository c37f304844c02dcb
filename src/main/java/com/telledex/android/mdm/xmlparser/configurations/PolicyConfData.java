/*
 * Holds device policy settings as a Serializable value object: lock timings, password quality,
 * length and text, a failed-attempt limit, and reset, camera and encryption flags. The numeric
 * fields start at 0, and most of their getters report 0 as null so callers can tell an unset value
 * from a set one. Password quality arrives as text and is turned into a DevicePolicyManager
 * quality constant when it is set.
 */
package com.telledex.android.mdm.xmlparser.configurations;

import android.app.admin.DevicePolicyManager;

import java.io.Serializable;

public class PolicyConfData implements Serializable {

	/**
	 * A 0 in these fields means unset: getDisplayLockTime, getPasswdQuality, getMaxFailedAttempts
	 * and getMaximumDisplayLockTime all return null for it.
	 */
	private Integer displayLockTime = 0;
	private Integer passwdQuality = 0;
	private Integer passwdLength = 0;
    private Integer maxFailedAttempts = 0;
    private Integer MaximumDisplayLockTime = 0;
	private String passwd;
	private String passQualityAsString;
	private boolean ResetToDefault;
    private boolean cameraDisabled;
    private boolean encryptionEnabled;



    public PolicyConfData() {
	}

    /**
     * 
     * @return null if the value of displayLockTime is 0, otherwise the value
     *         will be returned
     */
    public Integer getDisplayLockTime() {
        return (displayLockTime.intValue() == 0) ?
                null : displayLockTime;
    }

	public void setDisplayLockTime(Integer displayLockTime) {
		this.displayLockTime = displayLockTime;
	}

    /**
     * 
     * @return null if the value of passwdQuality is 0, otherwise the value will
     *         be returned
     */
    public Integer getPasswdQuality() {
        return (passwdQuality.intValue() == 0) ?
                null : passwdQuality;
    }

	/**
	 * Matching ignores case, so "Numeric" stores PASSWORD_QUALITY_NUMERIC. Null stores 0. Any
	 * other word stores PASSWORD_QUALITY_UNSPECIFIED, which is also 0 in DevicePolicyManager, so
	 * getPasswdQuality returns null in both cases.
	 */
	public void setPasswdQuality(String passwdQuality) {

		if (passwdQuality == null) {
			this.passwdQuality = 0;
			return;
		}

		passwdQuality = passwdQuality.toLowerCase();
		if (passwdQuality.equals("alphanumeric")) {
			this.passwdQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
		} else {
			if (passwdQuality.equals("alphabetic")) {
				this.passwdQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
			} else {
				if (passwdQuality.equals("something")) {
					this.passwdQuality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
				} else {
					if (passwdQuality.equals("numeric")) {
						this.passwdQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
					} else {
						this.passwdQuality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
					}
				}
			}
		}
	}

    /**
     * Unlike the other numeric getters, a stored 0 comes back as 0 rather than null. A null given
     * to setPasswdLength also reads back as 0.
     */
    public Integer getPasswdLength() {
        return (passwdLength == null) ?
                0 : passwdLength;
    }

	public void setPasswdLength(Integer passwdLength) {
		this.passwdLength = passwdLength;
	}

	public String getPasswd() {
		return passwd;
	}

	/**
	 * Stored exactly as given, with no check against the quality or length settings.
	 */
	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

    /**
     * Follows the same rule as the lock-time getters: a stored 0 is returned as null.
     */
    public Integer getMaxFailedAttempts() {
        return maxFailedAttempts.intValue() == 0 ? null : maxFailedAttempts;
    }


    public void setMaxFailedAttempts(Integer maxFailedAttempts) {
        this.maxFailedAttempts = maxFailedAttempts;
    }

    public Integer getMaximumDisplayLockTime() {
        return MaximumDisplayLockTime.intValue() == 0 ? null : MaximumDisplayLockTime;
    }

    public void setMaximumDisplayLockTime(Integer maximumDisplayLockTime) {
        MaximumDisplayLockTime = maximumDisplayLockTime;
    }

    public boolean isResetToDefault() {
		return ResetToDefault;
	}

	public void setResetToDefault(boolean resetToDefault) {
		ResetToDefault = resetToDefault;
	}

    public void setCameraDisabled(boolean cameraDisabled) {
        this.cameraDisabled = cameraDisabled;
    }

    public boolean isCameraDisabled() {
        return cameraDisabled;
    }

    public boolean isEncryptionEnabled() {
        return encryptionEnabled;
    }

    public void setEncryptionEnabled(boolean encryptionEnabled) {
        this.encryptionEnabled = encryptionEnabled;
    }
}
