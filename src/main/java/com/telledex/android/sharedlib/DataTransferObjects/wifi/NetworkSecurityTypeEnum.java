/*
 * Maps integer network security codes to named constants. getEnum scans the constants in
 * declaration order and returns the first one whose code matches.
 */
package com.telledex.android.sharedlib.DataTransferObjects.wifi;

public enum NetworkSecurityTypeEnum {
    none(0), unknown(-1), wep(1), wpa(2), wpa2(3), eap_wpa(4), eap_wpa2(5);

    private int value;

    private NetworkSecurityTypeEnum(int value) {
        this.value = value;
    }

    public static NetworkSecurityTypeEnum getEnum(int value) {
        NetworkSecurityTypeEnum[] values = NetworkSecurityTypeEnum.values();

        for (NetworkSecurityTypeEnum networkSecurityTypeEnum : values) {
            if (networkSecurityTypeEnum.value == value) {
                return networkSecurityTypeEnum;
            }
        }

        // Any unmatched code falls back to unknown. A code of -1 also reaches unknown, but by a
        // direct match.
        return unknown;
    }
}
