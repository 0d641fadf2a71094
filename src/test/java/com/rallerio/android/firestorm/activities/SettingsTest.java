/*
 * Opens Settings from the chooser through the JS bridge, optionally changes a setting, and leaves
 * with back. The result Settings hands to the chooser appears as one event that lists the changed
 * keys after changes=. settingsResult fetches that event and fails, showing the whole event list,
 * when it is missing.
 */
package com.rallerio.android.firestorm.activities;

import static org.junit.Assert.assertTrue;

import com.rallerio.android.firestorm.host.HostTest;

import org.junit.Test;

public class SettingsTest extends HostTest {

    private String settingsResult() {
        String result = event("result to Chooser: ");
        assertTrue("no result in " + host.events(), result != null);
        return result;
    }

    @Test
    public void changedSettingIsReturnedToChooserAndVersionsShow() {
        backend("newsstand");
        startApp();
        host.js("{\"action\":\"app.settings\"}");
        assertTrue(host.top() instanceof Settings);
        assertEvent("toast: 3.0.008");
        assertEvent("toast:  [300]");
        host.set("debug", "true");
        host.back();
        assertTrue(host.top() instanceof Chooser);
        // The \b stops a longer key that merely ends in debug from matching, and each listed key
        // is followed by a comma.
        assertTrue(settingsResult(), settingsResult().matches("result to Chooser: 1 changes=.*\\bdebug,.*"));
    }

    @Test
    public void unchangedVisitReturnsNoKeysAndUnchangedAccountIsNotReported() {
        backend("newsstand");
        startApp();
        host.js("{\"action\":\"app.settings\"}");
        host.back();
        // Clearing the events drops the first visit's result, so only the second visit's result is
        // checked.
        host.events().clear();
        host.js("{\"action\":\"app.settings\"}");
        host.pref("connectedAccountEntry");
        assertTrue(host.top() instanceof ConnectedAccount);
        host.back();
        host.back();
        // Nothing after changes= means that visiting ConnectedAccount without changing the account
        // does not count as a change.
        assertTrue(settingsResult(), settingsResult().equals("result to Chooser: 1 changes="));
    }
}
