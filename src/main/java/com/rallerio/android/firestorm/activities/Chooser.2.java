/*
 * Chooser is the activity that answers events from its own OnMainEvents listener and from a Google
 * Play Billing inventory query. Most events are turned into JSON strings or JavaScript commands
 * and passed on through injectJavascript and the send... methods. When init completes, the user
 * interface is enabled only after a delay worked out from elapsed time, the data-request counter
 * and the content size. A settings change can instead clean up and restart the activity. Both
 * listeners read and write the activity's fields (current... flags, counters, content maps), so
 * they rely on running on the thread that owns those fields.
 */
package com.rallerio.android.firestorm.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.rallerio.android.firestorm.billing.IabHelper;
import com.rallerio.android.firestorm.billing.IabResult;
import com.rallerio.android.firestorm.billing.Inventory;
import com.rallerio.android.firestorm.classes.AccountData;
import com.rallerio.android.firestorm.classes.AlertData;
import com.rallerio.android.firestorm.classes.AppAccount;
import com.rallerio.android.firestorm.helpers.AppSettings;

import ed.firestorm.lib.R;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chooser extends Activity {
    private Handler mainThreadHandler;
    private long activityStartedAt;
    /**
     * Counts app data requests; when it is zero at init, a longer start delay is used, and it
     * gates the config re-send and the post-inventory data push.
     */
    private int actionAppGetDataCounter;

    /**
     * The account captured earlier, compared against the live account when the "connectedAccount"
     * setting changes, to decide whether to restart.
     */
    private AccountData savedAccount;
    private boolean loginSkipped;
    private boolean firstAppRun;
    private String uniqueDeviceId;
    private String activeProjectId;
    private boolean deviceIsOnline;
    private int appVersionCode;
    private int appCoreVersion;

    /**
     * Holds the code of the last failure reported by an alert, such as -302400 for init or -300001
     * for player preparation.
     */
    private int lastError;
    public boolean billingPermissionIsRequested;
    private boolean actionViewCurrentlyActive;
    /**
     * Set just before the activity finishes or restarts from an alert button.
     */
    private boolean terminateAllThreads;

    private String currentConfigProfile;
    private boolean currentDebug, currentWebViewOutlines;
    private int currentAppType, currentPurchaseFlag;
    private String currentHubType, currentSessionId, currentFolioIdent;
    private String currentAppIdent, currentAppPass, currentAppUser;
    /**
     * Hash of the config JSON string, compared after init with a fresh hash to detect data that
     * changed while init was running.
     */
    private int configHashCode;
    private AppSettings appSettings;
    private AppAccount appAccount;
    /**
     * Content JSON keyed by ident; the "title" field is read for download failure messages.
     */
    private LinkedHashMap<String, JSONObject> mapDigitalContentJSON;
    /**
     * Maps a bundle ident to the idents of its issues, so a bundle change also re-sends each
     * issue.
     */
    private LinkedHashMap<String, List<String>> mapBundledIssues;
    /**
     * SKUs whose store details are looked up when the billing inventory query succeeds.
     */
    private List<String> allInventoryProducts;

    private String soapWSDL;
    private String soapBase;

    public interface OnMainEvents {
        void onAlertButtonClick(int buttonId, DialogInterface dialog, int which);

        void onBundleDataChanged(String ident);

        void onConnectedAccountChanged();

        void onDebugChanged();

        void onDownloadFile(String ident, String url);

        void onInitComplete(int errorCode, boolean firstRun);

        void onIssueDataChanged(String ident);

        void onIssueDownloaded(String ident, int errorCode);

        void onOnlineStatusChange(boolean value);

        void onQueryingInventoryCompleted();

        void onSettingsChanged(String settings);

        void onShowPlayerPrepared(int errorCode, String ident, String secIdent, String secToken);

        void onSubscriptionDataChanged(String ident);

        void onWebViewOutlinesChanged();
    }

    /**
     * Single listener shared by the whole activity; its own methods call back into it, for example
     * a bundle change fires one issue change per bundled issue.
     */
    private OnMainEvents listenerOnMainEvents = new OnMainEvents() {
        @Override
        public void onInitComplete(final int errorCode, final boolean firstRun) {
            // Time since the activity started, used to pad the first-run start so it lasts at
            // least five seconds overall.
            final long dt = SystemClock.elapsedRealtime() - activityStartedAt;

            Log.d("ED.Firestorm", "Chooser.InitComplete = " + errorCode + " (dt=" + dt + ") firstRun=" + firstRun + " [" + actionAppGetDataCounter + "]");

            if (errorCode == 0) {
                if (firstRun) {
                    // download project configs and covers when running for
                    // the first time
                    if (deviceIsOnline)
                        if (currentAppType == 4) 
                            downloadProjectConfigsAndCovers();

                    long delay = 0L;
                    final long appInitDelay = 5000;

                    // Example: with dt=2000 the padding is 3000 ms; with dt=7000 it stays 0.
                    if (appInitDelay > dt)
                        delay = appInitDelay - dt;

                    if (actionAppGetDataCounter == 0) {
                        // With no data request yet, more time is added: 10000 ms on the first app
                        // run, else 5000. For dt=2000 on a first run that gives 3000+10000=13000
                        // ms.
                        delay += (firstAppRun ? 10000 : appInitDelay);
                    }

                    Log.d("ED.Firestorm", "Chooser.InitComplete.Circle.delay = " + delay);

                    // start the app
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // Only when the app has already asked for data can that data be stale,
                            // so the config hash is rechecked before the UI is enabled.
                            if (actionAppGetDataCounter > 0) {
                                int cfgHash = getCurrentConfigJSON().toString().hashCode();
                                if (configHashCode != cfgHash) {
                                    // if the data has changed during init then
                                    // simulate app GET_DATA cmd to update the
                                    // data again
                                    simulateAppGetDataCall();
                                }
                            }

                            Log.d("ED.Firestorm", "Chooser.InitComplete.Delayed.Circle.GONE (0)");
                            enableUserInterface(true);

                            performPostInitActions();
                        }
                    }, delay);
                } else {
                    // On later launches the full config is sent at once, and only the UI enable is
                    // delayed.
                    sendAllConfigData(getCurrentConfigJSON().toString());
                    long delay = 1000L;

                    if (activeProjectId != null) {
                        JSONObject json_tmp;
                        // Default used when the content array cannot be read, which gives a 3000
                        // ms delay.
                        int iSize = 100;

                        try {
                            json_tmp = getCurrentConfigJSON().getJSONObject("data");

                            JSONArray contentArray = json_tmp.getJSONArray("content");
                            JSONObject jsonObject = contentArray.getJSONObject(0);

                            iSize = jsonObject.getJSONArray("digital_contents").length();
                        } catch (JSONException e) {
                        }

                        // Integer division: 120 items gives (2+1)*1000 = 3000 ms, and 49 items
                        // gives 1000 ms; a first app run multiplies this by 4, so 120 items become
                        // 12000 ms.
                        delay = ((iSize / 50) + 1) * 1000L; // one second per 50 items
                        delay *= firstAppRun ? 4L : 1L;
                    }

                    // start the app for follow up launches
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Log.d("ED.Firestorm", "Chooser.InitComplete.Delayed.Circle.GONE (1)");
                            enableUserInterface(true);

                            performPostInitActions();
                        }
                    }, delay);
                }
            } else {
                Log.d("ED.Firestorm", "Chooser.InitComplete.Circle.GONE");

                hideCircleProgressBar();

                // Button id 1000 on this alert makes onAlertButtonClick finish the activity.
                lastError = -302400;

                alertTheMedia(Chooser.this, new AlertData(
                                getResString(R.string.Initialization),
                                getResString(R.string.init_error),
                                new int[]{-3},
                                new String[]{getResString(R.string.Continue)},
                                new int[]{1000}
                        ), true
                );
            }
        }

        @Override
        public void onOnlineStatusChange(boolean value) {
            String cmd_tmp = "chooserJS.netAvailableChanged(#P1)";
            // Fills the #P1 placeholder with a quoted JS string, giving for example
            // chooserJS.netAvailableChanged('Available').
            String js_cmd = cmd_tmp.replace(
                    "#P1", value ? "'Available'" : "'clientError'"
            );

            injectJavascript(js_cmd);

            Log.d("ED.Firestorm", "Chooser.enableStoreButtons(" + value + "&(" + billingPermissionIsRequested + "|" + currentPurchaseFlag + "<>0))");

            // Store buttons need the device online and either a billing permission request or a
            // non-zero purchase flag.
            enableStoreButtons(value && (billingPermissionIsRequested || (currentPurchaseFlag != 0)));
        }

        @Override
        public void onBundleDataChanged(String ident) {
            Log.d("ED.Firestorm", "Chooser.sendChangedBundleData(" + ident + ")");

            // The bundle is sent first and its issues after it, each through onIssueDataChanged.
            sendChangedBundleData(getRawViewBundleJSON(ident));

            // if there are issues associated with this bundle,
            // send their data too
            if (mapBundledIssues.containsKey(ident)) {
                for (String iIdent : mapBundledIssues.get(ident))
                    onIssueDataChanged(iIdent);
            }
        }

        @Override
        public void onIssueDataChanged(String ident) {
            Log.d("ED.Firestorm", "Chooser.sendChangedIssueData(" + ident + ")");

            sendChangedIssueData(getRawViewContentJSON(ident));
        }

        @Override
        public void onSubscriptionDataChanged(String ident) {
            Log.d("ED.Firestorm", "Chooser.sendChangedSubscriptionData(" + ident + ")");

            // Sends the subscriptions JSON for this ident as a string.
            sendChangedSubscriptionData(getSubscriptionsJSON(ident).toString());
        }

        @Override
        public void onConnectedAccountChanged() {
            Log.i("ED.Firestorm", "Chooser.ConnectedAccountChanged. Restarting ...");

            // The UI is disabled before Intro starts and this activity finishes, so no input
            // reaches the old state.
            enableUserInterface(false);

            Intent newActivity = new Intent(Chooser.this, Intro.class);

            Chooser.this.startActivity(newActivity);
            Chooser.this.finish();
        }

        @Override
        public void onDebugChanged() {
            Log.d("ED.Firestorm", "Chooser.onDebugChanged(" + currentDebug + ")");

            // Writes the boolean as a JS literal, for example window.webapp.debug=true;.
            String cmd_tmp = "window.webapp.debug=#P1;";
            String js_cmd = cmd_tmp.replace(
                    "#P1", Boolean.toString(currentDebug)
            );

            injectJavascript(js_cmd);
        }

        @Override
        public void onWebViewOutlinesChanged() {
            Log.d("ED.Firestorm", "Chooser.onWebViewOutlinesChanged(" + currentWebViewOutlines + ")");

            String cmd_tmp = "window.webapp.webviewOutlines=#P1;";
            String js_cmd = cmd_tmp.replace(
                    "#P1", Boolean.toString(currentWebViewOutlines)
            );

            injectJavascript(js_cmd);
        }

        @Override
        public void onShowPlayerPrepared(final int errorCode, final String ident, final String secIdent, final String secToken) {
            // Starts out true for any non-zero errorCode; on success it is recomputed below, so a
            // failed prepare and unusable content share the same alert.
            boolean isError = (errorCode != 0);

            if (errorCode == 0) {
                String jContent = getRawViewContentJSON(ident);
                String[] prodInfo = getIssueData(ident);
                String offlineURL = null;

                // A skipped login blocks opening content whose first product field differs from
                // "5ufaStEf" while online; the relogin alert is shown in place of the player, and
                // isError stays false, so the error alert does not follow.
                if (loginSkipped && (!prodInfo[0].equals("5ufaStEf")) && deviceIsOnline) {
                    actionViewCurrentlyActive = false;
                    alertTheMedia(Chooser.this, new AlertData(
                                    getResString(R.string.INFO),
                                    getResString(R.string.relogin_msg),
                                    new int[]{-3},
                                    new String[]{getResString(R.string.OK)},
                                    new int[]{1001}
                            ), false
                    );
                } else {
                    // Error when there is no content, or when the content is not the "5ufaStEf"
                    // kind and the device is offline; so only that kind opens offline.
                    isError = ((jContent == null)
                                    || (!(
                                    prodInfo[0].equals("5ufaStEf") || deviceIsOnline)
                            )
                    );

                    if (!isError) {
                        // Only the "5ufaStEf" kind gets a local offline URL; otherwise offlineURL
                        // stays null in the intent.
                        if (prodInfo[0].equals("5ufaStEf"))
                            offlineURL = constructOfflineURL(ident);

                        Intent newActivity = new Intent(Chooser.this, Player.class);

                        newActivity.putExtra("currentSessionId", currentSessionId);

                        // add opening parameters to the intent
                        newActivity.putExtra("dcIdent", ident);
                        newActivity.putExtra("dcId", secIdent);
                        // jContent is non-null here because of the isError check. The token goes
                        // into the placeholder chosen by app type (type 2 uses the second one);
                        // with no token the content is passed unchanged.
                        newActivity.putExtra(
                                "content", (secToken != null) ? jContent.replace(
                                        (currentAppType != 2) ? "[*[TOKEN-REPLACE]*]" : "[*[GEN-VER]*]",
                                        secToken
                                ) : jContent
                        );

                        newActivity.putExtra("currentAppType", currentAppType);
                        newActivity.putExtra("currentHubType", currentHubType);
                        newActivity.putExtra("offlineURL", offlineURL);

                        newActivity.putExtra("appVersionCode", appVersionCode);
                        newActivity.putExtra("appCoreVersion", appCoreVersion);

                        newActivity.putExtra("currentWebViewOutlines", currentWebViewOutlines);
                        newActivity.putExtra("uniqueDeviceId", uniqueDeviceId);
                        newActivity.putExtra("currentFolioIdent", currentFolioIdent);

                        newActivity.putExtra("soapWSDL", soapWSDL);
                        newActivity.putExtra("soapBase", soapBase);
                        newActivity.putExtra("currentAppIdent", currentAppIdent);
                        newActivity.putExtra("currentAppPass", currentAppPass);
                        newActivity.putExtra("currentAppUser", currentAppUser);
                        newActivity.putExtra("currentHubType", currentHubType);
                        newActivity.putExtra("currentSessionId", currentSessionId);
                        // Player is started with request code 5, so its result comes back to this
                        // activity.
                        startActivityForResult(newActivity, 5);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        enableUserInterface(true);
                    }
                }
            }

            if (isError) {
                enableUserInterface(true);

                // Clearing this lets another view action start after the error alert.
                actionViewCurrentlyActive = false;

                lastError = -300001;

                alertTheMedia(Chooser.this, new AlertData(
                                getResString(R.string.ERROR),
                                getResString(R.string.player_prepare_error),
                                new int[]{-3},
                                new String[]{getResString(R.string.Continue)},
                                new int[]{1001}
                        ), true
                );
            }
        }

        @Override
        public void onDownloadFile(String ident, String url) {
            String cmd_tmp = "downloader.fileDownloaded(#P1)";

            // JSONObject.quote makes both values valid JS strings, producing
            // downloader.fileDownloaded("id","url") even when they contain quotes.
            cmd_tmp = cmd_tmp.replace(
                    "#P1",
                    JSONObject.quote(ident).concat(",").concat(JSONObject.quote(url))
            );

            injectJavascript(cmd_tmp);
        }

        @Override
        public void onIssueDownloaded(String ident, int errorCode) {
            // Download progress is reset to "none" at 100 whatever the result.
            sendDownloadStatus(ident, "none", 0, 100);

            // 300001 refreshes the issue's data in the web layer, 300999 is silent, and any other
            // code shows a toast built from the content title.
            if (errorCode == 300001) {
                listenerOnMainEvents.onIssueDataChanged(ident);
            } else if (errorCode != 300999) {
                String msg;

                switch (errorCode) {
                    case 300103:
                        msg = String.format(
                                getResString(R.string.download_msg_invalid_data),
                                mapDigitalContentJSON.get(ident).optString("title")
                        );
                        break;

                    case 300105:
                        msg = String.format(
                                getResString(R.string.download_msg_invalid_url),
                                mapDigitalContentJSON.get(ident).optString("title")
                        );
                        break;

                    // Any code other than 300103 and 300105 is reported as a partially completed
                    // download.
                    default:
                        msg = String.format(
                                getResString(R.string.download_msg_partially_completed),
                                mapDigitalContentJSON.get(ident).optString("title")
                        );
                        break;
                }

                Toast.makeText(Chooser.this, msg, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onAlertButtonClick(int buttonId, DialogInterface dialog, int which) {
            // Only ids 1000 and 1004 act; other ids, such as 1001 from the player alerts, leave
            // the activity as it is.
            switch (buttonId) {
                case 1000:
                    terminateAllThreads = true;

                    Chooser.this.finish();
                    break;

                case 1004:
                    terminateAllThreads = true;
                    performRestart();
                    break;
            }
        }

        @Override
        public void onSettingsChanged(String settings) {
            Log.d("ED.Firestorm", "Chooser.SettingsChanged = " + settings);

            // "none" means nothing changed, so the UI is simply enabled again.
            if (settings.equals("none")) {
                enableUserInterface(true);
                return;
            }

            // The value is a comma-separated list of setting names handled in order; any branch
            // that cleans up or restarts returns at once, skipping the later names and the final
            // enableUserInterface.
            for (String setting : settings.split(",")) {
                if (setting.equals("configProfile")) {
                    // Profile changes take effect only when sandbox() is true; otherwise this name
                    // is ignored.
                    if (sandbox() && (!currentConfigProfile.equals(appSettings.configProfile()))) {
                        Log.i("ED.Firestorm", "Chooser.configProfile changed");

                        showNotification(1234567891, "Configuration profile changed!", "New profile is \"" + appSettings.configProfile() + "\".", android.R.drawable.ic_dialog_info, true);

                        performConfigProfileCleanUpAndRestart();
                        return;
                    }
                } else if (setting.equals("clearAllData")) {
                    showCircleProgressBar();

                    Log.i("ED.Firestorm", "Chooser.clearAllData selected");
                    // The clean-up runs only if the stored flag is still set, and the flag is
                    // cleared first so the restart does not repeat it.
                    if (appSettings.clearAllData()) {
                        appSettings.setClearAllData(false);

                        showNotification(1234567892, getResString(R.string.clear_app_data_notification_title), getResString(R.string.clear_app_data_notification_msg), android.R.drawable.ic_dialog_info, true);

                        performCleanUpAndRestart();
                        return;
                    }
                } else if (setting.equals("connectedAccount")) {
                    Log.i("ED.Firestorm", "Chooser.connectedAccount updated");

                    AccountData currentAccount = appAccount.getAppAccount();

                    // A change is a user going from set to null, from null to set, or to a
                    // different value; if both are null, nothing happens.
                    if (((currentAccount.u == null) && (savedAccount.u != null)) || ((currentAccount.u != null) && (!currentAccount.u.equals(savedAccount.u)))) {
                        showUserAccountChangedNotification();
                        listenerOnMainEvents.onConnectedAccountChanged();
                        return;
                    }
                } else if (setting.equals("language")) {
                    performRestart();
                    return;
                } else if (setting.equals("debug")) {
                    boolean value = appSettings.debug();

                    // The listener is notified only on a real change, so repeated notices do not
                    // inject the same JS again.
                    if (value != currentDebug) {
                        currentDebug = value;
                        listenerOnMainEvents.onDebugChanged();
                    }
                } else if (setting.equals("webViewOutlines")) {
                    boolean value = appSettings.webViewOutlines();

                    if (value != currentWebViewOutlines) {
                        currentWebViewOutlines = value;
                        listenerOnMainEvents.onWebViewOutlinesChanged();
                    }
                } else if (setting.equals("notificationsEnabled")) {
                    // Passes -1 to setPushNotificationSettings.
                    setPushNotificationSettings(-1);
                }
            }

            enableUserInterface(true);
        }

        @Override
        public void onQueryingInventoryCompleted() {
            Log.d("ED.Firestorm", "Chooser.QueryingInventoryCompleted");

            // Inventory results are pushed only after the app has asked for data; the one-second
            // post on mainThreadHandler runs sendDataChangedByApp on that handler's thread.
            if (actionAppGetDataCounter > 0) {
                Log.d("ED.Firestorm", "Chooser.QueryingInventoryCompleted.actionAppGetDataCounter: " + actionAppGetDataCounter);
                mainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendDataChangedByApp();
                    }
                }, 1000);
            }
        }
    };

    private int inAppGooglePlayBillingStatus = 0;

    // passes the store prices of all known products on to the app
    IabHelper.QueryInventoryFinishedListener inAppGooglePlayBillingInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("ED.Firestorm", "Chooser.GooglePlayBillingInventory: Query inventory finished.");

            if (result.isFailure()) {
                Log.d("ED.Firestorm", "Chooser.GooglePlayBillingInventory: Failed to query inventory: " + result);
            } else {
                // SKUs without store details are skipped, so they receive no store price.
                for (String sku : allInventoryProducts) {
                    if (inventory.getSkuDetails(sku) != null) {
                        String price = inventory.getSkuDetails(sku).getPrice();
                        double priceMicros = inventory.getSkuDetails(sku).getPriceAmountMicros();

                        // Price micros are scaled to units, for example 1990000 micros becomes
                        // 1.99. The last argument is 1 for any type other than "inapp", such as a
                        // subscription, and 0 for "inapp".
                        addProductDataFromStore(
                                inventory.getSkuDetails(sku).getSku(),
                                priceMicros / 1E06,
                                price,
                                !inventory.getSkuDetails(sku).getType().equals("inapp") ? 1 : 0
                        );

                        Log.d("ED.Firestorm", "Chooser.item [" + sku + "] " + inventory.getSkuDetails(sku).getType() + " " + price);
                    }
                }

                Log.d("ED.Firestorm", "Chooser.initializeGooglePlayBilling: Query inventory was successful.");
            }

            Log.d("ED.Firestorm", "Chooser.GooglePlayBillingInventory.End");
            // Called on success and on failure alike, so the completion step always runs once the
            // query ends.
            listenerOnMainEvents.onQueryingInventoryCompleted();
        }
    };
}
