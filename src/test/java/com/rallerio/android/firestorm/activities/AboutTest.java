/*
 * Drives the diagnostics button on the About screen and checks what it shares. startDiagnostics
 * goes from the page's app.settings action, through the About preference, to the confirmation
 * dialog and accepts it. Online, the share chooser opens only after the traceroute has had 31 s of
 * host time. Offline, it opens at once, and leaving About during a run closes the progress dialog.
 */
package com.rallerio.android.firestorm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rallerio.android.firestorm.helpers.Common;
import com.rallerio.android.firestorm.helpers.Storage;
import com.rallerio.android.firestorm.host.HostTest;
import com.rallerio.android.firestorm.log.ErrorLog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AboutTest extends HostTest {
    /**
     * Prefix of the content URIs of the log files in the shared STREAM list.
     */
    private static final String FILES = "content://com.quavaren.player.digital.fileprovider/log/";

    private void startDiagnostics() {
        host.js("{\"action\":\"app.settings\"}");
        host.pref("aboutEntry");
        assertTrue(host.top() instanceof About);
        host.tap("buttonDiag", false);
        assertEvent("dialog: Diagnostics | Collect diagnostic data and send it to the publisher? [positive: Yes] [negative: No]");
        host.button("positive");
        assertEvent("dialog:  | Collecting diagnostic data");
    }

    @Test
    public void aboutPageAndDiagnosticsShareTheFilesAfterTheTracerouteTimeout() {
        backend("newsstand");
        startApp();
        ErrorLog.add("an earlier error");
        startDiagnostics();
        assertEvent("[About] load: file:///android_asset/About/about.html");
        // Nothing is shared yet: the share waits for the traceroute, and the 31 s wait below lets
        // it run out.
        assertNull("shared before the traceroute timeout", event("intent started"));
        host.waitMs(31000);
        String share = event("intent started: android.intent.action.CHOOSER");
        assertTrue(host.events().toString(), share != null);
        assertTrue(share, share.contains("android.intent.action.SEND_MULTIPLE type=text/plain android.intent.extra.SUBJECT=Digital Reader diagnostic data"));
        assertTrue(share, share.contains("STREAM=[" + FILES + "logcat, " + FILES + "errors.log, " + FILES + "pivot, " + FILES + "traceroute.0]"));
        // The traceroute file .0 starts with the host that was traced, and the public config copy
        // must read the same as the private config file.
        assertEquals("cdn-content-ssl.publisher.example", Common.fileToString(Storage.appTracerouteFile() + ".0", true).trim());
        assertEquals(Common.fileToString(Storage.appConfigFileName(null), true), Common.fileToString(Storage.appConfigFileNamePublic(null), true));
    }

    @Test
    public void leavingAboutWhileDiagnosticsRunClosesTheProgressDialog() {
        backend("newsstand");
        startApp();
        startDiagnostics();
        host.back();
        assertTrue(host.top() instanceof Settings);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Lets the traceroute time run out with About already closed.
        host.waitMs(31000);
    }

    @Test
    public void offlineDiagnosticsShareAtOnceWithNoConnectivity() {
        backend("newsstand");
        host.start();
        host.online(false);
        host.waitMs(4000);
        startDiagnostics();
        assertEvent("intent started: android.intent.action.CHOOSER");
        // With no network, the traceroute file holds the host and a no-connectivity line instead
        // of hops.
        assertEquals("cdn-content-ssl.publisher.example\nNO CONNECTIVIY", Common.fileToString(Storage.appTracerouteFile() + ".0", true).trim());
    }
}
