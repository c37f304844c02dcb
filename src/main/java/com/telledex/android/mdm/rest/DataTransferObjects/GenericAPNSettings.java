package com.telledex.android.mdm.rest.DataTransferObjects;

/**
 * Platform independent APN values. displayname is the name shown to the user, name is the access
 * point name itself.
 */
public class GenericAPNSettings {
    private String displayname;
    private String name;
    private String username;
    private String password;
    private int authenticationType;

    public String getDisplayname() {
        return displayname;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getAuthenticationType() {
        return authenticationType;
    }
}
