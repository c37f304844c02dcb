/*
 * Enumerates request kinds, each holding a string equal to the constant's name.
 */
package com.telledex.android.mdm.rest.parsedobjs.generic;

public enum RequestType {
    ReportState("ReportState"),
    GetState("GetState"),
    GetComplianceState("GetComplianceState"),
    GetKioskList("GetKioskList"),
    GetAppIcon("GetAppIcon"),
    RunJob("RunJob"),
    GetSCEPCertificate("GetSCEPCertificate"),
    Unknown("Unknown");


    private String requestType;

    private RequestType(String requestType) {
        this.requestType = requestType;
    }

    /**
     * GenericRequest's constructor calls this to store the type as text instead of as the enum.
     */
    public String getValue() {
        return requestType;
    }
}
