/*
 * Starts the app through its splash screen against named backend scenarios and checks what the
 * start leaves behind: cached fonts, screens and config under Storage's directories, the
 * preferences it sets, and the screen the host ends on. Several tests start, kill and start again
 * to check behaviour that depends on an earlier run. These cover an offline start after a login, a
 * reply that cannot be parsed, repeated starts that die in the splash, and a backend whose app
 * type changed. savedConfigVersion reads back a version number from the config file the start
 * saved.
 */
package com.rallerio.android.firestorm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.widget.TextView;

import com.rallerio.android.firestorm.helpers.Common;
import com.rallerio.android.firestorm.helpers.Storage;
import com.rallerio.android.firestorm.host.HostTest;

import ed.firestorm.lib.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

public class IntroTest extends HostTest {

    /** The saved config's version without the part that follows its content. */
    private static int savedConfigVersion() throws Exception {
        // Integer division by one million drops the low six digits; for example, a saved version
        // of 310000123 gives 310. Throws if the file, the config object or a numeric version is
        // missing.
        return Integer.parseInt(new JSONObject(Common.fileToString(Storage.appConfigFileName(null), false)).getJSONObject("config").getString("version")) / 1000000;
    }

    @Test
    public void firstStartCopiesBundleSavesNewerConfigAndScreensThenOpensChooser() throws Exception {
        backend("newsstand");
        // host.start creates the splash, whose version field is read from the first created
        // activity; the wait then gives the start time to copy the bundle and fetch the config
        // before the file checks.
        host.start();
        assertEquals("3.0.008", ((TextView) host.created.get(0).findViewById(R.id.introVersion)).getText().toString());
        host.waitMs(4000);
        assertTrue(new File(Storage.appCacheFontsRootDirectory(), "edfont.ttf").exists());
        assertEquals(310, savedConfigVersion());
        assertTrue("screens unzipped", new File(Storage.appCacheHtmlRootDirectory(), "screens.json").exists());
        assertTrue(host.top() instanceof Chooser);
        assertEvent("load: file://" + Storage.appCacheHtmlRootDirectory() + "/chooser.html");
        assertEquals("EDFApp/Android/35/com.quavaren.player.digital/30008", prefs("General").getString("UAG", null));
    }

    @Test
    public void offlineStartUsesCachedConfigAndSkipsLoginAfterASuccessfulOne() throws Exception {
        backend("restricted_folio");
        startApp();
        assertTrue(host.top() instanceof Login);
        // Logs in through the same JS bridge action the login page uses; this successful login is
        // what lets the later offline start skip Login.
        host.js("{\"action\":\"app.loginEdUser\",\"username\":\"reader@example.com\",\"password\":\"secret\",\"callbackId\":1}");
        assertTrue(host.top() instanceof Chooser);
        // The files and preferences survive the kill, so the next start sees the cached config and
        // the earlier login.
        host.kill();
        host.online(false);
        startApp();
        assertTrue(host.top() instanceof Chooser);
        // The loginSkipped intent extra tells the chooser that Login was bypassed.
        assertTrue(host.top().getIntent().getBooleanExtra("loginSkipped", false));
        assertEquals(312, savedConfigVersion());
    }

    @Test
    public void aReplyThatIsNotJsonKeepsTheCachedConfig() throws Exception {
        backend("newsstand");
        startApp();
        // The config saved by this first start is the one the unparseable reply must leave
        // untouched.
        host.kill();
        // a backend whose every SOAP reply is cut off after its first brace
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with status 200, so only the cut-off JSON inside the reply can make
        // the start fail.
        broken.createContext("/", ex -> {
            byte[] body = ("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                    + "<ns1:Reply xmlns:ns1=\"urn:edapp\"><return>{\"config\":</return></ns1:Reply></SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        broken.start();
        try {
            // Points the saved config at the port the server received when it bound to port 0.
            String config = Common.fileToString(Storage.appConfigFileName(null), false).replace("127.0.0.1:18080", "127.0.0.1:" + broken.getAddress().getPort());
            Common.stringToFile(Storage.appConfigFileName(null), config);
            startApp();
            assertTrue(host.top() instanceof Chooser);
            // The file must equal the text written before the start, so a failed parse does not
            // overwrite the cache.
            assertEquals(config, Common.fileToString(Storage.appConfigFileName(null), false));
        } finally {
            // stop(0) shuts the server down at once, even when an assertion above failed.
            broken.stop(0);
        }
    }

    @Test
    public void startsThatDieInIntroPastTheThresholdOfferDiagnostics() {
        backend("newsstand");
        for (int start = 0; start < 3; start++) {
            host.start();
            host.kill();
        }
        // Three starts killed in the splash leave the counter at 2, and the fourth start is the
        // one that offers diagnostics.
        assertEquals(2, prefs("General").getInt("CrashCounter", 0));
        host.start();
        assertEvent("dialog: Diagnostics | The app did not start properly several times.");
        host.button("positive");
        String share = event("intent started: android.intent.action.CHOOSER");
        assertNotNull(share);
        // The share intent must send several files at once and include both the logcat file and
        // the pivot log.
        assertTrue(share, share.contains("SEND_MULTIPLE") && share.contains("/log/logcat") && share.contains("/log/pivot"));
        // Accepting the dialog resets the counter to 0; the default of -1 makes a missing key fail
        // the check.
        assertEquals(0, prefs("General").getInt("CrashCounter", -1));
    }

    @Test
    public void longPressOnTheSplashSavesLogcatAndTheConfigCopy() {
        backend("newsstand");
        startApp();
        host.kill();
        host.start();
        // The second argument true makes this a long press, which must write the logcat file and a
        // public copy of the config.
        host.tap("introImage", true);
        assertTrue(new File(Storage.appLogCatFile()).length() > 0);
        assertTrue(new File(Storage.appConfigFileNamePublic(null)).exists());
    }

    @Test
    public void languageFromSettingsSetsTheLocaleAndOrientationComesFromResources() {
        backend("newsstand");
        Locale before = Locale.getDefault();
        try {
            // The language is set before the start; the finally block restores the JVM default
            // locale so later tests keep theirs.
            host.set("language", "de");
            host.start();
            assertEquals("de", Locale.getDefault().getLanguage());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, host.created.get(0).getRequestedOrientation());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void pushRegistersAtStartAndUnregistersWhenDisabled() {
        backend("newsstand");
        startApp();
        // Push value 1 follows the registration at start. Leaving Settings with notifications
        // disabled sets it to -1, and the next start turns it into 2 and removes the registration
        // id.
        assertEquals(1, prefs("Push").getInt("value", -1));
        assertNotNull(prefs("FCM").getString("fcm_reg_id", null));
        host.js("{\"action\":\"app.settings\"}");
        host.set("notificationsEnabled", "false");
        host.back();
        assertEquals(-1, prefs("Push").getInt("value", 0));
        host.kill();
        startApp();
        assertEquals(2, prefs("Push").getInt("value", -1));
        assertEquals(null, prefs("FCM").getString("fcm_reg_id", null));
    }

    @Test
    public void aChangedAppTypeCleansTheCache() throws Exception {
        backend("newsstand");
        startApp();
        // A file in the offline-issues directory shows whether the next start cleaned the cache.
        File offline = new File(Storage.appOfflineIssuesRootDirectory(), "stale.html");
        offline.getParentFile().mkdirs();
        assertTrue(offline.createNewFile());
        host.kill();
        // The second start meets a backend of another app type, which deletes the cached offline
        // issues and saves that backend's config.
        backend("folio");
        startApp();
        assertFalse(offline.exists());
        assertEquals(311, savedConfigVersion());
    }
}
