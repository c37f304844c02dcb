/*
 * Carries the settings of one Exchange account: credentials, server, display name, email address,
 * domain, SSL and delete flags, a SCEP entry, and certificate bytes with their password. As a
 * ProfileEntryBase it also has a profile entry id. It builds an uninstall key from four of its
 * fields, and AndroidEmailConfiguration parses such a key back with the id as an extra leading
 * segment.
 */
package com.telledex.android.sharedlib.DataTransferObjects.Exchange;

import com.telledex.android.sharedlib.DataTransferObjects.ProfileEntryBase;

import java.io.Serializable;

public class AndroidExchangeSetting extends ProfileEntryBase implements Serializable {

    private String exchangeUsername;
    /**
     * Plain text field that is serialized along with the rest of the object, as every field in
     * this class is.
     */
    private String exchangePassword;
    private String exchangeServerAddress;
    private String exchangeDisplayName;
    private String exchangeEmailAddress;
    private String exchangeDomain;
    private boolean sslEncryption;
    private boolean deleteExchangeProfile;
    private String scepEntry;
    private byte[] certificate_data;
    private String certificate_password;

    public String getExchangeUsername() {
        return exchangeUsername;
    }

    public void setExchangeUsername(String exchangeUsername) {
        this.exchangeUsername = exchangeUsername;
    }

    public String getExchangePassword() {
        return exchangePassword;
    }

    public void setExchangePassword(String exchangePassword) {
        this.exchangePassword = exchangePassword;
    }

    public String getExchangeServerAddress() {
        return exchangeServerAddress;
    }

    public void setExchangeServerAddress(String exchangeServerAddress) {
        this.exchangeServerAddress = exchangeServerAddress;
    }

    public String getExchangeDisplayName() {
        return exchangeDisplayName;
    }

    public void setExchangeDisplayName(String exchangeDisplayName) {
        this.exchangeDisplayName = exchangeDisplayName;
    }

    public String getExchangeEmailAddress() {
        return exchangeEmailAddress;
    }

    public void setExchangeEmailAddress(String exchangeEmailAddress) {
        this.exchangeEmailAddress = exchangeEmailAddress;
    }

    public String getExchangeDomain() {
        return exchangeDomain;
    }

    public void setExchangeDomain(String exchangeDomain) {
        this.exchangeDomain = exchangeDomain;
    }

    public boolean isSslEncryption() {
        return sslEncryption;
    }

    public void setSslEncryption(boolean sslEncryption) {
        this.sslEncryption = sslEncryption;
    }

    public boolean isDeleteExchangeProfile() {
        return deleteExchangeProfile;
    }

    public void setDeleteExchangeProfile(boolean deleteExchangeProfile) {
        this.deleteExchangeProfile = deleteExchangeProfile;
    }


    //domain///userName///exchangeServerAddress///exchangeEmailaddress
    @Override
    public String getUninstallString() {
        // Joins domain, username, server and email with "///". The profileEntryId, the password
        // and the other fields take no part, so two settings that differ only in those fields give
        // the same key.
        StringBuilder uninstallKey = new StringBuilder();
        String domain = exchangeDomain;
        String username = exchangeUsername;
        String server = exchangeServerAddress;
        String emailaddress = exchangeEmailAddress;

        // A null field is appended as the text "null", and a value that itself contains "///"
        // would shift the segments when the key is split again. For example, domain "dom",
        // username "user", server "srv" and a null email give "dom///user///srv///null".
        uninstallKey.append(domain).append("///").
                append(username).append("///").
                append(server).append("///").
                append(emailaddress);

        return uninstallKey.toString();
    }

    public String getScepEntry() {
        return scepEntry;
    }

    public void setScepEntry(String scepEntry) {
        this.scepEntry = scepEntry;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it show up in this object.
     */
    public byte[] getCertificate_data() {
        return certificate_data;
    }

    public void setCertificate_data(byte[] certificate_data) {
        this.certificate_data = certificate_data;
    }

    public String getCertificate_password() {
        return certificate_password;
    }

    public void setCertificate_password(String certificate_password) {
        this.certificate_password = certificate_password;
    }
}
