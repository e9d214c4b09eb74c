// Stand-in for the mobile API server behind Api.ORIGIN (/api/mobile/...), which is not here: a small
// working server on 127.0.0.1 that serves one team's accounts, stages, leads, tasks, bookings and team
// alerts from a JSON data file (see stubs/data.json), with short-lived access tokens, refresh tokens,
// two-step sign-in by TOTP, operations accepted once, sync pages, presence, push tokens and logout.
// Run: java -cp <classes>:<org.json> mobileapi.MobileApiServer PORT DATA_FILE (README has the command).
package mobileapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
    private static final Set<String> KINDS = Set.of("call_observed", "call_attempt", "call_outcome");
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private JSONObject data;
    /** access token -> {user, device, expires}; refresh token -> {user, device}; nonce -> its reply. */
    private final Map<String, JSONObject> access = new HashMap<>(), refresh = new HashMap<>(), answers = new HashMap<>();
    /** two-step challenge -> {user, secret?} */
    private final Map<String, JSONObject> challenges = new HashMap<>();
    /** What the app handed in, by user: accepted operations, presence and push tokens. */
    public final List<JSONObject> operations = new ArrayList<>();
    public final Map<String, JSONObject> presence = new HashMap<>();
    public final Map<String, String> pushTokens = new HashMap<>();
    private final Set<String> delivered = new HashSet<>();
    /** A maintenance switch: while a path is listed, it answers with the given status. */
    public final Map<String, Integer> outage = new HashMap<>();

    public MobileApiServer(JSONObject data) { load(data); }

    /** Replaces the data and forgets every session, challenge, operation and delivery. */
    public synchronized void load(JSONObject value) {
        data = value; access.clear(); refresh.clear(); answers.clear(); challenges.clear(); operations.clear();
        presence.clear(); pushTokens.clear(); delivered.clear(); outage.clear();
    }

    public synchronized JSONObject data() { return data; }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and gives the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/mobile/", this::handle); http.setExecutor(Executors.newCachedThreadPool()); http.start();
        return http.getAddress().getPort();
    }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        int status; JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/mobile/".length());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getQuery(), header = exchange.getRequestHeaders().getFirst("Authorization");
            JSONObject[] answer = answer(path, body.isEmpty() ? new JSONObject() : new JSONObject(body),
                query != null && query.startsWith("cursor=") ? query.substring(7) : "", header == null ? "" : header.replaceFirst("^Bearer ", ""));
            status = answer[0].getInt("status"); reply = answer[1];
        } catch (Exception e) { status = 400; reply = null; }
        byte[] out = (reply == null ? "{\"error\": \"Malformed request\"}" : reply.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream o = exchange.getResponseBody()) { o.write(out); }
    }

    private static JSONObject[] reply(int status, JSONObject body) throws Exception { return new JSONObject[] { new JSONObject().put("status", status), body }; }

    private static JSONObject[] error(int status, String message) throws Exception { return reply(status, new JSONObject().put("error", message)); }

    private synchronized JSONObject[] answer(String path, JSONObject body, String cursor, String token) throws Exception {
        if (outage.containsKey(path)) return error(outage.get(path), "Service unavailable");
        switch (path) {
            case "login": {
                JSONObject account = null;
                for (JSONObject a : list("accounts")) {
                    if (a.getString("ws").equals(body.optString("ws")) && a.getString("username").equals(body.optString("username"))
                        && a.getString("password").equals(body.optString("password"))) account = a;
                }
                if (account == null) return error(401, "Wrong workspace, username or password");
                if (!account.optBoolean("mfa")) return reply(200, session(account.getString("username"), token()));
                String challenge = token(); challenges.put(challenge, new JSONObject().put("user", account.getString("username")));
                return reply(200, new JSONObject().put("mfa", account.has("secret") ? "verify" : "enroll").put("challenge", challenge));
            }
            case "mfa-enroll": {
                JSONObject challenge = challenges.get(body.optString("challenge"));
                if (challenge == null) return error(401, "Sign-in expired, start again");
                if (account(challenge.getString("user")).has("secret")) return error(409, "Two-step sign-in is already set up");
                StringBuilder secret = new StringBuilder();
                for (int i = 0; i < 32; i++) secret.append(BASE32.charAt(random.nextInt(32)));
                challenge.put("secret", secret.toString());
                return reply(200, new JSONObject().put("secret", secret.toString()));
            }
            case "mfa-verify": {
                JSONObject challenge = challenges.get(body.optString("challenge"));
                if (challenge == null) return error(401, "Sign-in expired, start again");
                JSONObject account = account(challenge.getString("user"));
                String secret = account.optString("secret", challenge.optString("secret"));
                if (secret.isEmpty()) return error(400, "Set up two-step sign-in first");
                long now = System.currentTimeMillis(); String code = body.optString("code").trim();
                if (!code.equals(totp(secret, now)) && !code.equals(totp(secret, now - 30000)) && !code.equals(totp(secret, now + 30000)))
                    return error(401, "That code is not right");
                challenges.remove(body.optString("challenge"));
                JSONObject session = session(account.getString("username"), token());
                if (!account.has("secret")) {
                    account.put("secret", secret); JSONArray codes = new JSONArray();
                    for (int i = 0; i < 8; i++) codes.put(token().substring(0, 10));
                    session.put("recovery_codes", codes);
                }
                return reply(200, session);
            }
            case "refresh": {
                String nonce = body.optString("nonce"), old = body.optString("refresh_token");
                JSONObject seen = answers.get(nonce);
                if (seen != null && seen.getString("from").equals(old)) return reply(200, seen.getJSONObject("reply"));
                JSONObject owner = refresh.remove(old);
                if (owner == null || nonce.isEmpty()) return error(401, "Sign in again");
                JSONObject session = session(owner.getString("user"), owner.getString("device"));
                answers.put(nonce, new JSONObject().put("from", old).put("reply", session));
                return reply(200, session);
            }
            default:
        }
        JSONObject who = access.get(token);
        if (who == null || Instant.parse(who.getString("expires")).isBefore(Instant.now())) return error(401, "Sign in again");
        String user = who.getString("user");
        switch (path) {
            case "operations": {
                String id = body.optString("operation_id"), kind = body.optString("kind");
                if (id.isEmpty() || !KINDS.contains(kind) || (kind.equals("call_outcome") && body.optString("outcome").isEmpty()))
                    return error(400, "Malformed operation");
                if (lead(body.optString("lead_id")) == null) return error(404, "Unknown lead");
                for (JSONObject done : operations) if (done.getString("operation_id").equals(id)) return reply(200, new JSONObject().put("status", "duplicate"));
                operations.add(body);
                return reply(200, new JSONObject().put("status", "accepted"));
            }
            case "sync": {
                JSONArray leads = data.getJSONArray("leads"), page = new JSONArray(), tasks = new JSONArray(), calls = new JSONArray();
                int from = cursor.isEmpty() ? 0 : Integer.parseInt(cursor), to = Math.min(leads.length(), from + data.optInt("page_size", 50));
                Set<String> ids = new HashSet<>();
                for (int i = from; i < to; i++) { page.put(leads.getJSONObject(i)); ids.add(leads.getJSONObject(i).getString("id")); }
                for (JSONObject task : list("tasks")) if (ids.contains(task.getString("lead_id"))) tasks.put(task);
                for (JSONObject call : list("appointments")) if (ids.contains(call.getString("lead_id"))) calls.put(call);
                return reply(200, new JSONObject().put("leads", page).put("tasks", tasks).put("appointments", calls)
                    .put("stages", data.getJSONArray("stages")).put("push", data.getJSONObject("push"))
                    .put("next_cursor", to < leads.length() ? String.valueOf(to) : JSONObject.NULL));
            }
            case "presence": {
                if (!presence.containsKey(user)) presence.put(user, new JSONObject().put("preference", "available").put("state", "background"));
                JSONObject mine = presence.get(user);
                if (body.has("state")) mine.put("state", body.getString("state"));
                if (body.has("status")) mine.put("preference", body.getString("status"));
                return reply(200, new JSONObject(mine.toString()));
            }
            case "team-updates": {
                JSONArray alerts = new JSONArray();
                for (JSONObject alert : list("alerts")) if (delivered.add(user + "/" + alert.getString("id"))) alerts.put(alert);
                return reply(200, new JSONObject().put("alerts", alerts));
            }
            case "team-session": return reply(200, new JSONObject().put("cookie", "team_session=" + token() + "; Secure; HttpOnly"));
            case "push":
                if (body.optString("token").isEmpty()) return error(400, "No token");
                pushTokens.put(user, body.getString("token"));
                return reply(200, new JSONObject());
            case "logout":
                access.values().removeIf(s -> s.optString("device").equals(who.optString("device")));
                refresh.values().removeIf(s -> s.optString("device").equals(who.optString("device")));
                return reply(200, new JSONObject());
            default: return error(404, "Not found");
        }
    }

    private JSONObject session(String user, String device) throws Exception {
        String accessToken = token(), refreshToken = token();
        String expires = Instant.now().plusSeconds(data.optLong("access_seconds", 300)).toString();
        access.put(accessToken, new JSONObject().put("user", user).put("device", device).put("expires", expires));
        refresh.put(refreshToken, new JSONObject().put("user", user).put("device", device));
        return new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken)
            .put("access_expires", expires).put("device", device);
    }

    private List<JSONObject> list(String name) throws Exception {
        List<JSONObject> items = new ArrayList<>(); JSONArray all = data.getJSONArray(name);
        for (int i = 0; i < all.length(); i++) items.add(all.getJSONObject(i));
        return items;
    }

    private JSONObject account(String user) throws Exception {
        for (JSONObject a : list("accounts")) if (a.getString("username").equals(user)) return a;
        throw new IllegalStateException("No account " + user);
    }

    private JSONObject lead(String id) throws Exception {
        for (JSONObject lead : list("leads")) if (lead.getString("id").equals(id)) return lead;
        return null;
    }

    private String token() {
        byte[] bytes = new byte[24]; random.nextBytes(bytes);
        StringBuilder value = new StringBuilder(); for (byte b : bytes) value.append(String.format("%02x", b));
        return value.toString();
    }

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

    public static void main(String[] args) throws Exception {
        MobileApiServer server = new MobileApiServer(new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)));
        System.out.println("Mobile API stand-in on http://127.0.0.1:" + server.start(Integer.parseInt(args[0])));
    }
}
