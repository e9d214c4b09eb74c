// Stand-in for Firebase's FirebaseApp (Google Play services and Google's push servers are not here):
// only the members that PushService calls. It keeps the configured app for this process.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();
    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) { this.context = context; this.options = options; }

    public static synchronized List<FirebaseApp> getApps(Context context) { return new ArrayList<>(apps); }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        FirebaseApp app = new FirebaseApp(context.getApplicationContext(), options); apps.add(app); return app;
    }

    public static synchronized FirebaseApp getInstance() {
        if (apps.isEmpty()) throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        return apps.get(0);
    }

    public Context getApplicationContext() { return context; }

    public FirebaseOptions getOptions() { return options; }
}
