package com.altevel.agent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    Context context;
    Store store;

    @Before public void setUp() throws Exception {
        Backend.reset(); context = RuntimeEnvironment.getApplication(); store = Store.of(context);
    }

    @Test public void signInStoresSessionAndASecond401WipesIt() throws Exception {
        Api.login(context, "agent", "agent-pass", "demo");
        assertTrue(store.signedIn());
        try { Api.login(context, "agent", "wrong", "demo"); fail(); } catch (Api.Failure e) { assertEquals(401, e.status); }
        assertTrue(store.signedIn());
        Backend.server.load(Backend.data());
        try { Api.request(context, "presence", new JSONObject()); fail(); } catch (Api.Failure e) { assertEquals(401, e.status); }
        assertFalse(store.signedIn());
    }

    @Test public void anExpiringTokenIsRefreshedWithTheKeptNonce() throws Exception {
        Api.login(context, "agent", "agent-pass", "demo");
        JSONObject session = store.get("session");
        store.put("session", session.put("access_expires", Backend.in(10000)));
        Backend.server.outage.put("refresh", 503);
        String nonce = null;
        for (int i = 0; i < 2; i++) {
            try { Api.request(context, "presence", new JSONObject()); fail(); } catch (Api.Failure e) { assertEquals(503, e.status); }
            if (nonce == null) nonce = store.get("refresh_attempt").getString("nonce");
            assertEquals(nonce, store.get("refresh_attempt").getString("nonce"));
        }
        assertTrue(store.signedIn());
        Backend.server.outage.clear();
        Api.request(context, "presence", new JSONObject());
        assertNotEquals(session.getString("access_token"), store.get("session").getString("access_token"));
        assertFalse(store.get("refresh_attempt").has("nonce"));
    }

    @Test public void syncPagesAttachesParksRefusedAndStopsOn5xx() throws Exception {
        Api.login(context, "agent", "agent-pass", "demo");
        store.enqueue(new JSONObject().put("operation_id", "bad").put("kind", "call_attempt").put("lead_id", "nobody"));
        store.enqueue(new JSONObject().put("operation_id", "good").put("kind", "call_attempt").put("lead_id", "l1"));
        Api.sync(context);
        assertEquals(3, store.leads().size());
        JSONObject ben = null;
        for (JSONObject lead : store.leads()) if (lead.getString("id").equals("l2")) ben = lead;
        assertEquals("t2", ben.getJSONArray("tasks").getJSONObject(0).getString("id"));
        assertEquals("a1", ben.getJSONArray("appointments").getJSONObject(0).getString("id"));
        assertEquals(3, store.get("meta").getJSONArray("stages").length());
        assertFalse(store.get("meta").has("leads"));
        List<JSONObject> queue = store.queue();
        assertEquals(1, queue.size());
        assertEquals("Unknown lead", queue.get(0).getString("error"));
        assertEquals("good", Backend.server.operations.get(0).getString("operation_id"));

        Backend.server.data().getJSONArray("leads").remove(0);
        Api.sync(context);
        assertEquals(2, store.leads().size());
        Backend.server.data().getJSONArray("leads").remove(0);
        Backend.server.outage.put("sync", 500);
        try { Api.sync(context); fail(); } catch (Api.Failure e) { assertEquals(500, e.status); }
        assertEquals(2, store.leads().size());
    }

    @Test public void logoutWipesAndCancelsAlarms() throws Exception {
        Backend.server.data().getJSONArray("tasks").getJSONObject(0).put("due", Backend.in(3600000));
        Api.login(context, "agent", "agent-pass", "demo");
        Api.sync(context);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
        Api.logout(context);
        assertFalse(store.signedIn());
        assertTrue(store.leads().isEmpty());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test public void syncJobRunsASync() throws Exception {
        Api.login(context, "agent", "agent-pass", "demo");
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        assertTrue(jobs.getPendingJob(SyncJob.PERIODIC).isPeriodic());
        SyncJob job = Robolectric.setupService(SyncJob.class);
        assertTrue(job.onStartJob(null));
        ShadowJobService shadow = shadowOf(job);
        Backend.await(shadow::getIsJobFinished);
        assertFalse(shadow.getIsRescheduleNeeded());
        assertEquals(3, store.leads().size());
    }

    @Test public void teamAlertsPostAndClearOnlyTheirOwn() throws Exception {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Reminders.channels(context);
        manager.notify(7, new Notification.Builder(context, "tasks").setSmallIcon(R.drawable.ic_brand).build());
        TeamAlerts.show(context, new JSONObject().put("alerts", new JSONArray()
            .put(new JSONObject().put("id", "n1").put("title", "Sam").put("thread", "th-7").put("tab", "messages").put("calls", true))));
        assertEquals(2, manager.getActiveNotifications().length);
        Notification alert = shadowOf(manager).getNotification(TeamAlerts.TAG, "n1".hashCode());
        android.content.Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(TeamSpaceActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("th-7", open.getStringExtra("thread"));
        assertEquals("messages", open.getStringExtra("tab"));
        assertTrue(open.getBooleanExtra("calls", false));
        TeamAlerts.clear(context);
        assertEquals(1, manager.getActiveNotifications().length);
    }
}
