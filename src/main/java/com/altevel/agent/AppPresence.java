/*
 * Reports to the presence endpoint whether the app is in the foreground, and lets the user set an
 * availability status. Activities call focus, and while one is focused a pulse resends every 12 s
 * on a single background thread. queued allows one report in flight, and generation tells a
 * finishing report whether focus changed so it sends again. Foreground reports also fetch team
 * updates and show them as alerts unless the team space screen is open.
 */
package com.altevel.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Reports the app's foreground presence and lets the user pick an availability status. */
public final class AppPresence {
    private static AppPresence instance;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Bumped on every focus change; a finished report compares its snapshot against it.
     */
    private volatile long generation;
    private volatile boolean focused, teamOpen;
    private Activity owner;

    /**
     * Read and written only on the main thread, through posted runnables.
     */
    private boolean queued;

    /**
     * Reposts itself only while focused; losing focus still posts it once, so one background
     * report goes out.
     */
    private final Runnable pulse = new Runnable() {
        @Override public void run() { send(); if (focused) main.postDelayed(this, 12000); }
    };

    private AppPresence(Context value) { context = value.getApplicationContext(); }

    public static synchronized AppPresence of(Context context) {
        if (instance == null) instance = new AppPresence(context);
        return instance;
    }

    public void focus(Activity activity, boolean value) {
        // An unfocus from an activity that is no longer owner is ignored, for example A losing
        // focus after B has already gained it.
        if (!value && owner != activity) return;
        if (value) {
            owner = activity;
            teamOpen = activity instanceof TeamSpaceActivity;
        }
        if (focused == value) return;
        focused = value; generation++;
        main.removeCallbacks(pulse); main.post(pulse);
    }

    public void refresh() { main.post(this::send); }

    private void send() {
        if (queued || !Store.of(context).signedIn()) return;
        queued = true;
        // Focus is captured now so the report matches the state at send time.
        long version = generation; boolean active = focused;
        String device = Store.of(context).get("session").optString("device");
        network.execute(() -> {
            try {
                JSONObject data = Api.request(context, "presence",
                    new JSONObject().put("state", active ? "foreground" : "background"));
                // The result is dropped if the stored session's device value changed while the
                // request ran.
                if (!device.equals(Store.of(context).get("session").optString("device"))) return;
                Store.of(context).put("presence", data);
                if (active && !teamOpen) {
                    JSONObject updates = Api.request(context, "team-updates", new JSONObject());
                    // Focus is checked again because the user may have left while the updates
                    // loaded.
                    if (focused && !teamOpen) TeamAlerts.show(context, updates);
                }
            } catch (Exception ignored) {
            } finally {
                // Resend if focus changed while this report was in flight.
                main.post(() -> {
                    queued = false;
                    if (version != generation) send();
                });
            }
        });
    }

    public void choose(Activity activity) {
        String[] labels = {"Online","Busy","Do not disturb","Away","Off duty"};
        final String[] values = {"available","busy","dnd","away","off_duty"};
        JSONObject current = Store.of(context).get("presence");
        String stored = current.optString("preference", "available"); int checked = 0;
        // An unknown stored preference leaves Online checked.
        for (int i = 0; i < values.length; i++) if (values[i].equals(stored)) checked = i;
        new AlertDialog.Builder(activity).setTitle("Your app availability")
            .setSingleChoiceItems(labels, checked, (dialog, which) -> { dialog.dismiss();
                network.execute(() -> { try {
                    // The choice is sent off the main thread, and the result or error message is
                    // shown as a toast.
                    JSONObject data = Api.request(context, "presence", new JSONObject().put("status", values[which]));
                    Store.of(context).put("presence", data);
                    main.post(() -> Toast.makeText(activity, "App status: " + labels[which], Toast.LENGTH_SHORT).show());
                } catch (Exception e) { main.post(() -> Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show()); }});
            })
            .setNegativeButton("Close", null)
            .setNeutralButton("How status works", (d,w) -> new AlertDialog.Builder(activity)
                .setMessage("Opening GrowthKit reports your selected status (Online by default). After 20 minutes out of focus or closed, the app reports Away. An active website session's availability takes priority.")
                .setPositiveButton("OK", null).show()).show();
    }
}
