/*
 * Enumerates request data keys, each carrying a string equal to its constant name, plus a reverse
 * lookup from string to constant.
 */
package com.telledex.android.mdm.rest.parsedobjs.generic;

public enum RequestKey {
    Endpoint("Endpoint"),
    JobDefinitionId("JobDefinitionId"),
    JobInstanceId("JobInstanceId"),
    BundleIdentifier("BundleIdentifier"),
    RuleIdentifier("RuleIdentifier"),
    Rooted("Rooted"),
    RootDetectionVariant("RootDetectionVariant"),
    State("State"),
    PushToken("PushToken"),
    HardwareInventory("HardwareInventory"),
    GeofenceViolations("GeofenceViolations"),
    ExecutionResult("ExecutionResult"),
    SamsungSafeVersion("SamsungSafeVersion"),
    SCEPRequest("SCEPRequest"),
    BMAVersion("BMAVersion"),
    TimeZoneId("TimeZoneId");


    private String requestKey;

    private RequestKey(String requestKey) {
        this.requestKey = requestKey;
    }

    public String getValue() {
        return requestKey;
    }

    /**
     * Scans values() in order, comparing with equals; returns null when nothing matches, including
     * for a null value. As an instance method it must be called on some constant.
     */
    public RequestKey getRequestTypeForString(String value) {
        for (RequestKey requestKey: values()) {
            if(requestKey.getValue().equals(value)) {
                return requestKey;
            }
        }
        return null;
    }
}
