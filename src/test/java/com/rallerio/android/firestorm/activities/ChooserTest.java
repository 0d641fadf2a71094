package com.rallerio.android.firestorm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.rallerio.android.firestorm.helpers.Storage;
import com.rallerio.android.firestorm.host.HostTest;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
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

    interface ConfigEdit {
        void apply(JSONObject config) throws JSONException;
    }

    /** Changes the config that Intro saved and starts the app again with it. */
    void restartWithConfig(ConfigEdit edit) throws Exception {
        startApp();
        await(Chooser.class);
        File file = new File(Storage.appConfigFileName(null));
        JSONObject config = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        edit.apply(config);
        Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        host.kill();
        open();
    }

    static JSONObject edition(JSONObject config, String ident) throws JSONException {
        JSONArray list = config.getJSONObject("data").getJSONArray("content").getJSONObject(0).getJSONArray("digital_contents");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("ident").equals(ident)) return list.getJSONObject(i);
        }
        return null;
    }

    /** A slow network: every worker of the backend stand-in waits for a request body that comes later. */
    static List<Socket> holdBackend() throws Exception {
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

    static void release(List<Socket> held) throws Exception {
        for (Socket s : held) s.close();
    }

    /** Lets the app run until the screen is open (a slow first start may take a while). */
    void await(Class<?> screen) {
        for (int i = 0; i < 60 && !screen.isInstance(host.top()); i++) host.waitMs(1000);
        assertTrue("no " + screen.getSimpleName() + " in " + host.events(), screen.isInstance(host.top()));
    }

    void open() {
        startApp();
        await(Chooser.class);
    }

    /** A login app: the login page signs the user in and Chooser opens. */
    void logIn(String user, String password) {
        startApp();
        await(Login.class);
        host.js("{\"action\":\"app.loginEdUser\",\"username\":\"" + user + "\",\"password\":\"" + password + "\",\"callbackId\":1}");
        await(Chooser.class);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    private int count(String fragment) {
        int n = 0;
        for (String e : host.events()) if (e.contains(fragment)) n++;
        return n;
    }

    // ---------------------------------------------------------------- 8 catalog

    @Test
    public void getDataSendsVersionsUserConfigOnlineStateAndDebug() {
        backend("newsstand");
        host.set("debug", "true");
        open();
        host.js("{\"action\":\"app.getData\"}");
        assertEvent("js: webapp.appFrameworkVersion='35';webapp.appVersion='30008';webapp.appIdentifier='com.quavaren.player.digital';webapp.appCoreVersion='300'");
        assertEvent("js: chooserJS.edUserChanged({username:\"\"})");
        assertEvent("js: chooserJS.issuesDataChanged({\"config\":{\"version\":\"300\"");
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
        assertTrue(event("[Player] load: ").matches(".*load: http://127\\.0\\.0\\.1:18080/online/qw-2024-01\\.html\\?token=[0-9a-f]{32}"));
    }

    @Test
    public void editionNotReadableIsNotOpenedAndLeavesViewFree() {
        backend("newsstand");
        open();
        host.js("{\"action\":\"view\",\"ident\":\"qw-2024-02\",\"id\":\"102\"}");
        assertTrue(host.top() instanceof Chooser);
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
        host.button("neutral");
        host.js("{\"action\":\"view\",\"ident\":\"qw-2024-01\",\"id\":\"101\"}");
        assertTrue(host.top() instanceof Player);
    }

    @Test
    public void skippedLoginAsksToLogInAgain() throws Exception {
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
        host.js("{\"action\":\"viewDebugIssue\",\"ident\":\"qw-2024-01\",\"id\":\"101\",\"live_url\":\"http://127.0.0.1:18080/online/qw-2024-01.html\"}");
        assertTrue(host.top() instanceof Player);
        assertEvent("[Player] load: http://127.0.0.1:18080/online/qw-2024-01.html");
    }

    // ---------------------------------------------------------------- 11 download, 12 remove

    @Test
    public void downloadFetchesFilesMovesThemOfflineAndViewOpensTheOfflineCopy() throws Exception {
        backend("newsstand");
        open();
        File stale = new File(Storage.appOfflineIssuesRootDirectory() + "/editions/qw-2024-01/old.png");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[]{1});
        host.js("{\"action\":\"download\",\"ident\":\"qw-2024-01\"}");
        host.waitMs(2000);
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
        assertFalse(new File(Storage.appDownloadDirectory() + "/qw-2024-01/editions").exists());
        assertEquals("5ufaStEf", prefs("Issues.Data").getString("qw-2024-01$downloaded", ""));
        assertEquals("3", prefs("Issues.Data").getString("qw-2024-01$downloaded_genver", ""));

        host.js("{\"action\":\"view\",\"ident\":\"qw-2024-01\",\"id\":\"101\"}");
        assertTrue(host.top() instanceof Player);
        assertEvent("[Player] load: file://" + offline + "/qw-2024-01.html");
    }

    @Test
    public void removeDeletesOfflineCopyAndTellsThePage() {
        backend("newsstand");
        open();
        host.js("{\"action\":\"download\",\"ident\":\"qw-2024-01\"}");
        host.waitMs(2000);
        String offline = Storage.appOfflineIssuesRootDirectory();
        assertTrue(new File(offline + "/qw-2024-01.html").exists());
        host.js("{\"action\":\"app.remove_downloaded_versions\",\"idents\":\"[\\\"qw-2024-01\\\"]\"}");
        assertFalse(new File(offline + "/qw-2024-01.html").exists());
        assertFalse(new File(offline + "/editions/qw-2024-01/reader.js").exists());
        assertEquals("2abreGAC", prefs("Issues.Data").getString("qw-2024-01$downloaded", ""));
        assertEquals("0", prefs("Issues.Data").getString("qw-2024-01$downloaded_genver", ""));
        List<String> e = host.events();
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
        Files.write(new File(Storage.appDownloadDirectory() + "/qt-2024-spring/editions").toPath(), new byte[]{1});
        host.js("{\"action\":\"download\",\"ident\":\"qt-2024-spring\"}");
        host.waitMs(2000);
        assertEvent("toast: " + string(ed.firestorm.lib.R.string.download_msg_partially_completed));
        assertEvent("Quavaren Travel - Spring 2024 | Stopped");
        assertEquals("2abreGAC", prefs("Issues.Data").getString("qt-2024-spring$downloaded", ""));
        assertFalse(new File(Storage.appOfflineIssuesRootDirectory() + "/qt-2024-spring.html").exists());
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
    public void previewAppRefusesDownloadAndViewsANewVersion() {
        backend("preview");
        logIn("editor@example.com", "preview1");
        host.js("{\"action\":\"download\",\"ident\":\"qw-2024-01\"}");
        host.waitMs(1000);
        assertNull(event("setPublicationDownloadStatus('qw-2024-01'"));
        assertFalse(new File(Storage.appOfflineIssuesRootDirectory() + "/qw-2024-01.html").exists());
        host.js("{\"action\":\"view\",\"ident\":\"qw-2024-01\",\"id\":\"101\"}");
        assertTrue(event("[Player] load: ").matches(".*load: http://127\\.0\\.0\\.1:18080/preview/e/qw-2024-01/v3-[0-9a-f]{16}"));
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
        int fetched = count("GET /images/qw-2024-01/cover.png");
        host.js("{\"action\":\"downloadFile\",\"id\":\"c1\",\"urls\":\"" + url + "\",\"localPaths\":\"images/qw-2024-01/cover.png\"}");
        assertEquals(2, count(done));
        assertEquals(fetched, count("GET /images/qw-2024-01/cover.png"));
        host.js("{\"action\":\"downloadFile\",\"id\":\"c2\",\"urls\":[\"" + url + "\"],\"localPaths\":[\"../../x.png\"]}");
        host.waitMs(1000);
        assertNull(event("fileDownloaded(\"c2\""));
        assertFalse(new File(cache + "/../../x.png").exists());
    }
}
