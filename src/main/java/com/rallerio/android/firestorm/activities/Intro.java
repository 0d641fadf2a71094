/*
 * Runs the splash screen that prepares the app and then hands off to the login or chooser screen.
 * onCreate does the synchronous setup on the main thread: crash detection through a stored marker,
 * language, sandbox config profile, version and user agent. It then asks for storage permission,
 * and either outcome continues to performMandatoryInitTasks, after which onMandatoryInitCompleted
 * starts TaskInit in the background. TaskInit either runs performFinalInitTasks itself or, when
 * the manifest requests billing, starts a Google Play inventory query whose callback builds
 * purchase JSON and runs TaskInitFinal. The final status reaches onInitComplete, which waits out
 * the minimum splash time and starts the next activity with the collected fields as extras.
 */
package com.rallerio.android.firestorm.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallerio.android.firestorm.billing.IabException;
import com.rallerio.android.firestorm.billing.IabHelper;
import com.rallerio.android.firestorm.billing.IabResult;
import com.rallerio.android.firestorm.billing.Inventory;
import com.rallerio.android.firestorm.classes.AccountData;
import com.rallerio.android.firestorm.classes.AlertData;
import com.rallerio.android.firestorm.classes.AppAccount;
import com.rallerio.android.firestorm.common.Const;
import com.rallerio.android.firestorm.common.StatusCodes;
import com.rallerio.android.firestorm.fcm.FcmHelper;
import com.rallerio.android.firestorm.fcm.FcmMsgService;
import com.rallerio.android.firestorm.helpers.AndroidId;
import com.rallerio.android.firestorm.helpers.AppSettings;
import com.rallerio.android.firestorm.helpers.Common;
import com.rallerio.android.firestorm.helpers.Connectivity;
import com.rallerio.android.firestorm.helpers.Download;
import com.rallerio.android.firestorm.helpers.GetAppData;
import com.rallerio.android.firestorm.helpers.SOAP;
import com.rallerio.android.firestorm.helpers.Storage;
import com.rallerio.android.firestorm.helpers.Unzip;
import com.rallerio.android.firestorm.log.ErrorLog;

import ed.firestorm.lib.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start-up state lives in instance fields that are written on background threads and read on the
 * main thread. Each field filled during init is copied into the next activity's intent in
 * onInitComplete, so a value the next screen needs must also be added there.
 */
public class Intro extends Activity {

    private static final String ANAME = "Intro";
    private static final String TAG = "ED.Firestorm";
    private static final int REQUEST_PERMISSION = 1;
    private static final long MIN_SPLASH_TIME = 3000; // minimum splash duration (ms)
    private static final String DEFAULT = "default";
    private static final String UNDEFINED = "undefined";
    /**
     * Local button id handled by onAlertButtonClick next to the Const ids; only the
     * too-many-crashes dialog in onCreate uses it.
     */
    private static final int ALERT_BUTTON_SEND_DIAGNOSTIC = 9001;
    /**
     * Consecutive crash starts tolerated before diagnostics are offered. With 2, the counter goes
     * 1, 2, and the third crash start (counter 3) shows the dialog.
     */
    private static final int CRASH_THRESHOLD = 2;
    /**
     * Extra session id requests after the first one fails, so getSessionId calls the service at
     * most 1 + 2 = 3 times.
     */
    private static final int MAX_REPEAT_SOAP = 2;
    /**
     * Initial lastError value, meaning no init step has recorded a failure yet.
     */
    private static final int STATUS_UNDEFINED = 0;

    /**
     * Negative codes written to lastError by the step each one is named after. The last write
     * wins, and the value is appended to the init error dialog and passed to the next activity as
     * lastErrorIntro.
     */
    private static final int ERROR_PREPARE_BUNDLED_DATA_BUNDLE = -100000;
    private static final int ERROR_PREPARE_BUNDLED_DATA_CACHE = -100001;
    private static final int ERROR_PARSE_APP_CONFIGURATION_JSON = -100002;
    private static final int ERROR_LOAD_APP_CONFIGURATION_JSON_1 = -100003;
    private static final int ERROR_LOAD_APP_CONFIGURATION_JSON_2 = -100004;
    private static final int ERROR_COPY_BUNDLED_DATA_TO_CACHE = -100005;
    private static final int ERROR_SESSION_ID = -100006;
    private static final int ERROR_SESSION_GET_DATA_NULL = -100007;
    private static final int ERROR_INIT_100008 = -100008;


    /**
     * Sampled once in onCreate. When false, loadAppConfiguration skips the web service entirely,
     * and onInitComplete uses it to decide on the offline login skip.
     */
    private boolean deviceIsOnline;
    /**
     * True only when onInitComplete skipped a required login while offline; forwarded to the next
     * screen.
     */
    private boolean loginSkipped;
    /**
     * Set false by onInitComplete when an offline login skip was wanted but the stored marker did
     * not match; otherwise keeps its default.
     */
    private boolean lastLoginSuccess;
    /**
     * Copy of the one-time firstAppRun() answer, kept because that method records the first run
     * and returns false on every later call.
     */
    private boolean firstAppRun;
    private AppAccount appAccount;
    private AccountData accountData;
    /**
     * Obtained from the SOAP service in loadAppConfiguration; stays null when the device is
     * offline.
     */
    private String currentSessionId;
    private String currentLanguage;
    private String currentAuthMethod;
    private String currentAppUser;
    private String currentAppPass;
    private String currentVersionConfig;
    private String currentVersionScreens;
    private String currentVersionData;
    /**
     * JSON fragment built by parseAppConfiguration from the config, screens and data versions. It
     * is sent to GetAppData and forwarded to the next screen.
     */
    private String currentVersions;
    private String currentFolioIdent;
    private String currentPreviewAccount;
    /**
     * Numeric type from Common.translateAppType. It drives the login requirement, whether data is
     * fetched, and whether stored account credentials are sent.
     */
    private int currentAppType;
    private String currentHubType;
    private String currentOriginalAppType;
    private String currentConfigProfile;
    /**
     * JSON array text of owned in-app products, one object with store_id and token per item. It is
     * set by the inventory callback, or to [] by loadAppConfiguration when still null.
     */
    private String currentPurchasedProductsSKU;
    private String currentPurchasedSubscriptionsSKU;
    private String currentAppIdent;
    private boolean currentWelcome;
    private boolean currentRestricted;
    private boolean currentShowLogin;
    /**
     * Purchase flag from the config's app.purchase, defaulting to whether billing is requested in
     * the manifest.
     */
    private int currentPurchaseFlag;
    private String uniqueDeviceId;
    private String userAgentTrailer;
    private FcmHelper firebaseCloudMessaging;
    /**
     * Subscription handed in by the launching intent. It is merged into the inventory result once
     * and then cleared.
     */
    private String justInSubscriptionSKU;
    private String justInSubscriptionToken;
    /**
     * Raw restartParameter extra from the launching intent, passed on unchanged to the next
     * activity.
     */
    private String currentRestartParam;

    /**
     * Absolute paths to the cached chooser and login screens: the app root directory joined with
     * the cache entries from the config.
     */
    private String defaultChooserHTML;
    private String defaultLoginHTML;
    private String soapBase;
    private String soapHost;
    private String soapWSDL;
    private int appVersionCode;
    private String appVersionName;
    private int appCoreVersion;
    /**
     * Last failure code recorded by any init step, or STATUS_UNDEFINED.
     */
    private int lastError;

    /**
     * Set by checkBillingPermissions when the manifest lists the billing permission. It chooses
     * between the asynchronous billing path and a direct final init, and is the default purchase
     * flag in parseAppConfiguration.
     */
    public boolean billingPermissionIsRequested;
    /**
     * Owned purchases split by item type. Both are null until an inventory query succeeds, and
     * onGooglePlayQueryInventoryCompleted relies on that null to leave the SKU strings untouched.
     */
    private List<PurchasedAppProduct> allPurchasedInAppItems;
    private List<PurchasedAppProduct> allPurchasedSubscriptions;

    private ProgressBar mainProgressBar;

    /**
     * Bound to the main looper so performMandatoryInitTasks can post work to the UI thread.
     */
    Handler mainThreadHandler;
    /**
     * elapsedRealtime taken at onCreate; onInitComplete subtracts it to size the remaining splash
     * delay.
     */
    private long activityStartedAt;
    private AppSettings appSettings;


    /**
     * *** In-App Billing ***
     */
    private static final int INAPP_BILLING_UNKNOWN = 0;
    private static final int INAPP_BILLING_NOT_AVAILABLE = -1;
    private static final int INAPP_BILLING_INITIALIZED = 1;
    /**
     * Moves from UNKNOWN to INITIALIZED as soon as initializeGooglePlayBilling starts its setup
     * thread, and to NOT_AVAILABLE if setup later fails. initializeGooglePlayBilling only acts
     * from UNKNOWN, and queryGooglePlayInventory only from INITIALIZED.
     */
    private int inAppGooglePlayBillingStatus = INAPP_BILLING_UNKNOWN;
    IabHelper inAppGooglePlayBillingHelper;
    /**
     * Receives the inventory query result and rebuilds both purchase lists from it. It always ends
     * by calling onGooglePlayQueryInventoryCompleted, even when the query failed, so
     * initialization continues either way.
     */
    IabHelper.QueryInventoryFinishedListener inAppGooglePlayBillingInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            final String KMETHOD = "GooglePlayBillingInventory";
            Log.d(TAG, ANAME + "." + KMETHOD + ": Query inventory finished.");

