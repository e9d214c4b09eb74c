// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: hands out this install's registration
// token, made once per install and per sender and kept in the app's preferences. Nothing is sent to
// Google's servers; messages reach PushService.onMessageReceived only when something delivers them.
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) { this.app = app; }

    public static FirebaseMessaging getInstance() { return new FirebaseMessaging(FirebaseApp.getInstance()); }

    public Task<String> getToken() {
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("firebase-messaging", 0);
        String key = "token:" + app.getOptions().getGcmSenderId();
        synchronized (FirebaseMessaging.class) {
            if (!prefs.contains(key)) prefs.edit().putString(key, UUID.randomUUID().toString().replace("-", "")).commit();
        }
        return new Task<>(prefs.getString(key, null));
    }
}
