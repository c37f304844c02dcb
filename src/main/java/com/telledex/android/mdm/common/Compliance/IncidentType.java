/*
 * Enumerates compliance incident kinds with integer ids 0 to 8, converts ids back to constants and
 * lists all constant names.
 */
package com.telledex.android.mdm.common.Compliance;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * represents Incidenttypes
 */
public enum IncidentType implements Serializable {
	Unknown(0), Jailbreak(1), BlacklistedApp(2), WhitelistedApp(3), MissingApp(4), OutdatedInfo(5), OS(6), GeoFence(7), InvalidVersionApp(8);

	private int id;

	IncidentType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Linear scan over values(); any unmatched id maps to Unknown.
	 */
	public static IncidentType valueOf(int id) {
		for (IncidentType incidentType: values())
			if (incidentType.getId() == id)
				return incidentType;
		return IncidentType.Unknown;
	}

	/**
	 * Returns nine names in declaration order, from "Unknown" to "InvalidVersionApp"; toString is
	 * not overridden here, so each entry equals the constant's name.
	 */
	public static ArrayList<String> valuesAsStringArray() {
		ArrayList<String> result = new ArrayList<>();
		IncidentType[] types = IncidentType.values();
		for (IncidentType type: types) {
			result.add(type.toString());
		}
		return result;
	}
}
