/*
 * Maps manufacturer names to fixed integer ids and back, with Unknown (0) as the fallback for any
 * unmatched id.
 */
package com.telledex.android.mdm.common;

import java.io.Serializable;

/**
 * represents Endpoint data
 */
public enum AndroidEndpointManufacturers implements Serializable {
	Unknown(0), Samsung(1), HTC(2), LG(3), Motorola(4), Sony(5), Acer(6), Asus(7), Google(8), HewlettPackard(9);

	private int id;

	AndroidEndpointManufacturers(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Overloads the built-in valueOf(String); scans values() in order, so valueOf(7) returns Asus
	 * and valueOf(42) returns Unknown.
	 */
	public static AndroidEndpointManufacturers valueOf(int id) {
		for (AndroidEndpointManufacturers endpointManufacturer: values())
			if (endpointManufacturer.getId() == id)
				return endpointManufacturer;
		return AndroidEndpointManufacturers.Unknown;
	}
}
