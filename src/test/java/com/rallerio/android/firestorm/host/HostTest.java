package com.rallerio.android.firestorm.host;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** Base of the tests that run the app through the host against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    private static BackendServer backend;
    private static String backendType;

    protected final AppHost host = new AppHost(Boolean.getBoolean("host.verbose") ? System.out : null);

    /** The backend stand-in serving the given app type (folio, restricted_folio, preview, newsstand, multi_newsstand). */
    protected static void backend(String appType) {
        if (!appType.equals(backendType)) {
            if (backend != null) backend.stop();
            backend = BackendServer.start(0, appType);
            backendType = appType;
        }
    }

    /** The app's private preferences of that name. */
    protected static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected String event(String fragment) {
        for (String e : host.events()) {
            if (e.contains(fragment)) return e;
        }
        return null;
    }

    protected void assertEvent(String fragment) {
        assertTrue("no event with '" + fragment + "' in " + host.events(), event(fragment) != null);
    }

    /** The app from the launcher to its first screen after the splash. */
    protected void startApp(String... extras) {
        host.start(extras);
        host.waitMs(4000);
        // on a loaded machine the splash's background work gets less real time: wait for it, within bounds
        for (int i = 0; i < 20 && host.top() instanceof com.rallerio.android.firestorm.activities.Intro; i++) host.waitMs(500);
    }
}
