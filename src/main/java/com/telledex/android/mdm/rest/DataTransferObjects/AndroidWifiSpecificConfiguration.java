/*
 * Carries the network, static IP and proxy settings of a Wi-Fi entry as read-only values. Nothing
 * links the fields to each other: an address or proxy host may be present while its enabling flag
 * is false. Readers should test IsStaticIPEnabled and isUseProxy before they use the matching
 * values.
 */
package com.telledex.android.mdm.rest.DataTransferObjects;

import com.telledex.android.sharedlib.DataTransferObjects.SpecificConfiguration;

public class AndroidWifiSpecificConfiguration  extends SpecificConfiguration {
    private String bssid;

    private boolean useStaticIP;

    private String ipAddress;
    private String gateway;
    /**
     * The mask is kept both as text and as a prefix length. Neither is derived from the other
     * here, so the two can disagree.
     */
    private String networkMask;

    private int networkMaskSuffix;

    private String dns1;
    private String dns2;

    private boolean useProxy;

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getProxyExceptions() {
        return proxyExceptions;
    }

    private String proxyHost;
    /**
     * Reads 0 when unset, the Java default for an int.
     */
    private int proxyPort;
    private String proxyExceptions;

    public String getBssid() {
        return bssid;
    }

    public boolean IsStaticIPEnabled() {
        return useStaticIP;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getGateway() {
        return gateway;
    }

    public String getNetworkMask() {
        return networkMask;
    }

    public int getNetworkMaskSuffix() {
        return networkMaskSuffix;
    }

    public String getDNS1() {
        return dns1;
    }

    public String getDNS2() {
        return dns2;
    }

    public boolean isUseProxy() {
        return useProxy;
    }

    @Override
    public String getUninstallString() throws Exception {
        return "";
    }
}
