/*
 * Holds a parsed response to a request: its type, status, id, version, timestamp and a map of
 * named data entries, each with a getter and setter. getKey reads a single entry, isDataValid
 * checks that required entries exist before they are read, and isStatusOk tests the outcome.
 */
package com.telledex.android.mdm.rest.parsedobjs.generic;

import java.util.Date;
import java.util.Map;

public class GenericRequestResult {
    /**
     * Plain string constants; nothing in this class reads them itself.
     */
    public static final String endpointStateName = "Name";
    public static final String endpointStateUser = "User";
    public static final String complianceState = "ComplianceState";
    public static final String appIcon = "AppIcon";
    public static final String kioskList = "KioskList";
    public static final String agentUpdateRequired = "AgentUpdateRequired";
    public static final String oldServerVersion = "OldServerVersion";
    public static final String SCEPResponse = "SCEPResponse";

    public static final String incidentInformation = "IncidentInformation";
    private RequestType RequestType;
    private RequestStatus Status;
    private String RequestId;
    private int Version;
    private Date TimeStamp;
    private Map<String, Object> Data;

    public com.telledex.android.mdm.rest.parsedobjs.generic.RequestType getRequestType() {
        return RequestType;
    }

    public void setRequestType(com.telledex.android.mdm.rest.parsedobjs.generic.RequestType requestType) {
        RequestType = requestType;
    }

    public RequestStatus getStatus() {
        return Status;
    }

    public void setStatus(RequestStatus status) {
        Status = status;
    }

    public String getRequestId() {
        return RequestId;
    }

    public void setRequestId(String requestId) {
        RequestId = requestId;
    }

    public int getVersion() {
        return Version;
    }

    public void setVersion(int version) {
        Version = version;
    }

    public Date getTimeStamp() {
        return TimeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        TimeStamp = timeStamp;
    }

    public Map<String, Object> getData() {
        return Data;
    }

    /**
     * Returns null both for an absent key and for a key mapped to null; unlike isDataValid it has
     * no guard for a null Data and then throws NullPointerException.
     */
    public Object getKey(String key) {
        if (Data.containsKey(key)) {
            return Data.get(key);
        } else {
            return null;
        }
    }
    public void setData(Map<String, Object> data) {
        Data = data;
    }

    /**
     * True only when Data is set and holds every given key; with no keys passed, any non-null Data
     * gives true. Example: Data with Name and User, checked for Name and State, returns false at
     * State.
     */
    public boolean isDataValid(String... validKeys) {
        if (Data == null)
            return false;

        for (String validKey : validKeys) {
            if (!Data.containsKey(validKey))
                return false;
        }
        return true;
    }

    /**
     * True only for Success; null, Failure and Unknown all give false.
     */
    public boolean isStatusOk() {
        return Status != null && Status == RequestStatus.Success;
    }
}
