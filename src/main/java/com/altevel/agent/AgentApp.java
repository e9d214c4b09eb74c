/*
 * At application start, configures push from the stored meta record's push object, but only when
 * signed in.
 */
package com.altevel.agent;

import android.app.Application;

public class AgentApp extends Application
{
    @Override public void onCreate()
    {
        super.onCreate();
        Store s = Store.of(this);
        if (s.signedIn())
            PushService.configure(this, s.get("meta").optJSONObject("push"));
    }
}
