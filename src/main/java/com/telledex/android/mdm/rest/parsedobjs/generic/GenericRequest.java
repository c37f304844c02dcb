/*
 * Builds a request envelope from an id, a RequestType, a version, a timestamp and a data map, all
 * kept in private fields set only here.
 */
package com.telledex.android.mdm.rest.parsedobjs.generic;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GenericRequest {
    private String RequestId;
    private String RequestType;
    private int Version;
    private Date TimeStamp;
    private Map<String, Object> Data;

    public GenericRequest(String requestId, RequestType requestType, int version, Date timeStamp, Map<String, Object> data) {
        this.RequestId = requestId;
        // Stores the enum's string value, not the enum itself; a null requestType throws
        // NullPointerException at this line.
        this.RequestType = requestType.getValue();
        this.Version = version;
        this.TimeStamp = timeStamp;
        // A null map becomes a new empty HashMap, so Data is never null; a supplied map is kept as
        // the same reference.
        if (data == null) {
            this.Data = new HashMap<>();
        } else {
            this.Data = data;
        }
    }
}
