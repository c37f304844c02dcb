package com.telledex.android.sharedlib.DataTransferObjects.vpn;

public class GenericVpnConfiguration {
    private GenericVpnSettings genericVpnSettings;

    public GenericVpnSettings getGenericVpnSettings() {
        return genericVpnSettings;
    }

    public void setGenericVpnSettings(GenericVpnSettings genericVpnSettings) {
        this.genericVpnSettings = genericVpnSettings;
    }
    
    /**
	 * the uninstall string of the policy. The first part is the profileEntryId
	 * and the second part is the vpn name
	 * 
	 * @param uninstallString
	 * @return vpn config
	 */
	public static GenericVpnConfiguration getInstanceFromUninstallString(
			String uninstallString) {
		// The input must contain "///", or index 1 throws ArrayIndexOutOfBoundsException. Null
		// input throws NullPointerException. "12///Office" gives profile entry "12" and name
		// "Office". "12///" splits to one part and also throws. Parts after the second are
		// ignored.
		String[] splitString = uninstallString.split("///");
		GenericVpnConfiguration genericVpnConfiguration = new GenericVpnConfiguration();
		GenericVpnSettings genericVpnSettings = new GenericVpnSettings();
		genericVpnSettings.setName(splitString[1]);
		genericVpnSettings.setProfileEntryId(splitString[0]);
		genericVpnConfiguration.setGenericVpnSettings(genericVpnSettings);
		return genericVpnConfiguration;
	}
}
