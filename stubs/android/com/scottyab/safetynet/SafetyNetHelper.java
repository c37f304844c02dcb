/*
 * Stand-in for SafetyNetHelper, the client of Google's SafetyNet attestation service (a service
 * no registry serves). No attestation service is reachable here, so every test is answered at
 * once, on the calling thread, through the callback's error.
 */
package com.scottyab.safetynet;

import android.content.Context;

public class SafetyNetHelper {

    private static final int SAFETY_NET_API_REQUEST_UNSUCCESSFUL = 1000;

    private final String apiKey;

    public SafetyNetHelper(String apiKey) {
        this.apiKey = apiKey;
    }

    public void requestTest(Context context, SafetyNetWrapperCallback callback) {
        callback.error(SAFETY_NET_API_REQUEST_UNSUCCESSFUL, "SafetyNet attestation service not reachable");
    }

    public interface SafetyNetWrapperCallback {

        void error(int errorCode, String errorMessage);

        void success(boolean ctsProfileMatch, boolean basicIntegrity);
    }
}
