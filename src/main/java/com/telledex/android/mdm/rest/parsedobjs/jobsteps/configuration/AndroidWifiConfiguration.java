/*
 * Serializable Wi-Fi network settings: network identity, security lists and keys, static
 * addressing, and delete and enable flags. Fields are public and also exposed through getters, so
 * callers can use either.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AndroidWifiConfiguration implements Serializable {

    /**
     * Fixed version string; neither static nor transient, so it is part of the serialized form.
     */
    private  final String jwcVer = "1.0";

    /**
     * Booleans default to false, Priority to 0 and strings to null until assigned.
     */
    public boolean Active;
    public String Dns1;
    public String Dns2;
    public String BSSID;
    public String SSID;
    public List<String> AllowedAuthAlgorithms;
    public List<String> AllowedGroupCiphers;
    public List<String> AllowedKeyManagement;
    public List<String> AllowedProtocols;
    public List<String> AllowedPairwiseCiphers;
    public boolean HiddenSSID;
    public int Priority;
    public String PreSharedKey;
    public String DefaultGateWay;
    public String StaticIp;
    public String Netmask;
    public String WepKey;
    public boolean DeleteSSID;
    public boolean DeleteAllSSIDs;
    /**
     * Has no getter; it is read through the public field.
     */
    public boolean EnableWifi;

    /*Constructor*/
    public AndroidWifiConfiguration() {
        // All five lists start empty, so their getters return non-null lists unless a caller
        // assigns null to the public field.
        AllowedAuthAlgorithms = new ArrayList<String>();
        AllowedGroupCiphers = new ArrayList<String>();
        AllowedKeyManagement = new ArrayList<String>();
        AllowedProtocols = new ArrayList<String>();
        AllowedPairwiseCiphers = new ArrayList<String>();
    }
    /*Getter*/
    public boolean isActive() {
        return Active;
    }
    public String getDns1() {
        return Dns1;
    }
    public String getDns2() {
        return Dns2;
    }
    public String getBSSID() {
        return BSSID;
    }
    public String getSSID() {
        return SSID;
    }
    /**
     * List getters return the stored list itself, so changes made through it alter this
     * configuration.
     */
    public List<String> getAllowedAuthAlgorithms() {
        return AllowedAuthAlgorithms;
    }
    public List<String> getAllowedGroupCiphers() {
        return AllowedGroupCiphers;
    }
    public List<String> getAllowedKeyManagement() {
        return AllowedKeyManagement;
    }
    public List<String> getAllowedProtocols() {
        return AllowedProtocols;
    }
    public List<String> getAllowedPairwiseCiphers() {
        return AllowedPairwiseCiphers;
    }
    public boolean isHiddenSSID() {
        return HiddenSSID;
    }
    public int getPriority() {
        return Priority;
    }
    public String getPreSharedKey() {
        return PreSharedKey;
    }
    public String getDefaultGateWay() {        return DefaultGateWay;    }
    public String getStaticIp() {        return StaticIp;    }
    public String getNetmask() {        return Netmask;    }
    public String getWepKey() {        return WepKey;    }
    public boolean isDeleteSSID() { return DeleteSSID; }
    public boolean isDeleteAllSSIDs() { return DeleteAllSSIDs; }
}
