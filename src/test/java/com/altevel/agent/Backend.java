package com.altevel.agent;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mobileapi.MobileApiServer;

import org.json.JSONObject;

/** The stand-in server for this test JVM, started before Api reads its origin, and test waits. */
final class Backend {
    static final MobileApiServer server;
    static JSONObject data;

    static {
        try { server = new MobileApiServer(shipped()); System.setProperty("agent.origin", "http://127.0.0.1:" + server.start(0)); }
        catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }

    static JSONObject shipped() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
    }

    /** The shipped data with dates around now, and a presence tracker for this test's application. */
    static void reset() throws Exception {
        data = shipped();
        // One upcoming task, one overdue, one for the do-not-call lead, and a call today.
        data.getJSONArray("tasks").getJSONObject(0).put("due", in(2 * 86400000L));
        data.getJSONArray("tasks").getJSONObject(1).put("due", in(-86400000L));
        data.getJSONArray("tasks").getJSONObject(2).put("due", in(3600000L));
        data.getJSONArray("appointments").getJSONObject(0).put("start_time", in(0));
        server.load(data);
        Field instance = AppPresence.class.getDeclaredField("instance"); instance.setAccessible(true); instance.set(null, null);
    }

    static void signIn(Context context) throws Exception { Api.login(context, "agent", "agent-pass", "demo"); }

    static String in(long millis) { return Instant.ofEpochMilli(System.currentTimeMillis() + millis).toString(); }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static final class Screen {
        final Activity activity;

        Screen(Activity activity) { this.activity = activity; }

        List<View> views() { List<View> all = new ArrayList<>(); collect(activity.getWindow().getDecorView(), all); return all; }

        private static void collect(View view, List<View> all) {
            all.add(view);
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
        }

        List<String> texts() {
            List<String> texts = new ArrayList<>();
            for (View v : views()) if (v instanceof TextView && !(v instanceof EditText) && v.isShown()) texts.add(((TextView) v).getText().toString());
            return texts;
        }

        boolean has(String text) { return texts().contains(text); }

        void type(String hint, String text) {
            for (View v : views()) if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) { ((EditText) v).setText(text); return; }
            throw new AssertionError("no field " + hint);
        }

        void click(String label) {
            for (View v : views()) {
                if (!label.equals(v instanceof TextView ? ((TextView) v).getText().toString() : String.valueOf(v.getContentDescription()))) continue;
                for (ViewParent p = v.getParent(); !v.isClickable() && p instanceof View; p = p.getParent()) v = (View) p;
                if (v.isClickable()) { v.performClick(); return; }
            }
            throw new AssertionError("nothing to click: " + label + " in " + texts());
        }
    }
}