            if (result.isFailure()) {
                Log.d(TAG, ANAME + "." + KMETHOD + ": Failed to query inventory: " + result);
            } else {
                // Fresh lists on every successful query, so items from an earlier query are never
                // carried over.
                allPurchasedInAppItems = new ArrayList<>();
                allPurchasedSubscriptions = new ArrayList<>();
                int invCount = inventory.getAllOwnedSkus().size();
                Log.d(TAG, ANAME + "." + KMETHOD + ": inventory.size = " + invCount);
                int purchaseState;
                for (int i = 0; i < invCount; i++) {
                    String sku = inventory.getAllOwnedSkus().get(i);
                    purchaseState = inventory.getPurchase(sku).getPurchaseState();
                    // 0 = purchased
                    if (purchaseState == 0) {
                        String token = inventory.getPurchase(sku).getToken();
                        Log.d(TAG, ANAME + "." + KMETHOD + ": " + sku + " (" + purchaseState + ") [" + token + "]");
                        // Items of type inapp go to the product list; every other item type goes
                        // to the subscription list.
                        if (inventory.getPurchase(sku).getItemType().equals("inapp")) {
                            allPurchasedInAppItems.add(new PurchasedAppProduct(sku, token));
                        } else {
                            allPurchasedSubscriptions.add(new PurchasedAppProduct(sku, token));
                        }
                    } else {
                        Log.d(TAG, ANAME + "." + KMETHOD + ": " + sku + " (" + purchaseState + ")");
                    }
                }
                // subscription passed in with the starting intent
                if (justInSubscriptionSKU != null) {
                    Log.d(TAG, ANAME + ".justInSubscriptionSKU = " + justInSubscriptionSKU);
                    // The intent's subscription is only added when the store result does not
                    // already list that SKU, so it is never reported twice.
                    boolean found = false;
                    for (PurchasedAppProduct item : allPurchasedSubscriptions) {
                        if (item.sku.equals(justInSubscriptionSKU)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        Log.d(TAG, ANAME + ".justInSubscriptionSKU.added");
                        allPurchasedSubscriptions.add(new PurchasedAppProduct(justInSubscriptionSKU, justInSubscriptionToken));
                    }
                    // Cleared after merging so a later query in this activity does not add it
                    // again.
                    justInSubscriptionSKU = null;
                    justInSubscriptionToken = null;
                }
                // for debug purposes
                if (sandbox() && appSettings.consumeItemsOnStart()) {
                    // Sandbox builds with consume-on-start enabled consume every owned inapp item,
                    // so it can be bought again. The product list is then emptied so no owned
                    // products are reported. A failed consume is logged and the loop carries on
                    // with the next SKU.
                    for (String sku : inventory.getAllOwnedSkus()) {
                        try {
                            if (inventory.getPurchase(sku).getItemType().equals("inapp")) {
                                inAppGooglePlayBillingHelper.consume(inventory.getPurchase(sku));
                            }
                        } catch (IabException e) {
                            // never mind
                            String msg = ANAME + ".QueryInventoryFinishedListener.Error: " + Common.formatException(e);
                            Log.e(TAG, msg);
                            ErrorLog.add(msg);
                        }
                    }
                    allPurchasedInAppItems.clear();
                }
                Log.d(TAG, ANAME + ".initializeGooglePlayBilling: Query inventory was successful.");
            }
            Log.d(TAG, ANAME + "." + KMETHOD + ".End");
            // send completed back
            listenerOnMainEvents.onGooglePlayQueryInventoryCompleted();
        }

    };


    /**
     * *** Push Notifications [FCM] ****
     */
    public OnFcmEvents onFcmEvents;

    /**
     * Register and unregister status callbacks that callers can attach through
     * setOnFcmEventsListener.
     */
    public interface OnFcmEvents {
        void onRegister(int status);

        void onUnregister(int status);
    }

    /**
     * Turns FcmHelper's asynchronous register and unregister results into the stored Push
     * preference. Success stores ALLOWED or DISALLOWED. Failure leaves the stored value as it was,
     * so checkPushNotifications acts again on the next start if that value is one it handles.
     */
    FcmHelper.OnFcmEvents listenerOnFcmEvents = new FcmHelper.OnFcmEvents() {
        //
        // FCM.onUnregister
        //
        @Override
        public void onUnregister(int status) {
            if (status == FcmHelper.UNREGISTERED_OK) {
                Log.i(TAG, ANAME + ".FCM unregistered.");
                setPushNotificationSettings(Const.PREFS_PUSH_NOTIFICATIONS_DISALLOWED);
            } else {
                Log.w(TAG, ANAME + ".FCM unregister failed.");
            }

            listenerOnMainEvents.onFcmHelperEvent();
        }

        //
        // FCM.onRegister
        //
        @Override
        public void onRegister(int status) {
            if (status == FcmHelper.REGISTERED_OK) {
                Log.i(TAG, ANAME + ".FCM registered.");
                setPushNotificationSettings(Const.PREFS_PUSH_NOTIFICATIONS_ALLOWED);
            } else {
                Log.w(TAG, ANAME + ".FCM register failed.");
            }

            listenerOnMainEvents.onFcmHelperEvent();
        }
    };


    /**
     * *** Main Events Listener ****
     */
    public interface OnMainEvents {
        void onInitComplete(int iresult);

        void onAlertButtonClick(int buttonId, DialogInterface dialog, int whichButton);

        void onStoragePermissionsCompleted();

        void onMandatoryInitCompleted();

        void onGooglePlayQueryInventoryCompleted();

        void onFcmHelperEvent();
    }

    /**
     * Chains the start-up stages: storage permissions, then mandatory tasks, then TaskInit, then
     * the optional inventory stage and TaskInitFinal, then init complete. It also dispatches alert
     * button presses.
     */
    OnMainEvents listenerOnMainEvents = new OnMainEvents() {

        public void onInitComplete(int iresult) {
            final String KMETHOD = "InitComplete";
            // Time spent since onCreate. Init finishing after 1200 ms gives a posted delay of 3000
            // - 1200 = 1800 ms; finishing after 3500 ms gives 0, so the next screen starts at
            // once.
            long deltaTime = SystemClock.elapsedRealtime() - activityStartedAt;
            Log.d(TAG, ANAME + "." + KMETHOD + " = " + iresult + " (dt=" + deltaTime + ")");

            if (iresult == StatusCodes.SUCCESS) {
                //
                // Skip login if necessary
                //
                if (!deviceIsOnline && currentShowLogin && getResBool(R.bool.offline_skip_login)) {
                    // This applies only when offline, with a login due and the offline_skip_login
                    // resource set. Login is skipped only when the Last value in Login.Data equals
                    // a fixed marker string; otherwise lastLoginSuccess is set to false for the
                    // login screen.
                    if (getLoginData("Last").equals("5ufaStEf")) {
                        currentShowLogin = false;
                        loginSkipped = true;
                    } else {
                        lastLoginSuccess = false;
                    }
                }

                //
                // start a new intent after 3 seconds or less, depending on time spent
                //
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mainProgressBar.setVisibility(View.GONE);
                        Log.d(TAG, ANAME + ".currentAppType = " + currentAppType + " [" + currentOriginalAppType + "]");
                        Log.d(TAG, ANAME + ".currentWelcome = " + currentWelcome);
                        Log.d(TAG, ANAME + ".currentShowLogin = " + currentShowLogin);
                        Log.d(TAG, ANAME + ".loginSkipped = " + loginSkipped);
                        // Login comes first when parseAppConfiguration required it and it was not
                        // skipped above; otherwise the chooser opens directly.
                        Class activityToStart = currentShowLogin ? Login.class : Chooser.class;

                        // Every extra name here is a key the next activity reads. A key renamed on
                        // only one side makes the reader get the default value instead.
                        Intent nextIntent = new Intent(Intro.this, activityToStart);
                        nextIntent.putExtra("defaultChooserHTML", defaultChooserHTML);
                        nextIntent.putExtra("defaultLoginHTML", defaultLoginHTML);
                        nextIntent.putExtra("currentSessionId", currentSessionId);
                        nextIntent.putExtra("currentAppType", currentAppType);
                        nextIntent.putExtra("currentHubType", currentHubType);
                        nextIntent.putExtra("soapBase", soapBase);
                        nextIntent.putExtra("soapHost", soapHost);
                        nextIntent.putExtra("soapWSDL", soapWSDL);
                        nextIntent.putExtra("currentAppIdent", currentAppIdent);
                        // versions
                        nextIntent.putExtra("currentVersions", currentVersions);
                        nextIntent.putExtra("appVersionCode", appVersionCode);
                        nextIntent.putExtra("appVersionName", appVersionName);
                        nextIntent.putExtra("appCoreVersion", appCoreVersion);

                        nextIntent.putExtra("currentAuthMethod", currentAuthMethod);
                        nextIntent.putExtra("currentAppUser", currentAppUser);
                        nextIntent.putExtra("currentAppPass", currentAppPass);
                        nextIntent.putExtra("currentRestricted", currentRestricted);
                        nextIntent.putExtra("currentFolioIdent", currentFolioIdent);
                        nextIntent.putExtra("loginSkipped", loginSkipped);
                        nextIntent.putExtra("lastLoginSuccess", lastLoginSuccess);
                        nextIntent.putExtra("currentPurchasedProductsSKU", currentPurchasedProductsSKU);
                        nextIntent.putExtra("currentPurchasedSubscriptionsSKU", currentPurchasedSubscriptionsSKU);
                        nextIntent.putExtra("uniqueDeviceId", uniqueDeviceId);
                        nextIntent.putExtra("lastErrorIntro", lastError);

                        nextIntent.putExtra("currentConfigProfile", currentConfigProfile);
                        nextIntent.putExtra("currentLanguage", currentLanguage);
                        nextIntent.putExtra("currentPurchaseFlag", currentPurchaseFlag);
                        nextIntent.putExtra("currentVersionScreens", currentVersionScreens);
                        nextIntent.putExtra("currentPreviewAccount", currentPreviewAccount);
                        // special
                        nextIntent.putExtra("firstAppRun", firstAppRun);
                        nextIntent.putExtra("currentRestartParam", currentRestartParam);

                        startActivity(nextIntent);
                        // create a simple cross fade animation
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        // we've done all we wanted, let's finish
                        finish();
                    }
                }, deltaTime < MIN_SPLASH_TIME ? MIN_SPLASH_TIME - deltaTime : 0);
            } else {
                // Any status other than SUCCESS hides the progress bar and shows a non-cancelable
                // dialog with lastError appended. Its only button finishes the activity.
                mainProgressBar.setVisibility(View.GONE);
                // show the error an then quit
                alertTheMedia(Intro.this, new AlertData(
                        getResString(R.string.Initialization),
                        getResString(R.string.init_error),
                        new int[]{AlertDialog.BUTTON_NEUTRAL},
                        new String[]{getResString(R.string.Continue)},
                        new int[]{Const.ALERT_BUTTON_FINISH}
                ), true);
            }
        }

        public void onAlertButtonClick(int buttonId, DialogInterface dialog, int whichButton) {
            // Maps the button ids carried in AlertData to actions; ids not listed here are
            // ignored.
            switch (buttonId) {
                case ALERT_BUTTON_SEND_DIAGNOSTIC:
                    // finish follows immediately, while TaskDiagnosticsPrepareAndSend keeps
                    // running and opens the share chooser from its onPostExecute.
                    sendDiagnosticData();
                    finish();
                    break;
                case Const.ALERT_BUTTON_FINISH: // continue
                    finish();
                    break;
                case Const.ALERT_BUTTON_RESTART: // restart
                    performRestart();
                    break;
            }
        }

        public void onMandatoryInitCompleted() {
            Log.d(TAG, ANAME + ".performMandatoryInitTasks.completed");
            // Starts the background init; TaskInit does not read the three integer arguments.
            new TaskInit().execute(0, 0, 0);
        }

        // Converts the inventory lists into the JSON strings sent to the server. It then always
        // starts TaskInitFinal, whether or not the query produced lists.
        public void onGooglePlayQueryInventoryCompleted() {
            // Null means no inventory query succeeded, after either a setup failure or a query
            // failure. The SKU strings then keep their earlier value, and loadAppConfiguration
            // later turns null into [].
            if (allPurchasedInAppItems != null) {
                // Builds the JSON array by hand with one object per item, then drops the trailing
                // comma. Two items give
                // [{"store_id":"a","token":"x"},{"store_id":"b","token":"y"}], and an empty list
                // gives [].
                StringBuilder jsonData = new StringBuilder();
                jsonData.append("[");
                for (PurchasedAppProduct item : allPurchasedInAppItems) {
                    jsonData.append("{\"store_id\":\"").append(item.sku).append("\",");
                    jsonData.append("\"token\":\"").append(item.token).append("\"},");
                    Log.d(TAG, ANAME + ".currentPurchasedProductsSKU <= " + item.sku);
                }
                if (allPurchasedInAppItems.size() > 0) {
                    jsonData.deleteCharAt(jsonData.length() - 1);
                }
                jsonData.append("]");
                currentPurchasedProductsSKU = jsonData.toString();
                // subscriptions
                jsonData.setLength(0);
                jsonData.append("[");
                for (PurchasedAppProduct item : allPurchasedSubscriptions) {
                    jsonData.append("{\"store_id\":\"").append(item.sku).append("\",");
                    jsonData.append("\"token\":\"").append(item.token).append("\"},");
                    Log.d(TAG, ANAME + ".currentPurchasedSubscriptionsSKU <= " + item.sku);
                }
                if (allPurchasedSubscriptions.size() > 0) {
                    jsonData.deleteCharAt(jsonData.length() - 1);
                }
                jsonData.append("]");
                currentPurchasedSubscriptionsSKU = jsonData.toString();
                // *** debug mode this is a testing store-id
                if (sandbox()) {
                    // Sandbox only. The profile name, with dashes turned into underscores, selects
                    // two optional string resources, <profile>_store_subs and
                    // <profile>_store_subs_actual; profile demo-x, for example, looks up
                    // demo_x_store_subs. When both exist, every occurrence of the first value in
                    // the subscriptions JSON is replaced by the second. A missing resource (id 0)
                    // leaves the JSON unchanged.
                    String pdp = currentConfigProfile.replace("-", "_");
                    int storeSubsId = getResources().getIdentifier(pdp.concat("_store_subs"), "string", getPackageName());
                    if (storeSubsId != 0) {
                        String storeSubsIdString = getResString(storeSubsId);
                        int storeSubsIdActualId = getResources().getIdentifier(pdp.concat("_store_subs_actual"), "string", getPackageName());
                        if (storeSubsIdActualId != 0) {
                            String storeSubsIdActualString = getResString(storeSubsIdActualId);
                            currentPurchasedSubscriptionsSKU = currentPurchasedSubscriptionsSKU.replace(storeSubsIdString, storeSubsIdActualString);
                        }
                    }
                }
                // *** ends ***
            }
            // run the last init task
            new TaskInitFinal().execute();
        }

        // Reached from onCreate when the permission is already held or the API level is below 23.
        // It is also reached from onRequestPermissionsResult, whether the user granted or denied.
        public void onStoragePermissionsCompleted() {
            Log.d(TAG, ANAME + ".storagePermissions.completed");
            performMandatoryInitTasks();
        }

        // called after the FCM register / unregister callbacks
        public void onFcmHelperEvent() {
        }

    };


    /**
     * Synchronous start-up in an order later steps rely on. Settings and storage come before the
     * crash check, the crash check comes before punchTheCard, and version extraction comes before
     * setHttpUserAgentString, which puts appVersionCode into the agent. The permission request
     * comes last because its callback begins the asynchronous init. There are two early exits: the
     * too-many-crashes dialog, and a sandbox profile reset that recreates the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final String KMETHOD = "Create";

        super.onCreate(savedInstanceState);
        lastError = STATUS_UNDEFINED;
        // remember app time
        activityStartedAt = SystemClock.elapsedRealtime();
        Log.i(TAG, "APP " + getResString(R.string.app_package) + " START");

        appSettings = new AppSettings(this);
        mainThreadHandler = new Handler(getMainLooper());

        // check for first start
        if (firstAppRun()) {
            // firstAppRun() also records the first run, so it is true only once; notifications are
            // switched on by default then.
            Log.i(TAG, "First App run.");
            firstAppRun = true;
            appSettings.setNotificationsEnabled(true);
        } else {
            firstAppRun = false;
        }

        // check the storage
        Log.d(TAG, ANAME + ".Storage.init");
        // Storage paths are used from here on, so init must come first.
        Storage.init(this);
        Storage.checkAppDirectories();
        // set the screen layout
        setContentView(R.layout.activity_intro);
        mainProgressBar = findViewById(R.id.introProgress);
        // set the background image
        View introImage = findViewById(R.id.introImage);
        // check special scale options
        if (getResString(R.string.introImageScaleType).equals("centerCrop")) {
            ((ImageView) introImage).setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // check if this is the first run after a previous crash
        if (readThePunchCard().equals("Intro")) {
            // reset the public config
            Log.d(TAG, ANAME + ".saveLogCat(1): " + Common.saveLogCat());
            // Refreshes the public copy of the config from the cached config file; the diagnostics
            // mail attaches this same public copy.
            Common.deleteFile(Storage.appConfigFileNamePublic(null));
            Common.copyFile(Storage.appConfigFileName(null), Storage.appConfigFileNamePublic(null));
            // check crashCounter
            int crashCounter = readCrashCounter();
            // Counter sequence: a clean start resets it to 0, the first crash start stores 1 and
            // the second stores 2. The third reaches 3 > 2, which resets it to 0 and shows the
            // dialog.
            crashCounter++;
            // if crashCounter > threshold pop the diagnostics
            if (crashCounter > CRASH_THRESHOLD) {
                Log.d(TAG, ANAME + ".crashCounter = " + crashCounter + " > " + CRASH_THRESHOLD);
                resetCrashCounter();
                // YES sends diagnostics and finishes; NO recreates the activity. showLastError is
                // false because no init step has run yet.
                alertTheMedia(this, new AlertData(
                        getResString(R.string.Diagnostics),
                        getResString(R.string.too_many_start_crashes),
                        new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE},
                        new String[]{getResString(R.string.YES), getResString(R.string.NO)},
                        new int[]{ALERT_BUTTON_SEND_DIAGNOSTIC, Const.ALERT_BUTTON_RESTART}

                ), false);
                // don't crash again
                return;
            } else {
                // else just log it
                Log.d(TAG, ANAME + ".crashCounter = " + crashCounter);
                saveCrashCounter(crashCounter);
            }
        } else {
            // if we get here we have a clean start, so reset the crashCounter & punch it
            resetCrashCounter();
        }
        // Writes Intro into the General Activity key that readThePunchCard checks above. This
        // class never clears it, so the next onCreate counts a crash start unless other code
        // overwrites the key.
        punchTheCard();
        // load current language
        Log.d(TAG, "Device language: " + Locale.getDefault().getLanguage());
        // Both undefined and default mean following the device. The stored value is normalised to
        // default and the device language is used.
        currentLanguage = appSettings.language();
        if (currentLanguage.equals(UNDEFINED) || currentLanguage.equals(DEFAULT)) {
            appSettings.setLanguage(DEFAULT);
            currentLanguage = Locale.getDefault().getLanguage();
        }
        // The locale is only forced when the chosen language differs from the device default.
        if (!currentLanguage.equals(Locale.getDefault().getLanguage())) {
            changeCurrentLocale(currentLanguage);
        }
        // set orientation as soon as possible
        setScreenOrientation(getResInt(R.integer.intro_screen_orientation));
        // get configProfile in sandbox mode
        if (sandbox()) {
            Log.d(TAG, ANAME + ".SANDBOX");
            currentConfigProfile = appSettings.configProfile();
            if (currentConfigProfile == null || currentConfigProfile.equals(DEFAULT)) {
                currentConfigProfile = getResString(R.string.default_config_profile);
            }
            // check validity of configProfile
            int cpArrayId = getResources().getIdentifier("prefs_configProfiles", "array", getPackageName());
            if (cpArrayId != 0) {
                cpArrayId = getResources().getIdentifier("prefs_configProfiles", "array", getPackageName());
                List<String> validConfigProfiles = Arrays.asList(getResources().getStringArray(cpArrayId));
                if (!validConfigProfiles.contains(currentConfigProfile)) {
                    String defaultConfigProfile = getResString(R.string.default_config_profile);
                    Log.d(TAG, ANAME + ".configProfile [" + currentConfigProfile + "] is invalid. Falling back to [" + defaultConfigProfile + "] & restart.");
                    appSettings.setConfigProfile(defaultConfigProfile);
                    performConfigProfileCleanUp();
                    recreate();
                    return;
                }
            }
            Log.i(TAG, ANAME + ".configProfile: " + currentConfigProfile);

        } else {
            // Non-sandbox builds always use the fixed default profile.
            currentConfigProfile = DEFAULT;
        }
        // extract app version
        try {
            // Falls back to version code 10000 and name 1.0.000 if the package cannot be found.
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            appVersionCode = info.versionCode;
            appVersionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersionCode = 10000;
            appVersionName = "1.0.000";
        }
        // extract Core version from resources
        appCoreVersion = getResInt(R.integer.core_version);
        Log.i(TAG, "Version " + appVersionCode + " " + appVersionName + " [" + appCoreVersion + "]");
        Log.d(TAG, "Build <" + getString(R.string.app_build) + ">");
        Log.i(TAG, "[" + Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.SDK_INT + " " + Build.VERSION.RELEASE + " " + Build.DISPLAY + "]");
        Log.d(TAG, ANAME + "." + KMETHOD);

        // update UI
        ((TextView) findViewById(R.id.introVersion)).setText(appVersionName);

        appAccount = new AppAccount(this);
        inAppGooglePlayBillingStatus = INAPP_BILLING_UNKNOWN;

        // Checked once here; a change in connectivity during init is not picked up.
        deviceIsOnline = Connectivity.deviceIsOnline(this);
        Log.d(TAG, ANAME + ".deviceIsOnline = " + String.valueOf(deviceIsOnline));
        loginSkipped = false;

        // set the user-agent string
        setHttpUserAgentString();
        uniqueDeviceId = AndroidId.getAndroidId(this);
        Log.i(TAG, ANAME + ".UDID = " + uniqueDeviceId);
        // *** Subscription parameters ***
        Intent parentIntent = getIntent();
        // Extras from the launching intent. Both are null on a normal launch, which the inventory
        // listener treats as nothing to merge.
        justInSubscriptionSKU = parentIntent.getStringExtra("justInSubscriptionSKU");
        justInSubscriptionToken = parentIntent.getStringExtra("justInSubscriptionToken");
        if (sandbox()) {
            // Sandbox only. A configProfileChanged extra deletes the cached config, so
            // prepareBundledData later takes its first-run path and copies the new profile's
            // bundled config.
            if (parentIntent.getStringExtra("configProfileChanged") != null) {
                // delete config
                Common.deleteFile(Storage.appConfigFileName(null));
            }
        }
        currentRestartParam = parentIntent.getStringExtra("restartParameter");

        // Google's FCM
        String messageId = parentIntent.getStringExtra("google.message_id");
        // Present when the app is opened from a push notification; the ping runs on its own
        // thread.
        if (messageId != null) {
            sendPushNotificationPing(messageId);
        }

        // Check reset action
        introImage.setOnLongClickListener(new View.OnLongClickListener() {
            // Long-pressing the intro image saves the logcat and refreshes the public config copy.
            // Sandbox builds also reset to the default profile, wipe the profile caches and close
            // the activity. Returning true consumes the event.
            @Override
            public boolean onLongClick(View v) {
                Log.d(TAG, ANAME + ".saveLogCat(2): " + Common.saveLogCat());

                Common.deleteFile(Storage.appConfigFileNamePublic(null));
                Common.copyFile(Storage.appConfigFileName(null), Storage.appConfigFileNamePublic(null));

                if (sandbox()) {
                    Log.d(TAG, ANAME + ".reset ConfigProfile");
                    appSettings.setConfigProfile(getResString(R.string.default_config_profile));
                    performConfigProfileCleanUp();
                    finish();
                }
                return true;
            }
        });

        // This should happen as last step
        //
        // start the initialization here
        // it doesn't ask for permissions until we finish with permissions set
        // then it will call the rest of it
        // listenerOnMainEvents -> onStoragePermissionsCompleted
        //
        Log.d(TAG, ANAME + ".storagePermissions.check");
        // Permissions are only requested at runtime from API 23 on. Either branch ends in
        // onStoragePermissionsCompleted.
        if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, ANAME + ".requestStoragePermissions");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);
        } else {
            // permissions granted
            listenerOnMainEvents.onStoragePermissionsCompleted();
        }


    }

    // Called when the user is prompted to give permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d(TAG, ANAME + ".onRequestPermissionsResult = " + requestCode);

        switch (requestCode) {
            case REQUEST_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, ANAME + ".requestPermissions = granted");
                } else {
                    Log.d(TAG, ANAME + ".requestPermissions = denied");
                }
                // Called for both outcomes, so a denied permission does not stop start-up.
                listenerOnMainEvents.onStoragePermissionsCompleted();
            }
        }
    }


    @Override
    public void onStart() {
        Log.d(TAG, ANAME + ".Start");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d(TAG, ANAME + ".Stop");
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, ANAME + ".Pause");

        super.onPause();

        // The billing helper is disposed only when the activity is really finishing, not on a
        // plain pause. The field is then nulled, so onDestroy does not dispose it a second time.
        if (isFinishing()) {
            Log.d(TAG, ANAME + ".Finishing");
            // be sure we're not leaking
            // *** Google Play
            if (inAppGooglePlayBillingHelper != null) {
                Log.d(TAG, ANAME + ".inAppGooglePlayBillingHelper.dispose");
                try {
                    inAppGooglePlayBillingHelper.dispose();
                } catch (IabHelper.IabAsyncInProgressException e) {
                    String msg = ANAME + ".IAB.dispose.Error: " + Common.formatException(e);
                    Log.e(TAG, msg);
                    ErrorLog.add(msg);
                } catch (Exception e) {
                    String msg = ANAME + ".IAB.dispose.all.Error: " + Common.formatException(e);
                    Log.e(TAG, msg);
                    ErrorLog.add(msg);
                }
                inAppGooglePlayBillingHelper = null;
            }
        }
    }

    /**
     * Covers destruction without a finishing onPause; any dispose failure is only logged.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, ANAME + ".Destroy");
        // be sure we're not leaking
        // *** Google Play
        if (inAppGooglePlayBillingHelper != null) {
            Log.d(TAG, ANAME + ".inAppGooglePlayBillingHelper.dispose");
            try {
                inAppGooglePlayBillingHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                String msg = ANAME + ".IAB.dispose.Error: " + Common.formatException(e);
                Log.e(TAG, msg);
                ErrorLog.add(msg);
            } catch (Exception e) {
                String msg = ANAME + ".IAB.dispose.all.Error: " + Common.formatException(e);
                Log.e(TAG, msg);
                ErrorLog.add(msg);
            }
            inAppGooglePlayBillingHelper = null;
        }

        super.onDestroy();
    }


    /**
     * Runs first on the TaskInit thread, before the billing check and the config work.
     */
    private void performGeneralInitTasks() {
        final String KMETHOD = "performGeneralInitTasks";
        Log.d(TAG, ANAME + "." + KMETHOD);

        Storage.checkAppDirectories();
        // hide folders by placing .nomedia
        Common.nomedia(Storage.appRootDirectory());
        Common.nomedia(Storage.appPublicDirectory());
    }


    /**
     * Returns STORAGE_ERROR only when copying the bundled data failed, and ERROR when no config
     * could be loaded even after falling back to bundled data; otherwise it returns SUCCESS. Other
     * prepareBundledData results, such as an app type change, are not errors here. It runs on the
     * TaskInit or TaskInitFinal thread.
     */
    private int performFinalInitTasks() {
        final String KMETHOD = "performFinalInitTasks";
        Log.d(TAG, ANAME + "." + KMETHOD);

        if (!getResBool(R.bool.ignore_bundle)) {
            // check data
            if (prepareBundledData() == Const.CONFIG_BUNDLE_COPY_FAILED) {
                return StatusCodes.STORAGE_ERROR;
            }
        }
        // load and parse the config
        if (!loadAppConfiguration(false)) {
            // if we can't find a config file in cache, fallback to the bundled data
            if (fallbackToBundledData()) {
                // loadAppConfiguration(false) fails only when no session id can be obtained
                // online. The bundled data is then copied again and loading is retried in fallback
                // mode, which never saves a downloaded config.
                if (!loadAppConfiguration(true)) {
                    return StatusCodes.ERROR;
                }
            } else {
                return StatusCodes.ERROR;
            }
        }
        // save current appType
        saveIntroData("LastAppType", currentOriginalAppType);
        saveIntroData("LastHubType", currentHubType);

        performPushNotificationsTasks();

        return StatusCodes.SUCCESS;
    }

    /**
     * Decides whether the bundled WebApp assets must be copied into storage. With no cached config
     * file it copies unconditionally. Otherwise it compares the bundled and cached configs: a
     * different or unreadable bundle app type returns CONFIG_APP_TYPE_CHANGED without copying. A
     * copy happens only when the cache is flagged changed and is either older than the bundle or
     * missing its HTML or fonts directory.
     */
    private int prepareBundledData() {
        final String KMETHOD = "prepareBundledData";
        Log.d(TAG, ANAME + "." + KMETHOD);

        int result = Const.CONFIG_PREPARE_BUNDLE_OK;
        String cacheAppType = null;

        if (new File(Storage.appConfigFileName(null)).exists()) {
            boolean cacheChanged = false;
            String jsonBundle = Common.assetFileToString(this, Storage.appBundledConfig(currentConfigProfile));
            String jsonCache = Common.fileToString(Storage.appConfigFileName(null), false);
            // Defaults of 0 and 1 mean that a bundle which cannot be parsed never counts as newer
            // than the cache.
            int bundleVersion = 0;
            int cacheVersion = 1;
            String bundleAppType = null;
            try {
                JSONObject jsonBundleObject = new JSONObject(jsonBundle);
                bundleVersion = Integer.parseInt(jsonBundleObject.getJSONObject("config").optString("version"));
                bundleAppType = jsonBundleObject.getJSONObject("config").getJSONObject("content").getJSONObject("app").optString("type");

            } catch (JSONException e) {
                lastError = ERROR_PREPARE_BUNDLED_DATA_BUNDLE;
                String errorMessage = ANAME + "." + KMETHOD + ".jsonBundle.Error: " + Common.formatException(e);
                Log.e(TAG, errorMessage);
                ErrorLog.add(errorMessage);
            }
            try {
                JSONObject jsonCacheObject = new JSONObject(jsonCache);
                cacheAppType = jsonCacheObject.getJSONObject("config").getJSONObject("content").getJSONObject("app").optString("type");
                cacheVersion = Integer.parseInt(jsonCacheObject.getJSONObject("config").optString("version"));
                cacheChanged = jsonCacheObject.getJSONObject("config").optInt("changed") == 1;
            } catch (JSONException e) {
                lastError = ERROR_PREPARE_BUNDLED_DATA_CACHE;
                String errorMessage = ANAME + "." + KMETHOD + ".jsonCache.Error: " + Common.formatException(e);
                Log.e(TAG, errorMessage);
                ErrorLog.add(errorMessage);
                // An unreadable cache config counts as changed. cacheVersion keeps its default of
                // 1 unless it was parsed before the error.
                cacheChanged = true;
            }
            // compare Apptypes
            if (bundleAppType == null || !bundleAppType.equals(cacheAppType)) {
                // A null bundle type after a bundle parse failure also ends here, because null
                // never equals the cache type.
                Log.d(TAG, ANAME + ".appType [bundle] " + bundleAppType + " <> [cache] " + cacheAppType);
                result = Const.CONFIG_APP_TYPE_CHANGED;
                return result;
            }
            //
            if (!allGreenWithHtmlCache()) {
                // Missing HTML or fonts directories force a copy: the version drops to -99999,
                // below any bundle version, and the cache counts as changed.
                Log.e(TAG, ANAME + ".allGreenWithHtmlCache=false");
                cacheVersion = -99999;
                cacheChanged = true;
            }
            //
            if (cacheChanged && ((cacheVersion < bundleVersion) || !allGreenWithHtmlCache())) {
                // Cache version 3 with changed=1 against bundle version 5 copies. Cache version 3
                // with changed=0 keeps the cache even though the bundle is newer. The copy only
                // fills in missing files, plus the sandbox profile config.
                Log.d(TAG, ANAME + "." + KMETHOD + ".exec");
                if (copyBundledDataToCache(this, "WebApp")) {
                    result = Const.CONFIG_PREPARE_BUNDLE_OK;
                } else {
                    result = Const.CONFIG_BUNDLE_COPY_FAILED;
                }
            }
        } else {
            // first run of the app [bundledConfig should be copied with bundledData]
            if (copyBundledDataToCache(this, "WebApp")) {
                result = Const.CONFIG_PREPARE_BUNDLE_OK;
            } else {
                result = Const.CONFIG_BUNDLE_COPY_FAILED;
            }
        }
        return result;
    }


    /**
     * Reads the cached config file and fills the fields that drive the rest of start-up: versions,
     * screen paths, app ident and type, authentication, the SOAP endpoint and hub credentials, and
     * whether login is needed. A required JSON object missing from its path raises JSONException,
     * which sets lastError and returns false; fields assigned before the failing line keep their
     * new values.
     */
    private boolean parseAppConfiguration() {
        final String KMETHOD = "parseAppConfiguration";
        Log.d(TAG, ANAME + "." + KMETHOD);

        String appConfig = Common.fileToString(Storage.appConfigFileName(null), false);
        // No readable config returns false with all fields untouched.
        if (appConfig == null) {
            Log.e(TAG, ANAME + "." + KMETHOD + ": config empty");
            return false;
        }
        // parse the json data
        try {
            JSONObject jsonObject = new JSONObject(appConfig);
            currentVersionConfig = jsonObject.getJSONObject("config").optString("version");
            defaultChooserHTML = Storage.appRootDirectory().concat(jsonObject.getJSONObject("config").getJSONObject("content").getJSONObject("screens").getJSONObject("chooser").optString("cache"));
            defaultLoginHTML = Storage.appRootDirectory().concat(jsonObject.getJSONObject("config").getJSONObject("content").getJSONObject("screens").getJSONObject("login").optString("cache"));
            currentVersionScreens = jsonObject.getJSONObject("screens").optString("version");

            // select appropriate folio ident
            if (jsonObject.getJSONObject("data").has("content") && jsonObject.getJSONObject("data").getJSONArray("content").length() > 0) {
                // The first data content entry supplies the folio ident; with no entries the field
                // keeps its previous value.
                currentFolioIdent = jsonObject.getJSONObject("data").getJSONArray("content").getJSONObject(0).optString("ident");
            }
            // The data version comes from genver of the first version entry, or "0" when there is
            // none. With config 12, screens 4 and data 0, the fragment built below reads
            // "versions":{"config":"12","screens":"4","data":"0"}, without outer braces.
            if (jsonObject.getJSONObject("data").has("version") && jsonObject.getJSONObject("data").getJSONArray("version").length() > 0) {
                currentVersionData = jsonObject.getJSONObject("data").getJSONArray("version").getJSONObject(0).optString("genver");
            } else {
                currentVersionData = "0";
            }

            // build the data string
            currentVersions = "\"versions\":{"
                    .concat("\"config\":\"").concat(currentVersionConfig).concat("\",")
                    .concat("\"screens\":\"").concat(currentVersionScreens).concat("\",")
                    .concat("\"data\":\"").concat(currentVersionData).concat("\"")
                    .concat("}");

            currentAppIdent = jsonObject.getJSONObject("config").getJSONObject("content").getJSONObject("app").optString("ident");
            currentOriginalAppType = jsonObject.getJSONObject("config").getJSONObject("content").getJSONObject("app").optString("type");
            // A missing restricted key gives an empty string, which getBooleanValueIdiotProof then
            // converts.
            currentRestricted = Common.getBooleanValueIdiotProof(jsonObject.getJSONObject("config").getJSONObject("content").getJSONObject("app").optString("restricted"));

            if (jsonObject.getJSONObject("config").getJSONObject("content").getJSONObject("app").has("welcome")) {
                currentWelcome = Common.getBooleanValueIdiotProof(jsonObject.getJSONObject("config").getJSONObject("content").getJSONObject("app").getJSONObject("welcome").optString("enabled"));
            } else {
                currentWelcome = false;
            }

            currentAuthMethod = jsonObject.getJSONObject("config").getJSONObject("content").getJSONObject("app").getJSONObject("authentication").optString("method");

            // A missing purchase key defaults to 1 when the manifest requests billing, else 0. All
            // parses run inside the final init, after checkBillingPermissions has set that flag.
            currentPurchaseFlag = jsonObject.getJSONObject("config").getJSONObject("content").getJSONObject("app").optInt("purchase", billingPermissionIsRequested ? 1 : 0);

            // A config without app.soap, its url or its hub object fails the whole parse.
            JSONObject soapObject = jsonObject.getJSONObject("config").getJSONObject("content").getJSONObject("app").getJSONObject("soap");
            JSONObject urlObject = soapObject.getJSONObject("url");
            soapHost = urlObject.optString("host");
            soapBase = urlObject.optString("base");
            soapWSDL = urlObject.optString("wsdl");
            JSONObject hubObject = soapObject.getJSONObject("hub");
            currentAppUser = hubObject.optString("username");
            currentAppPass = hubObject.optString("password");
            currentHubType = hubObject.optString("type");

            currentAppType = Common.translateAppType(currentOriginalAppType);
            // Login is required for restricted folio apps and for preview apps; onInitComplete may
            // still skip it while offline.
            currentShowLogin = ((currentAppType == Const.APP_TYPE_FOLIO && currentRestricted) || currentAppType == Const.APP_TYPE_PREVIEW);
            // For preview apps the available accounts are only logged. The list is skipped when
            // any null value appears anywhere in the text of user_data.
            if (currentAppType == Const.APP_TYPE_PREVIEW) {
                // check for account specific settings
                Log.d(TAG, ANAME + ".Accounts.checking");
                if (jsonObject.getJSONObject("user_data").has("available_accounts") && !jsonObject.getJSONObject("user_data").toString().contains(":null") && jsonObject.getJSONObject("user_data").getJSONArray("available_accounts").length() > 0) {
                    String accountId, accountTitle;
                    int totalAccounts = jsonObject.getJSONObject("user_data").getJSONArray("available_accounts").length();
                    for (int accountNo = 0; accountNo < totalAccounts; accountNo++) {
                        accountId = jsonObject.getJSONObject("user_data").getJSONArray("available_accounts").getJSONObject(accountNo).optString("account_id");
                        accountTitle = jsonObject.getJSONObject("user_data").getJSONArray("available_accounts").getJSONObject(accountNo).optString("account_title");
                        Log.d(TAG, ANAME + ".Account #" + (accountNo + 1) + " [" + accountId + "] " + accountTitle);
                    }
                }
            }
        } catch (JSONException e) {
            lastError = ERROR_PARSE_APP_CONFIGURATION_JSON;
            String errorMessage = ANAME + "." + KMETHOD + ".parseJSON.Error: " + Common.formatException(e);
            Log.e(TAG, errorMessage);
            ErrorLog.add(errorMessage);
            return false;
        }

        return true;
    }


    /**
     * Returns false only when the device is online and no session id can be obtained. Offline,
     * when data loading is skipped, or on any data error, it still returns true and the values
     * from the cached config stay in force. allowNoRemoteConfig is true on the bundled-data
     * fallback and stops a downloaded config from being written or re-parsed.
     */
    private boolean loadAppConfiguration(boolean allowNoRemoteConfig) {
        final String KMETHOD = "loadAppConfiguration";
        Log.d(TAG, ANAME + "." + KMETHOD + "(fallback=" + allowNoRemoteConfig + ")");

        boolean configSaved = true;
        // begin with the existing screens version
        parseAppConfiguration();
        // The cached config is parsed just above, so the SOAP endpoint, credentials and
        // currentVersions exist before the web service is built; its result is not checked. The
        // screens version is kept to detect whether a newly saved config points to different
        // screens.
        String lastVersionScreens = currentVersionScreens;

        boolean withLogin = false;
        String newConfigFile;
        String appData;
        JSONObject jsonObject = null;
        String configVersion = null;
        String appType = null;

        if (deviceIsOnline) {
            // load or refresh the data
            Log.d(TAG, ANAME + "." + KMETHOD + ".getAppData");
            SOAP webService = new SOAP(soapBase, soapBase, soapWSDL, currentAppUser, currentAppPass, currentHubType, appCoreVersion, currentAppIdent, userAgentTrailer, uniqueDeviceId);
            Log.d(TAG, ANAME + "." + KMETHOD + ".requestSessionId");
            currentSessionId = getSessionId(webService);
            if (currentSessionId == null) {
                lastError = ERROR_SESSION_ID;
                return false;
            }
            // get account data if requested
            if ((currentAppType == Const.APP_TYPE_NEWSSTAND || currentAppType == Const.APP_TYPE_MULTI_NEWSSTAND)) {
                // Only newsstand apps send stored account credentials; an empty stored account
                // means an anonymous request.
                accountData = appAccount.getAppAccount();
                withLogin = !accountData.empty();
            }
            Log.d(TAG, ANAME + "." + KMETHOD + ".performLogin = " + withLogin);
            // The purchase strings are still null when the inventory stage produced no lists; []
            // sends an empty purchase list instead.
            if (currentPurchasedProductsSKU == null) {
                currentPurchasedProductsSKU = "[]";
            }
            if (currentPurchasedSubscriptionsSKU == null) {
                currentPurchasedSubscriptionsSKU = "[]";
            }
            if (currentAppType == Const.APP_TYPE_PREVIEW || (currentAppType == Const.APP_TYPE_FOLIO && currentRestricted)) {
                // data is loaded after login
                Log.d(TAG, ANAME + "." + KMETHOD + ".skipping");
            } else {
                // always try for new data
                GetAppData callGetAppData = new GetAppData(webService);
                appData = null;
                // first call the service with supplied credentials
                if (withLogin) {
                    // A null answer with credentials is taken as rejected credentials. The stored
                    // account is removed and the request is repeated anonymously below.
                    appData = callGetAppData.execute(currentSessionId, currentAuthMethod, currentVersions, accountData.u, accountData.p, currentPurchasedProductsSKU, currentPurchasedSubscriptionsSKU, getPreviewAccount(), (currentAppType == Const.APP_TYPE_MULTI_NEWSSTAND), null, false);
                    // if we supplied wrong credentials try again without them
                    if (appData == null) {
                        // remove the bad account
                        appAccount.removeAppAccount();
                        // reload the account data
                        accountData = appAccount.getAppAccount();
                    }
                }
                // without credentials
                if (appData == null) {
                    appData = callGetAppData.execute(currentSessionId, currentAuthMethod, currentVersions, null, null, currentPurchasedProductsSKU, currentPurchasedSubscriptionsSKU, getPreviewAccount(), (currentAppType == Const.APP_TYPE_MULTI_NEWSSTAND), null, false);
                }

                // Only a non-null answer that starts with { and is not the Invalid login text gets
                // parsed. A null answer records ERROR_SESSION_GET_DATA_NULL; any other text is
                // ignored and the cached config stays.
                if (appData != null && !appData.equals("Invalid login") && appData.startsWith("{")) {
                    // parse the json data
                    try {
                        jsonObject = new JSONObject(appData);
                        // When this version differs from currentVersionConfig, or force_new_config
                        // is set, the block below saves and re-parses the config. An equal version
                        // leaves the cached config and screens as they are.
                        configVersion = jsonObject.getJSONObject("config").optString("version");
                        appType = jsonObject.getJSONObject("config").getJSONObject("content").getJSONObject("app").optString("type");
                    } catch (JSONException e) {
                        lastError = ERROR_LOAD_APP_CONFIGURATION_JSON_1;
                        String errorMessage = ANAME + "." + KMETHOD + ".parseJSON(1).Error: " + Common.formatException(e);
                        Log.e(TAG, errorMessage);
                        ErrorLog.add(errorMessage);
                    }
                    // let's compare config versions
                    // force new config for debugging
                    if (jsonObject != null && (!currentVersionConfig.equals(configVersion) || getResBool(R.bool.force_new_config))) {
                        //
                        Log.d(TAG, ANAME + "." + KMETHOD + ".getAppData(new)");
                        // check for app type change
                        String lastAppType = readIntroData("LastAppType");
                        // An empty stored type, on first run or after a profile clean-up, skips
                        // the comparison. A differing type empties the assets and download
                        // directories.
                        if (lastAppType.length() > 0 && !lastAppType.equals(appType)) {
                            Log.d(TAG, ANAME + "." + KMETHOD + ".lastAppType[" + lastAppType + "]<>[" + appType + "]");
                            // clean up the cache
                            cleanUpTheCache();
                        }
                        // don't save a config file when running on the bundled fallback
                        if (!allowNoRemoteConfig) {
                            // save new config
                            newConfigFile = Storage.appConfigFileName(null).concat(".new");
                            // The config is written to a .new file and renamed only after a
                            // successful write. A failed write keeps the old config file and sets
                            // configSaved to false, which skips the re-parse and the screen
                            // download.
                            if (Common.stringToFile(newConfigFile, appData)) {
                                Common.renameFile(newConfigFile, Storage.appConfigFileName(null));
                            } else {
                                configSaved = false;
                            }
                        }
                        if (configSaved) {
                            // we can parse from the newly created file
                            if (!allowNoRemoteConfig) {
                                // The re-parse reads the file just renamed, updating
                                // currentVersionScreens and every other config field.
                                if (!parseAppConfiguration()) {
                                    // this must never occur, but go-on ...
                                    fallbackToBundledData();
                                    parseAppConfiguration();
                                }
                            }
                            // download screens if differ
                            try {
                                // Screens are downloaded when the service marks them changed and
                                // the screens version moved. Sandbox builds always enter this
                                // check and can force the download through alwaysDownloadScreens.
                                // In fallback mode the config is not re-parsed, so the versions
                                // match and only the sandbox forcing applies.
                                if (jsonObject.getJSONObject("screens").optInt("changed") == 1 || sandbox()) {
                                    if (!currentVersionScreens.equals(lastVersionScreens) || (sandbox() && appSettings.alwaysDownloadScreens())) {
                                        Log.d(TAG, ANAME + "." + KMETHOD + ".getAppData.new.screens");
                                        downloadScreensContent(
                                                jsonObject.getJSONObject("screens").optString("content")
                                        );
                                    }
                                }
                            } catch (JSONException e) {
                                lastError = ERROR_LOAD_APP_CONFIGURATION_JSON_2;
                                String errorMessage = ANAME + "." + KMETHOD + ".parseJSON(2).Error: " + Common.formatException(e);
                                Log.e(TAG, errorMessage);
                                ErrorLog.add(errorMessage);
                            }
                        }
                    }
                } else if (appData == null) {
                    // Answers that are neither null nor usable JSON leave lastError unchanged.
                    lastError = ERROR_SESSION_GET_DATA_NULL;
                }
            }
        }

        return true;
    }

    //
    // copy bundled data to cache
    private boolean copyBundledDataToCache(Context context, String path) {
        // Recursively copies the asset tree under path into the app root directory, keeping
        // relative paths; asset WebApp/html/index.html, for example, goes to
        // <root>/WebApp/html/index.html. Existing files are never overwritten. In sandbox builds
        // any asset ending in config.json is replaced, on every call, by the profile's bundled
        // config written to the cached config file. An IOException aborts the current level with
        // false; a nested failure is logged, but the parent loop continues.
        final String KMETHOD = "copyBundledDataToCache";
        Log.d(TAG, ANAME + "." + KMETHOD + " " + path);

        AssetManager am = context.getAssets();

        try {
            String[] assetList = am.list(path);
            String assetItem;
            for (String asset : assetList) {
                // make absolute path to relative to provide subfolders to assets
                assetItem = path.concat("/").concat(asset);
                // checking the LENGTH operation returns a list if this is a directory
                if (am.list(assetItem).length > 0) {
                    // AssetManager offers no directory test, so a non-empty listing marks a
                    // directory; an entry with an empty listing is handled as a file.
                    copyBundledDataToCache(context, assetItem);
                } else {
                    // a file
                    // overwrite config for config profiles
                    if (assetItem.endsWith("config.json") && sandbox()) {
                        Common.copyAssetToStorage(context, Storage.appBundledConfig(currentConfigProfile), Storage.appConfigFileName(null));
                    } else {
                        String destinationFile = Storage.appRootDirectory().concat("/").concat(assetItem);
                        if (!new File(destinationFile).exists()) {
                            Common.copyAssetToStorage(context, assetItem, destinationFile);
                        }
                    }
                }
            }
        } catch (IOException e) {
            lastError = ERROR_COPY_BUNDLED_DATA_TO_CACHE;
            String errorMessage = ANAME + "." + KMETHOD + "(" + path + ").Error: " + Common.formatException(e);
            Log.e(TAG, errorMessage);
            ErrorLog.add(errorMessage);
            return false;
        }
        // ok even for no-bundled data
        return true;
    }

    //
    // download new screens content if any
    private boolean downloadScreensContent(String url) {
        // Downloads the screens zip into the download directory, unpacks it into the assets
        // directory and deletes it. The result is true only when the download succeeded; the
        // caller ignores it. A leftover zip from an earlier attempt is removed first.
        final String KMETHOD = "downloadScreensContent";
        Log.d(TAG, ANAME + "." + KMETHOD);

        String targetFile;
        boolean downloadStatus = false;

        Storage.checkAppDownloadDirectory();
        targetFile = Storage.appDownloadDirectory().concat("/").concat("screens.zip");
        // delete previous file
        Common.deleteFile(targetFile);

        if (Download.downloadFromUrl(url, targetFile, null, Download.READ_TIMEOUT_MEDIUM, Download.CAPACITY_MEDIUM)) {
            Log.d(TAG, ANAME + "." + KMETHOD + ".unzip");
            Unzip.exec(targetFile, Storage.appAssetsDirectory());
            downloadStatus = true;
            // delete zip after unpacking
            Common.deleteFile(targetFile);
        } else {
            Log.e(TAG, ANAME + "." + KMETHOD + ".Failed");
        }
        return downloadStatus;
    }


    /**
     * Shows a non-cancelable dialog built from AlertData. buttonType, buttonCaption and buttonId
     * are read at the same index, so the first two must be at least as long as buttonId. Each
     * press goes to onAlertButtonClick with the matching id. Calls from other threads return
     * without showing anything, and nothing is shown once the activity is finishing.
     */
    private void alertTheMedia(Context context, final AlertData value, boolean showLastError) {
        if (!Common.thisIsMainThread()) {
            // allow messages only from the main thread
            return;
        }
        // show dialog
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialog).create();
        dialog.setIcon(R.drawable.custom_app_icon_small);
        dialog.setTitle(value.title);
        dialog.setCancelable(false);
        dialog.setMessage(value.msg.concat(showLastError ? Common.formatLastError(lastError) : ""));
        for (int cnt = 0; cnt < value.buttonId.length; cnt++) {
            final int btnIdx = cnt;
            dialog.setButton(value.buttonType[cnt], value.buttonCaption[cnt], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listenerOnMainEvents.onAlertButtonClick(value.buttonId[btnIdx], dialog, which);
                }
            });
        }
        // show the dialog unless the activity is finishing
        if (!isFinishing())
            dialog.show();
    }


    final String getResString(int iresid) {
        return getResources().getString(iresid);
    }

    /**
     * A missing key returns an empty string, so callers can compare without a null check.
     */
    private String getLoginData(String key) {
        return getSharedPreferences("Login.Data", MODE_PRIVATE).getString(key, "");
    }

    //
    // fallback to saved data
    private boolean fallbackToBundledData() {
        // Same copy as the first-run case in prepareBundledData, so it only fills in missing
        // files, plus the sandbox profile config.
        final String KMETHOD = "fallbackToBundledData";
        Log.d(TAG, ANAME + "." + KMETHOD);
        return copyBundledDataToCache(this, "WebApp");
    }

    //
    // *** In-App Billing ***
    //
    // check permissions
    private void checkBillingPermissions() {
        // Scans the manifest's requested permissions for the billing permission; if the lookup
        // fails, the flag keeps its previous value. Called on the TaskInit thread before the
        // billing decision.
        final String KMETHOD = "checkBillingPermissions";

        String permissionFlag = "com.android.vending.BILLING";

        try {
            PackageInfo manifest = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            for (int i = 0; i < manifest.requestedPermissions.length; i++) {
                if (manifest.requestedPermissions[i].equals(permissionFlag)) {
                    billingPermissionIsRequested = true;
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            String msg = ANAME + "." + KMETHOD + ".Error: " + Common.formatException(e);
            Log.e(TAG, msg);
            ErrorLog.add(msg);
        }

        Log.d(TAG, ANAME + "." + KMETHOD + " = " + billingPermissionIsRequested);
    }


    // loads up the initial data
    private void initializeGooglePlayBilling() {
        final String KMETHOD = "initializeGooglePlayBilling";

        // Only the first call in this activity instance sets up billing; later calls return
        // immediately.
        if (inAppGooglePlayBillingStatus != INAPP_BILLING_UNKNOWN) {
            return;
        }

        Log.d(TAG, ANAME + "." + KMETHOD + ".Start");
        // Setup runs on a low-priority thread and its result arrives in the setup listener. The
        // status below becomes INITIALIZED as soon as the thread starts, before the setup result
        // is known.
        final Thread thread = new Thread(new Runnable() {
            public void run() {

                inAppGooglePlayBillingHelper = new IabHelper(Intro.this, getResString(R.string.google_license_key));

                // debug logging off
                inAppGooglePlayBillingHelper.enableDebugLogging(false);

                // start setup; the result arrives in the listener
                inAppGooglePlayBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                    public void onIabSetupFinished(IabResult result) {
                        Log.d(TAG, ANAME + "." + KMETHOD + ": Setup finished.");
                        // On setup failure the inventory stage ends here with null lists, and
                        // initialization still continues through
                        // onGooglePlayQueryInventoryCompleted.
                        if (!result.isSuccess()) {
                            // oh no, there was a problem.
                            inAppGooglePlayBillingStatus = INAPP_BILLING_NOT_AVAILABLE;
                            Log.i(TAG, ANAME + "." + KMETHOD + ": Problem setting up in-app billing: " + result);
                            Log.d(TAG, ANAME + "." + KMETHOD + ".End");
                            // don't bother anymore
                            listenerOnMainEvents.onGooglePlayQueryInventoryCompleted();
                            return;
                        }
                        Log.d(TAG, ANAME + "." + KMETHOD + ": Setup successful. Querying inventory.");
                        try {
                            // The result is delivered to inAppGooglePlayBillingInventoryListener.
                            // If another async operation is in progress, only an error is logged
                            // and no completion callback is made from here.
                            inAppGooglePlayBillingHelper.queryInventoryAsync(inAppGooglePlayBillingInventoryListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            String msg = ANAME + ".IAB.queryInventoryAsync.Error: " + Common.formatException(e);
                            Log.e(TAG, msg);
                            ErrorLog.add(msg);
                        }
                        Log.d(TAG, ANAME + "." + KMETHOD + ".End");
                    }
                });
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setName("EDF.Chooser$" + KMETHOD);
        thread.start();
        inAppGooglePlayBillingStatus = INAPP_BILLING_INITIALIZED;
    }

    // loads up the inventory
    private void queryGooglePlayInventory() {
        // Used when billing was already initialized. It posts the inventory query through a
        // Handler on the calling thread's looper and logs any failure to start it.
        final String KMETHOD = "queryGooglePlayInventory";

        if (inAppGooglePlayBillingStatus != INAPP_BILLING_INITIALIZED) {
            return;
        }

        Log.d(TAG, ANAME + "." + KMETHOD);
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    inAppGooglePlayBillingHelper.queryInventoryAsync(inAppGooglePlayBillingInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    String msg = ANAME + ".IAB.queryInventoryAsync.Error: " + Common.formatException(e);
                    Log.e(TAG, msg);
                    ErrorLog.add(msg);

                } catch (Exception e) {
                    String msg = ANAME + ".IAB.queryInventoryAsync.all.Error: " + Common.formatException(e);
                    Log.e(TAG, msg);
                    ErrorLog.add(msg);
                }

            }
        });
    }

    /**
     * Builds a trailer of the form EDFApp/Android/<SDK>/<package>/<versionCode>, such as
     * EDFApp/Android/28/com.example/1042. It appends the trailer to the process-wide http.agent
     * property and saves it under UAG in the General preferences. userAgentTrailer is set before
     * the early return, so the SOAP client gets it even when the property already contains it.
     */
    private void setHttpUserAgentString() {
        String agentTag = "EDFApp/";
        String agentString = System.getProperty("http.agent");
        userAgentTrailer = agentTag.concat("Android").concat("/").concat(Integer.toString(android.os.Build.VERSION.SDK_INT)).concat("/").concat(getPackageName()).concat("/").concat(Integer.toString(appVersionCode));
        // avoid duplication
        if (agentString.contains(agentTag.concat("Android").concat("/"))) {
            // The trailer is already in the property, for example after recreate in the same
            // process, so neither the append nor the save is repeated.
            return;
        }
        Log.d(TAG, ANAME + ".userAgentTrailer: " + userAgentTrailer);
        System.setProperty("http.agent", agentString.concat(" +").concat(userAgentTrailer));
        // save agentString
        SharedPreferences preferences = getSharedPreferences("General", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("UAG", userAgentTrailer);
        editor.commit();
    }

    /**
     * True only when both the HTML and the fonts cache root directories exist.
     */
    private boolean allGreenWithHtmlCache() {
        boolean result = new File(Storage.appCacheHtmlRootDirectory()).exists();
        if (result) {
            result = new File(Storage.appCacheFontsRootDirectory()).exists();
        }
        return result;
    }

    /**
     * Intro.Data holds LastAppType and LastHubType between starts; readIntroData returns an empty
     * string for a missing key.
     */
    private void saveIntroData(String key, String value) {
        SharedPreferences preferences = getSharedPreferences("Intro.Data", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private String readIntroData(String key) {
        SharedPreferences pref = getSharedPreferences("Intro.Data", MODE_PRIVATE);
        return pref.getString(key, "");
    }

    /**
     * Empties the assets and download directories but keeps the cached config and the public
     * directory.
     */
    private void cleanUpTheCache() {
        final String KMETHOD = "cleanUpTheCache";
        Log.d(TAG, ANAME + "." + KMETHOD);

        Common.deleteFolderContent(new File(Storage.appAssetsDirectory()));
        Common.deleteFolderContent(new File(Storage.appDownloadDirectory()));
    }

    /**
     * One initial request plus up to MAX_REPEAT_SOAP retries. With 2, the loop runs for
     * attemptsCnt 1 and 2, so there are at most three requests, stopping at the first non-null id.
     * Returns null when all of them fail.
     */
    private String getSessionId(SOAP webService) {
        String validSessionId = webService.requestSessionId();
        if (validSessionId == null) {
            int attemptsCnt = 1;
            while (attemptsCnt <= MAX_REPEAT_SOAP && validSessionId == null) {
                validSessionId = webService.requestSessionId();
                attemptsCnt++;
            }
        }
        return validSessionId;
    }


    /**
     * The General Activity key is the marker onCreate reads to detect a start after a crash.
     */
    private void punchTheCard() {
        // save current activity to detect new start after crash
        SharedPreferences prefs = getSharedPreferences("General", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Activity", "Intro");
        editor.commit();
    }

    private String readThePunchCard() {
        // get current activity
        SharedPreferences prefs = getSharedPreferences("General", MODE_PRIVATE);
        return prefs.getString("Activity", "");
    }

    // reset configProfile
    private void performConfigProfileCleanUp() {
        // Clearing the stored app and hub types makes the next loadAppConfiguration skip its app
        // type comparison. The assets, download and public directories are emptied, so no content
        // from the old profile remains.
        final String KMETHOD = "performConfigProfileCleanUp";
        Log.i(TAG, ANAME + "." + KMETHOD);

        // reset the appType
        saveIntroData("LastAppType", "");
        saveIntroData("LastHubType", "");

        Common.deleteFolderContent(new File(Storage.appAssetsDirectory()));
        Common.deleteFolderContent(new File(Storage.appDownloadDirectory()));
        Common.deleteFolderContent(new File(Storage.appPublicDirectory()));

    }

    // called after the storage permission check
    private void performMandatoryInitTasks() {
        // Posts MandatoryInitTasks to the main thread; onMandatoryInitCompleted is the listener
        // method that then starts TaskInit.
        final String KMETHOD = "performMandatoryInitTasks";
        Log.d(TAG, ANAME + "." + KMETHOD + ".check");

        mainThreadHandler.post(new MandatoryInitTasks(this));
    }

    // Disable Google services for Kindle Fire
    private void disableGoogleServices() {
        final String KMETHOD = "disableGoogleServices";
        Log.d(TAG, ANAME + "." + KMETHOD);

        // disable FCM
        disableFCM();
    }

    // Disable FCM
    private void disableFCM() {
        // Disables the FcmMsgService component without killing the app; the setting persists
        // across starts until enableFCM runs.
        final String KMETHOD = "disableFCM";
        Log.d(TAG, ANAME + "." + KMETHOD);

        // disable firebase service
        ComponentName serviceToDisable = new ComponentName(this, FcmMsgService.class);
        PackageManager packageManager = getPackageManager();
        packageManager.setComponentEnabledSetting(
                serviceToDisable,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    // enable Google services
    private void enableGoogleServices() {
        final String KMETHOD = "enableGoogleServices";
        Log.d(TAG, ANAME + "." + KMETHOD);

        // enable FCM
        enableFCM();
    }

    // Enable FCM
    private void enableFCM() {
        // Writes the setting only when the component is not explicitly enabled, which includes the
        // default state.
        final String KMETHOD = "enableFCM";
        Log.d(TAG, ANAME + "." + KMETHOD);

        // enable firebase service
        ComponentName serviceToEnable = new ComponentName(this, FcmMsgService.class);
        PackageManager packageManager = getPackageManager();
        // check if it is enabled
        if (packageManager.getComponentEnabledSetting(serviceToEnable) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            Log.d(TAG, ANAME + ".enableGoogleServices.receiverFCM.enable");
            packageManager.setComponentEnabledSetting(
                    serviceToEnable,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    //
    // *** Push Notifications (FCM) ***
    //
    public void setOnFcmEventsListener(OnFcmEvents eventsListener) {
        this.onFcmEvents = eventsListener;
    }

    /**
     * A single int stored under value in the Push preferences and read back by
     * getPushNotificationSettings.
     */
    private void setPushNotificationSettings(int status) {
        final String KMETHOD = "setPushNotificationSettings";
        Log.d(TAG, ANAME + "." + KMETHOD + "(" + status + ")");

        // save register data
        getSharedPreferences("Push", MODE_PRIVATE)
                .edit()
                .putInt("value", status)
                .commit();
    }

    /**
     * -1: not yet set (this is a never-used app)
     * 0: disabled
     * 1: enabled
     * 2: just disabled
     */
    private int getPushNotificationSettings() {
        // Devices detected by Common.thisIsKindleFire always report UNAVAILABLE without reading
        // the stored value.
        final String KMETHOD = "getPushNotificationSettings";
        Log.d(TAG, ANAME + "." + KMETHOD);

        // Kindle devices do not support push notifications
        if (Common.thisIsKindleFire()) {
            return Const.PREFS_PUSH_NOTIFICATIONS_UNAVAILABLE;
        }

        // get Push Settings
        return getSharedPreferences("Push", MODE_PRIVATE)
                .getInt("value", Const.PREFS_PUSH_NOTIFICATIONS_UNKNOWN);
    }

    /**
     * Acts only while the stored state is undecided. With notifications enabled in settings, it
     * registers when the state is UNKNOWN or UNAVAILABLE; with them disabled, it unregisters only
     * when the state is UNKNOWN. Once ALLOWED or DISALLOWED is stored, nothing is done here.
     * Nothing happens without Google Play services. The helper is created lazily and shared with
     * the enable and disable methods.
     */
    private void checkPushNotifications() {
        final String KMETHOD = "checkPushNotifications";
        Log.d(TAG, ANAME + "." + KMETHOD);

        if (firebaseCloudMessaging == null) {
            firebaseCloudMessaging = new FcmHelper(this);
            firebaseCloudMessaging.setOnFcmEventsListener(listenerOnFcmEvents);
        }

        if (firebaseCloudMessaging.isGooglePlayAvailable()) {

            int pushNotificationsSettings = getPushNotificationSettings();
            Log.d(TAG, ANAME + ".PushNotificationSettings=" + pushNotificationsSettings);

            if (appSettings.notificationsEnabled()) {
                // remove FCM registration Id on first app run
                if (firstAppRun) {
                    // On the first run any stored registration id is removed before registering.
                    Log.d(TAG, ANAME + ".firstAppRun+removeFcmRegistrationId");
                    firebaseCloudMessaging.removeFcmRegistrationId();
                }
                if (pushNotificationsSettings == Const.PREFS_PUSH_NOTIFICATIONS_UNKNOWN || pushNotificationsSettings == Const.PREFS_PUSH_NOTIFICATIONS_UNAVAILABLE) {
                    enablePushNotifications();
                }
            } else {
                if (pushNotificationsSettings == Const.PREFS_PUSH_NOTIFICATIONS_UNKNOWN) {
                    disablePushNotifications();
                }
            }
        }
    }


    /**
     * REGISTRATION_INITIATED means the outcome arrives later through
     * listenerOnFcmEvents.onRegister. REGISTERED_ALREADY stores ALLOWED at once, and other
     * statuses are only logged.
     */
    private void enablePushNotifications() {
        final String KMETHOD = "enablePushNotifications";
        Log.d(TAG, ANAME + "." + KMETHOD);

        // initialize Helper if not yet initialized
        if (firebaseCloudMessaging == null) {
            firebaseCloudMessaging = new FcmHelper(this);
            firebaseCloudMessaging.setOnFcmEventsListener(listenerOnFcmEvents);
        }

        // enable Firebase Automatic initialization.
        firebaseCloudMessaging.enableFcmAutoInit();
        int status = firebaseCloudMessaging.register(currentAppIdent);
        // 400 = registration initiated
        if (status != FcmHelper.REGISTRATION_INITIATED) {
            Log.w(TAG, ANAME + "." + KMETHOD + ".register = " + status + " (not initiated!)");
            if (status == FcmHelper.REGISTERED_ALREADY) {
                setPushNotificationSettings(Const.PREFS_PUSH_NOTIFICATIONS_ALLOWED);
            }
        } else {
            Log.d(TAG, ANAME + "." + KMETHOD + ".REGISTRATION_INITIATED");
        }

    }

    /**
     * The unregister result arrives through listenerOnFcmEvents.onUnregister, which stores
     * DISALLOWED on success.
     */
    private void disablePushNotifications() {
        final String KMETHOD = "disablePushNotifications";
        Log.d(TAG, ANAME + "." + KMETHOD);

        // initialize Helper if not yet initialized
        if (firebaseCloudMessaging == null) {
            firebaseCloudMessaging = new FcmHelper(this);
            firebaseCloudMessaging.setOnFcmEventsListener(listenerOnFcmEvents);
        }

        // disable Firebase Automatic initialization.
        firebaseCloudMessaging.disableFcmAutoInit();

        firebaseCloudMessaging.unregister(currentAppIdent);
    }


    private void changeCurrentLocale(String newLanguage) {
        // The locale is built from the currentLanguage field; newLanguage is only logged, and
        // onCreate passes the same value. The locale becomes the process default and is pushed
        // into the base context's resources, through setLocales from API 24 and through the older
        // locale field before that.
        final String KMETHOD = "changeCurrentLocale";
        Log.d(TAG, ANAME + "." + KMETHOD + "(" + newLanguage + ")");

        Locale locale = new Locale(currentLanguage);
        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocales(new LocaleList(locale));
        } else {
            config.locale = locale;
        }
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    // 1 = landscape, 2 = portrait, anything else follows the sensor
    private void setScreenOrientation(int orientation) {
        switch (orientation) {
            case Const.SCREEN_ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Const.SCREEN_ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
        }
    }

    /**
     * Read from resources on every call, so it reflects the build's sandbox flag.
     */
    private boolean sandbox() {
        return getResources().getBoolean(R.bool.sandbox);
    }

    private boolean getResBool(int resId) {
        return getResources().getBoolean(resId);
    }

    private int getResInt(int resId) {
        return getResources().getInteger(resId);
    }

    //
    // true if first app run
    //
    private boolean firstAppRun() {
        // True only on the first call for this install's preferences: a missing first_run, read as
        // 0, is immediately replaced by 1.
        SharedPreferences prefs = this.getSharedPreferences("General", MODE_PRIVATE);
        int processStart = prefs.getInt("first_run", 0);
        if (processStart == 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("first_run", 1);
            editor.commit();
        }

        return (processStart == 0);
    }

    /**
     * "0" is sent as the preview account unless this is a preview app with an account set.
     */
    private String getPreviewAccount() {
        if (currentAppType == Const.APP_TYPE_PREVIEW && currentPreviewAccount != null) {
            return currentPreviewAccount;
        } else {
            return "0";
        }
    }

    //
    // Save crash counter
    //
    private void saveCrashCounter(int crashCounter) {
        SharedPreferences prefs = this.getSharedPreferences("General", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("CrashCounter", crashCounter);
        editor.commit();
    }

    //
    // Reset Crash counter
    //
    private void resetCrashCounter() {
        saveCrashCounter(0);
    }

    //
    // read crashCount
    //
    private int readCrashCounter() {
        SharedPreferences prefs = this.getSharedPreferences("General", MODE_PRIVATE);
        return prefs.getInt("CrashCounter", 0);
    }

    //
    // simple restart
    //
    private void performRestart() {
        // recreate runs onCreate again, including the crash check. With the card still reading
        // Intro, that start counts as a crash from the counter reset before the dialog, so it
        // stores 1.
        final String KMETHOD = "performRestart";
        Log.i(TAG, ANAME + "." + KMETHOD);
        recreate();
    }

    //
    // postCrashDiagnostics
    //
    public class TaskDiagnosticsPrepareAndSend extends AsyncTask<Void, Void, Void> {

        /**
         * The background step only saves the logcat to a file; the mail is put together on the
         * main thread afterwards.
         */
        @Override
        protected Void doInBackground(Void... params) {
            final String KMETHOD = "TaskDiagnosticsPrepareAndSend";
            // rename the thread
            Thread.currentThread().setName("EDF.Intro$sendDiagnosticData");
            Log.d(TAG, ANAME + "." + KMETHOD + ".start");

            Log.d(TAG, ANAME + ".saveLogCat: " + Common.saveLogCat());


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            final String KMETHOD = "TaskDiagnosticsPrepareAndSend";
            String appVersion = null;
            int cnt;
            mainProgressBar.setVisibility(View.GONE);
            // get current app version
            try {
                PackageManager manager = getPackageManager();
                PackageInfo info = manager.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                appVersion = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sharingIntent.setType("text/plain");

            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getResString(R.string.diagnostics_email_subject), getResString(R.string.app_name)));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResString(R.string.diagnostics_email_text), appVersion));

            ArrayList<Uri> contentUri = new ArrayList<Uri>();
            if (Common.fileExists(Storage.appLogCatFile())) {
                contentUri.add(Uri.parse("file://" + Storage.appLogCatFile()));
            }
            if (Common.fileExists(Storage.appErrorLogFile())) {
                contentUri.add(Uri.parse("file://" + Storage.appErrorLogFile()));
            }
            Common.deleteFile(Storage.appConfigFileNamePublic(null));
            Common.copyFile(Storage.appConfigFileName(null), Storage.appConfigFileNamePublic(null));
            if (Common.fileExists(Storage.appConfigFileNamePublic(null))) {
                contentUri.add(Uri.parse("file://" + Storage.appConfigFileNamePublic(null)));
            }
            String traceFiles = Storage.appTracerouteFile();
            // maximum 10 traceroute files
            for (cnt = 0; cnt < 10; cnt++) {
                if (Common.fileExists(traceFiles.concat(".").concat(Integer.toString(cnt)))) {
                    contentUri.add(Uri.parse("file://" + traceFiles.concat(".").concat(Integer.toString(cnt))));
                }
            }
            sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(sharingIntent, getResString(R.string.diagnostics_email_chooser)));

            Log.d(TAG, ANAME + "." + KMETHOD + ".end");
        }
    }

    /**
     * Shows the progress bar, which onPostExecute hides again once the share chooser is ready.
     */
    private void sendDiagnosticData() {
        final String KMETHOD = "sendDiagnosticData";
        Log.i(TAG, ANAME + "." + KMETHOD);

        // display progress during the init process
        mainProgressBar.setVisibility(View.VISIBLE);

        new TaskDiagnosticsPrepareAndSend().execute();
    }

    /**
     * Push needs the push_notifications_enabled resource and a device not detected by
     * Common.thisIsKindleFire. The service component is then enabled even offline, but
     * registration is only checked online. Otherwise UNAVAILABLE is stored, which a later start
     * with push available handles like UNKNOWN and registers.
     */
    private void performPushNotificationsTasks() {
        final String KMETHOD = "performPushNotificationsTasks";
        Log.d(TAG, ANAME + "." + KMETHOD);

        if (!Common.thisIsKindleFire() && getResBool(R.bool.push_notifications_enabled)) {
            // enable the receiver
            enableGoogleServices();
            // check push service status if online
            if (deviceIsOnline) {
                checkPushNotifications();
            }
        } else {
            // push notifications unavailable or disabled
            setPushNotificationSettings(Const.PREFS_PUSH_NOTIFICATIONS_UNAVAILABLE);
        }
    }

    //
    // send FCM ping for the received message
    //
    private void sendPushNotificationPing(String googleMessageId) {
        // Replaces the #google_message_id# placeholder in the ping URL resource with the
        // URL-encoded message id. The request runs on a low-priority background thread and only
        // its response code is logged. If encoding fails, the template is requested with the
        // placeholder still in it.
        final String KMETHOD = "sendPushNotificationPing";
        Log.d(TAG, ANAME + "." + KMETHOD);

        final String pushNotificationsPingURL = getResString(R.string.push_notifications_ping);
        if (pushNotificationsPingURL == null) {
            return;
        }
        // encode the string to allow cyrillic
        String _pushNotificationsPingURL = pushNotificationsPingURL;
        try {
            _pushNotificationsPingURL = pushNotificationsPingURL.replace("#google_message_id#", URLEncoder.encode(googleMessageId, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            lastError = 0;
            String msg = ANAME + "." + KMETHOD + ".Error: " + Common.formatException(e);
            Log.e(TAG, msg);
            ErrorLog.add(msg);
        }
        // we have a ping url
        if (_pushNotificationsPingURL == null) {
            return;
        }

        final String pingTarget = _pushNotificationsPingURL;
        final Thread thread = new Thread(new Runnable() {

            public void run() {
                URL url = null;

                // check urlString syntax
                try {
                    url = new URL(pingTarget);
                } catch (MalformedURLException e) {
                    String msg = ANAME + "." + KMETHOD + ".Error: " + Common.formatException(e);
                    Log.e(TAG, msg);
                    ErrorLog.add(msg);
                    return;
                }

                HttpURLConnection conn = null;
                try {
                    // openConnection defaults to GET; the body is never read, and the connection
                    // is closed on both success and error.
                    conn = (HttpURLConnection) url.openConnection();
                    conn.connect();

                    Log.d(TAG, ANAME + "." + KMETHOD + ".response=" + conn.getResponseCode());
                    conn.disconnect();
                    Log.d(TAG, ANAME + "." + KMETHOD + ".done");
                } catch (Exception e) {
                    String msg = ANAME + "." + KMETHOD + ".Error: " + Common.formatException(e);
                    Log.e(TAG, msg);
                    ErrorLog.add(msg);
                    if (conn != null) conn.disconnect();
                }
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setName("EDF.Intro$PushNotificationPing");
        thread.start();
    }

    /**
     * A SKU with its purchase token. The token can be null for the subscription taken from the
     * launching intent when no token extra was given.
     */
    private class PurchasedAppProduct {
        String sku;
        String token;

        public PurchasedAppProduct(String sku, String token) {
            this.sku = sku;
            this.token = token;
        }
    }


    /**
     * ********** AsyncTasks **********
     */
    public class TaskInit extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Returns StatusCodes.SKIP when the billing path was started, so onPostExecute does not
         * report completion; the inventory callback takes over and TaskInitFinal reports instead.
         * Otherwise TaskInit runs the final init itself and passes its status on.
         */
        @Override
        protected Integer doInBackground(Integer... params) {
            final String KMETHOD = "TaskInit";
            int iresult = 0;

            Thread.currentThread().setName("EDF.Intro$" + KMETHOD);

            // general tasks
            performGeneralInitTasks();

            // disable google services for Kindle Fire
            if (Common.thisIsKindleFire()) {
                Log.i(TAG, ANAME + ".Device is Google Services incompatible");
                disableGoogleServices();
            }


            if (!Common.thisIsKindleFire()) {
                // check permissions for subscriptions services
                checkBillingPermissions();
            } else {
                // Kindle Fire doesn't support subscriptions
                billingPermissionIsRequested = false;
            }

            if (billingPermissionIsRequested) {
                // *** in-app purchases ***
                // asynchronously query Google Play inventory
                if (inAppGooglePlayBillingStatus == INAPP_BILLING_INITIALIZED) {
                    queryGooglePlayInventory();
                } else {
                    // needs initialization first
                    initializeGooglePlayBilling();
                }
                // async processing started
                iresult = StatusCodes.SKIP;
            } else {
                // without any purchases proceed with the final init
                iresult = performFinalInitTasks();
            }

            return iresult;
        }

        @Override
        protected void onPostExecute(Integer iresult) {
            if (iresult != StatusCodes.SKIP) {
                listenerOnMainEvents.onInitComplete(iresult);
            }
        }
    }

    public class TaskInitFinal extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Runs performFinalInitTasks off the main thread once the inventory stage is over, then
         * reports the status to onInitComplete on the main thread.
         */
        @Override
        protected Integer doInBackground(Integer... params) {
            final String KMETHOD = "TaskInitFinal";

            Thread.currentThread().setName("EDF.Intro$" + KMETHOD);

            // run the last task
            return performFinalInitTasks();
        }

        @Override
        protected void onPostExecute(Integer iresult) {
            listenerOnMainEvents.onInitComplete(iresult);
        }

    }

}
