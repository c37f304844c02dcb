/*
 * Groups Wi-Fi settings, a profile entry id and a list of specific configurations. An instance can
 * be rebuilt from a compact uninstall string that holds only the profile entry id and the SSID.
 */
package com.telledex.android.sharedlib.DataTransferObjects.wifi;

import com.telledex.android.sharedlib.DataTransferObjects.SpecificConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GenericWifiConfiguration implements Serializable {

	private GenericWifiSettings wifiSettings;
	/**
	 * Starts as an empty list and has no setter. The getter hands back this same list, so callers
	 * add entries through the returned reference.
	 */
	private List<SpecificConfiguration> specificConfigurations = new ArrayList<>();
	private String profileEntryId;
	
	public List<SpecificConfiguration> getSpecificConfigurationList() {
		return specificConfigurations;
	}

	public GenericWifiSettings getWifiSettings() {
		return wifiSettings;
	}

	public void setWifiSettings(GenericWifiSettings wifiSettings) {
		this.wifiSettings = wifiSettings;
	}

	/**
	 * the uninstall string of the policy. The first part is the profileEntryId
	 * and the second part is the wifi name
	 * 
	 * @param uninstallString
	 * @return wifi config
	 */
	public static GenericWifiConfiguration getInstanceFromUninstallString(
			String uninstallString) {
		// Splits on the literal "///". For "12///Office", index 0 gives profile id "12" and index
		// 1 gives SSID "Office", and any later parts are ignored. Input with no separator leaves
		// one element, so reading index 1 throws ArrayIndexOutOfBoundsException.
		String[] splitString = uninstallString.split("///");
		GenericWifiConfiguration genericWifiConfiguration = new GenericWifiConfiguration();
		GenericWifiSettings genericWifiSettings = new GenericWifiSettings();
		genericWifiSettings.setSsid(splitString[1]);
		genericWifiConfiguration.setProfileEntryId(splitString[0]);
		genericWifiConfiguration.setWifiSettings(genericWifiSettings);
		return genericWifiConfiguration;
	}

	public String getProfileEntryId() {
		return profileEntryId;
	}

	public void setProfileEntryId(String profileEntryId) {
		this.profileEntryId = profileEntryId;
	}
}
