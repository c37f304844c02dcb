/*
 * Stand-in for HTC's EasAccountInfo (a device API no registry serves): the settings of one
 * Exchange ActiveSync account.
 */
package com.htc.app.admin;

/**
 * Each setter only stores its value, and only the e-mail address can be read back here.
 */
public class EasAccountInfo {

    private String displayName;
    private String emailAddress;
    private String serverAddress;
    private String domainName;
    private String userName;
    private String password;
    private boolean useSsl;

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }
}
