package com.telledex.android.mdm.results;

/**
 * Class for request results (bMA - bServer)
 */
public class RequestResult {
    /**
     * Holds the caller's array itself, not a copy. Either field may be null.
     */
    public final byte[] result;
    public final String resultError;

    /**
     * For byte[] result including error string(s)
     * @param result byte[] result (like a protobuf message)
     * @param resultError error string(s)
     */
    public RequestResult(byte[] result, String resultError) {
        this.result = result;
        this.resultError = resultError;
    }
}
