/*
 * Sends JSON requests to the mobile API and keeps the signed-in session in Store. raw performs one
 * HTTP exchange. login and verifyMfa save the returned session through acceptSession. request
 * attaches the access token and calls refresh before expiry or after a 401, and sync and logout
 * are built on request. login, verifyMfa, request, sync and logout are static synchronized, so
 * they run one at a time on the class lock, and sync's nested calls to request reenter that lock.
 */
package com.altevel.agent;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Mobile API client: sign-in, token refresh, sync and logout. */
public final class Api {
    /** The agent.origin system property points the app at another server, such as a local one. */
    public static final String ORIGIN = System.getProperty("agent.origin", "https://app.agent-portal.example");

    /**
     * Carries the HTTP status so callers can branch on it, such as 401 to refresh or sign out and
     * 400–409 to drop one queued operation.
     */
    public static class Failure extends Exception {
        public final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    /**
     * Sends a GET when body is null and a POST with the JSON body otherwise. It returns the parsed
     * object only for a 2xx status and throws Failure for any other status or an unreadable body,
     * disconnecting on every path.
     */
    private static JSONObject raw(String path, JSONObject body, String access) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ORIGIN + "/api/mobile/" + path).openConnection();
        // With redirects off, a 3xx comes back as its own status, is read from the normal stream
        // and then fails the 2xx check below.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(20000);
        c.setRequestProperty("Accept", "application/json");
        if (access != null) c.setRequestProperty("Authorization", "Bearer " + access);
        try {
            if (body != null) {
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int status = c.getResponseCode();
            InputStream input = status < 400 ? c.getInputStream() : c.getErrorStream();
            // An error status can come with no error stream, which is reported as a Failure
            // keeping that status.
            if (input == null) throw new Failure(status, "Service unavailable");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = input) {
                byte[] b = new byte[8192]; int n;
                while ((n = in.read(b)) != -1) {
                    // Caps the body at 5 MiB (5,242,880 bytes). Going over throws IOException, not
                    // Failure, so callers that branch on status treat it as a general error.
                    if (out.size() + n > 5 * 1024 * 1024) throw new IOException("Response too large");
                    out.write(b, 0, n);
                }
            }
            JSONObject json;
            // Every response, error ones included, must be a JSON object; otherwise the real
            // status is kept with a generic message.
            try { json = new JSONObject(out.toString("UTF-8")); }
            catch (JSONException e) { throw new Failure(status, "The service returned an unreadable response"); }
            // The server's error field becomes the message shown to the user.
            if (status < 200 || status >= 300)
                throw new Failure(status, json.optString("error", "Request failed"));
            return json;
        } finally { c.disconnect(); }
    }

    /**
     * Sends the credentials with no bearer token; the caller gets the full response either way.
     */
    public static synchronized JSONObject login(Context context, String username, String password, String ws) throws Exception {
        JSONObject body = new JSONObject().put("username", username).put("password", password).put("ws", ws)
            .put("mfa_protocol", 1).put("device_name", Build.MANUFACTURER + " " + Build.MODEL);
        JSONObject result = raw("login", body, null);
        acceptSession(context, result);
        return result;
    }

    /**
     * Acts only when the response has access_token. It clears team alerts and all stored data
     * first so nothing from an earlier account survives, then saves the session, schedules
     * background sync and reports presence.
     */
    private static void acceptSession(Context context, JSONObject result) throws Exception {
        if (!result.has("access_token")) return;
        TeamAlerts.clear(context);
        Store.of(context).wipe();
        // Copying through toString keeps recovery_codes out of storage, while the object returned
        // to the caller still has them.
        JSONObject session = new JSONObject(result.toString());
        session.remove("recovery_codes");
        Store.of(context).put("session", session); SyncJob.schedule(context);
        AppPresence.of(context).refresh();
    }

    public static JSONObject enrollMfa(String challenge) throws Exception {
        return raw("mfa-enroll", new JSONObject().put("challenge", challenge), null);
    }

    public static synchronized JSONObject verifyMfa(Context context, String challenge, String code) throws Exception {
        JSONObject result = raw("mfa-verify", new JSONObject().put("challenge", challenge).put("code", code), null);
        acceptSession(context, result);
        return result;
    }

    /**
     * Swaps the stored refresh token for a new session that replaces the stored one whole; it is
     * called only from request, under the class lock.
     */
    private static void refresh(Context context) throws Exception {
        Store store = Store.of(context); JSONObject session = store.get("session");
        JSONObject attempt = store.get("refresh_attempt");
        // The nonce is saved before the network call, so after a failed call the next refresh
        // sends the same nonce; it is removed only on success.
        if (!attempt.has("nonce")) { attempt.put("nonce", UUID.randomUUID().toString()); store.put("refresh_attempt", attempt); }
        try {
            JSONObject updated = raw("refresh", new JSONObject()
                .put("refresh_token", session.getString("refresh_token")).put("nonce", attempt.getString("nonce")), null);
            store.put("session", updated); store.remove("refresh_attempt");
        } catch (Failure e) {
            // The nonce stays stored so a retried refresh reuses it.
            if (e.status == 401) { TeamAlerts.clear(context); store.wipe(); }
            // On a 401 the local data has already been wiped at this point; every failure is
            // rethrown.
            throw e;
        }
    }

    /**
     * Throws a 401 Failure with no network call when signed out. It refreshes ahead of expiry and
     * retries exactly once after a 401 with a refreshed token; a second 401 clears alerts and
     * wipes the store.
     */
    public static synchronized JSONObject request(Context context, String path, JSONObject body) throws Exception {
        Store store = Store.of(context);
        if (!store.signedIn()) throw new Failure(401, "Sign in again");
        // access_expires must be an ISO-8601 instant. With the 30 s margin, a token expiring at
        // 12:00:00 that is checked at 11:59:45 is refreshed first.
        long expires = Instant.parse(store.get("session").optString("access_expires")).toEpochMilli();
        if (expires < System.currentTimeMillis() + 30000) refresh(context);
        try { return raw(path, body, store.get("session").getString("access_token")); }
        catch (Failure f) {
            // Any other status goes straight to the caller without a refresh.
            if (f.status != 401) throw f; refresh(context);
            try { return raw(path, body, store.get("session").getString("access_token")); }
            catch (Failure g) { if (g.status == 401) { TeamAlerts.clear(context); store.wipe(); } throw g; }
        }
    }

    /**
     * Uploads queued operations in order, then downloads every page of leads, tasks and
     * appointments; it returns quietly when signed out.
     */
    public static synchronized void sync(Context context) throws Exception {
        Store store = Store.of(context); if (!store.signedIn()) return;
        for (JSONObject item : store.queue()) {
            // Items already marked failed stay queued but are not resent.
            if (item.has("error")) continue;
            JSONObject payload = item.getJSONObject("payload");
            // Operations the server rejects are marked failed; other errors abort the sync.
            try { request(context, "operations", payload); store.done(payload.getString("operation_id")); }
            catch (Failure refused) {
                // These statuses count as a final rejection of that one operation, so the loop
                // goes on. A 5xx, a 401 after the retry or an IOException stops the sync before
                // any download.
                if (refused.status == 400 || refused.status == 402 || refused.status == 403 || refused.status == 404 || refused.status == 409)
                    store.failed(payload.getString("operation_id"), refused.getMessage());
                else throw refused;
            }
        }
        // startSync and finishSync bracket the download, and each lead is written under a next:
        // key in between.
        store.startSync(); String cursor = ""; JSONObject meta = new JSONObject();
        do {
            // The first page has no cursor; later cursors are URL-encoded into the query.
            JSONObject data = request(context, "sync" + (cursor.isEmpty() ? "" : "?cursor=" + URLEncoder.encode(cursor, "UTF-8")), null);
            JSONArray leads = data.getJSONArray("leads"), tasks = data.getJSONArray("tasks");
            for (int i = 0; i < leads.length(); i++) {
                JSONObject lead = leads.getJSONObject(i); JSONArray own = new JSONArray();
                // Each lead gets the tasks and appointments whose lead_id matches its id, taken
                // from the same page only.
                for (int j = 0; j < tasks.length(); j++)
                    if (tasks.getJSONObject(j).optString("lead_id").equals(lead.getString("id"))) own.put(tasks.getJSONObject(j));
                JSONArray calls = data.optJSONArray("appointments"), ownCalls = new JSONArray();
                if (calls != null) for (int j = 0; j < calls.length(); j++)
                    if (calls.getJSONObject(j).optString("lead_id").equals(lead.getString("id"))) ownCalls.put(calls.getJSONObject(j));
                store.put("next:" + lead.getString("id"), lead.put("tasks", own).put("appointments", ownCalls));
            }
            // A null or absent next_cursor ends the loop, and meta keeps the last page's object.
            meta = data; cursor = data.isNull("next_cursor") ? "" : data.optString("next_cursor");
        } while (!cursor.isEmpty());
        // Only the last page's other fields, such as the push settings, are kept as sync metadata,
        // stamped with the local finish time.
        meta.remove("leads"); meta.remove("tasks"); meta.remove("appointments");
        meta.put("last_sync", System.currentTimeMillis()); store.finishSync(meta);
        Reminders.schedule(context); PushService.configure(context, meta.optJSONObject("push"));
    }

    /**
     * The local wipe and alarm cancel run even when the server call fails, and that failure is
     * still thrown afterwards.
     */
    public static synchronized void logout(Context context) throws Exception {
        try { request(context, "logout", new JSONObject()); }
        finally { TeamAlerts.clear(context); Store.of(context).wipe(); Reminders.cancel(context); }
    }
}
