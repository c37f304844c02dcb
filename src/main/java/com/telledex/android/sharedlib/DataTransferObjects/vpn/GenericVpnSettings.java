package com.telledex.android.sharedlib.DataTransferObjects.vpn;

import com.telledex.android.sharedlib.DataTransferObjects.ProfileEntryBase;

/**
 * VPN profile values. vpnType is a code: "1" PPTP, "2" IPsec Xauth PSK, "3" L2TP/IPsec PSK.
 */
public class GenericVpnSettings extends ProfileEntryBase {
    private String name;
    private String username;
    private String password;
    private String serverAddress;
    private String vpnType;
    private boolean pptpEncryption;
    private String groupName;
    private String sharedSecret;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getVpnType() {
        return vpnType;
    }

    public boolean isPptpEncryption() {
        return pptpEncryption;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    /**
     * The profile is removed by its name, so the name is the uninstall key.
     */
    @Override
    public String getUninstallString() {
        return name;
    }
}
