/*
 * Hosts the chooser screen, a local HTML page in a WebView whose script talks to native code
 * through a bridge object named "Android". onCreate takes the session, account, purchase and error
 * state handed over in the launch Intent, fills in missing values from local settings, and creates
 * the empty content maps and lists. It then sets up the WebView, starts a background init task and
 * loads the page; a separate task animates a boot progress bar meanwhile. Finished in-app
 * purchases arrive through a listener that updates ownership state and notifies the page, and a
 * bought subscription restarts the flow at Intro.
 */
package com.rallerio.android.firestorm.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.rallerio.android.firestorm.billing.IabHelper;
import com.rallerio.android.firestorm.billing.IabResult;
import com.rallerio.android.firestorm.billing.Purchase;
import com.rallerio.android.firestorm.classes.AccountData;
import com.rallerio.android.firestorm.classes.AlertData;
import com.rallerio.android.firestorm.classes.AppAccount;
import com.rallerio.android.firestorm.helpers.AndroidId;
import com.rallerio.android.firestorm.helpers.AppSettings;
import com.rallerio.android.firestorm.helpers.Common;
import com.rallerio.android.firestorm.helpers.Connectivity;
import com.rallerio.android.firestorm.helpers.Storage;
import com.rallerio.android.firestorm.log.ErrorLog;

import ed.firestorm.lib.R;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONObject;

/**
 * Every field is assigned in onCreate before the page, the init task or the purchase listener can
 * read it, so new state should be set up there too.
 */
@SuppressWarnings({"serial", "WeakerAccess", "JavadocBlankLines", "JavascriptInterface", "FieldCanBeLocal"})
public class Chooser extends Activity {

    // ----- &&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& -----
    // ----- Procedures: Life-Cycle Procedures -----
    // ----- &&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& -----

    private Handler mainThreadHandler;
    // Starts as "unknown" in onCreate, like currentActiveView.
    private String chooserHomeView;
    private String soapWSDL;
    private String soapBase;
    private String soapHost;
    private String currentAppIdent;
    private String currentAppPass;
    private String currentAppUser;
    private String currentHubType;
    private String currentFolioIdent;
    // Falls back to 1 when the launch Intent has no "currentAppType" extra.
    private int currentAppType;
    private int appVersionCode;
    private String appVersionName;
    // Falls back to 100000 when the extra is absent.
    private int appCoreVersion;
    private String currentConfigProfile;
    private String currentLanguage;
    // Falls back to 1 when absent, and the value is logged at startup.
    private int currentPurchaseFlag;
    private String currentAuthMethod;
    private String currentPreviewAccount;
    private String currentVersions;
    private String defaultChooserHTML;
    private boolean firstAppRun;
    // Reset to 0 in onCreate.
    private int actionAppGetDataCounter;
    private int lastErrorIntro;
    private int lastErrorLogin;
    // Set to -300003 when the chooser page itself fails to load.
    private int lastError;
    private AppAccount appAccount;
    private AppSettings appSettings;
    private AccountData savedAccount;
    private boolean currentRestricted;
    // Reads the same extra as currentPurchasedProductsSKU, but only the current field is rewritten
    // after a purchase, so this one keeps the launch value.
    private String initialyOwnedProducts;
    private String initialyOwnedSubscriptions;
    // Rewritten through updatePurchasedItems with the SKU and transaction token of each new issue
    // or bundle purchase.
    private String currentPurchasedProductsSKU;
    private String currentPurchasedSubscriptionsSKU;
    private List<String> currentPurchasedIssues;
    // Receives bundle idents from the purchase listener.
    private List<String> currentPurchasedBundles;
    private List<String> currentNonFreeIssues;
    private List<String> currentNonFreeBundles;
    private List<String> currentNonFreeSubscriptions;

    private boolean actionViewCurrentlyActive;
    private String currentActiveView;

