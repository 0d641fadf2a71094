package com.rallerio.android.firestorm.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;
import com.rallerio.android.firestorm.classes.AccountData;
import com.rallerio.android.firestorm.classes.AlertData;
import com.rallerio.android.firestorm.classes.AppAccount;
import com.rallerio.android.firestorm.helpers.AppSettings;
import com.rallerio.android.firestorm.helpers.Codes;
import com.rallerio.android.firestorm.helpers.Common;
import com.rallerio.android.firestorm.log.ErrorLog;

import ed.firestorm.lib.R;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chooser extends Activity {
    private String chooserHomeView;
    private String currentActiveView;
    private String activeProjectId;
    private JSONArray currentRevealedItems;
    private String currentSessionId;
    private int lastError;

    // APP Account
    private AppAccount appAccount;
    private AccountData savedAccount;
    private boolean loginSkipped;

    // APP
    //   APP and UI
    private String appVersionName;
    private int appVersionCode;
    private int appCoreVersion;
    private int currentAppType;
    private String currentHubType;
    private boolean currentDebug;
    private boolean currentWebViewOutlines;
    private AppSettings appSettings;
    private String uniqueDeviceId;
    private boolean deviceIsOnline;

    // APP WebBridge actions
    public boolean billingPermissionIsRequested;
    private String lastRecordedActionRequested;
    private boolean actionSettingsCurrentlyActive;
    private boolean actionViewCurrentlyActive;
    private int actionAppGetDataCounter;
    private List<String> actionDownloadCurrentlyActive;
    private LinkedHashMap<String, AsyncTask<String, Integer, DownloadResult>> activeDownloadIssueTasks;

    // Parses a JSON action request coming from the web view and dispatches it
    private void processJavascriptCall(String data) {
        String actionRequested;

        try {
            JSONObject dataObj = new JSONObject(data);

            if (dataObj.isNull("action")) {
                return;
            }

            actionRequested = dataObj.getString("action");
            switch (Codes.translateRawAction(actionRequested)) {
                case 0: // web app asks for its data
                    actionAppGetDataCounter++;
                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")" + " counter=" + Integer.toString(actionAppGetDataCounter));
                    JS_sendWebAppData();
                    JS_edUserChanged(!savedAccount.empty() ? savedAccount.u : "");
                    sendAllConfigData(getCurrentConfigJSON().toString());
                    listenerOnMainEvents.onOnlineStatusChange(deviceIsOnline);
                    if (currentDebug) {
                        listenerOnMainEvents.onDebugChanged();
                    }
                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")" + " [End]");
                    break;
                case 24: // change project
                    String projectToLoadName = dataObj.optString("project_id");

                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")"
                            + " [" + projectToLoadName + "]");
                    if (!projectToLoadName.equals(activeProjectId)) {
                        enableUserInterface(false); // Disabilito il layout della webview

                        activeProjectId = projectToLoadName;

                        // Avvio del processo di aggiornamento/elaborazione
                        retrieveNewDataBatch(activeProjectId);
                    }
                    break;

                case 25: // reload
                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")");
                    activeProjectId = null;

                    // Avvio del processo di aggiornamento/elaborazione
                    enableUserInterface(false); // Disabilito il layout della webview
                    retrieveNewDataBatch(null);
                    break;

                case 23: // billing permission
                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")");
                    String callbackid = dataObj.optString("callbackId");

                    JS_appActionComplete(callbackid, "{" +
                            "enabled:" + (this.billingPermissionIsRequested ? "true" : "false") +
                            "}");
                    break;
                case 22: // open url
                    String contentUrl = dataObj.optString("url");
                    String forcedBrowser = dataObj.optString("forced_browser");

                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")"
                            + " url=" + contentUrl + " [" + forcedBrowser + "]");

                    if ((!forcedBrowser.equals("system_browser") && !forcedBrowser.equals("app_browser")) ? appSettings.useExternalBrowser() : forcedBrowser.equals("system_browser")) {
                        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(contentUrl)), 8);
                    } else {
                        Intent intent = new Intent(this, Browser.class);

                        intent.putExtra("paramURL", contentUrl);
                        startActivityForResult(intent, 7);
                    }
                    break;
                case 21: // registration
                    String username = dataObj.optString("username");
                    String password = dataObj.optString("password");

                    String callbackId = dataObj.optString("callbackId");
                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")" + " callbackId=[" + callbackId + "]" + " username=[" + username + "]");
                    registerUser(username, password, callbackId);
                    break;

                case 20: // credentials check
                    String username1 = dataObj.optString("username");
                    String password1 = dataObj.optString("password");

                    callbackId = dataObj.optString("callbackId");
                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")" + " callbackId=[" + callbackId + "]" + " username=[" + username1 + "]");
                    checkUserCredentials(username1, password1, callbackId);
                    break;

                case 19: // login data
                    callbackId = dataObj.optString("callbackId");

                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")" + " callbackId=[" + callbackId + "]");
                    if (callbackId.length() > 0) {
                        final String sUsername = "username:" + JSONObject.quote(!savedAccount.empty() ? savedAccount.u : "") + "," ;
                        final String sPassword = "password:" + JSONObject.quote(!savedAccount.empty() ? savedAccount.p : "");
                        JS_appActionComplete(callbackId, "{" + sUsername + sPassword + "}");
                    }
                    break;

                case 18: // logout
                    // Elimino l'account  e faccio logout
                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")");
                    enableUserInterface(false); // Disabilito il layout della webview

                    appAccount.removeAppAccount();
                    showUserAccountChangedNotification();
                    listenerOnMainEvents.onConnectedAccountChanged();
                    break;

                case 17: // revealed items
                    try {
                        Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")");
                        currentRevealedItems = null;

                        currentRevealedItems = dataObj.getJSONArray("items");
                        sendDataChangedByApp();
                    } catch (JSONException e) {
                        throw e;
                    }
                    break;

                case 16: // view live content in the player
                    String ident, id, liveUrl;

                    if (actionViewCurrentlyActive) {
                        break;
                    }
                    actionViewCurrentlyActive = true;

                    try {
                        ident = dataObj.getString("ident");
                        id = dataObj.getString("id");
                        liveUrl = "{\"url\":  {\"full\":" + JSONObject.quote(dataObj.getString("live_url")) + "}}";
                        Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")" + " ident=" + ident + " liveUrl=" + liveUrl);

                        Intent intent = new Intent(this, Player.class);

                        intent.putExtra("currentSessionId", currentSessionId);
                        intent.putExtra("dcIdent", ident);
                        intent.putExtra("dcId", id);
                        intent.putExtra("content", liveUrl);
                        intent.putExtra("currentAppType", currentAppType);
                        intent.putExtra("currentHubType", currentHubType);
                        intent.putExtra("appVersionCode", appVersionCode);
                        intent.putExtra("appCoreVersion", appCoreVersion);
                        intent.putExtra("currentDebug", currentDebug);
                        intent.putExtra("currentWebViewOutlines", currentWebViewOutlines);
                        intent.putExtra("uniqueDeviceId", uniqueDeviceId);

                        startActivityForResult(intent, 5);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } catch (JSONException e) {
                        throw e;
                    }
                    break;

                case 11: // buy single product
                    try {
                        ident = dataObj.getString("ident");
                        Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")" + " ident=" + ident);

                        purchaseProduct(0, ident);
                    } catch (JSONException e) {
                        throw e;
                    }
                    break;

                case 12: // buy subscription or bundle
                    try {
                        ident = dataObj.getString("id");
                        boolean bBundle = dataObj.getString("type").equals("bundle");
                        Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")" + " ident=" + ident + " type=" + dataObj.getString("type"));

                        purchaseProduct(bBundle ? 2 : 1, ident);
                    } catch (JSONException e) {
                        throw e;
                    }
                    break;

                case 13:
                    Toast.makeText(this, actionRequested, Toast.LENGTH_SHORT).show();
                    break;

                case 15:
                    JS_sendWebAppData();
                    break;

                case 4: // view downloaded content
                    String viewDigitalContentIdent;
                    String viewDigitalContentId;

                    if (actionViewCurrentlyActive) {
                        break;
                    }

                    actionViewCurrentlyActive = true;
                    viewDigitalContentIdent = dataObj.getString("ident");
                    viewDigitalContentId = dataObj.getString("id");
                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")" + " ident=" + viewDigitalContentIdent + " id=" + viewDigitalContentId);

                    if (!issueCanBeViewed(viewDigitalContentIdent)) {
                        Log.d("ED.Firestorm", "Chooser.issueCanBeViewed(" + viewDigitalContentIdent + ") = false");
                    } else {
                        enableUserInterface(false); // Disabilito il layout della webview

                        TaskShowPlayerPrepare taskShowPlayerPrepare = new TaskShowPlayerPrepare();
                        taskShowPlayerPrepare.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewDigitalContentIdent, viewDigitalContentId, savedAccount.u);
                    }
                    break;

                case 3: // download content
                    String issueIdent;

                    if (currentAppType == 2) {
                        alertTheMedia(
                                this,
                                new AlertData(getResString(R.string.Download),
                                        getResString(R.string.action_not_available),
                                        new int[]{DialogInterface.BUTTON_NEUTRAL},
                                        new String[]{getResString(R.string.Continue)},
                                        new int[]{1001}
                                ),
                                false
                        );
                    } else {
                        if (!loginSkipped) {
                            issueIdent = dataObj.getString("ident");
                            if (activeDownloadIssueTasks.size() >= getResInt(R.integer.max_concurrent_download_requests_by_user)) {
                                alertTheMedia(
                                        this,
                                        new AlertData(getResString(R.string.Download),
                                                String.format(
                                                        getResString(R.string.download_concurrent_excided),
                                                        getResInt(R.integer.max_concurrent_download_requests_by_user)
                                                ),
                                                new int[]{DialogInterface.BUTTON_NEUTRAL},
                                                new String[]{getResString(R.string.Continue)},
                                                new int[]{1001}
                                        ),
                                        false
                                );
                            } else {
                                if (actionDownloadCurrentlyActive.indexOf(issueIdent) == -1) {
                                    sendDownloadStatus(issueIdent, "waiting", 0, 100);
                                    actionDownloadCurrentlyActive.add(issueIdent);

                                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")" + " ident=" + issueIdent);
                                    if (!issueCanBeViewed(issueIdent)) {
                                        Log.d("ED.Firestorm", "Chooser.issueCanBeViewed(" + issueIdent + ") = false");
                                    } else {
                                        TaskDownloadIssue taskDownloadIssue = new TaskDownloadIssue(issueIdent.hashCode());
                                        activeDownloadIssueTasks.put(
                                                issueIdent,
                                                taskDownloadIssue.executeOnExecutor(
                                                        getResBool(R.bool.concurrent_downloads_enabled) ? AsyncTask.THREAD_POOL_EXECUTOR : AsyncTask.SERIAL_EXECUTOR,
                                                        issueIdent
                                                )
                                        );
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 2: // download files, skipped when the same request is repeated
                    if (data.equals(lastRecordedActionRequested)) {
                        break;
                    }
                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")");
                    executeDownloadFilesRequest(data);
                    break;

                case 6: // stop download
                    issueIdent = dataObj.getString("ident");
                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")"
                            + " ident=" + issueIdent);

                    if (activeDownloadIssueTasks.containsKey(issueIdent)) {
                        if (activeDownloadIssueTasks.get(issueIdent) != null) {
                            activeDownloadIssueTasks.get(issueIdent).cancel(true);
                            activeDownloadIssueTasks.remove(issueIdent);
                            actionDownloadCurrentlyActive.remove(issueIdent);
                        }
                        sendDownloadStatus(issueIdent, "none", 0, 100);
                    }
                    break;

                case 5: // toggle pause / resume of a download
                    issueIdent = dataObj.getString("ident");
                    if (activeDownloadIssueTasks.containsKey(issueIdent)) {
                        boolean bIsPaused = taskDownloadIsPaused(issueIdent);
                        Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")"
                                + " ident=" + issueIdent
                                + " pause=" + (!bIsPaused));
                        commanderTaskDownloadSet(issueIdent, !bIsPaused ? 2 : 4);
                        sendDownloadStatus(issueIdent, !bIsPaused ? "paused" : "downloading", 0, 100);
                    }
                    break;

                case 7: // remove downloaded content
                    String issueToRemove = dataObj.getString("idents");

                    enableUserInterface(false); // Disabilito il layout della webview
                    executeRemoveDownloadedContent(issueToRemove);

                    break;

                case 14: // active view changed
                    String currentActiveView = dataObj.getString("view");
                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")" + " view=" + currentActiveView);
                    if (this.currentActiveView.equals("unknown")) {
                        chooserHomeView = currentActiveView;

                        Log.d("ED.Firestorm", "Chooser.chooserHomeView = " + chooserHomeView);
                    }
                    this.currentActiveView = currentActiveView;
                    break;

                case 8: // settings
                    if (actionSettingsCurrentlyActive) {
                        break;
                    }
                    actionSettingsCurrentlyActive = true;
                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")");

                    enableUserInterface(false); // Disabilito il layout della webview

                    Intent intent = new Intent(this, Settings.class);
                    intent.putExtra("currentSessionId", currentSessionId);
                    intent.putExtra("appVersionName", appVersionName);
                    intent.putExtra("appVersionCode", appVersionCode);
                    intent.putExtra("appCoreVersion", appCoreVersion);
                    intent.putExtra("appBuild", sandbox() ? getResString(R.string.app_build) : "");

                    startActivityForResult(intent, 6);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    break;

                default:
                    if (sandbox()) {
                        Toast.makeText(this, actionRequested, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } catch (JSONException e) {
            String errorMessage = "Chooser.processJavascriptCall(" + data + ").Error: " + Common.formatException(e);
            Log.e("ED.Firestorm", errorMessage);
            ErrorLog.add(errorMessage);
            if (data.equals("undefined")) {
                lastError = -300007;
            } else {
                lastError = -300006;
            }
        }

        lastRecordedActionRequested = data;
    }
}
