/*
 * Drives MainActivity under Robolectric through Backend and the Screen helper, and checks sign-in,
 * two-step enrolment, lead filtering and sorting, tasks, calls, sync and logout. Each test begins
 * with setUp. signedIn() prepares a session and synced data before the activity exists. signInAs()
 * goes through the sign-in form on a fresh activity instead. Assertions read the visible texts
 * through Screen, the newest AlertDialog through ShadowAlertDialog, and what the app persisted or
 * queued through Store.
 */
package com.altevel.agent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.List;

import mobileapi.MobileApiServer;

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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set in setUp from RuntimeEnvironment.getApplication(); startsOnTheSignInScreen checks that
     * it is an AgentApp.
     */
    Context context;

    /**
     * Backend.reset() is called before the context is taken, so every test starts from Backend's
     * reset state rather than from whatever an earlier test left.
     */
    @Before public void setUp() throws Exception { Backend.reset(); context = RuntimeEnvironment.getApplication(); }

    /**
     * Only signedIn() assigns this, so tests that drive the lifecycle (pause/resume) must start
     * from signedIn().
     */
    ActivityController<MainActivity> controller;

    /**
     * Signing in and syncing come before the activity is built, so the activity is created with
     * the session and synced leads already stored and no waiting is needed.
     */
    Screen signedIn() throws Exception {
        Backend.signIn(context);
        Api.sync(context);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return new Screen(controller.get());
    }

    /**
     * The workspace is always "demo". This returns right after the click without waiting for the
     * reply, so callers use Backend.await for the next screen.
     */
    Screen signInAs(String user, String password) {
        Screen s = new Screen(Robolectric.setupActivity(MainActivity.class));
        s.type("Workspace", "demo"); s.type("Username", user); s.type("Password", password);
        s.click("Sign in");
        return s;
    }

    /**
     * Returns the most recently shown dialog, so callers read it right after the action that opens
     * it.
     */
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** The start (README): the launcher under AgentApp against the stand-in server prints its first screen. */
    @Test public void startsOnTheSignInScreen() {
        assertTrue(context instanceof AgentApp);
        Screen s = new Screen(Robolectric.setupActivity(MainActivity.class));
        // Prints the server origin and the non-empty visible texts joined with " | ".
        System.out.println("Server: " + Api.ORIGIN + "\nFirst screen: " + String.join(" | ", s.texts().stream().filter(t -> !t.isEmpty()).toList()));
        assertTrue(s.has("Sign in"));
    }

    @Test public void signsInAndShowsTheLeads() throws Exception {
        // A wrong password first, so the error is seen before retrying on the same screen with the
        // right one.
        Screen s = signInAs("agent", "nope");
        Backend.await(() -> s.has("Wrong workspace, username or password"));
        s.type("Password", "agent-pass");
        s.click("Sign in");
        Backend.await(() -> s.has("Maya Ortiz"));
        assertTrue(s.has("Ben Carter"));
    }

    @Test public void enrolsTwoStepSignInAndShowsTheRecoveryCodesOnce() throws Exception {
        Screen s = signInAs("secure", "secure-pass");
        // The enrolment secret is spotted as 32 characters from A–Z and 2–7, the same alphabet and
        // length the server's mfa-enroll produces.
        Backend.await(() -> s.texts().stream().anyMatch(t -> t.matches("[A-Z2-7]{32}")));
        String secret = s.texts().stream().filter(t -> t.matches("[A-Z2-7]{32}")).findFirst().get();
        // Five digits can never equal a six-digit code, so this must be refused.
        s.type("Code", "12345");
        s.click("Verify");
        Backend.await(() -> s.has("That code is not right"));
        // The code is computed for the current time; the server also accepts the 30-second steps
        // either side, which covers a step boundary crossed between here and the check.
        s.type("Code", MobileApiServer.totp(secret, System.currentTimeMillis()));
        s.click("Verify");
        Backend.await(() -> s.has("Maya Ortiz"));
        assertEquals("Save your recovery codes", shadowOf(dialog()).getTitle());
        // The server issues 8 recovery codes, so 9 parts after splitting on runs of newlines means
        // the eight codes plus one more line.
        assertEquals(9, shadowOf(dialog()).getMessage().toString().split("\n+").length);
        // The codes appear only in the dialog and are not kept in the stored session.
        assertFalse(Store.of(context).get("session").has("recovery_codes"));
    }

    /**
     * Keeps only the three seeded lead names, in their on-screen order, so list order can be
     * compared.
     */
    static List<String> names(Screen s) { return s.texts().stream().filter(t -> t.matches("Maya Ortiz|Ben Carter|Ada Brooks")).toList(); }

    @Test public void filtersAndSortsTheLeadsBySearchQuickFilterStageAndOrder() throws Exception {
        Screen s = signedIn();
        // The default order, before any sort button is pressed.
        assertEquals(List.of("Ben Carter", "Maya Ortiz", "Ada Brooks"), names(s));
        assertTrue(s.has("Do not call"));
        s.click("Name");
        assertEquals(List.of("Ada Brooks", "Ben Carter", "Maya Ortiz"), names(s));
        s.click("Newest");
        assertEquals(List.of("Maya Ortiz", "Ada Brooks", "Ben Carter"), names(s));
        s.click("With tasks");
        assertEquals(List.of("Maya Ortiz", "Ben Carter"), names(s));
        s.click("Overdue");
        assertEquals(List.of("Ben Carter"), names(s));
        s.click("All");
        s.type("Search name, phone or email", "MAYA");
        assertEquals(List.of("Maya Ortiz"), names(s));
        s.type("Search name, phone or email", "");
        s.click("Stage: All");
        // Item 1 of the stage picker is taken as the "New" stage; the label change is checked on
        // the next line.
        shadowOf(dialog()).clickOnItem(1);
        assertTrue(s.has("Stage: New"));
        assertEquals(List.of("Maya Ortiz", "Ada Brooks"), names(s));
    }

    @Test public void groupsTasksAndMarksTodaysCalls() throws Exception {
        Screen s = signedIn();
        s.click("Tasks");
        List<String> shown = List.of("Overdue", "Call back about pricing", "Upcoming", "Send the quote", "Close the file");
        // Only the first four labels are expected on screen and in this order; the last task is
        // not shown under this view.
        assertEquals(shown.subList(0, 4), s.texts().stream().filter(shown::contains).toList());
        s.click("Calendar");
        assertTrue(s.has("Ben Carter") && s.has("Today"));
    }

    @Test public void opensALeadFromTheListAndFromAReminder() throws Exception {
        Screen s = signedIn();
        s.click("Maya Ortiz");
        assertTrue(s.has("maya@example.com") && s.has("Send the quote") && s.has("No booked calls"));
        s.activity.onBackPressed();
        assertTrue(s.has("Ben Carter"));
        // Building the activity with a lead_id extra, as a reminder does, opens that lead directly
        // instead of the list.
        Screen reminder = new Screen(Robolectric.buildActivity(MainActivity.class,
            new Intent(context, MainActivity.class).putExtra("lead_id", "l2")).setup().get());
        assertTrue(reminder.has("Call back about pricing") && reminder.has("+15550102"));
    }

    @Test public void callsALeadThenAsksAndQueuesTheOutcome() throws Exception {
        Screen s = signedIn();
        s.click("Ada Brooks");
        // No visible text starts with "Call ", so this lead offers no call button.
        assertFalse(s.texts().stream().anyMatch(t -> t.startsWith("Call ")));
        s.click("Back to leads");
        s.click("Maya Ortiz");
        s.click("Call +15550101");
        Intent dial = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:+15550101", dial.getAction() + " " + dial.getDataString());
        Store store = Store.of(context);
        // The pending call is recorded when the dialer is started, before the app is paused.
        assertEquals("l1", store.get("pending_call").getString("lead_id"));
        // Pausing and resuming acts as a return from the dialer. The resume clears pending_call,
        // queues a call_attempt and asks for the outcome.
        controller.pause().resume();
        assertFalse(store.get("pending_call").has("lead_id"));
        assertEquals("call_attempt", store.queue().get(0).getJSONObject("payload").getString("kind"));
        assertEquals("How did the call go?", shadowOf(dialog()).getTitle());
        // Item 0 of the outcome dialog is expected to queue the outcome "reached".
        shadowOf(dialog()).clickOnItem(0);
        JSONObject outcome = store.queue().get(1).getJSONObject("payload");
        assertEquals("call_outcome reached l1", outcome.getString("kind") + " " + outcome.getString("outcome") + " " + outcome.getString("lead_id"));
        assertFalse(store.get("outcome_due").has("lead_id"));
        // A job with id SyncJob.SOON must be pending after the outcome is queued.
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(SyncJob.SOON));
    }

    @Test public void syncsOpensChatAndLogsOutCancellingAlarms() throws Exception {
        Screen s = signedIn();
        // The new lead is added only to Backend.data, so it can appear on screen only through the
        // sync triggered next.
        Backend.data.getJSONArray("leads").put(new JSONObject().put("id", "l4").put("name", "Noor Haddad").put("stage_id", "new"));
        s.click("Sync now");
        Backend.await(() -> s.has("Noor Haddad"));
        s.click("Chat");
        assertEquals(TeamSpaceActivity.class.getName(), shadowOf(s.activity).getNextStartedActivity().getComponent().getClassName());
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // Alarms exist while signed in, so the later empty check shows that logout cancelled them.
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
        s.click("Log out");
        // Log out asks for confirmation first; the positive button confirms it.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(() -> s.has("Sign in"));
        assertFalse(Store.of(context).signedIn());
        assertTrue(Store.of(context).leads().isEmpty());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
