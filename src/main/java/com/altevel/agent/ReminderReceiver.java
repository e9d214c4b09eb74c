/*
 * Handles a fired reminder alarm: it shows the notification for the task and due extras, then
 * requests a sync.
 */
package com.altevel.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        Reminders.notifyTask(context, intent.getStringExtra("task"), intent.getStringExtra("due"));
        SyncJob.now(context);
    }
}