    private List<String> actionDownloadCurrentlyActive;
    private boolean actionSettingsCurrentlyActive;
    private boolean deviceIsOnline;
    private boolean savedOnlineState;                                                               // Last checked online state
    // Set to false in onCreate.
    private boolean terminateAllThreads;
    private WebView webView;
    private String currentSessionId;
    private String currentRestartParam;
    private boolean currentDebug;
    private boolean currentWebViewOutlines;
    private boolean lastLoginSuccess;
    private boolean loginSkipped;
    private String uniqueDeviceId;
    private String userAgentTrailer;
    private long activityStartedAt;
    // Created as a partial wake lock in onCreate; it is not acquired there.
    private PowerManager.WakeLock wakeLockDownloadIssue;

    // Keyed by issue ident; the purchase listener reads "id" and "title" from these objects for
    // its notifications.
    private LinkedHashMap<String, JSONObject> mapDigitalContentJSON;
    private LinkedHashMap<String, JSONObject> mapSubscriptionsJSON;
    private LinkedHashMap<String, JSONObject> mapMembershipsJSON;
    private LinkedHashMap<String, JSONObject> mapBundlesJSON;
    private LinkedHashMap<String, Integer> commanderTaskDownload;
    private LinkedHashMap<String, String> mapStoreProductIdByIssueIdent;                            // Maps the digital store productId to the application ident-id
    private LinkedHashMap<String, String> mapIssueIdentBySku;
    private LinkedHashMap<String, String> mapStoreProductIdBySubscriptionIdent;                     // Maps the digital store subscriptionProductId to the application ident-id
    private LinkedHashMap<String, String> mapStoreProductIdByBundleIdent;                           // Maps the digital store bundleProductId to the application ident-id
    // Bundle ident to the issue idents it contains; buying a bundle marks each listed issue as
    // purchased.
    private LinkedHashMap<String, List<String>> mapBundledIssues;
    private List<String> currentProjects;
    private String activeProjectId;
    private LinkedHashMap<String, AsyncTask<String, Integer, DownloadResult>> activeDownloadIssueTasks;
    private View uiBlocker;
    private ProgressBar circleProgressBar;
    private ProgressBar horzProgressBar;
    // Reset to 0 again in onCreate.
    private int inAppGooglePlayBillingStatus = 0;
    private String notificationChannelId;
    private NotificationManager notifyManager;


    // Fakes boot progress: 50 steps, 70 ms apart, move the horizontal bar from 2 to 100 over about
    // 3.5 seconds, then hide it.
    public class TaskBootProgressIndicator extends AsyncTask < Void, Integer, Void > {
        @Override
        protected Void doInBackground(Void... url) {
            // With the enclosing class Chooser this gives a thread name such as
            // "EDF.Chooser$TaskBootProgressIndicator".
            Thread.currentThread().setName("EDF." + this.getClass().getEnclosingClass().getSimpleName() + "$TaskBootProgressIndicator");
            // Lowest priority, so this cosmetic loop yields to the real startup work.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            // counter100 runs 1..50, and publishing counter100 * 2 gives 2, 4, ... 100, matching
            // the bar maximum of 100 set in onCreate.
            for (int counter100 = 1; counter100 < 51; counter100 = counter100 + 1) {
                try {
                    Thread.sleep(70);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop early, but it is a normal return, so
                    // onPostExecute still hides the bar.
                    return null;
                }
                publishProgress(counter100 * 2);
            }
            return null;
        }

        /**
         * Runs on the UI thread once the loop ends.
         */
        protected void onPostExecute(Void res) {
            horzProgressBar.setVisibility(View.GONE);
        }

        protected void onProgressUpdate(Integer... progress) {
            horzProgressBar.setProgress(progress[0]);
        }
    }

