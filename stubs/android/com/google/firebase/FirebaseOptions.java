/*
 * Stand-in for Firebase's FirebaseOptions (the push service, whose client no registry here
 * serves in this form): the settings a FirebaseApp is made with.
 */
package com.google.firebase;

/**
 * Building never checks the application id, unlike Firebase, which refuses options built without
 * one.
 */
public final class FirebaseOptions {

    private final String applicationId;
    private final String gcmSenderId;
    private final String apiKey;

    private FirebaseOptions(String applicationId, String gcmSenderId, String apiKey) {
        this.applicationId = applicationId;
        this.gcmSenderId = gcmSenderId;
        this.apiKey = apiKey;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public static final class Builder {

        private String applicationId;
        private String gcmSenderId;
        private String apiKey;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(applicationId, gcmSenderId, apiKey);
        }
    }
}
