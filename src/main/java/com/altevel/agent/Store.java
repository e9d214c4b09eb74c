package com.altevel.agent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's local store: one SharedPreferences file of JSON objects by key. Current leads are kept
 * as "lead:<id>", a sync stages its pages as "next:<id>", and queued operations live under "queue".
 * Writes that read first hold the class lock, so two threads never lose each other's change.
 */
public final class Store {
    /** How long a finished sync is trusted for reminders: the 24 h that Reminders looks back. */
    private static final long FRESH_MS = 24 * 60 * 60 * 1000L;
    private final SharedPreferences prefs;

    private Store(Context context) { prefs = context.getSharedPreferences("agent", Context.MODE_PRIVATE); }

    public static Store of(Context context) { return new Store(context); }

    public boolean signedIn() { return !get("session").optString("access_token").isEmpty(); }

    public JSONObject get(String key) {
        try { return new JSONObject(prefs.getString(key, "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    public void put(String key, JSONObject value) { prefs.edit().putString(key, value.toString()).commit(); }

    public void remove(String key) { prefs.edit().remove(key).commit(); }

    /** Clears everything but "alarms", which Reminders still reads to cancel the alarms it set. */
    public void wipe() { synchronized (Store.class) { prefs.edit().clear().putString("alarms", get("alarms").toString()).commit(); } }

    public List<JSONObject> queue() {
        List<JSONObject> items = new ArrayList<>(); JSONArray all = get("queue").optJSONArray("items");
        if (all != null) for (int i = 0; i < all.length(); i++) items.add(all.optJSONObject(i));
        return items;
    }

    public void enqueue(JSONObject payload) {
        synchronized (Store.class) {
            JSONArray items = get("queue").optJSONArray("items");
            try { put("queue", new JSONObject().put("items", (items == null ? new JSONArray() : items).put(new JSONObject().put("payload", payload)))); }
            catch (Exception ignored) {}
        }
    }

    public void done(String operationId) { update(operationId, null); }

    public void failed(String operationId, String message) { update(operationId, message); }

    private void update(String operationId, String error) {
        synchronized (Store.class) {
            JSONArray kept = new JSONArray();
            try {
                for (JSONObject item : queue())
                    if (!operationId.equals(item.getJSONObject("payload").optString("operation_id"))) kept.put(item);
                    else if (error != null) kept.put(item.put("error", error));
                put("queue", new JSONObject().put("items", kept));
            } catch (Exception ignored) {}
        }
    }

    public void startSync() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) if (key.startsWith("next:")) editor.remove(key);
        editor.commit();
    }

    /** The staged leads replace the current ones in one write, and meta is stored with them. */
    public void finishSync(JSONObject meta) {
        SharedPreferences.Editor editor = prefs.edit(); Map<String, ?> all = prefs.getAll();
        // Removals first: a later put of the same key in this editor wins over them.
        for (String key : all.keySet()) if (key.startsWith("lead:") || key.startsWith("next:")) editor.remove(key);
        for (Map.Entry<String, ?> entry : all.entrySet())
            if (entry.getKey().startsWith("next:")) editor.putString("lead:" + entry.getKey().substring(5), (String) entry.getValue());
        editor.putString("meta", meta.toString()).commit();
    }

    public List<JSONObject> leads() {
        List<JSONObject> leads = new ArrayList<>();
        for (String key : prefs.getAll().keySet()) if (key.startsWith("lead:")) leads.add(get(key));
        return leads;
    }

    public boolean fresh() { return System.currentTimeMillis() - get("meta").optLong("last_sync") < FRESH_MS; }
}
