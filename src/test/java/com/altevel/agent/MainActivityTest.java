package com.altevel.agent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.List;

import mobileapi.MobileApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Context context;

    @Before public void setUp() throws Exception { Backend.reset(); context = RuntimeEnvironment.getApplication(); }

    Screen signedIn() throws Exception {
        Api.login(context, "agent", "agent-pass", "demo");
        Api.sync(context);
        return new Screen(Robolectric.setupActivity(MainActivity.class));
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    @Test public void signsInAndShowsTheLeads() throws Exception {
        Screen s = new Screen(Robolectric.setupActivity(MainActivity.class));
        s.type("Workspace", "demo"); s.type("Username", "agent"); s.type("Password", "nope");
        s.click("Sign in");
        Backend.await(() -> s.has("Wrong workspace, username or password"));
        s.type("Password", "agent-pass");
        s.click("Sign in");
        Backend.await(() -> s.has("Maya Ortiz"));
        assertTrue(s.has("Ben Carter"));
        assertTrue(Store.of(context).signedIn());
    }

    @Test public void enrolsTwoStepSignInAndShowsTheRecoveryCodesOnce() throws Exception {
        Screen s = new Screen(Robolectric.setupActivity(MainActivity.class));
        s.type("Workspace", "demo"); s.type("Username", "secure"); s.type("Password", "secure-pass");
        s.click("Sign in");
        Backend.await(() -> s.texts().stream().anyMatch(t -> t.matches("[A-Z2-7]{32}")));
        String secret = s.texts().stream().filter(t -> t.matches("[A-Z2-7]{32}")).findFirst().get();
        s.type("Code", "12345");
        s.click("Verify");
        Backend.await(() -> s.has("That code is not right"));
        s.type("Code", MobileApiServer.totp(secret, System.currentTimeMillis()));
        s.click("Verify");
        Backend.await(() -> s.has("Maya Ortiz"));
        assertEquals("Save your recovery codes", shadowOf(dialog()).getTitle());
        assertEquals(9, shadowOf(dialog()).getMessage().toString().split("\n+").length);
        assertFalse(Store.of(context).get("session").has("recovery_codes"));
    }

    @Test public void filtersTheLeadsBySearchQuickFilterAndStage() throws Exception {
        Screen s = signedIn();
        assertTrue(s.has("Do not call"));
        s.click("Overdue");
        assertTrue(s.has("Ben Carter"));
        assertFalse(s.has("Maya Ortiz"));
        s.click("All");
        s.type("Search name, phone or email", "MAYA");
        assertTrue(s.has("Maya Ortiz"));
        assertFalse(s.has("Ben Carter"));
        s.type("Search name, phone or email", "");
        s.click("Stage: All");
        shadowOf(dialog()).clickOnItem(2);
        assertTrue(s.has("Stage: Contacted"));
        assertTrue(s.has("Ben Carter"));
        assertFalse(s.has("Maya Ortiz"));
    }

    @Test public void groupsTasksAndMarksTodaysCalls() throws Exception {
        Screen s = signedIn();
        s.click("Tasks");
        List<String> texts = s.texts();
        assertTrue(texts.indexOf("Overdue") < texts.indexOf("Call back about pricing"));
        assertTrue(texts.indexOf("Call back about pricing") < texts.indexOf("Upcoming"));
        assertTrue(texts.indexOf("Upcoming") < texts.indexOf("Send the quote"));
        assertFalse(s.has("Close the file"));
        s.click("Calendar");
        assertTrue(s.has("Ben Carter"));
        assertTrue(s.has("Today"));
    }

    @Test public void opensALeadFromTheListAndFromAReminder() throws Exception {
        Screen s = signedIn();
        s.click("Maya Ortiz");
        assertTrue(s.has("maya@example.com"));
        assertTrue(s.has("Send the quote"));
        assertTrue(s.has("No booked calls"));
        s.activity.onBackPressed();
        assertTrue(s.has("Ben Carter"));
        Screen reminder = new Screen(Robolectric.buildActivity(MainActivity.class,
            new Intent(context, MainActivity.class).putExtra("lead_id", "l2")).setup().get());
        assertTrue(reminder.has("Call back about pricing"));
        assertTrue(reminder.has("+15550102"));
    }

    @Test public void callsALeadThenAsksAndQueuesTheOutcome() throws Exception {
        Api.login(context, "agent", "agent-pass", "demo");
        Api.sync(context);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Screen s = new Screen(controller.get());
        s.click("Ada Brooks");
        assertFalse(s.texts().stream().anyMatch(t -> t.startsWith("Call ")));
        s.click("Back to leads");
        s.click("Maya Ortiz");
        s.click("Call +15550101");
        Intent dial = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550101", dial.getDataString());
        assertEquals("l1", Store.of(context).get("pending_call").getString("lead_id"));
        controller.pause().resume();
        Store store = Store.of(context);
        assertFalse(store.get("pending_call").has("lead_id"));
        assertEquals("call_attempt", store.queue().get(0).getJSONObject("payload").getString("kind"));
        assertEquals("How did the call go?", shadowOf(dialog()).getTitle());
        shadowOf(dialog()).clickOnItem(0);
        JSONObject outcome = store.queue().get(1).getJSONObject("payload");
        assertEquals("call_outcome", outcome.getString("kind"));
        assertEquals("reached", outcome.getString("outcome"));
        assertEquals("l1", outcome.getString("lead_id"));
        assertFalse(store.get("outcome_due").has("lead_id"));
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(SyncJob.SOON));
    }

    @Test public void syncsAndLogsOut() throws Exception {
        Screen s = signedIn();
        Backend.server.data().getJSONArray("leads").put(new JSONObject().put("id", "l4").put("name", "Noor Haddad").put("stage_id", "new"));
        s.click("Sync now");
        Backend.await(() -> s.has("Noor Haddad"));
        s.click("Chat");
        assertEquals(TeamSpaceActivity.class.getName(), shadowOf(s.activity).getNextStartedActivity().getComponent().getClassName());
        s.click("Log out");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(() -> s.has("Sign in"));
        assertFalse(Store.of(context).signedIn());
        assertTrue(Store.of(context).leads().isEmpty());
    }
}
