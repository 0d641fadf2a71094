package com.rallerio.android.firestorm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rallerio.android.firestorm.helpers.Download;
import com.rallerio.android.firestorm.helpers.Storage;
import com.rallerio.android.firestorm.host.HostTest;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ChooserTest extends HostTest {

    /**
     * Its own interface so the edit lambdas can call JSONObject methods that throw the checked
     * JSONException, which a plain Runnable or Consumer lambda could not.
     */
    interface ConfigEdit {
        void apply(JSONObject config) throws JSONException;
    }

    /** Changes the config that Intro saved and starts the app again with it. */
    void restartWithConfig(ConfigEdit edit) throws Exception {
        // The app has to reach Chooser first so that the config file exists to be read. host.kill
        // then ends the app so that open starts it again on the edited file.
        startApp();
        await(Chooser.class);
        File file = new File(Storage.appConfigFileName(null));
        JSONObject config = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        edit.apply(config);
        Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        host.kill();
        open();
    }

    /**
     * Searches only data.content[0].digital_contents, linearly, for the first entry whose ident
     * matches. Returns null when there is none, so a caller that chains put on the result gets a
     * NullPointerException.
     */
    static JSONObject edition(JSONObject config, String ident) throws JSONException {
        JSONArray list = config.getJSONObject("data").getJSONArray("content").getJSONObject(0).getJSONArray("digital_contents");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("ident").equals(ident)) return list.getJSONObject(i);
        }
        return null;
    }

    /** A slow network: every worker of the backend stand-in waits for a request body that comes later. */
    static List<Socket> holdBackend() throws Exception {
        // Each of the eight connections sends a POST header that declares a 10-byte body and then
        // sends no body, so the server side keeps waiting on it. The sockets stay open until
        // release closes them.
        List<Socket> held = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            Socket s = new Socket("127.0.0.1", 18080);
            OutputStream out = s.getOutputStream();
            out.write("POST /hold HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 10\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            held.add(s);
        }
        return held;
    }

    /**
     * Closing the sockets ends the half-sent requests and frees the backend's workers again.
     */
    static void release(List<Socket> held) throws Exception {
        for (Socket s : held) s.close();
    }

    /** Lets the app run until the screen is open (a slow first start may take a while). */
    void await(Class<?> screen) {
        // At most 60 steps of one second of host time, ending early once the screen is on top. The
        // failure message lists all events so a missing screen can be traced.
        for (int i = 0; i < 60 && !screen.isInstance(host.top()); i++) host.waitMs(1000);
        assertTrue("no " + screen.getSimpleName() + " in " + host.events(), screen.isInstance(host.top()));
    }

    /**
     * Starts the app and waits up to 60 s of host time for Chooser.
     */
    void open() {
        startApp();
        await(Chooser.class);
    }

    /** A login app: the login page signs the user in and Chooser opens. */
    void logIn(String user, String password) {
        // The user and password go into the JSON text as they are, so they must not contain a
        // double quote or backslash. The login uses callbackId 1.
        startApp();
        await(Login.class);
        host.js("{\"action\":\"app.loginEdUser\",\"username\":\"" + user + "\",\"password\":\"" + password + "\",\"callbackId\":1}");
        await(Chooser.class);
    }

    /**
     * Reads the resource text from the Robolectric application, so assertions follow the current
     * strings rather than copied literals.
     */
    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Substring match, so one event can count toward several fragments; a fragment found nowhere
     * gives 0.
     */
    private int count(String fragment) {
        int n = 0;
        for (String e : host.events()) if (e.contains(fragment)) n++;
        return n;
    }

    // ---------------------------------------------------------------- 8 catalog

    @Test
    public void getDataSendsVersionsUserConfigOnlineStateAndDebug() {
        // debug is set before the app opens, so the getData reply must end with the
        // window.webapp.debug line along with the versions, user, config, online state and edition
        // data.
        backend("newsstand");
        host.set("debug", "true");
        open();
        host.js("{\"action\":\"app.getData\"}");
        assertEvent("js: webapp.appFrameworkVersion='35';webapp.appVersion='30008';webapp.appIdentifier='com.quavaren.player.digital';webapp.appCoreVersion='300'");
        assertEvent("js: chooserJS.edUserChanged({username:\"\"})");
        assertEvent("js: chooserJS.issuesDataChanged({\"config\":{\"version\":\"310");
        assertEvent("\"ident\":\"qt-2024-spring\"");
        assertEvent("js: chooserJS.netAvailableChanged('Available')");
        assertEvent("js: window.webapp.debug=true;");
    }

    // ---------------------------------------------------------------- 9 view

    @Test
    public void viewOpensPlayerWithViewToken() {
        backend("newsstand");
        open();
        host.js("{\"action\":\"view\",\"ident\":\"qw-2024-01\",\"id\":\"101\"}");
        assertTrue(host.top() instanceof Player);
        // A view token is 32 lowercase hex characters appended to the online URL of the edition.
        assertTrue(event("[Player] load: ").matches(".*load: http://127\\.0\\.0\\.1:18080/online/qw-2024-01\\.html\\?token=[0-9a-f]{32}"));
    }

    /**
     * qw-2024-02 is not readable for this backend. View stays on Chooser, and each of two download
     * requests reports 'none' at once, so neither leaves a task behind. Viewing qw-2024-01
     * afterwards still opens Player.
     */
    @Test
    public void editionNotReadableIsNotOpenedNorDownloadedAndLeavesBothFree() {
        backend("newsstand");
        open();
        host.js("{\"action\":\"view\",\"ident\":\"qw-2024-02\",\"id\":\"102\"}");
        assertTrue(host.top() instanceof Chooser);
        host.js("{\"action\":\"download\",\"ident\":\"qw-2024-02\"}");
        host.js("{\"action\":\"download\",\"ident\":\"qw-2024-02\"}");
        assertEquals(2, count("js: chooserJS.setPublicationDownloadStatus('qw-2024-02','none',0,100)"));
        host.js("{\"action\":\"view\",\"ident\":\"qw-2024-01\",\"id\":\"101\"}");
        assertTrue(host.top() instanceof Player);
    }

    @Test
    public void failedViewTokenShowsAlert() throws Exception {
        backend("newsstand");
        // the app's data says bought, the backend says not
        restartWithConfig(c -> edition(c, "qw-2024-02").put("bought", "1"));
        host.js("{\"action\":\"view\",\"ident\":\"qw-2024-02\",\"id\":\"102\"}");
        assertTrue(host.top() instanceof Chooser);
        assertEvent("dialog: Error | " + string(ed.firestorm.lib.R.string.player_prepare_error));
        assertEvent("[FFFB6C1F] [neutral: Continue]");
        // After the error is dismissed, another edition still opens, so the failed view left
        // Chooser usable.
        host.button("neutral");
        host.js("{\"action\":\"view\",\"ident\":\"qw-2024-01\",\"id\":\"101\"}");
        assertTrue(host.top() instanceof Player);
    }

    @Test
    public void skippedLoginAsksToLogInAgain() throws Exception {
        // Logs in, then restarts offline so that startup happens without the backend. The checker
        // is woken after going online, and the view must then ask the reader to log in again and
        // stay on Chooser.
        backend("restricted_folio");
        logIn("reader@example.com", "secret");
        host.kill();
        host.online(false);
        startApp();
        await(Chooser.class);
        host.online(true);
        wakeOnlineChecker();
        host.js("{\"action\":\"view\",\"ident\":\"qw-2024-01\",\"id\":\"101\"}");
        assertEvent("dialog: Info | " + string(ed.firestorm.lib.R.string.relogin_msg));
        assertTrue(host.top() instanceof Chooser);
    }

    /** The online checker sleeps 5 to 15 s of real time between checks; wakes it as that time passing would. */
    private void wakeOnlineChecker() {
        // Interrupts every live thread with exactly that name; if none exists only the 1 s wait
        // happens. The wait gives the woken check time to report.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("EDF.Chooser$OnlineStatusChecker")) t.interrupt();
        }
        host.waitMs(1000);
    }

    // ---------------------------------------------------------------- 10 live content

    @Test
    public void viewDebugIssueOpensLiveUrlInPlayer() {
        backend("newsstand");
        open();
        // With viewDebugIssue the given live_url is loaded as it stands, with no view token
        // appended.
        host.js("{\"action\":\"viewDebugIssue\",\"ident\":\"qw-2024-01\",\"id\":\"101\",\"live_url\":\"http://127.0.0.1:18080/online/qw-2024-01.html\"}");
        assertTrue(host.top() instanceof Player);
        assertEvent("[Player] load: http://127.0.0.1:18080/online/qw-2024-01.html");
    }

    // ---------------------------------------------------------------- 11 download, 12 remove

    @Test
    public void downloadFetchesFilesMovesThemOfflineAndViewOpensTheOfflineCopy() throws Exception {
        backend("newsstand");
        open();
        // A stale file is placed in the edition's offline folder before downloading; it must be
        // gone afterwards, so the download replaces the folder rather than merging into it.
        File stale = new File(Storage.appOfflineIssuesRootDirectory() + "/editions/qw-2024-01/old.png");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[]{1});
        host.js("{\"action\":\"download\",\"ident\":\"qw-2024-01\"}");
        host.waitMs(2000);
        // Status goes waiting, downloading, processing at 100 of 100, then back to none once the
        // edition is in place.
        assertEvent("js: chooserJS.setPublicationDownloadStatus('qw-2024-01','waiting',0,100)");
        assertEvent("js: chooserJS.setPublicationDownloadStatus('qw-2024-01','downloading',");
        assertEvent("js: chooserJS.setPublicationDownloadStatus('qw-2024-01','processing',100,100)");
        assertEvent("js: chooserJS.setPublicationDownloadStatus('qw-2024-01','none',0,100)");
        assertEvent("\"ident\":\"qw-2024-01\"");
        assertEvent("\"downloaded_version\":\"3\"");
        assertEvent("Quavaren Weekly - January 2024 | Downloaded");
        String offline = Storage.appOfflineIssuesRootDirectory();
        assertTrue(new File(offline + "/qw-2024-01.html").exists());
        assertTrue(new File(offline + "/editions/qw-2024-01/images/page-2.png").exists());
        assertTrue(new File(offline + "/editions/qw-2024-01/reader.js").exists());
        assertFalse(stale.exists());
        // The edition's files were moved out of the download folder, so nothing is left there.
        assertFalse(new File(Storage.appDownloadDirectory() + "/qw-2024-01/editions").exists());
        // Preferences key is ident$downloaded. Its value here differs from the one
        // removeDeletesOfflineCopyAndTellsThePage expects after removal. downloaded_genver matches
        // the downloaded_version of 3 reported to the page.
        assertEquals("5ufaStEf", prefs("Issues.Data").getString("qw-2024-01$downloaded", ""));
        assertEquals("3", prefs("Issues.Data").getString("qw-2024-01$downloaded_genver", ""));

        host.js("{\"action\":\"view\",\"ident\":\"qw-2024-01\",\"id\":\"101\"}");
        assertTrue(host.top() instanceof Player);
        // Once downloaded, view loads the offline HTML through a file URL instead of the online
        // URL with a token.
        assertEvent("[Player] load: file://" + offline + "/qw-2024-01.html");
    }

    @Test
    public void aFileListWithCharactersAcrossItsReadChunksIsReadWhole() throws Exception {
        // the download job reads the file list in 4096-byte chunks; the stand-in echoes gv in it
        backend("newsstand");
        // 3000 copies of é are 6000 bytes in UTF-8, more than one 4096-byte chunk, so the echoed
        // value cannot come back in a single chunk.
        String gv = new String(new char[3000]).replace("\0", "\u00e9");
        String list = Download.getUrlResponse("http://127.0.0.1:18080/download/qw-2024-01?gv=" + URLEncoder.encode(gv, "UTF-8") + "&list_files=1", null, 10000, 4096);
        // The echoed value must come back whole and equal to what was sent.
        assertTrue(list, list.contains("\"old_genver\":\"" + gv + "\""));
    }

    @Test
    public void removeDeletesOfflineCopyAndTellsThePage() {
        backend("newsstand");
        open();
        host.js("{\"action\":\"download\",\"ident\":\"qw-2024-01\"}");
        host.waitMs(2000);
        String offline = Storage.appOfflineIssuesRootDirectory();
        assertTrue(new File(offline + "/qw-2024-01.html").exists());
        // idents is a JSON array sent as an escaped string, not as an array.
        host.js("{\"action\":\"app.remove_downloaded_versions\",\"idents\":\"[\\\"qw-2024-01\\\"]\"}");
        assertFalse(new File(offline + "/qw-2024-01.html").exists());
        assertFalse(new File(offline + "/editions/qw-2024-01/reader.js").exists());
        // After removal the downloaded marker takes the value the failed-download and missing-copy
        // tests also expect, and downloaded_genver drops to 0.
        assertEquals("2abreGAC", prefs("Issues.Data").getString("qw-2024-01$downloaded", ""));
        assertEquals("0", prefs("Issues.Data").getString("qw-2024-01$downloaded_genver", ""));
        List<String> e = host.events();
        // The page is told last, after the files are gone, with downloaded_version 0.
        assertTrue(e.get(e.size() - 1).contains("\"downloaded_version\":\"0\""));
    }

    @Test
    public void pauseResumeCancelAndLimitWhileTheNetworkIsSlow() throws Exception {
        backend("folio");
        open();
        host.js("{\"action\":\"app.viewChangedNotification\",\"view\":\"issues\"}");
        List<Socket> held = holdBackend();
        host.js("{\"action\":\"download\",\"ident\":\"qw-2024-01\"}");
        host.js("{\"action\":\"download\",\"ident\":\"qw-2024-02\"}");
        host.js("{\"action\":\"download\",\"ident\":\"qt-2024-spring\"}");
        assertNull(event("'qt-2024-spring','waiting'"));
        host.js("{\"action\":\"app.toggle_pause_download\",\"ident\":\"qw-2024-01\"}");
        assertEvent("js: chooserJS.setPublicationDownloadStatus('qw-2024-01','paused',0,100)");
        host.js("{\"action\":\"app.cancel_download\",\"ident\":\"qw-2024-02\"}");
        assertEvent("js: chooserJS.setPublicationDownloadStatus('qw-2024-02','none',0,100)");
        host.back();
        assertEvent("dialog: Information | " + string(ed.firestorm.lib.R.string.active_download_tasks_present) + " [positive: YES] [negative: NO]");
        host.button("negative");
        release(held);
        host.waitMs(2000);
        assertEvent("Quavaren Weekly - January 2024 | Paused");
        assertEvent("Quavaren Weekly - February 2024 | Canceled");
        assertFalse(new File(Storage.appOfflineIssuesRootDirectory() + "/qw-2024-01.html").exists());
        host.js("{\"action\":\"app.toggle_pause_download\",\"ident\":\"qw-2024-01\"}");
        host.waitMs(2000);
        // Toggling pause a second time resumes the task, which then completes.
        assertEvent("Quavaren Weekly - January 2024 | Downloaded");
        assertTrue(new File(Storage.appOfflineIssuesRootDirectory() + "/qw-2024-01.html").exists());
        assertFalse(new File(Storage.appOfflineIssuesRootDirectory() + "/qw-2024-02.html").exists());
        assertTrue(host.top() instanceof Chooser);
    }

    @Test
    public void badUrlBadListAndFailedFileEndWithTheirToasts() throws Exception {
        backend("folio");
        restartWithConfig(c -> {
            edition(c, "qw-2024-01").put("stand_alone", "ftp://127.0.0.1:18080/download/qw-2024-01");
            edition(c, "qw-2024-02").put("stand_alone", "http://127.0.0.1:18080/online/qw-2024-02.html?gv=[*[OLDGV]*]");
        });
        host.js("{\"action\":\"download\",\"ident\":\"qw-2024-01\"}");
        assertEvent("toast: " + string(ed.firestorm.lib.R.string.download_msg_invalid_url));
        host.js("{\"action\":\"download\",\"ident\":\"qw-2024-02\"}");
        assertEvent("toast: " + string(ed.firestorm.lib.R.string.download_msg_invalid_data));
        // the storage can't take the files: a file where the edition's download folder must go
        new File(Storage.appDownloadDirectory() + "/qt-2024-spring").mkdirs();
        // A plain file named editions sits where the download folder must go.
        Files.write(new File(Storage.appDownloadDirectory() + "/qt-2024-spring/editions").toPath(), new byte[]{1});
        host.js("{\"action\":\"download\",\"ident\":\"qt-2024-spring\"}");
        host.waitMs(2000);
        assertEvent("toast: " + string(ed.firestorm.lib.R.string.download_msg_partially_completed));
        assertEvent("Quavaren Travel - Spring 2024 | Stopped");
        assertEquals("2abreGAC", prefs("Issues.Data").getString("qt-2024-spring$downloaded", ""));
        assertFalse(new File(Storage.appOfflineIssuesRootDirectory() + "/qt-2024-spring.html").exists());
        // the files come, but the storage can't take the offline copy: a file where its folder must go
        new File(Storage.appDownloadDirectory() + "/qt-2024-spring/editions").delete();
        new File(Storage.appOfflineIssuesRootDirectory() + "/editions").mkdirs();
        Files.write(new File(Storage.appOfflineIssuesRootDirectory() + "/editions/qt-2024-spring").toPath(), new byte[]{1});
        host.js("{\"action\":\"download\",\"ident\":\"qt-2024-spring\"}");
        host.waitMs(2000);
        // Two in total, one from each partial failure.
        assertEquals(2, count("toast: " + string(ed.firestorm.lib.R.string.download_msg_partially_completed)));
        assertEquals("2abreGAC", prefs("Issues.Data").getString("qt-2024-spring$downloaded", ""));
    }

    @Test
    public void restrictedAppDownloadsWithAViewToken() {
        backend("restricted_folio");
        logIn("reader@example.com", "secret");
        host.js("{\"action\":\"download\",\"ident\":\"qw-2024-02\"}");
        host.waitMs(2000);
        assertEvent("Quavaren Weekly - February 2024 | Downloaded");
        assertTrue(new File(Storage.appOfflineIssuesRootDirectory() + "/qw-2024-02.html").exists());
    }

    @Test
    public void previewAppRefusesDownloadAndViewsANewVersion() throws Exception {
        backend("preview");
        logIn("editor@example.com", "preview1");
        host.js("{\"action\":\"download\",\"ident\":\"qw-2024-01\"}");
        host.waitMs(1000);
        assertNull(event("setPublicationDownloadStatus('qw-2024-01'"));
        assertFalse(new File(Storage.appOfflineIssuesRootDirectory() + "/qw-2024-01.html").exists());
        host.js("{\"action\":\"view\",\"ident\":\"qw-2024-01\",\"id\":\"101\"}");
        assertTrue(event("[Player] load: ").matches(".*load: http://127\\.0\\.0\\.1:18080/preview/e/qw-2024-01/v3-[0-9a-f]{16}"));
        // the player closes while the repeated preview still waits for its new version
        List<Socket> held = holdBackend();
        // The link repeats exactly the URL Player loaded, taken from the last load event.
        host.js("{\"action\":\"linkPress\",\"url\":\"" + event("[Player] load: ").replaceFirst(".*load: ", "") + "\"}");
        host.js("{\"action\":\"app.goBack\"}");
        release(held);
        host.waitMs(2000);
        assertTrue(host.top() instanceof Chooser);
    }

    // ---------------------------------------------------------------- 13 page files

    @Test
    public void downloadFileFetchesIntoThePageCacheOnlyInsideIt() {
        backend("newsstand");
        open();
        String cache = Storage.appCacheHtmlRootDirectory();
        String url = "http://127.0.0.1:18080/images/qw-2024-01/cover.png";
        host.js("{\"action\":\"downloadFile\",\"id\":\"c1\",\"urls\":[\"" + url + "\"],\"localPaths\":[\"images/qw-2024-01/cover.png\"]}");
        String done = "js: downloader.fileDownloaded(\"c1\"," + org.json.JSONObject.quote(cache + "/images/qw-2024-01/cover.png") + ")";
        assertEvent(done);
        assertTrue(new File(cache + "/images/qw-2024-01/cover.png").length() > 0);
        // Number of GETs so far, to show the repeated request below fetches nothing.
        int fetched = count("GET /images/qw-2024-01/cover.png");
        host.js("{\"action\":\"downloadFile\",\"id\":\"c1\",\"urls\":\"" + url + "\",\"localPaths\":\"images/qw-2024-01/cover.png\"}");
        assertEquals(2, count(done));
        assertEquals(fetched, count("GET /images/qw-2024-01/cover.png"));
        host.js("{\"action\":\"downloadFile\",\"id\":\"c2\",\"urls\":[\"" + url + "\"],\"localPaths\":[\"../../x.png\"]}");
        host.waitMs(1000);
        assertNull(event("fileDownloaded(\"c2\""));
        assertFalse(new File(cache + "/../../x.png").exists());
    }

    // ---------------------------------------------------------------- 14 account

    @Test
    public void pageLogsInGivesLastCredentialsOpensWhatTheReaderOwnsAndLogsOut() {
        backend("newsstand");
        open();
        host.js("{\"action\":\"app.loginEdUser\",\"username\":\"reader@example.com\",\"password\":\"wrong\",\"callbackId\":2}");
        host.waitMs(1000);
        assertEvent("js: chooserJS.appActionComplete(2,{error:'" + string(ed.firestorm.lib.R.string.invalid_credentials_msg) + "'})");
        host.js("{\"action\":\"app.loginEdUser\",\"username\":\"reader@example.com\",\"password\":\"secret\",\"callbackId\":3}");
        host.waitMs(1000);
        assertEvent("js: chooserJS.appActionComplete(3,{error:''})");
        assertEvent(": Account connected | reader@example.com");
        host.button("neutral");
        await(Chooser.class);
        assertEquals(2, count("screen: Intro"));
        host.js("{\"action\":\"app.getLastLoginCredentials\",\"callbackId\":4}");
        assertEvent("js: chooserJS.appActionComplete(4,{username:\"reader@example.com\",password:\"secret\"})");
        // what the reader owns opens after the login restart, without app.backToKiosk
        host.js("{\"action\":\"view\",\"ident\":\"qw-2024-02\",\"id\":\"102\"}");
        assertTrue(host.top() instanceof Player);
        assertTrue(event("[Player] load: ").matches(".*load: http://127\\.0\\.0\\.1:18080/online/qw-2024-02\\.html\\?token=[0-9a-f]{32}"));
        host.back();
        host.js("{\"action\":\"app.logoutEdUser\"}");
        await(Chooser.class);
        assertEquals(3, count("screen: Intro"));
        assertEvent(": Account disconnected | reader@example.com");
        assertNull(new com.rallerio.android.firestorm.classes.AppAccount(host.top()).getAppAccount().u);
        host.js("{\"action\":\"view\",\"ident\":\"qw-2024-02\",\"id\":\"102\"}");
        assertTrue(host.top() instanceof Chooser);
    }

    @Test
    public void pageRegistersANewUserButNotTwice() {
        backend("newsstand");
        open();
        host.js("{\"action\":\"app.registerEdUserAndLogin\",\"username\":\"new@example.com\",\"password\":\"secret7\",\"callbackId\":5}");
        host.waitMs(1000);
        assertEvent("js: chooserJS.appActionComplete(5,{error:''})");
        assertEvent("js: chooserJS.edUserChanged({username:\"new@example.com\"})");
        assertEvent(": Account connected | new@example.com");
        host.js("{\"action\":\"app.registerEdUserAndLogin\",\"username\":\"reader@example.com\",\"password\":\"secret7\",\"callbackId\":6}");
        host.waitMs(1000);
        assertEvent("js: chooserJS.appActionComplete(6,{error:'" + string(ed.firestorm.lib.R.string.register_duplicate_msg) + "'})");
    }

    // ---------------------------------------------------------------- 15 buy

    @Test
    public void webPurchaseFlagOpensTheProductsShopPage() {
        // With the app store disabled, buy and buy_product open the web shop in an outside app.
        // The URL path is /store/ followed by the product type and its ident or id.
        backend("newsstand");
        // a first start offline: the bundled config's editions and bundles are what Chooser maps
        host.online(false);
        open();
        host.js("{\"action\":\"app.isAppStoreEnabled\",\"callbackId\":1}");
        assertEvent("js: chooserJS.appActionComplete(1,{enabled:false})");
        host.js("{\"action\":\"buy\",\"ident\":\"qw-2024-02\"}");
        assertEvent("intent started: android.intent.action.VIEW http://127.0.0.1:18080/store/edition/qw-2024-02");
        host.js("{\"action\":\"buy_product\",\"id\":\"501\",\"type\":\"bundle\"}");
        assertEvent("intent started: android.intent.action.VIEW http://127.0.0.1:18080/store/bundle/501");
        host.js("{\"action\":\"buy_product\",\"id\":\"601\",\"type\":\"subscription\"}");
        assertEvent("intent started: android.intent.action.VIEW http://127.0.0.1:18080/store/subscription/601");
    }

    @Test
    public void storeBillingGivesPricesBuysNothingUnpaidAndLeavesOtherResultsToChooser() throws Exception {
        backend("newsstand");
        Object store = storeInventory();
        store.getClass().getMethod("addSkuDetails", com.rallerio.android.firestorm.billing.SkuDetails.class).invoke(store,
                new com.rallerio.android.firestorm.billing.SkuDetails("inapp",
                        "{\"productId\":\"com.quavaren.digital.qw_2024_02\",\"type\":\"inapp\",\"price\":\"2,49 EUR\",\"price_amount_micros\":2490000}"));
        try {
            restartWithConfig(c -> c.getJSONObject("config").getJSONObject("content").getJSONObject("app").put("purchase", 1));
            host.js("{\"action\":\"app.isAppStoreEnabled\",\"callbackId\":1}");
            assertEvent("js: chooserJS.appActionComplete(1,{enabled:true})");
            host.js("{\"action\":\"app.itemsRevealed\",\"items\":[\"qw-2024-02\"]}");
            assertTrue(event("js: chooserJS.issueDataChanged({\"id\":\"102\"").contains("\"priceLocalized\":\"2,49 EUR\""));
            host.js("{\"action\":\"buy\",\"ident\":\"qw-2024-02\"}");
            host.waitMs(1000);
            assertNull(event("| Purchased"));
            host.js("{\"action\":\"app.settings\"}");
            assertTrue(host.top() instanceof Settings);
            host.set("debug", "true");
            host.back();
            assertEvent("js: window.webapp.debug=true;");
            host.js("{\"action\":\"view\",\"ident\":\"qw-2024-01\",\"id\":\"101\"}");
            host.back();
            host.js("{\"action\":\"view\",\"ident\":\"qw-2024-01\",\"id\":\"101\"}");
            assertTrue(host.top() instanceof Player);
            assertEquals(2, count("[Player] load: "));
        } finally {
            // STORE is a static field, so its skuDetails and purchases maps are cleared even when
            // the test fails, keeping the added entries out of later tests in the same JVM.
            for (String f : new String[]{"skuDetails", "purchases"}) {
                java.lang.reflect.Field m = store.getClass().getDeclaredField(f);
                m.setAccessible(true);
                ((java.util.Map<?, ?>) m.get(store)).clear();
            }
        }
    }

    /** The billing stand-in's store (test code may fill it). */
    static Object storeInventory() throws Exception {
        // Reads the static STORE field of IabHelper by reflection, so callers must also use
        // reflection for its methods.
        java.lang.reflect.Field f = com.rallerio.android.firestorm.billing.IabHelper.class.getDeclaredField("STORE");
        f.setAccessible(true);
        return f.get(null);
    }

    // ---------------------------------------------------------------- 16 external URLs, 21 Browser

    @Test
    public void externalUrlOpensInTheBrowserTheSettingOrPageAsks() {
        backend("newsstand");
        open();
        host.js("{\"action\":\"app.open_external_url\",\"url\":\"http://127.0.0.1:18080/a\",\"forced_browser\":\"\"}");
        assertEvent("intent started: android.intent.action.VIEW http://127.0.0.1:18080/a");
        host.js("{\"action\":\"app.open_external_url\",\"url\":\"http://127.0.0.1:18080/b\",\"forced_browser\":\"app_browser\"}");
        assertTrue(host.top() instanceof Browser);
        assertEvent("[Browser] load: http://127.0.0.1:18080/b");
        host.tap("buttonBack", false);
        host.set("browser", "app");
        host.js("{\"action\":\"app.open_external_url\",\"url\":\"http://127.0.0.1:18080/c\"}");
        assertEvent("[Browser] load: http://127.0.0.1:18080/c");
        host.back();
        host.js("{\"action\":\"app.open_external_url\",\"url\":\"http://127.0.0.1:18080/d\",\"forced_browser\":\"system_browser\"}");
        assertEvent("intent started: android.intent.action.VIEW http://127.0.0.1:18080/d");
        assertTrue(host.top() instanceof Chooser);
    }

    @Test
    public void browserBackGoesBackInHistoryThenCloses() {
        backend("newsstand");
        open();
        host.js("{\"action\":\"app.open_external_url\",\"url\":\"http://127.0.0.1:18080/\",\"forced_browser\":\"app_browser\"}");
        android.webkit.WebView web = host.top().findViewById(ed.firestorm.lib.R.id.webBrowser);
        org.robolectric.shadows.ShadowWebView shadow = (org.robolectric.shadows.ShadowWebView) org.robolectric.Shadows.shadowOf(web);
        shadow.pushEntryToHistory("http://127.0.0.1:18080/");
        shadow.pushEntryToHistory("http://127.0.0.1:18080/store/edition/qw-2024-02");    // a link followed in the page
        host.back();
        assertTrue(host.top() instanceof Browser);
        assertEquals(1, shadow.getGoBackInvocations());
        host.back();
        assertTrue(host.top() instanceof Chooser);
    }

    // ---------------------------------------------------------------- 17 settings

    @Test
    public void settingsResultSetsDebugOutlinesAndNotifications() {
        backend("newsstand");
        open();
        host.js("{\"action\":\"app.settings\"}");
        assertTrue(host.top() instanceof Settings);
        host.set("debug", "true");
        host.set("webViewOutlines", "true");
        host.set("notificationsEnabled", "false");
        host.back();
        assertTrue(host.top() instanceof Chooser);
        assertEvent("js: window.webapp.debug=true;");
        assertEvent("js: window.webapp.webviewOutlines=true;");
        assertEquals(-1, prefs("Push").getInt("value", 0));
        host.js("{\"action\":\"app.settings\"}");
        assertTrue(host.top() instanceof Settings);
    }

    @Test
    public void settingsLanguageAndAccountChangesRestart() {
        backend("newsstand");
        open();
        host.js("{\"action\":\"app.settings\"}");
        host.set("language", "de");
        host.back();
        await(Chooser.class);
        assertEquals(2, count("screen: Intro"));
        host.js("{\"action\":\"app.settings\"}");
        new com.rallerio.android.firestorm.classes.AppAccount(host.top()).saveAppAccount("reader@example.com", "secret");
        prefs("ConnectedAccount.Data").edit().putString("changes", "1").commit();
        host.back();
        await(Chooser.class);
        assertEquals(3, count("screen: Intro"));
        assertEvent(": Account connected | reader@example.com");
    }

    @Test
    public void settingsClearAllDataWipesAndRestarts() throws Exception {
        backend("newsstand");
        open();
        File offline = new File(Storage.appOfflineIssuesRootDirectory(), "qw-2024-01.html");
        offline.getParentFile().mkdirs();
        assertTrue(offline.createNewFile());
        host.js("{\"action\":\"app.settings\"}");
        host.set("clearAllData", "true");
        host.back();
        await(Chooser.class);
        assertEquals(2, count("screen: Intro"));
        assertEvent("App data cleared | All app data was removed; the app restarts.");
        assertFalse(offline.exists());
    }

    // ---------------------------------------------------------------- 18 projects

    @Test
    public void projectsLoadTheirDataAndGoBackToTheKiosk() {
        backend("multi_newsstand");
        open();
        host.waitMs(2000);
        assertTrue(new File(Storage.appConfigFileName("p-weekly")).exists());
        assertTrue(new File(Storage.appConfigFileName("p-travel")).exists());
        assertTrue(new File(Storage.appCacheHtmlRootDirectory() + "/images/qt-2024-spring/cover.png").exists());
        host.js("{\"action\":\"app.viewChangedNotification\",\"view\":\"kiosk\"}");
        host.js("{\"action\":\"app.openProject\",\"project_id\":\"p-travel\"}");
        host.waitMs(3000);
        String data = lastEvent("js: chooserJS.issuesDataChanged(");
        assertTrue(data.contains("qt-2024-spring") && !data.contains("qw-2024-01"));
        host.js("{\"action\":\"app.viewChangedNotification\",\"view\":\"issues\"}");
        host.back();
        host.waitMs(3000);
        // the kiosk: the newest edition of each project
        data = lastEvent("js: chooserJS.issuesDataChanged(");
        assertTrue(data.contains("qw-2024-02") && data.contains("qt-2024-spring") && !data.contains("qw-2024-01"));
        host.js("{\"action\":\"app.openProject\",\"project_id\":\"p-weekly\"}");
        host.waitMs(3000);
        assertTrue(lastEvent("js: chooserJS.issuesDataChanged(").contains("qw-2024-01"));
        host.js("{\"action\":\"app.backToKiosk\"}");
        host.waitMs(3000);
        assertFalse(lastEvent("js: chooserJS.issuesDataChanged(").contains("qw-2024-01"));
    }

    /**
     * Returns the last event that contains the fragment, or null when none does.
     */
    private String lastEvent(String fragment) {
        String found = null;
        for (String e : host.events()) if (e.contains(fragment)) found = e;
        return found;
    }

    // ---------------------------------------------------------------- 19 page notices, back key, network

    @Test
    public void revealedItemsViewChangesBackKeyAndNetworkChanges() {
        backend("newsstand");
        open();
        host.js("{\"action\":\"app.itemsRevealed\",\"items\":[\"qw-2024-02\",\"501\",\"qw-2024-01\"]}");
        assertTrue(event("js: chooserJS.issueDataChanged({\"id\":\"102\"").contains("\"changedByApp\":\"1\""));
        assertEvent("js: chooserJS.bundleDataChanged({\"id\":\"501\"");
        assertEvent("js: chooserJS.subscriptionDataChanged({\"id\":\"601\"");
        assertNull(event("js: chooserJS.issueDataChanged()"));
        host.js("{\"action\":\"app.view.requests_run\"}");
        assertEvent("js: window.webapp.statusBarHeight=0;");
        host.js("{\"action\":\"add_to_lib\",\"ident\":\"qw-2024-01\"}");
        host.online(false);
        wakeOnlineChecker();
        assertEvent("js: chooserJS.netAvailableChanged('clientError')");
        assertEvent("js: chooserJS.toggleStoreButtons(false)");
        host.js("{\"action\":\"app.viewChangedNotification\",\"view\":\"issues\"}");
        host.js("{\"action\":\"app.viewChangedNotification\",\"view\":\"account\"}");
        host.back();
        assertEvent("js: chooserJS.focusPanel('issues')");
        assertTrue(host.top() instanceof Chooser);
        host.back();
        assertNull(host.top());
    }

    // ---------------------------------------------------------------- 20 Player

    @Test
    public void playerStorageBookmarksLinksAndGoBack() {
        backend("newsstand");
        open();
        new com.rallerio.android.firestorm.classes.AppAccount(host.top()).saveAppAccount("reader@example.com", "secret");
        host.js("{\"action\":\"view\",\"ident\":\"qw-2024-01\",\"id\":\"101\"}");
        host.js("{\"action\":\"app.storage_set\",\"key\":\"page\",\"value\":\"2\",\"callbackId\":1}");
        assertEvent("[Player] js: window.webapp.appActionComplete(1,{\"key\":\"page\",\"value\":\"2\"})");
        host.js("{\"action\":\"app.storage_get\",\"key\":\"page\",\"callbackId\":2}");
        assertEvent("[Player] js: window.webapp.appActionComplete(2,{\"key\":\"page\",\"value\":\"2\"})");
        host.js("{\"action\":\"app.edition_user_bookmarks\",\"data\":\"{\\\"edition\\\":\\\"qw-2024-01\\\",\\\"bookmarks\\\":[2]}\",\"callbackId\":3}");
        host.waitMs(1000);
        assertEvent("[Player] js: window.webapp.appActionComplete(3,{\"error\":0,\"edition\":\"qw-2024-01\",\"bookmarks\":[2]})");
        host.js("{\"action\":\"linkPress\",\"url\":\"http://127.0.0.1:18080/x\"}");
        assertEvent("intent started: android.intent.action.VIEW http://127.0.0.1:18080/x");
        host.js("{\"action\":\"linkPress\",\"url\":\"mailto:desk@example.com\"}");
        assertEvent("intent started: android.intent.action.SENDTO mailto:desk@example.com");
        host.set("browser", "app");
        host.js("{\"action\":\"linkPress\",\"url\":\"http://127.0.0.1:18080/y\"}");
        assertTrue(host.top() instanceof Browser);
        host.back();
        host.js("{\"action\":\"app.goBack\"}");
        assertTrue(host.top() instanceof Chooser);
        host.js("{\"action\":\"view\",\"ident\":\"qw-2024-01\",\"id\":\"101\"}");
        assertTrue(host.top() instanceof Player);
    }

    @Test
    public void playerResultsOfflineAndMissingOfflineCopy() {
        backend("newsstand");
        open();
        host.js("{\"action\":\"download\",\"ident\":\"qw-2024-01\"}");
        host.waitMs(2000);
        new File(Storage.appOfflineIssuesRootDirectory() + "/qw-2024-01.html").delete();
        host.online(false);
        wakeOnlineChecker();
        host.js("{\"action\":\"view\",\"ident\":\"qw-2024-02\",\"id\":\"102\"}");
        assertTrue(host.top() instanceof Chooser);
        host.js("{\"action\":\"view\",\"ident\":\"qw-2024-01\",\"id\":\"101\"}");
        assertTrue(host.top() instanceof Chooser);
        assertEvent("dialog: Error | " + string(ed.firestorm.lib.R.string.player_no_content_offline));
        assertEquals("2abreGAC", prefs("Issues.Data").getString("qw-2024-01$downloaded", ""));
        assertEvent("js: chooserJS.setPublicationDownloadStatus('qw-2024-01','none',0,100)");
        host.button("neutral");
        host.js("{\"action\":\"view\",\"ident\":\"qw-2024-01\",\"id\":\"101\"}");
        assertTrue(host.top() instanceof Chooser);
        assertEvent("dialog: Error | " + string(ed.firestorm.lib.R.string.player_prepare_error));
    }
}
