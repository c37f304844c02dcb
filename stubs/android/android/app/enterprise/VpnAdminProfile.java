/*
 * Stand-in for the Samsung Knox SDK's VpnAdminProfile (a device API no registry serves): the
 * settings of one VPN profile.
 */
package android.app.enterprise;

public class VpnAdminProfile {

    public String profileName;
    public String userName;
    public String userPassword;
    public String serverName;
    public String vpnType;
    public String ipsecIdentifier;
    public String IPSecPreSharedKey;
    public boolean PPTPEncryptionEnable;
}
