package com.altevel.agent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONObject;

/** Team Space alerts from the server's team-updates reply, shown as notifications that open Team Space. */
public final class TeamAlerts {
    static final String TAG = "team";

    public static void show(Context context, JSONObject updates) {
        JSONArray alerts = updates.optJSONArray("alerts"); if (alerts == null) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("team", "Team Space", NotificationManager.IMPORTANCE_HIGH));
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.optJSONObject(i); if (alert == null) continue;
            Intent open = new Intent(context, TeamSpaceActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("calls", alert.optBoolean("calls"));
            if (alert.has("thread")) open.putExtra("thread", alert.optString("thread"));
            if (alert.has("tab")) open.putExtra("tab", alert.optString("tab"));
            int id = alert.optString("id").hashCode();
            manager.notify(TAG, id, new Notification.Builder(context, "team").setSmallIcon(R.drawable.ic_brand)
                .setContentTitle(alert.optString("title", "Team Space")).setContentText(alert.optString("body"))
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build());
        }
    }

    public static void clear(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification shown : manager.getActiveNotifications())
            if (TAG.equals(shown.getTag())) manager.cancel(TAG, shown.getId());
    }
}
