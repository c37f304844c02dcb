/*
 * Holds the Exchange-specific settings of an SS profile: account flags, protocol version,
 * signature, TLS and certificate handling, a server path prefix, peak and off-peak sync
 * scheduling, sizes and calendar periods, notification options, and which data kinds to sync.
 * Every member is a plain field with a getter and setter, and none of them validates or derives
 * anything. As a SpecificConfiguration it must supply an uninstall key, and it returns an empty
 * one.
 */
package com.telledex.android.sharedlib.DataTransferObjects.Exchange;

import com.telledex.android.sharedlib.DataTransferObjects.SpecificConfiguration;

/**
 * This class models the specific configuration part of the SS exchange configuration.
 */
public class SSExchangeSpecificConfiguration extends SpecificConfiguration {

    /**
     * Exposed through isDefault() and setDefault, so under JavaBeans naming the property is called
     * default, not isDefault. The same holds for isNotify, whose property is notify.
     */
    private boolean isDefault;

    private String protocolVersion;

    private String signature;

    private boolean useTLS;

    private boolean acceptAllCertificates;

    private String serverPathPrefix;

    /**
     * Peak, schedule, size and period values are raw ints stored as given, with no range or unit
     * checks, and they read as 0 until set.
     */
    private int peakStartTime;

    private int peakEndTime;

    private int peakDays;

    private int offPeakSyncSchedule;

    private int roamingSyncSchedule;

    private int reserved;

    private int retrivalSize;

    private int periodCalendar;

    private boolean isNotify;

    private boolean emailNotificationVibrate;

    private boolean isActive;

    private boolean syncCalendar;

    private boolean syncContacts;

    private int syncLookback;

    private int syncInterval;

    /**
     * Boolean getters in this class mix the get and is prefixes. getIsActive makes the bean
     * property isActive, while getSyncCalendar, getSyncContacts and getEmailNotificationVibrate
     * give syncCalendar, syncContacts and emailNotificationVibrate.
     */
    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public int getSyncLookback() {
        return syncLookback;
    }

    public void setSyncLookback(int syncLookback) {
        this.syncLookback = syncLookback;
    }

    public int getSyncInterval() {
        return syncInterval;
    }

    public void setSyncInterval(int syncInterval) {
        this.syncInterval = syncInterval;
    }

//implementation of getters and setters    

    public SSExchangeSpecificConfiguration() {
        // Only delegates to SpecificConfiguration, so all booleans start false, ints 0 and strings
        // null, including the inherited profileEntryId.
        super();
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * default is a Java keyword, so the parameter cannot use that name; it writes the isDefault
     * field.
     */
    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public boolean isUseTLS() {
        return useTLS;
    }

    public void setUseTLS(boolean useTLS) {
        this.useTLS = useTLS;
    }

    public boolean isAcceptAllCertificates() {
        return acceptAllCertificates;
    }

    public void setAcceptAllCertificates(boolean acceptAllCertificates) {
        this.acceptAllCertificates = acceptAllCertificates;
    }

    public String getServerPathPrefix() {
        return serverPathPrefix;
    }

    public void setServerPathPrefix(String serverPathPrefix) {
        this.serverPathPrefix = serverPathPrefix;
    }

    public int getPeakStartTime() {
        return peakStartTime;
    }

    public void setPeakStartTime(int peakStartTime) {
        this.peakStartTime = peakStartTime;
    }

    public int getPeakEndTime() {
        return peakEndTime;
    }

    public void setPeakEndTime(int peakEndTime) {
        this.peakEndTime = peakEndTime;
    }

    public int getPeakDays() {
        return peakDays;
    }

    public void setPeakDays(int peakDays) {
        this.peakDays = peakDays;
    }

    public int getOffPeakSyncSchedule() {
        return offPeakSyncSchedule;
    }

    public void setOffPeakSyncSchedule(int offPeakSyncSchedule) {
        this.offPeakSyncSchedule = offPeakSyncSchedule;
    }

    public int getRoamingSyncSchedule() {
        return roamingSyncSchedule;
    }

    public void setRoamingSyncSchedule(int roamingSyncSchedule) {
        this.roamingSyncSchedule = roamingSyncSchedule;
    }

    public int getReserved() {
        return reserved;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    public int getRetrivalSize() {
        return retrivalSize;
    }

    public void setRetrivalSize(int retrivalSize) {
        this.retrivalSize = retrivalSize;
    }

    public int getPeriodCalendar() {
        return periodCalendar;
    }

    public void setPeriodCalendar(int periodCalendar) {
        this.periodCalendar = periodCalendar;
    }

    public boolean isNotify() {
        return isNotify;
    }

    /**
     * Assigns the isNotify field without this., which works because the parameter name notify
     * differs from the field name.
     */
    public void setNotify(boolean notify) {
        isNotify = notify;
    }

    public boolean getSyncContacts() {
        return syncContacts;
    }

    public void setSyncContacts(boolean syncContacts) {
        this.syncContacts = syncContacts;
    }

    public boolean getSyncCalendar() {
        return syncCalendar;
    }

    public void setSyncCalendar(boolean syncCalendar) {
        this.syncCalendar = syncCalendar;
    }

    public boolean getEmailNotificationVibrate() {
        return emailNotificationVibrate;
    }

    public void setEmailNotificationVibrate(boolean emailNotificationVibrate) {
        this.emailNotificationVibrate = emailNotificationVibrate;
    }

    @Override
    public String getUninstallString() throws Exception {
        // Always returns the empty string, so every entry of this type shares one uninstall key.
        // The throws Exception clause comes from ProfileEntryBase, and nothing here throws.
        return "";
    }
}
