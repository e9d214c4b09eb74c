package com.altevel.agent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import com.altevel.agent.Backend.Screen;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class JoinedJobsTest {
    Context context;
    Store store;
    NotificationManager notifications;

    @Before public void setUp() throws Exception {
        Backend.reset(); context = RuntimeEnvironment.getApplication(); store = Store.of(context);
        notifications = context.getSystemService(NotificationManager.class);
        Backend.signIn(context);
    }

    void refused(int status) throws Exception {
        try { Api.request(context, "presence", new JSONObject()); fail(); } catch (Api.Failure e) { assertEquals(status, e.status); }
    }

    @Test public void anExpiringTokenIsRefreshedWithTheKeptNonceAndA401WipesTheSession() throws Exception {
        JSONObject session = store.get("session");
        store.put("session", session.put("access_expires", Backend.in(10000)));
        Backend.server.outage.put("refresh", 503);
        refused(503);
        String nonce = store.get("refresh_attempt").getString("nonce");
        refused(503);
        assertEquals(nonce, store.get("refresh_attempt").getString("nonce"));
        Backend.server.outage.clear();
        Api.request(context, "presence", new JSONObject());
        assertNotEquals(session.getString("access_token"), store.get("session").getString("access_token"));
        assertFalse(store.get("refresh_attempt").has("nonce"));
        Backend.server.load(Backend.shipped());
        refused(401);
        assertFalse(store.signedIn());
    }

    @Test public void syncPagesAttachesParksRefusedAndStopsOn5xx() throws Exception {
        store.enqueue(new JSONObject().put("operation_id", "bad").put("kind", "call_attempt").put("lead_id", "nobody"));
        store.enqueue(new JSONObject().put("operation_id", "good").put("kind", "call_attempt").put("lead_id", "l1"));
        Api.sync(context);
        assertEquals(3, store.leads().size());
        JSONObject ben = store.get("lead:l2");
        assertEquals("t2 a1", ben.getJSONArray("tasks").getJSONObject(0).getString("id") + " " + ben.getJSONArray("appointments").getJSONObject(0).getString("id"));
        assertEquals("Unknown lead", store.queue().get(0).getString("error"));
        assertEquals(1, store.queue().size());
        assertEquals("good", Backend.server.operations.get(0).getString("operation_id"));
        Backend.data.getJSONArray("leads").remove(0);
        Api.sync(context);
        assertEquals(2, store.leads().size());
        Backend.data.getJSONArray("leads").remove(0);
        Backend.server.outage.put("sync", 500);
        try { Api.sync(context); fail(); } catch (Api.Failure e) { assertEquals(500, e.status); }
        assertEquals(2, store.leads().size());
    }

    @Test public void syncJobRunsASync() throws Exception {
        assertTrue(context.getSystemService(JobScheduler.class).getPendingJob(SyncJob.PERIODIC).isPeriodic());
        SyncJob job = Robolectric.setupService(SyncJob.class);
        assertTrue(job.onStartJob(null));
        ShadowJobService shadow = shadowOf(job);
        Backend.await(shadow::getIsJobFinished);
        assertFalse(shadow.getIsRescheduleNeeded());
        assertEquals(3, store.leads().size());
    }

    static WebView web(Screen s) { return (WebView) s.views().stream().filter(v -> v instanceof WebView).findFirst().get(); }

    @Test public void teamSpaceOpensTheDashboardWithTheSessionCookieReportsFailuresAndKeepsItsHostRules() throws Exception {
        Screen s = new Screen(Robolectric.buildActivity(TeamSpaceActivity.class, new Intent(context, TeamSpaceActivity.class)
            .putExtra("thread", "th-7").putExtra("tab", "messages").putExtra("calls", true)).setup().get());
        Backend.await(() -> shadowOf(web(s)).getLastLoadedUrl() != null);
        assertEquals("https://web.teamportal.example/companion/team?thread=th-7&tab=messages&calls=1", shadowOf(web(s)).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie("https://web.teamportal.example").contains("team_session="));
        Backend.server.outage.put("team-session", 503);
        s.click("Reconnect Team Space");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(() -> s.has("Service unavailable"));
        assertTrue(TeamSpaceActivity.appURL(Uri.parse("https://web.teamportal.example:443/companion/team")));
        for (String url : new String[] { "http://web.teamportal.example/", "https://web.teamportal.example:8443/", "https://me@web.teamportal.example/" })
            assertFalse(url, TeamSpaceActivity.appURL(Uri.parse(url)));
        assertTrue(TeamSpaceActivity.mediaURL(Uri.parse("https://team.daily.co/room")) && !TeamSpaceActivity.mediaURL(Uri.parse("https://daily.co.example/")));
    }

    String state() { return Backend.server.presence.containsKey("agent") ? Backend.server.presence.get("agent").optString("state") : ""; }

    @Test public void presenceReportsFocusAndShowsTeamAlertsOnlyOutsideTeamSpace() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Backend.await(() -> state().equals("foreground") && notifications.getActiveNotifications().length == 1);
        Intent open = shadowOf(notifications.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        assertEquals(TeamSpaceActivity.class.getName() + " th-7 messages", open.getComponent().getClassName() + " " + open.getStringExtra("thread") + " " + open.getStringExtra("tab"));
        main.pause();
        Backend.await(() -> state().equals("background"));
        Backend.data.getJSONArray("alerts").put(new JSONObject().put("id", "n2").put("title", "Another"));
        ActivityController<TeamSpaceActivity> team = Robolectric.buildActivity(TeamSpaceActivity.class).setup();
        Backend.await(() -> state().equals("foreground"));
        team.pause();
        Backend.await(() -> state().equals("background"));
        assertEquals(1, notifications.getActiveNotifications().length);
        new Screen(main.resume().get()).click("Change availability");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Backend.await(() -> store.get("presence").optString("preference").equals("busy"));
        TeamAlerts.clear(context);
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test public void remindersAlarmConfirmedWorkNotifyOnceOpeningTheLeadAndComeBackAfterBootWhileSignedIn() throws Exception {
        Backend.data.getJSONArray("tasks").getJSONObject(1).put("confirmed", 0).put("due", Backend.in(3600000));
        Api.sync(context);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        Intent alarm = new Intent().putExtra("task", "t1").putExtra("due", Backend.data.getJSONArray("tasks").getJSONObject(0).getString("due"));
        new ReminderReceiver().onReceive(context, alarm);
        Intent open = shadowOf(shadowOf(notifications).getNotification("t1".hashCode()).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName() + " l1", open.getComponent().getClassName() + " " + open.getStringExtra("lead_id"));
        notifications.cancelAll();
        new ReminderReceiver().onReceive(context, alarm);
        new ReminderReceiver().onReceive(context, alarm.putExtra("task", "t3"));
        assertEquals(0, notifications.getActiveNotifications().length);
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        Reminders.cancel(context);
        jobs.cancelAll();
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertNotNull(jobs.getPendingJob(SyncJob.PERIODIC));
        Api.logout(context);
        jobs.cancelAll();
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test public void pushRegistersTheTokenAndAMessageSyncsAndReminds() throws Exception {
        Api.sync(context);
        Backend.await(() -> Backend.server.pushTokens.containsKey("agent"));
        String token = Backend.server.pushTokens.remove("agent");
        RuntimeEnvironment.getApplication().onCreate();
        Backend.await(() -> Backend.server.pushTokens.containsKey("agent"));
        assertEquals(token, Backend.server.pushTokens.get("agent"));
        PushService service = Robolectric.setupService(PushService.class);
        RemoteMessage message = new RemoteMessage(Map.of("task_id", "t1", "due", Backend.data.getJSONArray("tasks").getJSONObject(0).getString("due")));
        service.onMessageReceived(message);
        assertNotNull(shadowOf(service.getSystemService(NotificationManager.class)).getNotification("t1".hashCode()));
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        jobs.cancelAll();
        Backend.server.outage.put("sync", 500);
        service.onMessageReceived(message);
        assertNotNull(jobs.getPendingJob(SyncJob.SOON));
    }

    void phone(String state) { new CallTracker().onReceive(context, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)); }

    void pending(String id, long age) throws Exception {
        store.put("pending_call", new JSONObject().put("operation_id", id).put("lead_id", "l1").put("created", System.currentTimeMillis() - age));
    }

    @Test public void callTrackerObservesOffhookThenIdleAndLeavesAmbiguousOrOldCalls() throws Exception {
        pending("op1", 0);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals("call_observed", store.queue().get(0).getJSONObject("payload").getString("kind"));
        assertEquals("l1", store.get("outcome_due").getString("lead_id"));
        assertFalse(store.get("pending_call").has("lead_id"));
        pending("op2", 0);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(store.get("pending_call").getBoolean("ambiguous"));
        pending("op3", 13 * 3600000L);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(store.get("pending_call").has("lead_id"));
        assertEquals(1, store.queue().size());
    }
}
