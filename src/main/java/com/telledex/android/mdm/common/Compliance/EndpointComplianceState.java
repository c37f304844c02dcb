/*
 * Maps endpoint compliance states to integer ids 0 to 5 and back; lookup by id falls back to
 * Unknown.
 */
package com.telledex.android.mdm.common.Compliance;

import java.io.Serializable;

/**
 * represents Endpoint compliancestates
 */
public enum EndpointComplianceState implements Serializable {
	Unknown(0), Compliant(1), NotCompliant_Info(2), NotCompliant_Warning(3), NotCompliant_Severe(4), ComplianceInactive(5);

	private int id;

	EndpointComplianceState(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Linear scan over values(); an id outside 0..5, such as -1, yields Unknown instead of an
	 * exception.
	 */
	public static EndpointComplianceState valueOf(int id) {
		for (EndpointComplianceState endpointComplianceState: values())
			if (endpointComplianceState.getId() == id)
				return endpointComplianceState;
		return EndpointComplianceState.Unknown;
	}
}
