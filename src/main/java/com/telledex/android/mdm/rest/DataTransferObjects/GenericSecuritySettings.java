/*
 * Read-only password, lock screen, retry and encryption settings. The password quality is stored
 * as an int code and converted to PasswordQualityEnum on every call to getPasswordQuality, so an
 * unset value is looked up as code 0.
 */
package com.telledex.android.mdm.rest.DataTransferObjects;

import com.telledex.android.mdm.controller.constants.PasswordQualityEnum;

public class GenericSecuritySettings {
    private int minimalPasswordLength;
    private int passwordQuality;
    private int passwordValidity;
    private int passwordHistory;
    private int displayLockTimeout;
    private int maximalFailedRetries;
    private boolean internalMemoryEncrypted;

    public int getMinimalPasswordLength() {
        return minimalPasswordLength;
    }

    public PasswordQualityEnum getPasswordQuality() {
        return PasswordQualityEnum.getEnum(passwordQuality);
    }

    public int getPasswordValidity() {
        return passwordValidity;
    }

    public int getPasswordHistory() {
        return passwordHistory;
    }

    public int getDisplayLockTimeout() {
        return displayLockTimeout;
    }

    public int getMaximalFailedRetries() {
        return maximalFailedRetries;
    }

    public boolean isInternalMemoryEncrypted() {
        return internalMemoryEncrypted;
    }
}