    // Receives the result from the in-app billing client
    IabHelper.OnIabPurchaseFinishedListener inAppGooglePlayBillingPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Applies a finished purchase to the in-memory state. Failed results and those failing
        // verifyDeveloperPayload change nothing. For "inapp" items the SKU is looked up as an
        // issue first, then as a bundle. Any other item type is handled as a subscription.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("ED.Firestorm", "Chooser.purchaseItem: Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                Log.d("ED.Firestorm", "Chooser.purchaseItem: Error purchasing: " + result);
                return;
            }
            // Only verified purchases go on to change flags, tokens or backend state.
            if (!verifyDeveloperPayload(purchase)) {
                Log.d("ED.Firestorm", "Chooser.purchaseItem: Error purchasing. Authenticity verification failed.");
                return;
            }
            Log.d("ED.Firestorm", "Chooser.purchaseItem: Purchase successful.");
            String storeProductId = purchase.getSku();
            // Store the current purchase in a transient memory
            String digitalStoreTransactionToken = purchase.getToken();
            // Type "inapp" covers both single issues and bundles.
            if (purchase.getItemType().equals("inapp")) {   // Check for issues
                String issueIdent = mapStoreProductIdByIssueIdent.get(storeProductId);
                // A null ident means the SKU is not an issue, so the bundle map is tried next.
                if (issueIdent != null) {
                    // Add this to purchaseIssues
                    currentPurchasedIssues.add(issueIdent);
                    // Change the boolean flag
                    updateIssuePurchasedFlag(issueIdent);
                    // Keep the new order ID (token)
                    currentPurchasedProductsSKU = updatePurchasedItems(currentPurchasedProductsSKU, storeProductId, digitalStoreTransactionToken);
                    // Backend sync only happens when a saved account exists; without one the
                    // purchase stays local.
                    if (!savedAccount.empty()) {
                        sendDataToBackend();
                    }

                    // Display a notification through the notification viewer
                    showNotification(mapDigitalContentJSON.get(issueIdent).optInt("id"), mapDigitalContentJSON.get(issueIdent).optString("title"), getResString(R.string.Purchased), R.drawable.shop_white, /* cancelable= */true);

                    // The page is told last, after the list, flag and SKU string already reflect
                    // the purchase.
                    listenerOnMainEvents.onIssueDataChanged(issueIdent);
                } else {
                    String bundleIdent = mapStoreProductIdByBundleIdent.get(storeProductId);
                    if (bundleIdent != null) {
                        // Add this to purchaseBundles
                        currentPurchasedBundles.add(bundleIdent);
                        // Change the boolean flag
                        updateBundlePurchasedFlag(bundleIdent);
                        // Keep the new order ID (token)
                        currentPurchasedProductsSKU = updatePurchasedItems(currentPurchasedProductsSKU, storeProductId, digitalStoreTransactionToken);
                        // Update all bundled issues as well
                        if (mapBundledIssues.containsKey(bundleIdent)) {
                            List<String> bundledIssuesList = mapBundledIssues.get(bundleIdent);
                            for (String bundledIssue : bundledIssuesList) {
                                updateIssuePurchasedFlag(bundledIssue);
                            }
                        }
                        if (!savedAccount.empty()) {
                            sendDataToBackend();
                        }

                        // Display a notification through the notification viewer
                        showNotification(mapBundlesJSON.get(bundleIdent).optInt("id"), mapBundlesJSON.get(bundleIdent).optString("title"), getResString(R.string.Purchased), R.drawable.shop_white, /* cancelable= */true);

                        listenerOnMainEvents.onBundleDataChanged(bundleIdent);
                    } else {
                        // An SKU found in neither map is only logged, and no state changes.
                        Log.w("ED.Firestorm", "Chooser.purchaseItem.NotFound(inapp): " + storeProductId);
                    }
                }
            } else {    // ---------- Subscriptions ---------- //
                // Subscriptions restart the flow instead of updating the page in place.
                Log.i("ED.Firestorm", "Chooser.Subscription " + storeProductId + " purchased. Restarting ...");

                // Logic to "restart" the application
                final String sku2 = storeProductId;
                // The new SKU and its token travel to Intro as extras, so the restarted flow
                // starts from the new purchase.
                Intent i = new Intent(Chooser.this, Intro.class);
                i.putExtra("justInSubscriptionSKU", sku2);
                i.putExtra("justInSubscriptionToken", digitalStoreTransactionToken);
                String subscriptionIdent = mapStoreProductIdBySubscriptionIdent.get(sku2);
                updateSubscriptionPurchasedFlag(subscriptionIdent);
                // Keep the new order ID (token)
                currentPurchasedSubscriptionsSKU = updatePurchasedItems(currentPurchasedSubscriptionsSKU, storeProductId, digitalStoreTransactionToken);
                // Unlike the issue and bundle paths, this sync runs whether or not a saved account
                // exists.
                sendDataToBackend();
                // Display a notification through the notification viewer
                showNotification(getSubscriptionsJSON(subscriptionIdent).optInt("id"), getSubscriptionsJSON(subscriptionIdent).optString("title"), getResString(R.string.Purchased), R.drawable.shop_white, /* cancelable= */true);
                // Starting Intro and then finishing replaces this Chooser rather than stacking a
                // second one.
                startActivity(i);
                Chooser.this.finish();
            }
        }
    };


    // Application modules initialization
    @SuppressWarnings({"JavadocBlankLines", "deprecation", "Anonymous2MethodRef"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // elapsedRealtime is monotonic and counts deep sleep, so later durations are unaffected by
        // clock changes.
        activityStartedAt = SystemClock.elapsedRealtime();
        Log.d("ED.Firestorm", "Chooser.Create");
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_chooser);
        uiBlocker = findViewById(R.id.chooserUIBlocker);
        circleProgressBar = findViewById(R.id.chooserProgressCircle);
        horzProgressBar = findViewById(R.id.chooserProgressHorz);
        horzProgressBar.setProgress(0);
        // The boot task publishes values up to 100, so this maximum makes the last step fill the
        // bar.
        horzProgressBar.setMax(100);
        currentActiveView = "unknown";
        chooserHomeView = "unknown";
        // ----------
        // Starting the horizontal progress indicator
        // ----------
        TaskBootProgressIndicator tbp = new TaskBootProgressIndicator();
        // The thread pool lets this run at the same time as TaskInit, instead of queueing behind
        // it on the default serial executor.
        tbp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // ----------
        // Initialize Application variables transferred from Initialization Activity
        // ----------
        final Intent i = getIntent();
        // ----------
        String str;
        // The path extra is required: a null value makes concat throw.
        str = i.getStringExtra("defaultChooserHTML");
        defaultChooserHTML = "file://".concat(str);
        // ----------
        currentSessionId = i.getStringExtra("currentSessionId");
        currentAppType = i.getIntExtra("currentAppType", 1);
        currentHubType = i.getStringExtra("currentHubType");
        soapWSDL = i.getStringExtra("soapWSDL");
        soapBase = i.getStringExtra("soapBase");
        soapHost = i.getStringExtra("soapHost");
        currentAppIdent = i.getStringExtra("currentAppIdent");
        appVersionCode = i.getIntExtra("appVersionCode", 1);
        appVersionName = i.getStringExtra("appVersionName");
        appCoreVersion = i.getIntExtra("appCoreVersion", 100000);
        currentRestricted = i.getBooleanExtra("currentRestricted", false);
        currentFolioIdent = i.getStringExtra("currentFolioIdent");
        currentAppPass = i.getStringExtra("currentAppPass");
        currentAppUser = i.getStringExtra("currentAppUser");
        loginSkipped = i.getBooleanExtra("loginSkipped", false);
        lastLoginSuccess = i.getBooleanExtra("lastLoginSuccess", false);
        // The same extras are read again below into the current SKU fields, so both start equal.
        initialyOwnedProducts = i.getStringExtra("currentPurchasedProductsSKU");
        initialyOwnedSubscriptions = i.getStringExtra("currentPurchasedSubscriptionsSKU");
        uniqueDeviceId = i.getStringExtra("uniqueDeviceId");
        lastErrorIntro = i.getIntExtra("lastErrorIntro", 0);
        lastErrorLogin = i.getIntExtra("lastErrorLogin", 0);
        currentConfigProfile = i.getStringExtra("currentConfigProfile");
        currentLanguage = i.getStringExtra("currentLanguage");
        currentPurchaseFlag = i.getIntExtra("currentPurchaseFlag", 1);
        currentAuthMethod = i.getStringExtra("currentAuthMethod");
        currentVersions = i.getStringExtra("currentVersions");
        currentPreviewAccount = i.getStringExtra("currentPreviewAccount");
        currentPurchasedProductsSKU = i.getStringExtra("currentPurchasedProductsSKU");
        currentPurchasedSubscriptionsSKU = i.getStringExtra("currentPurchasedSubscriptionsSKU");
        firstAppRun = i.getBooleanExtra("firstAppRun", false);
        currentRestartParam = i.getStringExtra("currentRestartParam");
        Log.d("ED.Firestorm", "Chooser.currentPurchaseFlag = " + currentPurchaseFlag);
        // ==========
        // Initialize not-transferred or important Application variables
        // ==========
        if (uniqueDeviceId == null) {
            uniqueDeviceId = AndroidId.getAndroidId(this);
        }
        appSettings = new AppSettings(this);
        appAccount = new AppAccount(this);
        // An empty account skips the log below and later disables account-bound backend sync after
        // purchases.
        savedAccount = appAccount.getAppAccount();
        if (!savedAccount.empty()) {
            Log.i("ED.Firestorm", "Chooser.ConnectedAccount: " + savedAccount.u);
        }
        // ==========
        currentDebug = appSettings.debug();
        currentWebViewOutlines = appSettings.webViewOutlines();
        // ----------
        notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The app_package string with "_channel_02" appended gives the channel id, and it is set
        // before setUpNotifications runs.
        notificationChannelId = getString(R.string.app_package).concat("_channel_02");
        setUpNotifications();
        terminateAllThreads = false;
        actionViewCurrentlyActive = false;
        actionSettingsCurrentlyActive = false;
        actionDownloadCurrentlyActive = new ArrayList<>();
        currentNonFreeIssues = new ArrayList<>();
        currentNonFreeBundles = new ArrayList<>();
        currentNonFreeSubscriptions = new ArrayList<>();
        actionAppGetDataCounter = 0;
        // ----------
        activeDownloadIssueTasks = new LinkedHashMap<>();
        commanderTaskDownload = new LinkedHashMap<>();
        // Bound to the main looper so delayed work posted from the WebView client runs on the UI
        // thread.
        mainThreadHandler = new Handler(getMainLooper());
        // ----------
        inAppGooglePlayBillingStatus = 0;
        // ----------
        mapDigitalContentJSON = new LinkedHashMap<>(10);
        mapSubscriptionsJSON = new LinkedHashMap<>(1);
        mapMembershipsJSON = new LinkedHashMap<>(1);
        mapBundlesJSON = new LinkedHashMap<>(3);
        currentProjects = new ArrayList<>();
        mapBundledIssues = new LinkedHashMap<>();
        mapIssueIdentBySku = new LinkedHashMap<>();
        activeProjectId = null;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLockDownloadIssue = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Chooser:WakeLock$DownloadIssue");
        // ----------
        // Initialize webView
        // ----------

        webView = findViewById(R.id.webChooser);

        // The layer type is set before any settings or content are applied to the WebView.
        setWebViewLayerType();
        final WebSettings myWebSettings = webView.getSettings();
        // Scripts must run for the page to reach the "Android" bridge at all.
        myWebSettings.setJavaScriptEnabled(true);
        myWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // For working with localStorage.setItem and localStorage.getItem functions
        myWebSettings.setDomStorageEnabled(true);
        myWebSettings.setUseWideViewPort(true);
        myWebSettings.setLoadWithOverviewMode(true);
        // setMediaPlaybackRequiresUserGesture exists only from API 17, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            myWebSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        // ----------
        // Text zoom at 100; in sandbox only when the setting asks for it
        // ----------
        if (sandbox()) {
            // In sandbox the fixed 100% zoom is optional; elsewhere it always applies, ignoring
            // the system font scale.
            if (appSettings.setTextZoom100()) {
                myWebSettings.setTextZoom(100);
            }
        } else {
            myWebSettings.setTextZoom(100);
        }
        // ----------
        userAgentTrailer = getHttpUserAgentStringTrailer();
        // The check keeps the trailer from being added twice: "UA" becomes "UA +trailer" once,
        // whatever the later calls.
        if (!myWebSettings.getUserAgentString().contains(userAgentTrailer)) {
            myWebSettings.setUserAgentString(myWebSettings.getUserAgentString().concat(" +").concat(userAgentTrailer));
        }
        setCurrencyFormat();
        if (sandbox()) {
            // For debugging chrome://inspect/#devices
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Handles page events: link navigation is blocked, each finished load starts the online
        // checker, and failures of the main page raise an alert.
        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                Log.d("ED.Firestorm", "Chooser.shouldOverrideUrlLoading = " + url);
                // Returning true cancels every navigation the page starts; it is only logged, so
                // the WebView stays on its current page.
                return true;
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Runs after every finished load, including about:blank loaded after an error.
                startOnlineStatusChecker();
                // Inject javascript variables so the html is aware of the Platform
                injectJavascript("if (!window.webapp) { window.webapp={} }; window.webapp.appFrameworkId='android';");
                // ----------------------------------------
                // Without Internet simulate the "getData" call after a delay
                if (!deviceIsOnline) {
                    mainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            simulateAppGetDataCall();
                        }
                    }, 2000);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // ----------
                Log.e("ED.Firestorm", "Chooser.ReceivedError: (" + errorCode + ") " + description + " URL=" + failingUrl);
                // Issue an alert only if the failing URL is the default chooser page
                if (failingUrl.equals(defaultChooserHTML)) {
                    // The blank page replaces the WebView's own error page before the alert is
                    // shown.
                    webView.loadUrl("about:blank");
                    lastError = -300003;
                    AlertData ad = new AlertData(
                            getResString(R.string.Initialization),
                            getResString(R.string.init_error),
                            new int[]{-3},
                            new String[]{getResString(R.string.Continue)},
                            new int[]{1000}
                    );
                    alertTheMedia(Chooser.this, ad, true);
                }
            }
        };
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new WebChromeClient());
        // Page script calls window.Android.callNativeApp(method), and the string is passed
        // unchanged to processJavascriptCall.
        class JsObject {
            /**
             * From API 17 only methods with this annotation are visible to page script.
             */
            @JavascriptInterface
            public void callNativeApp(String method) {
                // The WebView calls bridge methods on its own background thread, not the UI
                // thread, so processJavascriptCall starts off the main thread.
                processJavascriptCall(method);
            } // method is the html-string calling
        }
        webView.addJavascriptInterface(new JsObject(), "Android");
        // With false only the in-memory cache is cleared; cached files on disk stay.
        webView.clearCache(false);
        webView.clearHistory();
        deviceIsOnline = Connectivity.deviceIsOnline(this);
        // Starts as the opposite of deviceIsOnline, so the saved and current states differ until
        // the saved state is updated.
        savedOnlineState = !deviceIsOnline;
        Log.d("ED.Firestorm", "Chooser.deviceIsOnline = " + deviceIsOnline);
        // ----------
        if (!Storage.initialized()) {
            Log.d("ED.Firestorm", "Chooser.Storage.init");
            Storage.init(this);
            Storage.checkAppDirectories();                                // Creating the necessary folders
        }
        // ==========
        // Startup initialization task
        // ==========
        try {
            TaskInit taskInit = new TaskInit();
            // The init task gets the thread pool as well, so it runs alongside the boot progress
            // task.
            taskInit.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
        } catch (Exception e) {
            String err = "Chooser.TaskInit.execute.Error: " + Common.formatException(e);
            Log.e("ED.Firestorm", err);
            ErrorLog.add(err);
            // If the task cannot start, the activity finishes and returns before the page is
            // loaded.
            finish();
            return;
        }
        // ----------
        // Loading Chooser-HTML
        // ----------
        webView.loadUrl(defaultChooserHTML);

        punchTheCard();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Does nothing beyond the framework call.
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.d("ED.Firestorm", "Chooser.Start");
        super.onStart();
        // The blocker is hidden on every start, including returns from other activities.
        uiBlocker.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        Log.d("ED.Firestorm", "Chooser.Stop");
        super.onStop();
    }

}
