/*
 * Stand-in for the Samsung Knox SDK's VpnPolicy (a device API no registry serves): keeps the VPN
 * profiles it is given by profile name; a profile given again under the same name replaces the
 * old one.
 */
package android.app.enterprise;

import java.util.LinkedHashMap;
import java.util.Map;

public class VpnPolicy {

    private final Map<String, VpnAdminProfile> profiles = new LinkedHashMap<>();

    public boolean createProfile(VpnAdminProfile profile) {
        profiles.put(profile.profileName, profile);
        return true;
    }

    public void deleteProfile(String profileName) {
        profiles.remove(profileName);
    }

    /**
     * The names of the profiles the device holds.
     */
    public String[] getVpnList() {
        return profiles.keySet().toArray(new String[0]);
    }
}
