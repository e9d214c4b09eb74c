/*
 * Turns phone-state broadcasts into a call record for the outgoing call to a lead stored under
 * pending_call. An offhook state marks the start, and an idle state after it finishes the call
 * through finish. finish queues a call operation, flags the lead for an outcome and starts a sync.
 */
package com.altevel.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;

/** Counts a call only when Android reports offhook and idle in the same lifecycle. */
public class CallTracker extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) return;
        Store store = Store.of(context); if (!store.signedIn()) return;
        JSONObject pending = store.get("pending_call");
        // Nothing happens unless a call to a lead is pending.
        if (!pending.has("lead_id")) return;
        long age = System.currentTimeMillis() - pending.optLong("created");
        // A pending call older than 12 h (43,200,000 ms) is dropped.
        if (age > 12 * 60 * 60 * 1000L) { store.remove("pending_call"); return; }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        try {
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                // A ringing state means an incoming call overlapped, so this call is never counted
                // as observed.
                pending.put("ambiguous", true); store.put("pending_call", pending); return;
            }
            // Only the first offhook within 5 min of the pending call's creation counts as its
            // start.
            if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) && age < 5 * 60 * 1000L && !pending.has("started")) {
                pending.put("started", Instant.now().toString()); store.put("pending_call", pending);
            }
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && pending.has("started") && !pending.optBoolean("ambiguous"))
                finish(context, pending, true);
        } catch (JSONException ignored) {}
    }

    /**
     * The kind is call_observed only when observed is true and a start was seen. Otherwise it is
     * call_attempt, with the creation time as the start.
     */
    static void finish(Context context, JSONObject pending, boolean observed) throws JSONException {
        Store store = Store.of(context);
        JSONObject operation = new JSONObject().put("kind", observed && pending.has("started") ? "call_observed" : "call_attempt").put("operation_id", pending.getString("operation_id"))
            .put("lead_id", pending.getString("lead_id"))
            .put("started", pending.optString("started", Instant.ofEpochMilli(pending.getLong("created")).toString()))
            .put("ended", Instant.now().toString()).put("observed", observed);
        store.enqueue(operation);
        // Mark the lead as awaiting a call outcome from the user.
        store.put("outcome_due", new JSONObject().put("lead_id", pending.getString("lead_id")));
        // Removing pending_call ends tracking, so later phone states are ignored.
        store.remove("pending_call"); SyncJob.now(context);
    }
}
