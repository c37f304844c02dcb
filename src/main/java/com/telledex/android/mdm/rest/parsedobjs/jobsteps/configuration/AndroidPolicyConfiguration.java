/*
 * Deprecated serializable holder for device policy values: encryption and camera flags, password
 * length, quality and text, a failed-attempt limit and two display lock times, with getters and
 * setters.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration;

import java.io.Serializable;

@Deprecated
public class AndroidPolicyConfiguration implements Serializable {

    /**
     * Fixed version string; as a non-static, non-transient field it is part of the serialized
     * form.
     */
    private final String jpcVer = "1.0";
    private boolean EncryptionEnabled;
    /**
     * These Integer fields start at 0, so their getters return 0, not null, unless a setter is
     * passed null.
     */
    private Integer PasswordLength = 0;
    private String PasswordQuality;
    private Integer MaxFailedPasswordAttempts = 0;
    private Integer DisplayLocktime = 0;
    private Integer MaximumDisplayLockTime = 0;
    private boolean CameraDisabled;
    /**
     * Null until setPassword is called.
     */
    private String Password;
    /**
     * Has a getter but no setter here, so through this class's methods it stays at its default
     * false.
     */
    private boolean ResetToDefault;

    public boolean isEncryptionEnabled() {
        return EncryptionEnabled;
    }

    public void setEncryptionEnabled(boolean encryptionEnabled) {
        EncryptionEnabled = encryptionEnabled;
    }

    public void setPasswordLength(Integer passwordLength) {
        PasswordLength = passwordLength;
    }

    public void setPasswordQuality(String passwordQuality) {
        PasswordQuality = passwordQuality;
    }

    public void setMaxFailedPasswordAttempts(Integer maxFailedPasswordAttempts) {
        MaxFailedPasswordAttempts = maxFailedPasswordAttempts;
    }

    public void setDisplayLocktime(Integer displayLocktime) {
        DisplayLocktime = displayLocktime;
    }

    public void setMaximumDisplayLockTime(Integer maximumDisplayLockTime) {
        MaximumDisplayLockTime = maximumDisplayLockTime;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public boolean isResetToDefault() {
        return ResetToDefault;
    }

    public String getPassword() {
        return Password;
    }

    public Integer getPasswordLength() {
        return PasswordLength;
    }

    public String getPasswordQuality() {
        return PasswordQuality;
    }

    public Integer getMaxFailedPasswordAttempts() {
        return MaxFailedPasswordAttempts;
    }

    public Integer getDisplayLocktime() {
        return DisplayLocktime;
    }

    public Integer getMaximumDisplayLockTime() {
        return MaximumDisplayLockTime;
    }

    public boolean isCameraDisabled() {
        return CameraDisabled;
    }

    public void setCameraDisabled(boolean cameraDisabled) {
        CameraDisabled = cameraDisabled;
    }
}
