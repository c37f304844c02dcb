/*
 * Carries the Android-specific APN values of a configuration as plain strings. Nothing in this
 * class sets the fields, so they are filled from outside, and any value left unset reads as null.
 */
package com.telledex.android.mdm.rest.DataTransferObjects;

import com.telledex.android.sharedlib.DataTransferObjects.SpecificConfiguration;

/**
 * Android APN values with getters only. The port is kept as text; the caller parses it.
 */
public class AndroidAPNSpecificConfiguration extends SpecificConfiguration {
    private String proxyServerAddress;
    private String port;
    private String mcc;
    private String mnc;
    private String type;
    private String mmsport;
    private String mmsc;
    private String mmsproxy;
    private String server;

    public String getProxyServerAddress() {
        return proxyServerAddress;
    }

    public String getPort() {
        return port;
    }

    public String getMcc() {
        return mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public String getType() {
        return type;
    }

    public String getMmsport() {
        return mmsport;
    }

    public String getMmsc() {
        return mmsc;
    }

    public String getMmsproxy() {
        return mmsproxy;
    }

    public String getServer() {
        return server;
    }

    @Override
    public String getUninstallString() throws Exception {
        // Every instance returns the empty string here and never throws, despite the declared
        // Exception.
        return "";
    }
}
