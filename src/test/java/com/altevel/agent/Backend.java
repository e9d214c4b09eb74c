package com.altevel.agent;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import mobileapi.MobileApiServer;

import org.json.JSONObject;

/** The stand-in server for this test JVM, started before Api reads its origin, and test waits. */
final class Backend {
    static final MobileApiServer server;

    static {
        try { server = new MobileApiServer(data()); System.setProperty("agent.origin", "http://127.0.0.1:" + server.start(0)); }
        catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }

    static JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
    }

    /** The shipped data again, and a presence tracker for this test's application. */
    static void reset() throws Exception {
        JSONObject data = data();
        // Dates around now: one overdue task, one upcoming, one for the do-not-call lead, a call today.
        data.getJSONArray("tasks").getJSONObject(0).put("due", in(2 * 86400000L));
        data.getJSONArray("tasks").getJSONObject(1).put("due", in(-86400000L));
        data.getJSONArray("tasks").getJSONObject(2).put("due", in(3600000L));
        data.getJSONArray("appointments").getJSONObject(0).put("start_time", in(0));
        server.load(data);
        Field instance = AppPresence.class.getDeclaredField("instance"); instance.setAccessible(true); instance.set(null, null);
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static String in(long millis) { return java.time.Instant.ofEpochMilli(System.currentTimeMillis() + millis).toString(); }
}
