package com.altevel.agent;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    Context context;

    @Before public void setUp() throws Exception { Backend.reset(); context = RuntimeEnvironment.getApplication(); }

    @Test public void signInStoresSessionAndASecond401WipesIt() throws Exception {
        Api.login(context, "agent", "agent-pass", "demo");
        assertTrue(Store.of(context).signedIn());
        Backend.server.load(Backend.data());
        try { Api.request(context, "presence", new JSONObject()); fail(); }
        catch (Api.Failure e) { assertEquals(401, e.status); }
        assertFalse(Store.of(context).signedIn());
    }
}
