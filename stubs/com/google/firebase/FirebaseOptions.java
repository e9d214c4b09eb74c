// Stand-in for Firebase's FirebaseOptions: the project settings that PushService passes from the
// synced push config, built with the setters it calls.
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId, apiKey, projectId, gcmSenderId;

    private FirebaseOptions(Builder b) { applicationId = b.applicationId; apiKey = b.apiKey; projectId = b.projectId; gcmSenderId = b.gcmSenderId; }

    public String getApplicationId() { return applicationId; }

    public String getGcmSenderId() { return gcmSenderId; }

    public static final class Builder {
        private String applicationId, apiKey, projectId, gcmSenderId;

        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setApiKey(String value) { apiKey = value; return this; }
        public Builder setProjectId(String value) { projectId = value; return this; }
        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }

        public FirebaseOptions build() {
            if (applicationId == null || applicationId.isEmpty()) throw new IllegalArgumentException("ApplicationId must be set.");
            return new FirebaseOptions(this);
        }
    }
}
