package com.altevel.agent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class JoinedJobsTest {
    Context context;
    Store store;
    NotificationManager notifications;

    @Before public void setUp() throws Exception {
        Backend.reset(); context = RuntimeEnvironment.getApplication(); store = Store.of(context);
        notifications = context.getSystemService(NotificationManager.class);
        Api.login(context, "agent", "agent-pass", "demo");
    }

    static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static String dialogTitle() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest == null ? null : String.valueOf(shadowOf((android.app.AlertDialog) latest).getTitle());
    }

    @Test public void teamSpaceOpensTheDashboardWithTheSessionCookieAndReportsFailures() throws Exception {
        Screen s = new Screen(Robolectric.buildActivity(TeamSpaceActivity.class, new Intent(context, TeamSpaceActivity.class)
            .putExtra("thread", "th-7").putExtra("tab", "messages").putExtra("calls", true)).setup().get());
        WebView web = (WebView) s.views().stream().filter(v -> v instanceof WebView).findFirst().get();
        Backend.await(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("https://web.teamportal.example/companion/team?thread=th-7&tab=messages&calls=1", shadowOf(web).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie("https://web.teamportal.example").contains("team_session="));
        Backend.server.outage.put("team-session", 503);
        s.click("Reconnect Team Space");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(() -> s.has("Service unavailable"));
    }

    @Test public void teamSpaceKeepsItsLinkDownloadAndMediaRules() throws Exception {
        assertTrue(TeamSpaceActivity.appURL(Uri.parse("https://web.teamportal.example:443/companion/team")));
        for (String url : new String[] { "http://web.teamportal.example/", "https://web.teamportal.example:8443/", "https://me@web.teamportal.example/", "https://teamportal.example/" })
            assertFalse(url, TeamSpaceActivity.appURL(Uri.parse(url)));
        assertTrue(TeamSpaceActivity.mediaURL(Uri.parse("https://team.daily.co/room")));
        assertFalse(TeamSpaceActivity.mediaURL(Uri.parse("https://daily.co.example/room")));
        Screen s = new Screen(Robolectric.setupActivity(TeamSpaceActivity.class));
        WebView web = (WebView) s.views().stream().filter(v -> v instanceof WebView).findFirst().get();
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://web.teamportal.example/companion/team?tab=x", false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/offer", false)));
        assertNull(dialogTitle());
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/offer", true)));
        assertEquals("Open link in browser?", dialogTitle());
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://web.teamportal.example/api/teamwork/files", true)));
        assertEquals("Save attachment?", dialogTitle());
        ShadowDialog.reset();
        shadowOf(web).getDownloadListener().onDownloadStart("https://example.com/api/teamwork/files", "", "", "application/pdf", 1);
        assertNull(dialogTitle());
        shadowOf(web).getDownloadListener().onDownloadStart("https://web.teamportal.example/api/teamwork/files", "", "", "application/pdf", 1);
        assertEquals("Save attachment?", dialogTitle());
    }

    @Test public void presenceReportsFocusAndShowsTeamAlertsOnlyOutsideTeamSpace() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Backend.await(() -> Backend.server.presence.containsKey("agent") && notifications.getActiveNotifications().length == 1);
        assertEquals("foreground", Backend.server.presence.get("agent").getString("state"));
        assertEquals(TeamAlerts.TAG, notifications.getActiveNotifications()[0].getTag());
        main.pause();
        Backend.await(() -> Backend.server.presence.get("agent").optString("state").equals("background"));

        Backend.server.data().getJSONArray("alerts").put(new JSONObject().put("id", "n2").put("title", "Another"));
        ActivityController<TeamSpaceActivity> team = Robolectric.buildActivity(TeamSpaceActivity.class).setup();
        Backend.await(() -> Backend.server.presence.get("agent").optString("state").equals("foreground"));
        team.pause();
        Backend.await(() -> Backend.server.presence.get("agent").optString("state").equals("background"));
        assertEquals(1, notifications.getActiveNotifications().length);

        new Screen(main.resume().get()).click("Change availability");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Backend.await(() -> store.get("presence").optString("preference").equals("busy"));
        assertEquals("busy", Backend.server.presence.get("agent").getString("preference"));
    }

    @Test public void remindersAlarmConfirmedWorkAndNotifyOnceOpeningTheLead() throws Exception {
        Backend.server.data().getJSONArray("tasks").getJSONObject(1).put("confirmed", 0).put("due", Backend.in(3600000));
        Api.sync(context);
        assertEquals(2, shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        String due = Backend.server.data().getJSONArray("tasks").getJSONObject(0).getString("due");
        Intent alarm = new Intent(context, ReminderReceiver.class).putExtra("task", "t1").putExtra("due", due);
        new ReminderReceiver().onReceive(context, alarm);
        Notification shown = shadowOf(notifications).getNotification("t1".hashCode());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("l1", open.getStringExtra("lead_id"));
        notifications.cancelAll();
        new ReminderReceiver().onReceive(context, alarm);
        new ReminderReceiver().onReceive(context, alarm.putExtra("task", "t3"));
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test public void bootSchedulesAgainOnlyWhileSignedIn() throws Exception {
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        jobs.cancelAll();
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(jobs.getPendingJob(SyncJob.PERIODIC));
        store.wipe();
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
        String due = Backend.server.data().getJSONArray("tasks").getJSONObject(0).getString("due");
        service.onMessageReceived(new RemoteMessage(Map.of("task_id", "t1", "due", due)));
        assertNotNull(shadowOf(service.getSystemService(NotificationManager.class)).getNotification("t1".hashCode()));
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        jobs.cancelAll();
        Backend.server.outage.put("sync", 500);
        service.onMessageReceived(new RemoteMessage(Map.of("task_id", "t1", "due", due)));
        assertNotNull(jobs.getPendingJob(SyncJob.SOON));
    }

    static Intent phone(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    @Test public void callTrackerObservesOffhookThenIdleAndLeavesAmbiguousOrOldCalls() throws Exception {
        CallTracker tracker = new CallTracker();
        store.put("pending_call", new JSONObject().put("operation_id", "op1").put("lead_id", "l1").put("created", System.currentTimeMillis()));
        tracker.onReceive(context, phone(TelephonyManager.EXTRA_STATE_OFFHOOK));
        tracker.onReceive(context, phone(TelephonyManager.EXTRA_STATE_IDLE));
        assertEquals("call_observed", store.queue().get(0).getJSONObject("payload").getString("kind"));
        assertEquals("l1", store.get("outcome_due").getString("lead_id"));
        assertFalse(store.get("pending_call").has("lead_id"));

        store.put("pending_call", new JSONObject().put("operation_id", "op2").put("lead_id", "l1").put("created", System.currentTimeMillis()));
        tracker.onReceive(context, phone(TelephonyManager.EXTRA_STATE_RINGING));
        tracker.onReceive(context, phone(TelephonyManager.EXTRA_STATE_OFFHOOK));
        tracker.onReceive(context, phone(TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(store.get("pending_call").getBoolean("ambiguous"));
        assertEquals(1, store.queue().size());

        store.put("pending_call", new JSONObject().put("operation_id", "op3").put("lead_id", "l1").put("created", System.currentTimeMillis() - 13 * 3600000L));
        tracker.onReceive(context, phone(TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertFalse(store.get("pending_call").has("lead_id"));
        assertEquals(1, store.queue().size());
    }
}
