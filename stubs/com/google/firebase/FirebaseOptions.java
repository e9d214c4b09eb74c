// Stand-in for Firebase's FirebaseOptions, built from the synced push config with the setters that
// PushService calls. Only the sender id is kept: the other settings address Google's servers.
package com.google.firebase;

public final class FirebaseOptions {
    private final String gcmSenderId;

    private FirebaseOptions(String sender) { gcmSenderId = sender; }

    public String getGcmSenderId() { return gcmSenderId; }

    public static final class Builder {
        private String gcmSenderId;

        public Builder setApplicationId(String value) { return this; }
        public Builder setApiKey(String value) { return this; }
        public Builder setProjectId(String value) { return this; }
        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }
        public FirebaseOptions build() { return new FirebaseOptions(gcmSenderId); }
    }
}
