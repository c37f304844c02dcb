/*
 * Maps password quality in both directions between the backend's integer values (-1 to 5) and
 * DevicePolicyManager constants, and finds the enum for a backend value. The round trip is not
 * always exact: below API 11, complex maps to ALPHANUMERIC, which maps back to 2 rather than 1.
 */
package com.telledex.android.mdm.controller.constants;

import android.app.admin.DevicePolicyManager;
import android.os.Build;

/**
 * Constants for different password quality settings.
 */
public enum PasswordQualityEnum {
    /**
     * This is the fallback getEnum returns, and its -1 matches what both mapping methods return on
     * no match.
     */
    unknown(-1),
    complex(1),
    alphanumeric(2),
    alphabetic(3),
    numeric(4),
    something(5);

    private int value;

    private PasswordQualityEnum(int value) {
        this.value = value;
    }
    /**
     * @return Integer value from BMS.
     */
    public int getValue() {
        return value;
    }
    /**
     * @return Equal to corresponding DevicePolicyManager value.
     */
    public int getPlattformSpecificConstant() {
        switch(this){
        case complex:
            // PASSWORD_QUALITY_COMPLEX exists from API level 11, so older platforms get the
            // nearest weaker constant.
            if(Build.VERSION.SDK_INT >= 11) {
                return DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
            }
            else {
                return DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
            }
        case alphanumeric:
            return DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
        case alphabetic:
            return DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
        case numeric:
            return DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
        case something:
            return DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
        // Only unknown reaches this branch.
        default:
            return -1;
        }
    }
    /**
     * Reverse mapping function.
     * @param constant DevicePolicyManager constant
     * @return Equal to corresponding value from BMS backend.
     */
    public static int getBmsValueForSpecificConstant(int constant) {
        // For example, PASSWORD_QUALITY_NUMERIC gives numeric's value 4. Unlisted constants such
        // as PASSWORD_QUALITY_UNSPECIFIED fall through to -1.
        switch(constant){
        case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
            return complex.getValue();
        case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
            return alphanumeric.getValue();
        case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
            return alphabetic.getValue();
        case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
            return numeric.getValue();
        case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
            return something.getValue();
        }
        return -1;
    }
    /**
     * @return Enum value, if exists, otherwise "unknown".
     */
    public static PasswordQualityEnum getEnum(int bmsValue) {
        // Linear scan over all six constants. getEnum(4) yields numeric, and getEnum(-1) yields
        // unknown itself.
        for(PasswordQualityEnum pq : PasswordQualityEnum.values()) {
            if(pq.value == bmsValue) {
                return pq;
            }
        }
        return unknown;
    }
}
