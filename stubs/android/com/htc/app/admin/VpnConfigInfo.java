/*
 * Stand-in for HTC's VpnConfigInfo (a device API no registry serves): the settings of one VPN
 * configuration, named by its config id.
 */
package com.htc.app.admin;

/**
 * Each setter only stores its values, and only the config id can be read back here.
 */
public class VpnConfigInfo {

    private String configId;
    private String username;
    private String password;
    private String vpnName;
    private String serverAddress;
    private String ipsecIdentifier;
    private String ipsecPreSharedKey;
    private String searchDomains;
    private String dnsServers;
    private String forwardRoutes;

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setIPSec_XauthPSK_VPN(String vpnName, String serverAddress, String ipsecIdentifier, String ipsecPreSharedKey) {
        this.vpnName = vpnName;
        this.serverAddress = serverAddress;
        this.ipsecIdentifier = ipsecIdentifier;
        this.ipsecPreSharedKey = ipsecPreSharedKey;
    }

    public void setVpnOption(String searchDomains, String dnsServers, String forwardRoutes) {
        this.searchDomains = searchDomains;
        this.dnsServers = dnsServers;
        this.forwardRoutes = forwardRoutes;
    }
}
