/*
 * Schedules alarms for confirmed lead tasks and booked appointments from synced data, and shows
 * their notifications when they fire. upcoming builds the sorted list of due items. schedule
 * replaces all alarms from that list and records them under alarms so cancel can remove them, and
 * notifyTask checks the item again before showing it. A notified: key for each id and due keeps
 * one item from notifying twice.
 */
package com.altevel.agent;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Schedules local follow-up and booking alerts and shows their notifications. */
public final class Reminders {
    /**
     * Creating a channel that already exists does nothing, so this can run on every call.
     */
    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("tasks", "Lead follow-ups", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("calls", "Phone calls", NotificationManager.IMPORTANCE_HIGH));
    }

    /**
     * The request code and the action both come from task plus due. Each pair therefore has its
     * own PendingIntent, and scheduling the same pair again replaces it.
     */
    static PendingIntent intent(Context context, String task, String due) {
        return PendingIntent.getBroadcast(context, (task + due).hashCode(),
            new Intent(context, ReminderReceiver.class).setAction(task + due).putExtra("task", task).putExtra("due", due),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Rebuilds each saved PendingIntent from its id and due to cancel it, then forgets the list.
     */
    public static void cancel(Context context) {
        Store store = Store.of(context); JSONArray old = store.get("alarms").optJSONArray("items");
        if (old != null) for (int i = 0; i < old.length(); i++) {
            JSONObject alarm = old.optJSONObject(i);
            context.getSystemService(AlarmManager.class).cancel(intent(context, alarm.optString("id"), alarm.optString("due")));
        }
        store.remove("alarms");
    }

    static List<JSONObject> upcoming(Store store) {
        List<JSONObject> values = new ArrayList<>();
        for (JSONObject lead : store.leads()) {
            // Leads with a non-empty dnc_at get no reminders.
            if (!lead.isNull("dnc_at") && !lead.optString("dnc_at").isEmpty()) continue;
            JSONArray tasks = lead.optJSONArray("tasks");
            if (tasks != null) for (int i = 0; i < tasks.length(); i++) {
                // The task is copied so that adding lead_id leaves the stored lead unchanged; only
                // confirmed == 1 counts.
                try { JSONObject task = new JSONObject(tasks.getJSONObject(i).toString());
                    if (task.optInt("confirmed") == 1) values.add(task.put("lead_id", lead.getString("id"))); }
                catch (Exception ignored) {}
            }
            JSONArray calls = lead.optJSONArray("appointments");
            if (calls != null) for (int i = 0; i < calls.length(); i++) {
                try { JSONObject call = calls.getJSONObject(i);
                    // Appointment ids get a booking: prefix, which keeps them apart from task ids
                    // and picks the notification title.
                    values.add(new JSONObject().put("id", "booking:" + call.getString("id")).put("due", call.getString("start_time")).put("lead_id", lead.getString("id"))); }
                catch (Exception ignored) {}
            }
        }
        // Due strings are compared as text, which puts ISO-8601 instants written in one format in
        // time order.
        values.sort((a, b) -> a.optString("due").compareTo(b.optString("due")));
        return values;
    }

    public static void schedule(Context context) {
        // All alarms are cancelled first, so each call rebuilds the full set; with no fresh
        // signed-in data, none remain.
        channels(context); cancel(context); Store store = Store.of(context);
        if (!store.signedIn() || !store.fresh()) return;
        JSONArray active = new JSONArray(); AlarmManager manager = context.getSystemService(AlarmManager.class);
        long now = System.currentTimeMillis();
        for (JSONObject node : upcoming(store)) try {
            long due = Instant.parse(node.getString("due")).toEpochMilli();
            // The window runs from 24 h ago up to 7 days ahead, with at most 100 alarms.
            if (due < now - AlarmManager.INTERVAL_DAY || due > now + 7 * AlarmManager.INTERVAL_DAY || active.length() >= 100) continue;
            if (store.get("notified:" + node.getString("id") + node.getString("due")).optBoolean("sent")) continue;
            PendingIntent pending = intent(context, node.getString("id"), node.getString("due"));
            // A due time up to 24 h in the past fires 5 s from now.
            long when = Math.max(now + 5000, due);
            // On Android 12 and later without the exact-alarm permission, an inexact alarm is used
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms())
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending);
            else manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending);
            active.put(node);
        } catch (Exception ignored) {}
        try { store.put("alarms", new JSONObject().put("items", active)); } catch (Exception ignored) {}
    }

    /**
     * Notifies only if the task and due still appear in the current upcoming list and have not
     * been notified before.
     */
    public static void notifyTask(Context context, String taskId, String due) {
        Store store = Store.of(context); if (!store.signedIn() || !store.fresh()) return;
        String lead = "";
        for (JSONObject node : upcoming(store)) if (taskId.equals(node.optString("id")) && due.equals(node.optString("due"))) lead = node.optString("lead_id");
        if (lead.isEmpty() || store.get("notified:" + taskId + due).optBoolean("sent")) return;
        // With notifications disabled nothing is marked sent, so a later trigger can still notify.
        channels(context); if (!context.getSystemService(NotificationManager.class).areNotificationsEnabled()) return;
        // Tapping the notification opens the main screen for the lead.
        PendingIntent open = PendingIntent.getActivity(context, taskId.hashCode(),
            new Intent(context, MainActivity.class).putExtra("lead_id", lead), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // The task id hash serves as the notification id, so a repeat for the same task
            // replaces the earlier one.
            context.getSystemService(NotificationManager.class).notify(taskId.hashCode(), new Notification.Builder(context, "tasks")
                .setSmallIcon(R.drawable.ic_brand).setContentTitle(taskId.startsWith("booking:") ? "Your booked call is due" : "A follow-up is due")
                .setContentText("Open GrowthKit to review your lead and next step.").setContentIntent(open).setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE).build());
            // The item is marked sent only after notify succeeds.
            store.put("notified:" + taskId + due, new JSONObject().put("sent", true));
        } catch (Exception ignored) {}
    }
}
