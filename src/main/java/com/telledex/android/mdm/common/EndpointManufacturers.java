/*
 * Same id mapping as AndroidEndpointManufacturers: ten manufacturers with ids 0 to 9, and Unknown
 * for any other id.
 */
package com.telledex.android.mdm.common;

import java.io.Serializable;

/**
 * represents Endpoint data
 */
public enum EndpointManufacturers implements Serializable {
	Unknown(0), Samsung(1), HTC(2), LG(3), Motorola(4), Sony(5), Acer(6), Asus(7), Google(8), HewlettPackard(9);

	private int id;

	EndpointManufacturers(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Scans values() in order; valueOf(9) gives HewlettPackard.
	 */
	public static EndpointManufacturers valueOf(int id) {
		for (EndpointManufacturers endpointManufacturer: values())
			if (endpointManufacturer.getId() == id)
				return endpointManufacturer;
		return EndpointManufacturers.Unknown;
	}
}
