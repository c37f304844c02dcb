/*
 * Holds the settings of one Wi-Fi network: SSID, password, certificate entries, proxy, visibility,
 * connection mode, allowed algorithm lists and EAP user name. The EAP method and security type are
 * stored as integer codes and turned into enum constants only when read. getSsidWithQuotes gives a
 * quoted form of the SSID, or null when there is none.
 */
package com.telledex.android.sharedlib.DataTransferObjects.wifi;

import java.io.Serializable;
import java.util.List;

public class GenericWifiSettings implements Serializable {
    private String ssid;
    private String password;
    private String scepEntry;
    private String caCertEntry;
    private boolean useProxy;
    private String proxyHost;
    /**
     * Kept as text, with no parsing or range check on the port number.
     */
    private String proxyPort;
    private boolean invisibleNetwork;
    private boolean automaticConnect;
    /**
     * These lists have no initializer, so their getters return null unless the lists are assigned
     * by other means.
     */
    private List<String> allowedAuthAlgorithms;
    private List<String> allowedGroupCiphers;
    private List<String> allowedKeyManagement;
    private List<String> allowedPairwiseCiphers;
    private List<String> allowedProtocols;
    /**
     * Raw codes are read through the enum lookups, which return unknown for any code with no
     * matching constant.
     */
    private int eapMethod;
    private int networkSecurityType;
    private String eapUsername;

    public boolean isUseProxy() {
        return useProxy;
    }

    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public boolean isInvisibleNetwork() {
        return invisibleNetwork;
    }

    public boolean isAutomaticConnect() {
        return automaticConnect;
    }

    public List<String> getAllowedAuthAlgorithms() {
        return allowedAuthAlgorithms;
    }

    public List<String> getAllowedGroupCiphers() {
        return allowedGroupCiphers;
    }

    public List<String> getAllowedKeyManagement() {
        return allowedKeyManagement;
    }

    public List<String> getAllowedPairwiseCiphers() {
        return allowedPairwiseCiphers;
    }

    public List<String> getAllowedProtocols() {
        return allowedProtocols;
    }

    /**
     * A code of 3 maps to wpa2, and 9 maps to unknown. An unset field is 0, so a new instance
     * reports none.
     */
    public NetworkSecurityTypeEnum getNetworkSecurityType() {
        return NetworkSecurityTypeEnum.getEnum(networkSecurityType);
    }

    /**
     * An unset field is 0, which matches PEAP_MSCHAPv2. A new instance therefore reports
     * PEAP_MSCHAPv2 rather than unknown.
     */
    public WifiNetworkSecurityEapMethod getEapMethod() {
        return WifiNetworkSecurityEapMethod.getEnum(eapMethod);
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getEapUsername() {
        return eapUsername;
    }

    public String getScepEntry() {
        return scepEntry;
    }

    public void setScepEntry(String scepEntry) {
        this.scepEntry = scepEntry;
    }

    public String getCaCertEntry() {
        return caCertEntry;
    }

    public void setCaCertEntry(String caCertEntry) {
        this.caCertEntry = caCertEntry;
    }
    
    /**
     * An SSID of Office becomes "Office" with the quotes included. A null or empty SSID returns
     * null rather than a pair of empty quotes.
     */
    public String getSsidWithQuotes(){
    	if(ssid!= null && !ssid.isEmpty())
        return "\"" + ssid + "\"";
    	else
    		return null;
    }
}
