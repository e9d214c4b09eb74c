/*
 * After a device boot it restores the sync job and reminder alarms for a signed-in user, since
 * alarms do not survive a reboot.
 */
package com.altevel.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        if (Store.of(context).signedIn()) { SyncJob.schedule(context); Reminders.schedule(context); }
    }
}
