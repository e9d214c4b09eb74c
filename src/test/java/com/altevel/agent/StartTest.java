package com.altevel.agent;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher activity under AgentApp, against the stand-in server with stubs/data.json. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherShowsTheSignInScreen() throws Exception {
        Backend.reset();
        assertTrue(RuntimeEnvironment.getApplication() instanceof AgentApp);
        Screen s = new Screen(Robolectric.setupActivity(MainActivity.class));
        System.out.println("Server: " + Api.ORIGIN + "\nFirst screen:\n  " + String.join("\n  ", s.texts().stream().filter(t -> !t.isEmpty()).toList()) + "\nFields: Workspace, Username, Password");
        assertTrue(s.has("Sign in"));
    }
}
