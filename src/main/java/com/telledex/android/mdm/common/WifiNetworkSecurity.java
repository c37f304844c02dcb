/*
 * Maps Wi-Fi security types to ids 0 to 3; looking up any other id returns unknown.
 */
package com.telledex.android.mdm.common;

/**
 * represents Wifi network security types
 */
public enum WifiNetworkSecurity {
	unknown(0), wep(1), wpa(2), wpa2(3);

	private int id;

	WifiNetworkSecurity(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Linear scan; valueOf(3) yields wpa2.
	 */
	public static WifiNetworkSecurity valueOf(int id) {
		for (WifiNetworkSecurity wifiSecurity: values())
			if (wifiSecurity.getId() == id)
				return wifiSecurity;
		return WifiNetworkSecurity.unknown;
	}
}
