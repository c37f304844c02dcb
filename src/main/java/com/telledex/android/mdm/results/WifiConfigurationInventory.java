/*
 * Describes one configured Wi-Fi network, of the kind kept in the hardware inventory's
 * configuredWifis list. SSID, BSSID, hidden flag, status and priority use plain setters. The five
 * allowed-setting lists are created empty in the constructor and grow only through the add
 * methods, one string per call. Getters return the live lists, so changes made through them change
 * this object.
 */
package com.telledex.android.mdm.results;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WifiConfigurationInventory implements Serializable {

    /**
     * SSID and BSSID have no default and stay null until set.
     */
    private String SSID;
    private String BSSID;
    private List<String> allowedAuthAlogrithms;
    private List<String> allowedGroupCiphers;
    private List<String> allowedKeyManagement;
    private List<String> allowedPairwiseCiphers;
    private List<String> allowedProtocols;
    /**
     * hidden defaults to false, status to null and priority to 0 until their setters run.
     */
    private boolean hidden;
    private String status;
    private int priority;


    public WifiConfigurationInventory(){
        allowedAuthAlogrithms = new ArrayList<>();
        allowedGroupCiphers = new ArrayList<>();
        allowedKeyManagement = new ArrayList<>();
        allowedPairwiseCiphers = new ArrayList<>();
        allowedProtocols = new ArrayList<>();
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public String getBSSID() {
        return BSSID;
    }

    public void setBSSID(String BSSID) {
        this.BSSID = BSSID;
    }

    /**
     * Returns the internal list itself, not a copy, as do the other list getters.
     */
    public List<String> getAllowedAuthAlogrithms() {
        return allowedAuthAlogrithms;
    }

    /**
     * Appends without checking for null or duplicates; adding the same value twice stores it
     * twice, and the other add methods behave alike.
     */
    public void addAllowedAuthAlogrithms(String AuthAlgorithms) {
        this.allowedAuthAlogrithms.add(AuthAlgorithms);
    }

    public List<String> getAllowedGroupCiphers() {
        return allowedGroupCiphers;
    }

    public void addAllowedGroupCiphers(String groupChiphers) {
        this.allowedGroupCiphers.add(groupChiphers);
    }

    public List<String> getAllowedKeyManagement() {
        return allowedKeyManagement;
    }

    public void addAllowedKeyManagement(String keyManagement) {
        this.allowedKeyManagement.add(keyManagement);
    }

    public List<String> getAllowedPairwiseCiphers() {
        return allowedPairwiseCiphers;
    }

    public void addAllowedPairwiseCiphers(String pairwiseCiphers) {
        this.allowedPairwiseCiphers.add(pairwiseCiphers);
    }

    public List<String> getAllowedProtocols() {
        return allowedProtocols;
    }

    public void addAllowedProtocols(String protocol) {
        this.allowedProtocols.add(protocol);
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
