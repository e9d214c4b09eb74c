// Stand-in for the mobile API server behind Api.ORIGIN (/api/mobile/...), which is not here: a small
// working server on 127.0.0.1 serving the accounts, stages, leads, tasks, bookings and team alerts of a
// JSON data file (stubs/data.json): short-lived access tokens, refresh tokens, TOTP two-step sign-in,
// operations accepted once, sync pages, presence, push tokens and logout. Tests start it in-process.
package mobileapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileApiServer {
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private final SecureRandom random = new SecureRandom();
    private JSONObject data;
    /** By access token {user, device, expires}, refresh token {user, device}, nonce {from, reply}, challenge {user, secret?}. */
    private final Map<String, JSONObject> access = new HashMap<>(), refresh = new HashMap<>(), answers = new HashMap<>(), challenges = new HashMap<>();
    /** What the app handed in: the accepted operations, and by user its presence and push token. */
    public final List<JSONObject> operations = new ArrayList<>();
    public final Map<String, JSONObject> presence = new HashMap<>();
    public final Map<String, String> pushTokens = new HashMap<>();
    private final Set<String> delivered = new HashSet<>();
    /** A maintenance switch: a listed path answers with its status. */
    public final Map<String, Integer> outage = new HashMap<>();

    public MobileApiServer(JSONObject data) { load(data); }

    public synchronized void load(JSONObject value) {
        data = value; access.clear(); refresh.clear(); answers.clear(); challenges.clear(); operations.clear();
        presence.clear(); pushTokens.clear(); delivered.clear(); outage.clear();
    }

    public int start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/mobile/", this::handle); http.setExecutor(Executors.newCachedThreadPool()); http.start();
        return http.getAddress().getPort();
    }

    static final class Refused extends Exception { final int status; Refused(int status, String message) { super(message); this.status = status; } }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200; String reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getQuery(), header = exchange.getRequestHeaders().getFirst("Authorization");
            reply = answer(exchange.getRequestURI().getPath().substring(12), body.isEmpty() ? new JSONObject() : new JSONObject(body),
                query != null && query.startsWith("cursor=") ? query.substring(7) : "", header == null ? "" : header.replaceFirst("^Bearer ", "")).toString();
        } catch (Exception e) {
            status = e instanceof Refused ? ((Refused) e).status : 400;
            reply = "{\"error\": " + JSONObject.quote(e instanceof Refused ? e.getMessage() : "Malformed request") + "}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream o = exchange.getResponseBody()) { o.write(out); }
    }

    private synchronized JSONObject answer(String path, JSONObject body, String cursor, String token) throws Exception {
        if (outage.containsKey(path)) throw new Refused(outage.get(path), "Service unavailable");
        JSONObject challenge = challenges.get(body.optString("challenge"));
        if (path.startsWith("mfa-") && challenge == null) throw new Refused(401, "Sign-in expired, start again");
        switch (path) {
            case "login": {
                JSONObject account = find("accounts", "username", body.optString("username"));
                if (account == null || !account.getString("ws").equals(body.optString("ws")) || !account.getString("password").equals(body.optString("password")))
                    throw new Refused(401, "Wrong workspace, username or password");
                if (!account.optBoolean("mfa")) return session(account.getString("username"), token());
                String id = token(); challenges.put(id, new JSONObject().put("user", account.getString("username")));
                return new JSONObject().put("mfa", account.has("secret") ? "verify" : "enroll").put("challenge", id);
            }
            case "mfa-enroll": {
                StringBuilder secret = new StringBuilder();
                for (int i = 0; i < 32; i++) secret.append(BASE32.charAt(random.nextInt(32)));
                challenge.put("secret", secret.toString());
                return new JSONObject().put("secret", secret.toString());
            }
            case "mfa-verify": {
                JSONObject account = find("accounts", "username", challenge.getString("user"));
                String secret = account.optString("secret", challenge.optString("secret")), code = body.optString("code").trim();
                long now = System.currentTimeMillis();
                if (!code.equals(totp(secret, now)) && !code.equals(totp(secret, now - 30000)) && !code.equals(totp(secret, now + 30000)))
                    throw new Refused(401, "That code is not right");
                challenges.remove(body.optString("challenge"));
                JSONObject session = session(account.getString("username"), token());
                if (!account.has("secret")) {
                    account.put("secret", secret); JSONArray codes = new JSONArray();
                    for (int i = 0; i < 8; i++) codes.put(token().substring(0, 10));
                    session.put("recovery_codes", codes);
                }
                return session;
            }
            case "refresh": {
                String nonce = body.optString("nonce"), old = body.optString("refresh_token");
                JSONObject seen = answers.get(nonce), owner = refresh.remove(old);
                if (seen != null && seen.getString("from").equals(old)) return seen.getJSONObject("reply");
                if (owner == null || nonce.isEmpty()) throw new Refused(401, "Sign in again");
                JSONObject session = session(owner.getString("user"), owner.getString("device"));
                answers.put(nonce, new JSONObject().put("from", old).put("reply", session));
                return session;
            }
            default:
        }
        JSONObject who = access.get(token);
        if (who == null || Instant.parse(who.getString("expires")).isBefore(Instant.now())) throw new Refused(401, "Sign in again");
        String user = who.getString("user");
        switch (path) {
            case "operations": {
                String id = body.optString("operation_id"), kind = body.optString("kind");
                if (id.isEmpty() || !Set.of("call_observed", "call_attempt", "call_outcome").contains(kind)
                    || (kind.equals("call_outcome") && body.optString("outcome").isEmpty())) throw new Refused(400, "Malformed operation");
                if (find("leads", "id", body.optString("lead_id")) == null) throw new Refused(404, "Unknown lead");
                for (JSONObject done : operations) if (done.getString("operation_id").equals(id)) return new JSONObject().put("status", "duplicate");
                operations.add(body);
                return new JSONObject().put("status", "accepted");
            }
            case "sync": {
                JSONArray leads = data.getJSONArray("leads"), page = new JSONArray(), tasks = new JSONArray(), calls = new JSONArray();
                int from = cursor.isEmpty() ? 0 : Integer.parseInt(cursor), to = Math.min(leads.length(), from + data.optInt("page_size", 50));
                Set<String> ids = new HashSet<>();
                for (int i = from; i < to; i++) { page.put(leads.getJSONObject(i)); ids.add(leads.getJSONObject(i).getString("id")); }
                for (JSONObject task : list("tasks")) if (ids.contains(task.getString("lead_id"))) tasks.put(task);
                for (JSONObject call : list("appointments")) if (ids.contains(call.getString("lead_id"))) calls.put(call);
                return new JSONObject().put("leads", page).put("tasks", tasks).put("appointments", calls)
                    .put("stages", data.getJSONArray("stages")).put("push", data.getJSONObject("push"))
                    .put("next_cursor", to < leads.length() ? String.valueOf(to) : JSONObject.NULL);
            }
            case "presence": {
                if (!presence.containsKey(user)) presence.put(user, new JSONObject().put("preference", "available").put("state", "background"));
                JSONObject mine = presence.get(user);
                if (body.has("state")) mine.put("state", body.getString("state"));
                if (body.has("status")) mine.put("preference", body.getString("status"));
                return new JSONObject(mine.toString());
            }
            case "team-updates": {
                JSONArray alerts = new JSONArray();
                for (JSONObject alert : list("alerts")) if (delivered.add(user + "/" + alert.getString("id"))) alerts.put(alert);
                return new JSONObject().put("alerts", alerts);
            }
            case "team-session": return new JSONObject().put("cookie", "team_session=" + token() + "; Secure; HttpOnly");
            case "push":
                if (body.optString("token").isEmpty()) throw new Refused(400, "No token");
                pushTokens.put(user, body.getString("token"));
                return new JSONObject();
            case "logout":
                access.values().removeIf(s -> s.optString("device").equals(who.optString("device")));
                refresh.values().removeIf(s -> s.optString("device").equals(who.optString("device")));
                return new JSONObject();
            default: throw new Refused(404, "Not found");
        }
    }

    private JSONObject session(String user, String device) throws Exception {
        String accessToken = token(), refreshToken = token(), expires = Instant.now().plusSeconds(300).toString();
        access.put(accessToken, new JSONObject().put("user", user).put("device", device).put("expires", expires));
        refresh.put(refreshToken, new JSONObject().put("user", user).put("device", device));
        return new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken).put("access_expires", expires).put("device", device);
    }

    private List<JSONObject> list(String name) throws Exception {
        List<JSONObject> items = new ArrayList<>(); JSONArray all = data.getJSONArray(name);
        for (int i = 0; i < all.length(); i++) items.add(all.getJSONObject(i));
        return items;
    }

    private JSONObject find(String name, String key, String value) throws Exception {
        for (JSONObject item : list(name)) if (item.getString(key).equals(value)) return item;
        return null;
    }

    private String token() { return String.format("%048x", new BigInteger(192, random)); }

    /** The 6-digit TOTP code (RFC 6238: HMAC-SHA1, 30 s steps) of a base32 secret at a time. */
    public static String totp(String secret, long millis) throws Exception {
        ByteBuffer key = ByteBuffer.allocate(secret.length() * 5 / 8); int bits = 0, buffer = 0;
        for (char ch : secret.toUpperCase().toCharArray()) {
            buffer = (buffer << 5) | BASE32.indexOf(ch); bits += 5;
            if (bits >= 8) { key.put((byte) (buffer >> (bits - 8))); bits -= 8; }
        }
        Mac mac = Mac.getInstance("HmacSHA1"); mac.init(new SecretKeySpec(key.array(), "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30000).array());
        int o = h[h.length - 1] & 0xf;
        int code = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        return String.format("%06d", code % 1000000);
    }
}
