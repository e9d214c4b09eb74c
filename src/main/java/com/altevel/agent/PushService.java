/*
 * Receives Firebase push messages and registers the device token with the server. configure sets
 * up Firebase from the options the server sends during sync. Tokens go to the push endpoint, and
 * each message starts a full sync and may show a task reminder.
 */
package com.altevel.agent;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class PushService extends FirebaseMessagingService {
    public static void configure(Context context, JSONObject config) {
        if (config == null || !config.optBoolean("push_ready")) return;
        JSONObject firebase = config.optJSONObject("firebase"); if (firebase == null) return;
        try {
            // Firebase is initialized once per process; later calls only fetch the token.
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(firebase.getString("appId")).setApiKey(firebase.getString("apiKey"))
                    .setProjectId(firebase.getString("projectId")).setGcmSenderId(firebase.getString("senderId")).build();
                FirebaseApp.initializeApp(context, options);
            }
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> register(context, token));
        } catch (Exception ignored) {}
    }

    static void register(Context context, String token) {
        // Runs on a new thread because request does network I/O; on failure a sync job is
        // requested.
        new Thread(() -> { try {
            if (Store.of(context).signedIn()) {
                Api.request(context, "push", new JSONObject().put("token", token));
                Store.of(context).put("push", new JSONObject().put("registered", true));
            }
        } catch (Exception e) { SyncJob.now(context); } }).start();
    }

    @Override public void onNewToken(String token) { register(this, token); }

    @Override public void onMessageReceived(RemoteMessage message) {
        try {
            // The sync runs first so that notifyTask finds the task in fresh data; any failure
            // falls back to the sync job.
            Api.sync(this);
            String task = message.getData().get("task_id"), due = message.getData().get("due");
            if (task != null && due != null) Reminders.notifyTask(this, task, due);
        } catch (Exception e) { SyncJob.now(this); }
    }
}
