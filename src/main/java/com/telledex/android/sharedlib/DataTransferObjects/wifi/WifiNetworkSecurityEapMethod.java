/*
 * Maps integer EAP method codes to named constants. getEnum scans the constants linearly and
 * returns the one whose code matches.
 */
package com.telledex.android.sharedlib.DataTransferObjects.wifi;

public enum WifiNetworkSecurityEapMethod {
    unknown(-1), PEAP_MSCHAPv2(0), TLS(1), TTLS_MSCHAPv2(2), TTLS_ClientCert_MSCHAPv2(3);

    private int value;

    private WifiNetworkSecurityEapMethod(int value) {
        this.value = value;
    }

    public static WifiNetworkSecurityEapMethod getEnum(int value) {
        WifiNetworkSecurityEapMethod[] values = WifiNetworkSecurityEapMethod.values();

        for (WifiNetworkSecurityEapMethod wifiNetworkSecurityEapMethod : values) {
            if (wifiNetworkSecurityEapMethod.value == value) {
                return wifiNetworkSecurityEapMethod;
            }
        }

        // Codes outside -1 to 3, such as 4, end here and yield unknown.
        return unknown;
    }
}
