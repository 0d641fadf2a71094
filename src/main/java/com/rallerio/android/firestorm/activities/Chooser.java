/*
 * Declares the Activity's state first: int and string constants, JavaScript snippet templates
 * for a WebView, lookup maps between store product IDs and internal idents, inventory and
 * purchase lists, widget references and a billing helper. Fields without an initializer start at
 * their Java default (null, false or 0), and the callback, maps, lists and widgets must be
 * assigned before use. Each map is declared as LinkedHashMap, so iterating one returns entries
 * in the order they were inserted.
 */
package com.rallerio.android.firestorm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rallerio.android.firestorm.billing.IabHelper;
import com.rallerio.android.firestorm.billing.IabResult;
import com.rallerio.android.firestorm.billing.Inventory;
import com.rallerio.android.firestorm.billing.Purchase;
import com.rallerio.android.firestorm.classes.AccountData;
import com.rallerio.android.firestorm.classes.AlertData;
import com.rallerio.android.firestorm.classes.AppAccount;
import com.rallerio.android.firestorm.common.Const;
import com.rallerio.android.firestorm.common.StatusCodes;
import com.rallerio.android.firestorm.helpers.AndroidId;
import com.rallerio.android.firestorm.helpers.AppSettings;
import com.rallerio.android.firestorm.helpers.Codes;
import com.rallerio.android.firestorm.helpers.Common;
import com.rallerio.android.firestorm.helpers.Connectivity;
import com.rallerio.android.firestorm.helpers.Download;
import com.rallerio.android.firestorm.helpers.GetAppData;
import com.rallerio.android.firestorm.helpers.LinkedAccount;
import com.rallerio.android.firestorm.helpers.SOAP;
import com.rallerio.android.firestorm.helpers.Storage;
import com.rallerio.android.firestorm.log.ErrorLog;

import ed.firestorm.lib.R;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is assigned in onCreate before the page, the init task or the purchase listener can
 * read it, so new state should be set up there too.
 *
 * Hosts the chooser screen and reacts to lifecycle, back-key and child-activity results by
 * updating view state, showing alerts and forwarding changes to the registered OnMainEvents
 * listener.
 *
 * Holds the product mapping state for the activity; every collection below is replaced wholesale
 * by the mapping methods rather than cleared.
 *
 * Holds the parsed configuration state shared between the UI thread and the worker threads it
 * starts; the JSON maps are guarded by synchronizing on the map objects themselves.
 *
 * Activity whose fields are shared by every TaskDownloadIssue it starts: the content JSON, session
 * and credentials, the notification manager and the termination flag.
 */
@SuppressWarnings({"serial", "WeakerAccess", "JavadocBlankLines", "JavascriptInterface", "FieldCanBeLocal"})
public class Chooser extends Activity {

    private static final String ANAME = "Chooser";

    /**
     * STATUS_UNDEFINED shares the value 0 with DL_WAITING, INAPP_BILLING_UNKNOWN,
     * PRODUCT_TYPE_INAPP and ID_DOWNLOADED, so an int code cannot be traced back to its group from
     * its value alone.
     */
    private static final int STATUS_UNDEFINED    = 0;

    /**
     * Holds the same text as JS_DL_STATUS_NONE, so a comparison against either constant gives the
     * same result.
     */
    private static final String NONE             = "none";

    // Download status constants
    private static final int DL_WAITING         = 0;
    /**
     * Numbered 0 to 3 in the same order as the waiting, preparing, downloading and processing
     * strings below; the paused string has no DL_ code of its own.
     */
    private static final int DL_PREPARING       = 1;
    private static final int DL_DOWNLOADING     = 2;
    private static final int DL_PROCESSING      = 3;

    // Task status
    private static final int TASK_PAUSE         = 2;
    /**
     * TASK_PAUSE (2) and TASK_RUN (4) are not consecutive, and 2 equals DL_DOWNLOADING, so a task
     * state and a download state cannot share one int field without becoming ambiguous.
     */
    private static final int TASK_RUN           = 4;

    // Js download status
    private static final String JS_DL_STATUS_NONE        = "none";
    /**
     * Six script-side download states, one more than the DL_ codes because "paused" is included;
     * these must match the strings the page's script compares against.
     */
    private static final String JS_DL_STATUS_WAITING     = "waiting";
    private static final String JS_DL_STATUS_PREPARING   = "preparing";
    private static final String JS_DL_STATUS_DOWNLOADING = "downloading";
    private static final String JS_DL_STATUS_PAUSED      = "paused";
    private static final String JS_DL_STATUS_PROCESSING  = "processing";

    /**
     * #P1 is a literal marker inside the script text and must be replaced before evaluation,
     * because a # at the start of a call argument is not valid JavaScript there.
     */
    private static final String JS_APP_ACTION_COMPLETE          = "chooserJS.appActionComplete(#P1)";
    private static final String JS_SHOW_LOGIN_FORM              = "chooserJS.showLoginForm(#P1)";
    /**
     * Has no marker, so this snippet can be evaluated exactly as written.
     */
    private static final String JS_SHOW_ALREADY_SUBSCRIBED_POPUP = "chooserJS.showAlreadySubscribedPopup()";

    /**
     * Creates window.webapp when it is missing before setting a property on it; the snippets below
     * assign into webapp or window.webapp without that guard, so they rely on this one having run
     * in the same page first, otherwise the assignment throws a TypeError.
     */
    private static final String JS_FRAMEWORK_ID         = "if (!window.webapp) { window.webapp={} }; window.webapp.appFrameworkId='android';";
    /**
     * The four markers #P1 to #P4 sit inside single-quoted string literals, so a substituted value
     * that contains a single quote would end the literal early and break the statement.
     */
    private static final String JS_SEND_VERSIONS        = "webapp.appFrameworkVersion='#P1';webapp.appVersion='#P2';webapp.appIdentifier='#P3';webapp.appCoreVersion='#P4'";
    private static final String JS_TOGGLE_DEBUG_MODE    = "window.webapp.debug=#P1;";
    private static final String JS_TOGGLE_WEBVIEW_OUTLINES
                                                        = "window.webapp.webviewOutlines=#P1;";
    /**
     * Sets the status bar height to a fixed 0 and takes no marker.
     */
    private static final String JS_STATUS_BAR_HEIGHT    = "window.webapp.statusBarHeight=0;";
    /**
     * Calls into a downloader object rather than chooserJS, so the page must define both objects.
     */
    private static final String JS_FILE_DOWNLOADED      = "downloader.fileDownloaded(#P1)";

    private static final String JS_SET_PUBLICATION_DOWNLOAD_STATUS = "chooserJS.setPublicationDownloadStatus(#P1)";
    private static final String JS_TOGGLE_STORE_BUTTONS = "chooserJS.toggleStoreButtons(#P1)";

    private static final String JS_BUNDLE_DATA_CHANGED                  = "chooserJS.bundleDataChanged(#P1)";
    private static final String JS_ISSUES_DATA_CHANGED                  = "chooserJS.issuesDataChanged(#P1)";
    private static final String JS_SUBS_DATA_CHANGED                    = "chooserJS.subscriptionDataChanged(#P1)";
    private static final String JS_ISSUE_DATA_CHANGED                   = "chooserJS.issueDataChanged(#P1)";
    private static final String JS_ED_USER_CHANGED                      = "chooserJS.edUserChanged(#P1)";
    private static final String JS_NET_AVAILABLE_CHANGED                = "chooserJS.netAvailableChanged(#P1)";
    private static final String JS_FOCUS_PANEL                          = "chooserJS.focusPanel(#P1)";

    // In app billing constants
    private static final int INAPP_BILLING_UNKNOWN = 0;
    private static final int INAPP_BILLING_INITIALIZED = 1;
    private static final int INAPP_BILLING_NOT_AVAILABLE = -1;

    private static final int PRODUCT_TYPE_INAPP         = 0;
    private static final int PRODUCT_TYPE_SUBS          = 1;
    private static final int PRODUCT_TYPE_BUNDLE        = 2;

    // Minimum duration of the main loader
    private static final long MIN_LOADER_TIME           = 5000;

    /**
     * Callbacks for the chooser's main events; the public onMainEvents field is null until
     * assigned, so any call through it throws NullPointerException while unset.
     *
     * Both tasks call these from onPostExecute, so listeners run on the UI thread after the
     * background work is done.
     */
    public interface OnMainEvents {
        void onInitComplete(int errorCode, boolean firstRun);

        void onAlertButtonClick(int buttonId, DialogInterface localDialog, int which);

        void onConnectedAccountChanged();

        void onOnlineStatusChange(boolean onlineStatus);

        /**
         * Receives "none" instead of the raw extra when the settings activity returned nothing or
         * at most two characters.
         */
        void onSettingsChanged(String changes);

        void onSubscriptionDataChanged(String ident);

        /**
         * removeIssueDownloadedStatus passes the issue identifier here rather than downloaded
         * content.
         */
        void onIssueDataChanged(String ident);

        void onBundleDataChanged(String ident);

        void onWebViewOutlinesChanged();

        void onDownloadFile(String id, String path);

        void onIssueDownloaded(String ident, int errorCode);

        void onShowPlayerPrepared(int errorCode, String ident, String secIdent, String secToken);

        void onQueryingInventoryCompleted();

        void onDebugChanged();

    }

    public OnMainEvents onMainEvents;

    private AppSettings appSettings;                 // appsettings

    private boolean firstAppRun;
    private boolean savedOnlineState;                // Last checked online state
    /**
     * TaskInit clears this on a first run for a Kindle Fire, or when the purchase flag needs no
     * billing permission; otherwise it is left as checkBillingPermissions leaves it. It gates
     * every billing step in TaskInit.
     */
    public boolean billingPermissionIsRequested = false;

    /**
     * Used only by setUpNotifications, together with notificationChannelId, so both must be
     * assigned before that method runs.
     */
    private NotificationManager notifyManager;       // notification manager
    /**
     * ID_DOWNLOADED and ID_DOWNLOADED_GENVER index ID_KEYS: ID_KEYS[0] is "downloaded" and
     * ID_KEYS[1] is "downloaded_genver", so a new ID needs its key at the same position.
     */
    private static final int ID_DOWNLOADED = 0;
    private static final int ID_DOWNLOADED_GENVER = 1;
    private static final String[] ID_KEYS = new String[]{"downloaded", "downloaded_genver"};

    private static final int DOWNLOAD_RETRY_COUNT = 1;

    private static final int GET_RESPONSE_RETRIES = 5;
    private static final long GET_RESPONSE_SLEEP = 10000;

    /**
     * Error codes are negative and distinct across the class; together with the group below they
     * take -300001 to -300009 and -302400, so a new code must avoid those values.
     */
    private static final int ERROR_STORE_UNAVAILABLE            = -300004;
    private static final int ERROR_JSON                         = -300006;

    private static final int MAX_REPEAT_SOAP = 2;

    /**
     * Set just before the activity finishes or restarts from an alert button.
     *
     * Set in onDestroy and cleared in onResume, so work started after a resume sees false until
     * the activity is destroyed.
     *
     * Read by the download loop after each file; once true, no further downloads are started for
     * that request.
     *
     * Read by TaskDownloadProjects before each image download; once it is true, the remaining
     * queued downloads are skipped.
     *
     * Checked before a download starts, on every file-list attempt, before and after each file,
     * and inside the pause wait, so setting it stops running downloads within one step.
     */
    // Set to false in onCreate.
    private volatile boolean terminateAllThreads;    // terminateThreads

    private static final int ERROR_INIT                         = -302400;
    private static final int ERROR_LOAD_CHOOSER_HTML            = -300003;
    private static final int ERROR_PLAYER_LOAD_ERROR            = -300002;
    private static final int ERROR_PLAYER_PREPARE_ERROR         = -300001;
    private static final int ERROR_PLAYER_DEVICE_OFFLINE        = -300005;
    private static final int ERROR_JS_OBJECT                    = -300007;
    private static final int ERROR_300008                       = -300008;
    private static final int ERROR_300009                       = -300009;

    private static final String TAG                             = "ED.Firestorm";

    private WebView webView;

    /**
     * Elapsed-realtime timestamp taken each time retrieveNewDataBatch starts a data fetch.
     */
    private long activityStartedAt;

    private int appVersionCode;
    private String appVersionName;
    // Falls back to 100000 when the extra is absent.
    private int appCoreVersion;                      // core versions
    private String uniqueDeviceId;                   // deviceid
    // Starts as "unknown" in onCreate, like currentActiveView.
    private String chooserHomeView;
    private String soapWSDL;                         // http-wsdl
    private String soapBase;                         // http-base
    private String soapHost;
    private String userAgentTrailer;                 // useragent
    private String defaultChooserHTML;

    // Rewritten through updatePurchasedItems with the SKU and transaction token of each new issue
    // or bundle purchase.
    private String currentPurchasedProductsSKU;
    private String currentPurchasedSubscriptionsSKU;

    // used on first load:
    private String initialRawConfigJSON;
    /**
     * Raw JSON array strings; mapCurrentPurchasedProducts parses them and reads a "store_id" from
     * each element.
     */
    // Reads the same extra as currentPurchasedProductsSKU, but only the current field is rewritten
    // after a purchase, so this one keeps the launch value.
    private String initialyOwnedProducts;
    private String initialyOwnedSubscriptions;

    /**
     * The account captured earlier, compared against the live account when the "connectedAccount"
     * setting changes, to decide whether to restart.
     */
    private AccountData savedAccount;
    private AppAccount appAccount;                   // Holds the current account data

    /**
     * Assigned on the TaskGetAppData worker thread only when the response parses as JSON;
     * mapProjects reads the "data.content" section of the configuration.
     */
    private JSONObject currentConfigJSON;      // Holds the application JSON config data
    /**
     * An int that defaults to 0 until assigned.
     *
     * Hash of the config JSON string, compared after init with a fresh hash to detect data that
     * changed while init was running.
     */
    private int configHashCode;
    private String currentConfigProfile;
    private String currentAppIdent;                  // ident
    // Falls back to 1 when the launch Intent has no "currentAppType" extra.
    private int currentAppType;
    private String currentFolioIdent;
    private String currentHubType;                   // type
    private String currentVersions;
    private String currentLanguage;
    /**
     * Only compared with zero here: a non-zero value selects the price-formatting branch of
     * `mapNonFreeProducts` when billing permission is not requested.
     *
     * Values 1 and 4 mean billing permissions are needed; see
     * purchaseFlagRequiresBillingPermissions.
     */
    // Falls back to 1 when absent, and the value is logged at startup.
    private int currentPurchaseFlag;
    private boolean currentWebViewOutlines;
    private String currentAuthMethod;
    private String currentPreviewAccount;

    // WebView JS information:
    private String currentActiveView;        // Holds the currently loaded view
    private String currentRestartParam;         // Holds the current Restart parameter
    private boolean actionViewCurrentlyActive;
    private boolean actionSettingsCurrentlyActive;
    /**
     * Null until assigned, so code must create the list before adding to it.
     *
     * Idents are removed here by both onPostExecute and onCancelled, so an ident stays listed only
     * while its task runs.
     */
    private List<String> actionDownloadCurrentlyActive; // list holding the currently downloading issues
    private String lastRecordedActionRequested;
    private int lastErrorLogin;
    private int lastErrorPlayer;
    private int lastErrorIntro;
    /**
     * Holds the code of the last failure reported by an alert, such as -302400 for init or -300001
     * for player preparation.
     *
     * Cleared to 0 on every resume and set to a negative code when the player activity reports a
     * failure.
     *
     * Set to -300006 when the cached config JSON cannot be edited in setConfigLanguage.
     */
    // Set to -300003 when the chooser page itself fails to load.
    private int lastError;
    private boolean lastLoginSuccess;
    /**
     * Counts app data requests; when it is zero at init, a longer start delay is used, and it
     * gates the config re-send and the post-inventory data push.
     */
    // Reset to 0 in onCreate.
    private int actionAppGetDataCounter;
    /**
     * Item idents that sendDataChangedByApp checks against the non-free issue and bundle lists.
     */
    private JSONArray currentRevealedItems;   // Holds view specific config data
    /**
     * Replaced by getSessionId whenever a token or version request reports result 100000.
     *
     * currentSessionId is set lazily by whichever background task runs first and then reused by
     * the others.
     *
     * Filled by the first restricted download that finds it null, then reused by later downloads
     * instead of opening a new session.
     *
     * Stays null until the first token request; after that, each new SOAP object is given this id
     * instead of opening a new session.
     */
    // sessionid
    private String currentSessionId = null;          // Holds the unique ID of the current WebView session
    private boolean currentDebug;                   // Holds the current debug flag for this application and instance
    /**
     * When true, each download fetches a view token over SOAP before requesting the file list, and
     * fails with code -1 if that fails.
     */
    // restricted
    private boolean currentRestricted = false;       // Holds the current restriction flag for this application

    // Product / Issue Data holders:
    /**
     * Reverse of the map above: issue ident to store product id.
     */
    private LinkedHashMap<String, String> mapIssueIdentByStoreProductId;              // key is the store product ID :: value is the CI internal issue ident
    /**
     * `mapIssueIdentBySku` goes from SKU to ident. The three store-product maps are only read
     * here: their values are used as keys into the matching JSON maps.
     */
    private LinkedHashMap<String, String> mapIssueIdentBySku;              // key is the SKU :: value is the CI internal issue ident
    private LinkedHashMap<String, String> mapSubscriptionIdentByStoreProductId;       // key is the store product ID :: value is the CI internal subscription ident
    /**
     * Keyed by store product id with the issue "ident" as value; mapCurrentPurchasedProducts and
     * addProductDataFromStore use it in that direction.
     */
    // Maps the digital store productId to the application ident-id
    private LinkedHashMap<String, String> mapStoreProductIdByIssueIdent;              // key is the CI internal issue ident :: value is the store product ID
    /**
     * Shared by subscriptions and memberships, both keyed by store product id with the entry's
     * "id" as value.
     */
    // Maps the digital store subscriptionProductId to the application ident-id
    private LinkedHashMap<String, String> mapStoreProductIdBySubscriptionIdent;       // key is the CI internal subscription ident :: value is the store product ID
    // Maps the digital store bundleProductId to the application ident-id
    private LinkedHashMap<String, String> mapStoreProductIdByBundleIdent;       // key is the CI internal bundle ident :: value is the store product ID
    private LinkedHashMap<String, String> mapBundleIdentByStoreProductId;       // key is the Store Product Id :: value is the bundle
    /**
     * Maps one bundle ident to the list of issue idents it contains, so an issue can appear under
     * several bundles.
     *
     * Maps a bundle ident to the idents of its issues, so a bundle change also re-sends each
     * issue.
     *
     * Maps a bundle id to issue idents resolved from its edition SKUs; an entry may be null when
     * an edition SKU has no mapped issue.
     */
    // Bundle ident to the issue idents it contains; buying a bundle marks each listed issue as
    // purchased.
    private LinkedHashMap<String, List<String>> mapBundledIssues; // all included issues (ident) by bundle ident
    /**
     * By AsyncTask's type parameters, each task takes String parameters, reports Integer progress
     * and ends with a DownloadResult.
     *
     * Keyed by String in insertion order; onBackPressed only checks whether it is empty before
     * leaving the home view.
     *
     * Keyed by issue ident; entries are removed when the task finishes or is cancelled.
     */
    private LinkedHashMap<String, AsyncTask<String, Integer, DownloadResult>> activeDownloadIssueTasks; // tasks of the currently downloading issues
    /**
     * Keyed by a String with Integer values; the int constants above overlap in value, so the
     * meaning of a value depends on which group stored it.
     *
     * Command value per task id: `commanderTaskDownloadInit` stores 4, and `taskDownloadIsPaused`
     * treats 2 as paused.
     */
    private LinkedHashMap<String, Integer> commanderTaskDownload;
    // List of all initially snapshot subscriptions
    private List<String> allInventorySubs;
    /**
     * SKUs whose store details are looked up when the billing inventory query succeeds.
     */
    // List of all initially snapshot inventory products
    private List<String> allInventoryProducts;
    // List of all initially snapshot inapp products
    private List<String> allInventoryItems;
    /**
     * Each list is filled by `mapNonFreeProducts` behind an `indexOf` check, so calling it again
     * never adds the same key twice.
     */
    private List<String> currentNonFreeIssues;
    private List<String> currentNonFreeSubscriptions;
    // List of current purchased subscriptions
    private List<String> currentPurchasedSubscriptions;
    private List<String> currentProjects;
    private List<String> currentNonFreeBundles;
    // Receives bundle idents from the purchase listener.
    // List of current purchased bundles
    private List<String> currentPurchasedBundles;
    // List of current purchased issues
    private List<String> currentPurchasedIssues;

    // JSON Data holders:
    /**
     * Content JSON keyed by ident; the "title" field is read for download failure messages.
     *
     * `LinkedHashMap` keeps the configuration's order, so every loop over these maps visits
     * products in the order the config lists them. No method here clears them, so a repeat parse
     * adds or replaces entries but never drops stale ones.
     *
     * Each content JSON map is cleared while holding its own monitor in initContentData, so other
     * code that locks the same map object never sees a partial clear.
     */
    // Keyed by issue ident; the purchase listener reads "id" and "title" from these objects for
    // its notifications.
    // digital content JSON by ident
    private LinkedHashMap<String, JSONObject> mapDigitalContentJSON;                  // JSON data hash-map by issue identifier stored as string
    /**
     * These JSON objects are mutated in place by the update methods, so readers of the same
     * objects see the added fields.
     */
    private LinkedHashMap<String, JSONObject> mapSubscriptionsJSON;       // JSON data hash-map by subscription identifier stored as string
    private LinkedHashMap<String, JSONObject> mapMembershipsJSON;         // JSON data hash-map by membership identifier stored as string
    private LinkedHashMap<String, JSONObject> mapBundlesJSON;         // JSON data hash-map by bundle identifier stored as string

    /**
     * A held wake lock keeps the CPU awake until it is released, so each acquire needs a matching
     * release on every exit path.
     *
     * Held while issue downloads run and released only once activeDownloadIssueTasks is empty.
     */
    // Created as a partial wake lock in onCreate; it is not acquired there.
    private PowerManager.WakeLock wakeLockDownloadIssue;

    private View uiBlocker;
    private ProgressBar circleProgressBar;
    private ProgressBar horzProgressBar;
    // Helper objects:
    /**
     * Renders the numeric store price into the "price" field written by addProductDataFromStore.
     *
     * The two formats applied to every positive price: the first produces the "price" field, the
     * second the "priceLocalized" field.
     */
    private NumberFormat currentCurrencyFormat;      // decimal part only, no symbol
    /**
     * NumberFormat instances are not synchronized, so using these from a background task and the
     * UI thread at once needs outside locking.
     *
     * Same currency format but keeping a symbol, which setCurrentCurrencySymbol changes per
     * currency code.
     */
    private NumberFormat currentCurrencySymbolFormat;

    private String currentAppUser;                   // user
    private String currentAppPass;                   // pass

    private String restartParameter;

    private boolean loginSkipped;

    /**
     * Chooses between the cached configuration and a server request in TaskGetAppData, and gates
     * sendDataToBackend.
     */
    private boolean deviceIsOnline = false;

    private String activeProjectId;

    /**
     * Has no access modifier, so it is visible to every class in the activities package, not only
     * this one.
     */
    // In-App Billing components
    //
    // The helper object
    IabHelper inAppGooglePlayBillingHelper;
    /**
     * Starts at 0; only the value 1 makes onActivityResult pass results through the billing helper
     * first.
     */
    // Reset to 0 again in onCreate.
    // 1 means Google Play billing is ready and the inventory can be queried
    private int inAppGooglePlayBillingStatus = INAPP_BILLING_UNKNOWN;

    // Main thread handler:
    /**
     * Background threads in this class post all of their UI steps through this handler rather than
     * touching views directly.
     */
    private Handler mainThreadHandler;

    private String notificationChannelId;            // Channel ID

	/**
	 * A non-static inner class, so each instance keeps a reference to its Chooser and can only be
	 * created in a Chooser instance context; code starts at 0 and genver at null when not set.
	 *
	 * Result type of the download tasks kept in activeDownloadIssueTasks, holding a status code
	 * and a genver string.
	 */
	private class DownloadResult {
		int															code;					// Result code
		String														genver;					// Genver from lazy
	}

    /*
     * Chooser is the activity that answers events from its own OnMainEvents listener and from a Google
     * Play Billing inventory query. Most events are turned into JSON strings or JavaScript commands
     * and passed on through injectJavascript and the send... methods. When init completes, the user
     * interface is enabled only after a delay worked out from elapsed time, the data-request counter
     * and the content size. A settings change can instead clean up and restart the activity. Both
     * listeners read and write the activity's fields (current... flags, counters, content maps), so
     * they rely on running on the thread that owns those fields.
     */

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
                        if (currentAppType == Const.APP_TYPE_MULTI_NEWSSTAND)
                            downloadProjectConfigsAndCovers();

                    long delay = 0L;
                    final long appInitDelay = MIN_LOADER_TIME;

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
                lastError = ERROR_INIT;

                alertTheMedia(Chooser.this, new AlertData(
                                getResString(R.string.Initialization),
                                getResString(R.string.init_error),
                                new int[]{DialogInterface.BUTTON_NEUTRAL},
                                new String[]{getResString(R.string.Continue)},
                                new int[]{Const.ALERT_BUTTON_FINISH}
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
            enableStoreButtons(value && (billingPermissionIsRequested || (currentPurchaseFlag != Const.PURCHASES_OFF)));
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
                                    new int[]{DialogInterface.BUTTON_NEUTRAL},
                                    new String[]{getResString(R.string.OK)},
                                    new int[]{Const.ALERT_BUTTON_CONTINUE}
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
                                        (currentAppType != Const.APP_TYPE_PREVIEW) ? "[*[TOKEN-REPLACE]*]" : "[*[GEN-VER]*]",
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
                        startActivityForResult(newActivity, Const.ACTIVITY_PLAYER);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        enableUserInterface(true);
                    }
                }
            }

            if (isError) {
                enableUserInterface(true);

                // Clearing this lets another view action start after the error alert.
                actionViewCurrentlyActive = false;

                lastError = ERROR_PLAYER_PREPARE_ERROR;

                alertTheMedia(Chooser.this, new AlertData(
                                getResString(R.string.ERROR),
                                getResString(R.string.player_prepare_error),
                                new int[]{DialogInterface.BUTTON_NEUTRAL},
                                new String[]{getResString(R.string.Continue)},
                                new int[]{Const.ALERT_BUTTON_CONTINUE}
                        ), true
                );
            }
        }

        @Override
        public void onDownloadFile(String id, String path) {
            String cmd_tmp = "downloader.fileDownloaded(#P1)";

            // JSONObject.quote makes both values valid JS strings, producing
            // downloader.fileDownloaded("id","url") even when they contain quotes.
            cmd_tmp = cmd_tmp.replace(
                    "#P1",
                    JSONObject.quote(id).concat(",").concat(JSONObject.quote(path))
            );

            injectJavascript(cmd_tmp);
        }

        @Override
        public void onIssueDownloaded(String ident, int errorCode) {
            // Download progress is reset to "none" at 100 whatever the result.
            sendDownloadStatus(ident, "none", 0, 100);

            // 300001 refreshes the issue's data in the web layer, 300999 is silent, and any other
            // code shows a toast built from the content title.
            if (errorCode == StatusCodes.DOWNLOAD_SUCCESS) {
                listenerOnMainEvents.onIssueDataChanged(ident);
            } else if (errorCode != StatusCodes.DOWNLOAD_TERMINATED) {
                String msg;

                switch (errorCode) {
                    case StatusCodes.DOWNLOAD_INVALID_DATA:
                        msg = String.format(
                                getResString(R.string.download_msg_invalid_data),
                                mapDigitalContentJSON.get(ident).optString("title")
                        );
                        break;

                    case StatusCodes.DOWNLOAD_INVALID_URL:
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
                case Const.ALERT_BUTTON_FINISH:
                    terminateAllThreads = true;

                    Chooser.this.finish();
                    break;

                case Const.ALERT_BUTTON_RESTART:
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
                                !inventory.getSkuDetails(sku).getType().equals("inapp") ? PRODUCT_TYPE_SUBS : PRODUCT_TYPE_INAPP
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

    /*
     * Hosts the chooser screen, a local HTML page in a WebView whose script talks to native code
     * through a bridge object named "Android". onCreate takes the session, account, purchase and error
     * state handed over in the launch Intent, fills in missing values from local settings, and creates
     * the empty content maps and lists. It then sets up the WebView, starts a background init task and
     * loads the page; a separate task animates a boot progress bar meanwhile. Finished in-app
     * purchases arrive through a listener that updates ownership state and notifies the page, and a
     * bought subscription restarts the flow at Intro.
     */


    // ----- &&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& -----
    // ----- Procedures: Life-Cycle Procedures -----
    // ----- &&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& -----

    // Boot screen progress bar management
    // Fakes boot progress: 50 steps, 70 ms apart, move the horizontal bar from 2 to 100 over about
    // 3.5 seconds, then hide it.
    public class TaskBootProgressIndicator extends AsyncTask < Void, Integer, Void > {
        /**
         * Fills the bar over a fixed time, not from real loading progress: 50 steps of 70 ms,
         * about 3.5 s, publishing 2, 4, … 100.
         */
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
                // The new SKU and its token travel to Intro as extras, so the restarted flow
                // starts from the new purchase.
                Intent i = new Intent(Chooser.this, Intro.class);
                i.putExtra("justInSubscriptionSKU", storeProductId);
                i.putExtra("justInSubscriptionToken", digitalStoreTransactionToken);
                String subscriptionIdent = mapStoreProductIdBySubscriptionIdent.get(storeProductId);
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
        // The path extra is required: a null value makes concat throw.
        defaultChooserHTML = "file://".concat(i.getStringExtra("defaultChooserHTML"));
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
        inAppGooglePlayBillingStatus = INAPP_BILLING_UNKNOWN;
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
                    lastError = ERROR_LOAD_CHOOSER_HTML;
                    AlertData ad = new AlertData(
                            getResString(R.string.Initialization),
                            getResString(R.string.init_error),
                            new int[]{DialogInterface.BUTTON_NEUTRAL},
                            new String[]{getResString(R.string.Continue)},
                            new int[]{Const.ALERT_BUTTON_FINISH}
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

    // ---------------------------------------------------------------------------------------------
    // Events Region
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        // Billing cleanup runs here only when the activity is finishing; a pause that only
        // backgrounds the screen keeps the helper alive.
        Log.d("ED.Firestorm", "Chooser.Pause");
        super.onPause();
        if (isFinishing()) {
            Log.d("ED.Firestorm", "Chooser.Finishing");
            if (inAppGooglePlayBillingHelper != null) {
                Log.d("ED.Firestorm", "Chooser.inAppGooglePlayBillingHelper.dispose");
                try {
                    inAppGooglePlayBillingHelper.dispose();
                } catch (IabHelper.IabAsyncInProgressException e) {
                    String msg = "Chooser.IAB.dispose.Error: " + Common.formatException(e);
                    Log.e("ED.Firestorm", msg);
                    ErrorLog.add(msg);
                } catch (Exception e) {
                    String msg = "Chooser.IAB.dispose.all.Error: " + Common.formatException(e);
                    Log.e("ED.Firestorm", msg);
                    ErrorLog.add(msg);
                }
                // Nulling the helper after disposal makes the same check in onDestroy skip a
                // second dispose.
                inAppGooglePlayBillingHelper = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("ED.Firestorm", "Chooser.Destroy");
        // Raise the stop flag first so running work can see it while the rest of teardown
        // proceeds.
        terminateAllThreads = true;
        // wakeLockDownloadIssue must be non-null here; releasing only when held avoids the runtime
        // error a reference-counted lock raises on an unbalanced release.
        if (wakeLockDownloadIssue.isHeld())
            wakeLockDownloadIssue.release();
        if (inAppGooglePlayBillingHelper != null) {
            Log.d("ED.Firestorm", "Chooser.inAppGooglePlayBillingHelper.dispose");
            try {
                inAppGooglePlayBillingHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                String msg = "Chooser.IAB.dispose.Error: " + Common.formatException(e);
                Log.e("ED.Firestorm", msg);
                ErrorLog.add(msg);
            } catch (Exception e) {
                String msg = "Chooser.IAB.dispose.all.Error: " + Common.formatException(e);
                Log.e("ED.Firestorm", msg);
                ErrorLog.add(msg);
            }
            inAppGooglePlayBillingHelper = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setWebViewLayerType();
        // A resumed activity allows work again and starts with no recorded error.
        terminateAllThreads = false;
        lastError = 0;
        Log.d("ED.Firestorm", "Chooser.Resume");
    }

    @Override
    public void onBackPressed() {
        String defaultedView;
        // App type 4 uses "kiosk" as its fallback home view; every other type uses "issues".
        if (currentAppType != Const.APP_TYPE_MULTI_NEWSSTAND) {
            defaultedView = "issues";
        } else {
            defaultedView = "kiosk";
        }
        // Example: type 4 with chooserHomeView "unknown" treats "kiosk" as home; only on that view
        // does back ask about running downloads or leave the activity.
        if (currentActiveView.equals(chooserHomeView.contentEquals("unknown") ? defaultedView : chooserHomeView)) {
            if (activeDownloadIssueTasks.size() > 0) {
                // With downloads still in the map, leaving is deferred to a YES/NO dialog whose
                // buttons carry ids 1000 and 1001 instead of finishing at once.
                alertTheMedia(this, new AlertData(getResString(R.string.Information),
                        getResString(R.string.active_download_tasks_present),
                        new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE},
                        new String[]{getResString(R.string.YES), getResString(R.string.NO)},
                        new int[]{Const.ALERT_BUTTON_FINISH, Const.ALERT_BUTTON_CONTINUE}), false);
            } else {
                super.onBackPressed();
            }
        } else {
            if (currentAppType != Const.APP_TYPE_MULTI_NEWSSTAND) {
                // A configured home view overrides the type-based default before the web panel is
                // refocused.
                if (!chooserHomeView.contentEquals("unknown")) defaultedView = chooserHomeView;
                Log.d("ED.Firestorm", "Chooser.Back ActiveScreen[" + currentActiveView + "] <> " + defaultedView);
                currentActiveView = defaultedView;
                // The view name is wrapped in single quotes, so "issues" becomes
                // chooserJS.focusPanel('issues').
                injectJavascript("chooserJS.focusPanel(#P1)".replace("#P1", "'" + defaultedView + "'"));
            } else {
                // For app type 4 the return is handed to the JavaScript action handler, and
                // currentActiveView is not changed here.
                processJavascriptCall("{\"action\":\"" + "app.backToKiosk" + "\"}");
            }
        }
    }
    // ---------------------------------------------------------------------------------------------
    // Events Region ends
    // ---------------------------------------------------------------------------------------------

    public void setOnMainEvents(OnMainEvents listenerOnMainEvents) {
        // Replaces any previously registered listener; only one receives events at a time.
        this.onMainEvents = listenerOnMainEvents;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        Log.d("ED.Firestorm", "Chooser.ActivityResult = [" + requestCode + ", " + resultCode + "]");
        // When billing status is not 1 every result goes to the switch below; when it is 1, the
        // helper's handleActivityResult consumes its own purchase results and the rest go on.
        boolean notHandledByBilling = inAppGooglePlayBillingStatus != INAPP_BILLING_INITIALIZED;
        if (!notHandledByBilling)
            notHandledByBilling = !inAppGooglePlayBillingHelper.handleActivityResult(requestCode, resultCode, data);
        // results not consumed by the billing helper are handled here
        if (notHandledByBilling && data != null) {
            // Nothing below runs when the returned Intent is null, so a child that finishes
            // without data leaves these flags untouched.
            switch (requestCode) {
                case Const.ACTIVITY_PLAYER:
                    // A missing extra resets lastErrorPlayer to 0 so an older player error is not
                    // carried over.
                    if (data.hasExtra("lastErrorPlayer")) {
                        lastErrorPlayer = data.getIntExtra("lastErrorPlayer", 0);
                    } else {
                        lastErrorPlayer = 0;
                    }
                    // Cleared for every player result, whatever the result code.
                    actionViewCurrentlyActive = false;
                    switch (resultCode) {
                        case Const.ACTIVITY_RESULT_LOAD_ERROR:
                            lastError = ERROR_PLAYER_LOAD_ERROR;
                            alertTheMedia(this, new AlertData(getResString(R.string.ERROR),
                                    getResString(R.string.player_prepare_error),
                                    new int[]{DialogInterface.BUTTON_NEUTRAL},
                                    new String[]{getResString(R.string.Continue)},
                                    new int[]{Const.ALERT_BUTTON_CONTINUE}), true);
                            break;

                        case Const.ACTIVITY_RESULT_DEVICE_OFFLINE:
                            lastError = ERROR_PLAYER_DEVICE_OFFLINE;
                            alertTheMedia(this, new AlertData(getResString(R.string.ERROR),
                                    getResString(R.string.player_no_content_offline),
                                    new int[]{DialogInterface.BUTTON_NEUTRAL},
                                    new String[]{getResString(R.string.Continue)},
                                    new int[]{Const.ALERT_BUTTON_CONTINUE}), true);
                            // falls through

                        case Const.ACTIVITY_RESULT_OFFLINE_MISSING:
                            // Both result codes 1001 and 1002 clear the downloaded state of the
                            // issue named by the dcIdent extra.
                            String dcIdent = data.getStringExtra("dcIdent");
                            removeIssueDownloadedStatus(dcIdent);
                            break;

                        default:
                            break;
                    }
                    break;

                case Const.ACTIVITY_SETTINGS:
                    actionSettingsCurrentlyActive = false;
                    String changes = data.getStringExtra("changes");
                    // Example: an extra of "{}" has length 2, so the listener gets "none".
                    listenerOnMainEvents.onSettingsChanged(changes == null || changes.length() <= 2 ? "none" : changes);
                    break;

                case Const.ACTIVITY_BROWSER_BUY:
                case Const.ACTIVITY_BROWSER_EXTERNAL_BUY:
                    // The refresh prompt after request codes 12 and 13 is shown only when a saved
                    // account exists; its buttons use ids 1004 and 1001.
                    if (!savedAccount.empty()) {
                        alertTheMedia(this, new AlertData(getResString(R.string.Information),
                                getResString(R.string.refresh_after_purchase),
                                new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE},
                                new String[]{getResString(R.string.YES), getResString(R.string.NO)},
                                new int[]{Const.ALERT_BUTTON_RESTART, Const.ALERT_BUTTON_CONTINUE}), false);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private void removeIssueDownloadedStatus(String dcIdent) {
        // Resets the stored version to "0" and the saved preference to "0", then reports status
        // "none" with 0 and 100 so the UI shows the issue as not downloaded.
        setIssueDownloadedVersionJSON(dcIdent, "0");
        saveIssueDataPrefs(dcIdent,
                "2abreGAC", "0");
        sendDownloadStatus(dcIdent, "none", 0, 100);
        // The listener is told last, after the stored state and status already reflect the
        // removal.
        listenerOnMainEvents.onIssueDataChanged(dcIdent);
    }

    private String minifyJSON(String r) {
        // Each replace is non-overlapping, so one pass shrinks a run of five spaces to three and
        // the next pass to one.
        r = r.replace("   ", " ");
        r = r.replace("   ", " ");
        r = r.replace("  ", " ");
        // Line breaks become spaces before the final passes, so text like " \n " ends up as a
        // single space.
        r = r.replace("\n", " ");
        r = r.replace("\r", "");
        r = r.replace("   ", " ");
        // Runs longer than these passes can reduce may still keep extra spaces; the result is
        // compacted, not fully minified.
        r = r.replace("  ", " ");
        return r;
    }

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
                case Const.ACTION_APP_GET_DATA: // web app asks for its data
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
                case Const.ACTION_APP_OPEN_PROJECT: // change project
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

                case Const.ACTION_APP_BACK_TO_KIOSK: // reload
                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")");
                    activeProjectId = null;

                    // Avvio del processo di aggiornamento/elaborazione
                    enableUserInterface(false); // Disabilito il layout della webview
                    retrieveNewDataBatch(null);
                    break;

                case Const.ACTION_IS_APP_STORE_ENABLED: // billing permission
                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")");
                    String callbackid = dataObj.optString("callbackId");

                    JS_appActionComplete(callbackid, "{" +
                            "enabled:" + (this.billingPermissionIsRequested ? "true" : "false") +
                            "}");
                    break;
                case Const.ACTION_OPEN_EXTERNAL_URL: // open url
                    String contentUrl = dataObj.optString("url");
                    String forcedBrowser = dataObj.optString("forced_browser");

                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")"
                            + " url=" + contentUrl + " [" + forcedBrowser + "]");

                    if ((!forcedBrowser.equals("system_browser") && !forcedBrowser.equals("app_browser")) ? appSettings.useExternalBrowser() : forcedBrowser.equals("system_browser")) {
                        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(contentUrl)), Const.ACTIVITY_BROWSER_EXTERNAL);
                    } else {
                        Intent intent = new Intent(this, Browser.class);

                        intent.putExtra("paramURL", contentUrl);
                        startActivityForResult(intent, Const.ACTIVITY_BROWSER);
                    }
                    break;
                case Const.ACTION_REGISTER_ED_USER_AND_LOGIN: // registration
                    String username = dataObj.optString("username");
                    String password = dataObj.optString("password");

                    String callbackId = dataObj.optString("callbackId");
                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")" + " callbackId=[" + callbackId + "]" + " username=[" + username + "]");
                    registerUser(username, password, callbackId);
                    break;

                case Const.ACTION_LOGIN_ED_USER: // credentials check
                    String loginUsername = dataObj.optString("username");
                    String loginPassword = dataObj.optString("password");

                    callbackId = dataObj.optString("callbackId");
                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")" + " callbackId=[" + callbackId + "]" + " username=[" + loginUsername + "]");
                    checkUserCredentials(loginUsername, loginPassword, callbackId);
                    break;

                case Const.ACTION_GET_LAST_LOGIN_CREDENTIALS: // login data
                    callbackId = dataObj.optString("callbackId");

                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")" + " callbackId=[" + callbackId + "]");
                    if (callbackId.length() > 0) {
                        final String sUsername = "username:" + JSONObject.quote(!savedAccount.empty() ? savedAccount.u : "") + "," ;
                        final String sPassword = "password:" + JSONObject.quote(!savedAccount.empty() ? savedAccount.p : "");
                        JS_appActionComplete(callbackId, "{" + sUsername + sPassword + "}");
                    }
                    break;

                case Const.ACTION_LOGOUT_ED_USER: // logout
                    // Elimino l'account  e faccio logout
                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")");
                    enableUserInterface(false); // Disabilito il layout della webview

                    appAccount.removeAppAccount();
                    showUserAccountChangedNotification();
                    listenerOnMainEvents.onConnectedAccountChanged();
                    break;

                case Const.ACTION_ITEMS_REVEALED: // revealed items
                    try {
                        Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")");
                        currentRevealedItems = null;

                        currentRevealedItems = dataObj.getJSONArray("items");
                        sendDataChangedByApp();
                    } catch (JSONException e) {
                        throw e;
                    }
                    break;

                case Const.ACTION_VIEW_DEBUG_ISSUE: // view live content in the player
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

                        startActivityForResult(intent, Const.ACTIVITY_PLAYER);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } catch (JSONException e) {
                        throw e;
                    }
                    break;

                case Const.ACTION_BUY: // buy single product
                    try {
                        ident = dataObj.getString("ident");
                        Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")" + " ident=" + ident);

                        purchaseProduct(PRODUCT_TYPE_INAPP, ident);
                    } catch (JSONException e) {
                        throw e;
                    }
                    break;

                case Const.ACTION_BUY_PRODUCT: // buy subscription or bundle
                    try {
                        ident = dataObj.getString("id");
                        boolean bBundle = dataObj.getString("type").equals("bundle");
                        Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")" + " ident=" + ident + " type=" + dataObj.getString("type"));

                        purchaseProduct(bBundle ? PRODUCT_TYPE_BUNDLE : PRODUCT_TYPE_SUBS, ident);
                    } catch (JSONException e) {
                        throw e;
                    }
                    break;

                case Const.ACTION_ADD_TO_LIB:
                    Toast.makeText(this, actionRequested, Toast.LENGTH_SHORT).show();
                    break;

                case Const.ACTION_VIEW_REQUESTS_RUN:
                    JS_sendWebAppData();
                    break;

                case Const.ACTION_VIEW: // view downloaded content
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
                        actionViewCurrentlyActive = false;
                    } else {
                        enableUserInterface(false); // Disabilito il layout della webview

                        TaskShowPlayerPrepare taskShowPlayerPrepare = new TaskShowPlayerPrepare();
                        taskShowPlayerPrepare.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewDigitalContentIdent, viewDigitalContentId, savedAccount.u);
                    }
                    break;

                case Const.ACTION_DOWNLOAD: // download content
                    String issueIdent;

                    if (currentAppType == Const.APP_TYPE_PREVIEW) {
                        alertTheMedia(
                                this,
                                new AlertData(getResString(R.string.Download),
                                        getResString(R.string.action_not_available),
                                        new int[]{DialogInterface.BUTTON_NEUTRAL},
                                        new String[]{getResString(R.string.Continue)},
                                        new int[]{Const.ALERT_BUTTON_CONTINUE}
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
                                                new int[]{Const.ALERT_BUTTON_CONTINUE}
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
                                        actionDownloadCurrentlyActive.remove(issueIdent);
                                        sendDownloadStatus(issueIdent, "none", 0, 100);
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

                case Const.ACTION_DOWNLOAD_FILE: // download files, skipped when the same request is repeated
                    if (data.equals(lastRecordedActionRequested)) {
                        break;
                    }
                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")");
                    executeDownloadFilesRequest(data);
                    break;

                case Const.ACTION_APP_CANCEL_DOWNLOAD: // stop download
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

                case Const.ACTION_APP_TOGGLE_PAUSE_DOWNLOAD: // toggle pause / resume of a download
                    issueIdent = dataObj.getString("ident");
                    if (activeDownloadIssueTasks.containsKey(issueIdent)) {
                        boolean bIsPaused = taskDownloadIsPaused(issueIdent);
                        Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")"
                                + " ident=" + issueIdent
                                + " pause=" + (!bIsPaused));
                        commanderTaskDownloadSet(issueIdent, !bIsPaused ? TASK_PAUSE : TASK_RUN);
                        sendDownloadStatus(issueIdent, !bIsPaused ? "paused" : "downloading", 0, 100);
                    }
                    break;

                case Const.ACTION_APP_REMOVE_DOWNLOADED_VERSIONS: // remove downloaded content
                    String issueToRemove = dataObj.getString("idents");

                    enableUserInterface(false); // Disabilito il layout della webview
                    executeRemoveDownloadedContent(issueToRemove);

                    break;

                case Const.ACTION_VIEW_CHANGED_NOTIFICATION: // active view changed
                    String currentActiveView = dataObj.getString("view");
                    Log.d("ED.Firestorm", "Chooser.Action = (" + actionRequested + ")" + " view=" + currentActiveView);
                    if (this.currentActiveView.equals("unknown")) {
                        chooserHomeView = currentActiveView;

                        Log.d("ED.Firestorm", "Chooser.chooserHomeView = " + chooserHomeView);
                    }
                    this.currentActiveView = currentActiveView;
                    break;

                case Const.ACTION_APP_SETTINGS: // settings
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

                    startActivityForResult(intent, Const.ACTIVITY_SETTINGS);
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
                lastError = ERROR_JS_OBJECT;
            } else {
                lastError = ERROR_JSON;
            }
        }

        lastRecordedActionRequested = data;
    }

    private void startOnlineStatusChecker() {
        Log.d("ED.Firestorm","Chooser.startOnlineStatusChecker");
        Thread thr = new Thread(new Runnable() {
            public void run() {
                while(!terminateAllThreads) {
                    try {
                        deviceIsOnline = Connectivity.deviceIsOnline(Chooser.this);
                        if (savedOnlineState != deviceIsOnline) {
                            Log.i("ED.Firestorm","Chooser.OnlineStatusChange: " + savedOnlineState + " > " + deviceIsOnline);
                            listenerOnMainEvents.onOnlineStatusChange(deviceIsOnline);
                        }
                        savedOnlineState = deviceIsOnline;
                        Thread.sleep(deviceIsOnline ? 15000 : 5000);
                    }catch (InterruptedException x) {
                        String msg = "Chooser.startOnlineStatusChecker.Error: " + Common.formatException(x);
                        Log.e("ED.Firestorm",msg);
                        ErrorLog.add(msg);
                    }
                }
            }
        }, "EDF.Chooser$OnlineStatusChecker");
        thr.setPriority(Thread.MIN_PRIORITY);
        thr.start();
    }

    private void injectJavascript(final String js){
        mainThreadHandler.post(new Runnable(){
            @Override public void run(){
                webView.evaluateJavascript(js, null);
            }
        });
    }

    private String getRawViewContentJSON(String issueIdent) {
        return mapDigitalContentJSON.containsKey(issueIdent) ? mapDigitalContentJSON.get(issueIdent).toString() : "";
    }

    private String getRawViewBundleJSON(String bundleIdent) {
        return mapBundlesJSON.containsKey(bundleIdent) ? mapBundlesJSON.get(bundleIdent).toString() : "";
    }

    private JSONObject getCurrentConfigJSON(){
        if (currentConfigJSON == null) {
            try {
                currentConfigJSON = new JSONObject(initialRawConfigJSON);
            }catch (JSONException x) {
                String msg = "Chooser.getCurrentConfigJSON.Error: " + Common.formatException(x);
                Log.e("ED.Firestorm",msg);
                ErrorLog.add(msg);
            }
        }
        return currentConfigJSON;
    }

    private void alertTheMedia(Context context, final AlertData value, boolean appendLastError){
        if (!Common.thisIsMainThread())
            return;
        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AlertDialog).create();
        alertDialog.setIcon(R.drawable.custom_app_icon_small);
        alertDialog.setTitle(value.title);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(value.msg.concat(appendLastError ? Common.formatLastError(lastError) : ""));
        for (int i = 0 ; i < value.buttonId.length ; i++) {
            final int btnIdx = i;
            alertDialog.setButton(value.buttonType[i], value.buttonCaption[i], new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    listenerOnMainEvents.onAlertButtonClick(value.buttonId[btnIdx], dialog, which);
                }
            });
        }
        if (!isFinishing())
            alertDialog.show();
    }

    private String getResString(int id){
        return getResources().getString(id);
    }

    private int getResColor(int id){
        return ContextCompat.getColor(this, id);
    }

    private boolean getResBool(int id){
        return getResources().getBoolean(id);
    }

    private int getResInt(int id){
        return getResources().getInteger(id);
    }

    private void sleepTaskDownload(String id, long milis) {
        long slept = 0;
        try {
            while (!terminateAllThreads && !Thread.interrupted() && commanderTaskDownloadGet(id) != TASK_PAUSE && slept < milis) {
                // sleep in 200 ms steps so the conditions above are checked regularly
                Thread.sleep(200);
                slept += 200;
            }
        }catch (InterruptedException ignored){
        }
    }

    private void sendDownloadStatus(String issueIdent, String status, int progress, int total){
        if (terminateAllThreads)
            return;
        injectJavascript("chooserJS.setPublicationDownloadStatus(#P1)".replace("#P1","'".concat(issueIdent).concat("',")
                        .concat("'").concat(status).concat("',").concat(Integer.toString(progress)).concat(",").concat(Integer.toString(total))
        ));
    }

    private void sendAllConfigData(String content){
        Log.d("ED.Firestorm","Chooser.sendAllConfigData");
        injectJavascript("chooserJS.issuesDataChanged(#P1)".replace("#P1",content));
        configHashCode = content.hashCode();
    }

    private boolean threadIsAlreadyRunning(String id){
        int threadsCount = Thread.activeCount();
        Thread threads[] = new Thread[threadsCount];
        threadsCount = Thread.enumerate(threads);
        for (int i = 0; i < threadsCount; i++)
            if (threads[i].getName().equals(id) && threads[i] != Thread.currentThread())
                return threads[i].getState() == Thread.State.RUNNABLE;
        return false;
    }

    private void saveIssueDataPrefs(String issueIdent, String... data) {
        Log.d("ED.Firestorm", "Chooser.saveIssueData(" + issueIdent + ")");
        int cnt = 0;
        SharedPreferences.Editor editor = getSharedPreferences("Issues.Data", MODE_PRIVATE).edit();
        for (String d : data)
            editor.putString(issueIdent.concat("$").concat(ID_KEYS[cnt++]), d);
        editor.commit();
    }

    private String[] getIssueData(String issueIdent) {
        SharedPreferences prefs = getSharedPreferences("Issues.Data", MODE_PRIVATE);
        return new String[] {
                prefs.getString(issueIdent.concat("$").concat(ID_KEYS[ID_DOWNLOADED]), ""),
                prefs.getString(issueIdent.concat("$").concat(ID_KEYS[ID_DOWNLOADED_GENVER]), "") };
    }

    private String constructOfflineURL(String issueIdent) {
        return "file://".concat(Storage.appOfflineIssuesRootDirectory()).concat("/").concat(issueIdent).concat(".html");
    }

    private String constructOfflineIndexHTML(String issueIdent) {
        return Storage.appOfflineIssuesRootDirectory().concat("/").concat(issueIdent).concat(".html");
    }

    private void checkBillingPermissions(){
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            for (int i = 0; i < pi.requestedPermissions.length; i++)
                if (pi.requestedPermissions[i].equals("com.android.vending.BILLING")) {
                    billingPermissionIsRequested = true;
                    break;
                }
        }catch (PackageManager.NameNotFoundException x) {
            String msg = "Chooser.checkBillingPermissions.Error: " + Common.formatException(x);
            Log.e("ED.Firestorm", msg);
            ErrorLog.add(msg);
        }
        Log.d("ED.Firestorm","Chooser.checkBillingPermissions = " + billingPermissionIsRequested);
    }

    private void initializeGooglePlayBilling() {
        if (inAppGooglePlayBillingStatus != INAPP_BILLING_UNKNOWN)
            return;
        Log.d("ED.Firestorm","Chooser.initializeGooglePlayBilling.Start");
        Thread thr = new Thread(new Runnable() {
            public void run() {
                inAppGooglePlayBillingHelper = new IabHelper(Chooser.this, getResString(R.string.google_license_key));
                inAppGooglePlayBillingHelper.enableDebugLogging(false);
                inAppGooglePlayBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
                    public void onIabSetupFinished(IabResult result) {
                        Log.d("ED.Firestorm","Chooser.initializeGooglePlayBilling: Setup finished.");
                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            inAppGooglePlayBillingStatus = INAPP_BILLING_NOT_AVAILABLE;
                            Log.i("ED.Firestorm","Chooser.initializeGooglePlayBilling: Problem setting up in-app billing: " + result);
                            Log.d("ED.Firestorm","Chooser.initializeGooglePlayBilling.End");
                            listenerOnMainEvents.onQueryingInventoryCompleted();
                            return;
                        }
                        // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                        Log.d("ED.Firestorm","Chooser.initializeGooglePlayBilling: Setup successful. Querying inventory.");
                        try {
                            inAppGooglePlayBillingHelper.queryInventoryAsync(true, allInventoryItems, allInventorySubs, inAppGooglePlayBillingInventoryListener);
                        }catch (IabHelper.IabAsyncInProgressException x) {
                            String msg = "Chooser.IAB.queryInventoryAsync.Error: " + Common.formatException(x);
                            Log.e("ED.Firestorm",msg);
                            ErrorLog.add(msg);
                        }catch (Exception x) {
                            String msg = "Chooser.IAB.queryInventoryAsync.CatchAll.Error: " + Common.formatException(x);
                            Log.e("ED.Firestorm",msg);
                            ErrorLog.add(msg);
                        }
                        Log.d("ED.Firestorm","Chooser.initializeGooglePlayBilling.End");
                    }
                });
            }
        });
        thr.setPriority(Thread.MIN_PRIORITY);
        thr.setName("EDF.Chooser$initializeGooglePlayBilling");
        thr.start();
        inAppGooglePlayBillingStatus = INAPP_BILLING_INITIALIZED;
    }

    private void queryGooglePlayInventory() {
        if (inAppGooglePlayBillingStatus != INAPP_BILLING_INITIALIZED)
            return ;
        Log.d("ED.Firestorm","Chooser.queryGooglePlayInventory");
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override public void run() {
                try {
                    inAppGooglePlayBillingHelper.queryInventoryAsync(true, allInventoryItems, allInventorySubs, inAppGooglePlayBillingInventoryListener);
                }catch (IabHelper.IabAsyncInProgressException x) {
                    String msg = "Chooser.IAB.queryInventoryAsync.Error: " + Common.formatException(x);
                    Log.e("ED.Firestorm", msg);
                    ErrorLog.add(msg);
                }catch (Exception x) {
                    String msg = "Chooser.IAB.queryInventoryAsync.CatchAll.Error: " + Common.formatException(x);
                    Log.e("ED.Firestorm", msg);
                    ErrorLog.add(msg);
                }
            }
        });
    }

    private boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return payload.equals(generatePurchasePayload(p.getSku()));
    }

    private String generatePurchasePayload(String storeIdent) {
        return  Common.md5(getResString(R.string.app_package)).concat("-").concat(Common.md5(storeIdent));
    }

    private void purchaseProduct(int purchaseType, String productIdent){
        Log.d("ED.Firestorm","Chooser.purchaseProduct(" + purchaseType + "," + productIdent + ")");
        if (billingPermissionIsRequested) {
            if (inAppGooglePlayBillingStatus != INAPP_BILLING_INITIALIZED) {
                lastError = ERROR_STORE_UNAVAILABLE;
                alertTheMedia(this, new AlertData(
                        getResString(R.string.Billing_title),
                        getResString(R.string.Billing_unavailable),
                        new int[]{AlertDialog.BUTTON_NEUTRAL},
                        new String[]{getResString(R.string.Continue)},
                        new int[]{Const.ALERT_BUTTON_CONTINUE}), true);
            } else {
                // If item is subscription then different actions
                String storeProductId = getStoreProductId(purchaseType, productIdent);
                String payload = generatePurchasePayload(storeProductId);
                if (storeProductId != null && storeProductId.length() > 0) {
                    Log.d("ED.Firestorm", "Chooser.launchPurchaseFlow[" + purchaseType + "](" + storeProductId + ")");
                    if (purchaseType == PRODUCT_TYPE_INAPP || purchaseType == PRODUCT_TYPE_BUNDLE) {
                        try {
                            inAppGooglePlayBillingHelper.launchPurchaseFlow(this, storeProductId, Const.ACTIVITY_PURCHASE_REQUEST, inAppGooglePlayBillingPurchaseFinishedListener, payload);
                        } catch (IabHelper.IabAsyncInProgressException x) {
                            String msg = "Chooser.IAB.launchPurchaseFlow.Error: " + Common.formatException(x);
                            Log.e("ED.Firestorm", msg);
                            ErrorLog.add(msg);
                        }
                    } else {
                        try {
                            inAppGooglePlayBillingHelper.launchSubscriptionPurchaseFlow(this, storeProductId, Const.ACTIVITY_PURCHASE_REQUEST,
                                    inAppGooglePlayBillingPurchaseFinishedListener, payload);
                        } catch (IabHelper.IabAsyncInProgressException x) {
                            String msg = "Chooser.IAB.launchSubscriptionPurchaseFlow.Error: " + Common.formatException(x);
                            Log.e("ED.Firestorm", msg);
                            ErrorLog.add(msg);
                        }
                    }
                }
            }
        } else {
            if (currentPurchaseFlag == Const.PURCHASES_WEB) {
                String purchaseURL = null;
                try {
                    if (purchaseType == PRODUCT_TYPE_INAPP) {
                        if (mapDigitalContentJSON.get(productIdent)!=null)
                            purchaseURL = mapDigitalContentJSON.get(productIdent).getJSONObject("monetizing").optString("url");
                    } else if (purchaseType == PRODUCT_TYPE_BUNDLE) {
                        if (mapBundlesJSON.get(productIdent)!=null)
                            purchaseURL = mapBundlesJSON.get(productIdent).getJSONObject("monetizing").optString("url");
                    } else {
                        // Check first the browser URL of the subscription; if not valid/supported then check any of the memberships associated with it
                        if (mapSubscriptionsJSON.get(productIdent)!=null)
                            purchaseURL = mapSubscriptionsJSON.get(productIdent).getJSONObject("monetizing").optString("url");
                        if (purchaseURL == null || purchaseURL.length()==0) {
                            if (mapMembershipsJSON.get(productIdent)!=null)
                                purchaseURL = mapMembershipsJSON.get(productIdent).getJSONObject("monetizing").optString("url");
                        }
                    }
                }catch (JSONException x) {
                    String msg = "Chooser.purchaseProduct.JSON.Error: " + Common.formatException(x);
                    Log.e("ED.Firestorm", msg);
                    ErrorLog.add(msg);
                }
                if (purchaseURL != null && purchaseURL.length() > 0 && purchaseURL.startsWith("http"))
                    openBrowser(purchaseURL);
            }
        }
    }

    private void setWebViewLayerType() {
        int layerType = appSettings.webViewLayerType();
        switch (layerType) {
            case 1:
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                break;
            case 2:
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                break;
            default:
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                break;
        }
        Log.d("ED.Firestorm","Chooser.setWebViewLayerType = " + layerType);
    }

    private void enableStoreButtons(boolean enable){
        injectJavascript("chooserJS.toggleStoreButtons(#P1)".replace("#P1", enable ? "true" : "false"));
    }

    private boolean issueCanBeViewed(String issueIdent){
        if (currentAppType != Const.APP_TYPE_NEWSSTAND && currentAppType != Const.APP_TYPE_MULTI_NEWSSTAND)
            return true;
        else
        if (mapDigitalContentJSON.get(issueIdent).optString("bought").equals("1"))
            return true;
        else
        if (mapDigitalContentJSON.get(issueIdent).optString("free").equals("1"))
            return true;
        else
        if (currentPurchasedIssues != null && currentPurchasedIssues.indexOf(issueIdent)!=-1 )
            return true;
        else {
            String[] issueData = getIssueData(issueIdent);
            String hasOfflineData = issueData[0].equals("5ufaStEf") ? constructOfflineIndexHTML(issueIdent) : null;
            return (hasOfflineData != null);
        }
    }

    private String getStoreProductId(int productType, String productIdent) {
        if (productType == PRODUCT_TYPE_INAPP) {
            if (!mapDigitalContentJSON.containsKey(productIdent)) {
                Log.w("ED.Firestorm","Chooser.getStoreProductId(" + productIdent + ") Not Found");
                return null;
            } else {
                if (mapDigitalContentJSON.get(productIdent).optString("bought").equals("1"))
                    return null;
                else
                    return mapIssueIdentByStoreProductId.get(productIdent);
            }
        } else
        if (productType == PRODUCT_TYPE_BUNDLE) {
            JSONObject bundleJSON = mapBundlesJSON.get(productIdent);
            if (bundleJSON==null) {
                Log.w("ED.Firestorm","Chooser.getStoreProductId(" + productIdent + ") Not Found");
                return null;
            } else {
                if (bundleJSON.optString("bought").equals("1"))
                    return null;
                else
                    return mapBundleIdentByStoreProductId.get(productIdent);
            }
        } else {
            JSONObject subscriptionJSON = getSubscriptionsJSON(productIdent);
            if (subscriptionJSON == null) {
                Log.w("ED.Firestorm","Chooser.getStoreProductId(" + productIdent + ") Not Found");
                return null;
            } else {
                if (subscriptionJSON.optString("bought").equals("1"))
                    return null;
                else
                    return mapSubscriptionIdentByStoreProductId.get(productIdent);
            }
        }
    }

    private void sendChangedIssueData(String content){
        injectJavascript("chooserJS.issueDataChanged(#P1)".replace("#P1",content));
    }

    private void sendChangedBundleData(String content){
        injectJavascript("chooserJS.bundleDataChanged(#P1)".replace("#P1",content));
    }

    private void sendChangedSubscriptionData(String content){
        if (sandbox()) {
            String currentConfigId = currentConfigProfile.replace("-","_");
            int strId = getResources().getIdentifier(currentConfigId.concat("_store_subs"), "string", getPackageName());
            if (strId!=0) {
                String testSubsIdent = getResString(strId);
                strId = getResources().getIdentifier(currentConfigId.concat("_store_subs_actual"), "string", getPackageName());
                if (strId!=0) {
                    String actualSubsIdent = getResString(strId);
                    content = content.replace(testSubsIdent, actualSubsIdent);
                }
            }
        }
        injectJavascript("chooserJS.subscriptionDataChanged(#P1)".replace("#P1",content));
    }

	/*
	 * Builds lookup tables between Google store product ids and the app's issue, bundle and
	 * subscription identifiers from the current config's "data.content" array, and can add products
	 * from sandbox string resources. mapStoreProducts must run first: the owned-purchase lists built
	 * by mapCurrentPurchasedProducts and the price writes in addProductDataFromStore both resolve
	 * store ids through its maps. The content JSON objects held in mapDigitalContentJSON,
	 * mapBundlesJSON and the subscriptions lookup are changed in place. Each change sets "price",
	 * "priceLocalized" or "bought" and always adds "changedByApp" = "1", which the *ChangedByApp
	 * checks read back. JSON errors are logged to Log and ErrorLog instead of being thrown.
	 */
	
	/**
	 * Make map store product id
	 */
	private void mapStoreProducts() {
		// Every list and map is recreated here, so calling this again discards earlier mappings
		// and any sandbox entries.
		Log.d("ED.Firestorm", "Chooser.mapStoreProducts");
		
		allInventoryProducts = new ArrayList<String>(10);
		allInventoryItems = new ArrayList<String>(10);
		allInventorySubs = new ArrayList<String>(1);
		mapStoreProductIdByIssueIdent = new LinkedHashMap<String, String>(10);
		mapIssueIdentByStoreProductId = new LinkedHashMap<String, String>(mapStoreProductIdByIssueIdent.size());
		mapStoreProductIdBySubscriptionIdent = new LinkedHashMap<String, String>(1);
		mapSubscriptionIdentByStoreProductId = new LinkedHashMap<String, String>(mapStoreProductIdBySubscriptionIdent.size());
		mapStoreProductIdByBundleIdent = new LinkedHashMap<String, String>(3);
		mapBundleIdentByStoreProductId = new LinkedHashMap<String, String>(mapStoreProductIdByBundleIdent.size());
		
		// With no "content" key the maps stay empty and the sandbox resources below are not read
		// either, since this returns before them.
		if (getCurrentConfigJSON().optJSONObject("data").has("content") == false) {
			return;
		}
		
		// Map product identifiers
		try {
			// One try covers the whole loop: a JSONException, for example a "monetizing" object
			// without "store.google", stops all later entries but keeps those already mapped, and
			// the sandbox step still runs.
			JSONArray contentArray = getCurrentConfigJSON().getJSONObject("data").getJSONArray("content");
			Log.d("ED.Firestorm", "Chooser.mapStoreProducts.content="+contentArray.length());
			for (int i = 0; i < contentArray.length(); i++) {
				Log.d("ED.Firestorm", "Chooser.mapStoreProducts.content["+i+"].digital_contents="+contentArray.getJSONObject(i).getJSONArray("digital_contents").length());
				// Map DC monetizing
				for(int j = 0; j < contentArray.getJSONObject(i).getJSONArray("digital_contents").length(); j++)
				{
					JSONObject content = contentArray.getJSONObject(i).getJSONArray("digital_contents").getJSONObject(j);
					if(content.has("monetizing") == false)
						continue;
					
					// An entry with "monetizing" but an empty or absent "product_id" yields ""
					// from optString and is skipped by the length check.
					String storeProductId = content.getJSONObject("monetizing").getJSONObject("store").getJSONObject("google").optString("product_id");
					if (storeProductId.length() > 0) {
						mapStoreProductIdByIssueIdent.put(storeProductId, content.optString("ident"));
						mapIssueIdentByStoreProductId.put(content.optString("ident"), storeProductId);
						// Issues and bundles go into allInventoryItems (in-app); subscriptions and
						// memberships go into allInventorySubs; allInventoryProducts collects
						// every kind.
						allInventoryProducts.add(storeProductId);
						allInventoryItems.add(storeProductId);
					}
				}
				
				// Map DC Bundle monetizing
				if(contentArray.getJSONObject(i).has("bundles"))
				{
					Log.d("ED.Firestorm", "Chooser.mapStoreProducts.content["+i+"].bundles="+contentArray.getJSONObject(i).getJSONArray("bundles").length());
					for(int j = 0; j < contentArray.getJSONObject(i).getJSONArray("bundles").length(); j++)
					{
						JSONObject bundle = contentArray.getJSONObject(i).getJSONArray("bundles").getJSONObject(j);
						if(bundle.has("monetizing") == false)
							continue;
						
						String storeProductId = bundle.getJSONObject("monetizing").getJSONObject("store").getJSONObject("google").optString("product_id");
						if (storeProductId.length() > 0)
						{
							// Bundles are identified by "id", not the "ident" used for digital
							// contents.
							mapStoreProductIdByBundleIdent.put(storeProductId, bundle.optString("id"));
							mapBundleIdentByStoreProductId.put(bundle.optString("id"), storeProductId);
							allInventoryProducts.add(storeProductId);
							allInventoryItems.add(storeProductId);
						}
					}
				}
				
				// Map DC Subscriptions monetizing
				if(contentArray.getJSONObject(i).has("subscriptions"))
				{
					Log.d("ED.Firestorm", "Chooser.mapStoreProducts.content["+i+"].subscriptions="+contentArray.getJSONObject(i).getJSONArray("subscriptions").length());
					for(int j = 0; j < contentArray.getJSONObject(i).getJSONArray("subscriptions").length(); j++)
					{
						JSONObject subsc = contentArray.getJSONObject(i).getJSONArray("subscriptions").getJSONObject(j);
						if(subsc.has("monetizing") == false)
							continue;
						
						String storeProductId = subsc.getJSONObject("monetizing").getJSONObject("store").getJSONObject("google").optString("product_id");
						if (storeProductId.length() > 0)
						{
							mapStoreProductIdBySubscriptionIdent.put(storeProductId, subsc.optString("id"));
							mapSubscriptionIdentByStoreProductId.put(subsc.optString("id"), storeProductId);
							allInventoryProducts.add(storeProductId);
							allInventorySubs.add(storeProductId);
						}
					}
				}
				
				// Map DC Memberships monetizing if available
				if(contentArray.getJSONObject(i).has("memberships"))
				{
					Log.d("ED.Firestorm", "Chooser.mapStoreProducts.content["+i+"].memberships="+contentArray.getJSONObject(i).getJSONArray("memberships").length());
					for(int j = 0; j < contentArray.getJSONObject(i).getJSONArray("memberships").length(); j++)
					{
						JSONObject member = contentArray.getJSONObject(i).getJSONArray("memberships").getJSONObject(j);
						if(member.has("monetizing") == false)
							continue;
						
						String storeProductId = member.getJSONObject("monetizing").getJSONObject("store").getJSONObject("google").optString("product_id");
						if (storeProductId.length() > 0)
						{
							// Memberships share the subscription maps and list, so later lookups
							// cannot tell a membership from a subscription.
							mapStoreProductIdBySubscriptionIdent.put(storeProductId, member.optString("id"));
							mapSubscriptionIdentByStoreProductId.put(member.optString("id"), storeProductId);
							allInventoryProducts.add(storeProductId);
							allInventorySubs.add(storeProductId);
						}
					}
				}
			}
		} catch (JSONException e) {
			String error = "Chooser.mapStoreProducts.Error: " + Common.formatException(e);
			Log.e("ED.Firestorm", error);
			ErrorLog.add(error);
		}
		
		// Sandbox products come from string resources named after the profile
		if (sandbox()) {
			// Android resource names cannot contain hyphens, so a profile "a-b" is looked up as
			// "a_b_store_1" through "a_b_store_9".
			String keyBase = currentConfigProfile.replace("-", "_");
			// Only slots 1 to 9 are probed; a missing slot is skipped, not treated as the end.
			for (int i = 1; i < 10; i++) {
				int res = getResources().getIdentifier(keyBase + "_store_" + i, "string", getPackageName());
				if (res != 0) {
					String pid = getResString(res);
					allInventoryProducts.add(pid);
					allInventoryItems.add(pid);
					int resMap = getResources().getIdentifier(keyBase + "_map_" + i, "string", getPackageName());
					if (resMap != 0) {
						pid = getResString(resMap);
						// The last element of allInventoryProducts is the pid just added, so
						// "_store_3" = X and "_map_3" = Y store X -> Y and Y -> X.
						mapStoreProductIdByIssueIdent.put(allInventoryProducts.get(allInventoryProducts.size() - 1), pid);
						mapIssueIdentByStoreProductId.put(pid, allInventoryProducts.get(allInventoryProducts.size() - 1));
					}
				}
			}
			// At most one sandbox subscription and one membership are read, each with an optional
			// "_map_" resource.
			int res_subs = getResources().getIdentifier(keyBase + "_store_subs", "string", getPackageName());
			if (res_subs != 0) {
				String pid = getResString(res_subs);
				allInventoryProducts.add(pid);
				allInventorySubs.add(pid);
				int resMap = getResources().getIdentifier(keyBase + "_map_subs", "string", getPackageName());
				if (resMap != 0) {
					pid = getResString(resMap);
					// The last element of allInventorySubs is the subscription store id just
					// added, before pid is reassigned to the mapped ident.
					mapStoreProductIdBySubscriptionIdent.put(allInventorySubs.get(allInventorySubs.size() - 1), pid);
					mapSubscriptionIdentByStoreProductId.put(pid, allInventorySubs.get(allInventorySubs.size() - 1));
				}
			}
			int res_memb = getResources().getIdentifier(keyBase + "_store_memb", "string", getPackageName());
			if (res_memb != 0) {
				String pid = getResString(res_memb);
				allInventoryProducts.add(pid);
				allInventorySubs.add(pid);
				int resMap = getResources().getIdentifier(keyBase + "_map_memb", "string", getPackageName());
				if (resMap != 0) {
					pid = getResString(resMap);
					mapStoreProductIdBySubscriptionIdent.put(allInventorySubs.get(allInventorySubs.size() - 1), pid);
					mapSubscriptionIdentByStoreProductId.put(pid, allInventorySubs.get(allInventorySubs.size() - 1));
				}
			}
		}
		
		Log.d("ED.Firestorm", "Chooser.mapStoreProducts.end");
	}
	
	/**
	 * Map currently purchased products from store to app ones
	 */
	private void mapCurrentPurchasedProducts()
	{
		Log.d("ED.Firestorm", "Chooser.mapCurrentPurchasedProducts");
		// Lists are rebuilt on each call; if an owned string is null or too short, the matching
		// list simply stays empty.
		currentPurchasedIssues = new ArrayList<String>();
		currentPurchasedBundles = new ArrayList<String>();
		currentPurchasedSubscriptions = new ArrayList<String>();
		
		String productsIdentifiers = null;
		// fill bought products
		if(initialyOwnedProducts != null && initialyOwnedProducts.length() > 5)
		{
			productsIdentifiers = initialyOwnedProducts;
			try {
				// The whole array is under one try, so an element without "store_id" throws and
				// leaves the remaining elements unmapped.
				JSONArray jaProducts = new JSONArray(productsIdentifiers);
				for(int i = 0; i < jaProducts.length(); i++)
				{
					String storeProductIdent = jaProducts.getJSONObject(i).getString("store_id");
					if(storeProductIdent != null)
					{
						// A store id is checked as an issue first and only then as a bundle; ids
						// that match neither are dropped silently.
						String issueIdent = mapStoreProductIdByIssueIdent.get(storeProductIdent);
						if(issueIdent != null)
							currentPurchasedIssues.add(issueIdent);
						else
						{
							String bundleIdent = mapStoreProductIdByBundleIdent.get(storeProductIdent);
							if(bundleIdent != null)
								currentPurchasedBundles.add(bundleIdent);
						}					
					}
				}
			} catch (JSONException e) {
				String error = "Chooser.mapCurrentPurchasedProducts.Products.Error: "
						+ Common.formatException(e);
				Log.e("ED.Firestorm", error);
				ErrorLog.add(error);
			}
		}
		
		if(initialyOwnedSubscriptions != null && initialyOwnedSubscriptions.length() > 5)
		{
			productsIdentifiers = initialyOwnedSubscriptions;
			try {
				JSONArray jaSubs = new JSONArray(productsIdentifiers);
				for(int i = 0; i < jaSubs.length(); i++)
				{
					String storeProductIdent = jaSubs.getJSONObject(i).getString("store_id");
					if(storeProductIdent != null)
					{
						// Only the subscription map is consulted here, so owned in-app ids in this
						// array are ignored.
						String subscriptionIdent = mapStoreProductIdBySubscriptionIdent.get(storeProductIdent);
						if(subscriptionIdent != null)
							currentPurchasedSubscriptions.add(subscriptionIdent);
					}
				}
			} catch (JSONException e) {
				String error = "Chooser.mapCurrentPurchasedProducts.Subs.Error: "
						+ Common.formatException(e);
				Log.e("ED.Firestorm", error);
				ErrorLog.add(error);
			}
		}		
	}
	
	/**
	 * Process currency localize price value to global profile
	 *
	 * @param sku store product id
	 * @param price localized price
	 * @param priceStr store localized price string, for ex. "31,41 UAH"
	 * @param type  0 - inapp (issues and bundles)
	 *              1 - subscriptions
	 */
	private void addProductDataFromStore(String sku, double price, String priceStr, int type) 
	{
		// Type values other than 0 and 1 match no case and change nothing.
		switch (type) {
		case PRODUCT_TYPE_SUBS:
			try {
				String subIdent = mapStoreProductIdBySubscriptionIdent.get(sku);
				if(subIdent == null)
				{
					Log.w("ED.Firestorm", "Chooser.addProductDataFromStore.NotFound: " + sku);
					return;
				}
				
				JSONObject jSubsc = getSubscriptionsJSON(subIdent);
				if (jSubsc != null) {
					// The three writes are made while holding the map's lock, even though the JSON
					// object itself was looked up before the lock was taken.
					synchronized (mapSubscriptionsJSON) {
						// currentCurrencyFormat turns the numeric price into a string; priceStr
						// keeps the store's own localized text unchanged.
						jSubsc.putOpt("price", currentCurrencyFormat.format(price));
						jSubsc.putOpt("priceLocalized", priceStr);
						jSubsc.putOpt("changedByApp", "1");
					}
				} else {
					Log.w("ED.Firestorm", "Chooser.getSubscriptionsJSON.NotFound: " + subIdent);
				}
			} catch (JSONException e) {
				String error = "Chooser.addProductDataFromStore.subs.Error: " + Common.formatException(e);
				Log.e("ED.Firestorm", error);
				ErrorLog.add(error);
			}
			break;
		case PRODUCT_TYPE_INAPP:
			// For in-app skus the issue map is tried first; only when it has no entry is the sku
			// looked up as a bundle.
			String issueIdent = mapStoreProductIdByIssueIdent.get(sku);
			if(issueIdent != null)
			{
				try {
					// The sku may be mapped while its issue JSON is missing from
					// mapDigitalContentJSON; that case only logs a warning.
					if(mapDigitalContentJSON.containsKey(issueIdent))
					{
						synchronized (mapDigitalContentJSON) {
							mapDigitalContentJSON.get(issueIdent).putOpt("price", currentCurrencyFormat.format(price));
							mapDigitalContentJSON.get(issueIdent).putOpt("priceLocalized", priceStr);
							mapDigitalContentJSON.get(issueIdent).putOpt("changedByApp", "1");
						}
					}
					else
						Log.w("ED.Firestorm", "ChooseraddProductDataFromStore.mapDigitalContentJSON.get.NotFound: "+issueIdent);
				} catch (JSONException e) {
					String error = "Chooser.addProductDataFromStore.inapp(1).Error: " + Common.formatException(e);
					Log.e("ED.Firestorm", error);
					ErrorLog.add(error);
				}
			} 
			else
			{
				issueIdent = mapStoreProductIdByBundleIdent.get(sku);
				if(issueIdent != null)
				{
					try {
						if(mapBundlesJSON.containsKey(issueIdent))
						{
							synchronized (mapBundlesJSON) {
								mapBundlesJSON.get(issueIdent).putOpt("price", currentCurrencyFormat.format(price));
								mapBundlesJSON.get(issueIdent).putOpt("priceLocalized", priceStr);
								mapBundlesJSON.get(issueIdent).putOpt("changedByApp", "1");
							}
						}
						else
							Log.w("ED.Firestorm", "Chooser.mapBundlesJSON.get.NotFound: "+issueIdent);
					} catch (JSONException e) {
						String error = "Chooser.addProductDataFromStore.inapp(2).Error: " + Common.formatException(e);
						Log.e("ED.Firestorm", error);
						ErrorLog.add(error);
					}
				} else
					Log.w("ED.Firestorm", "Chooser.addProductDataFromStore.NotFound(" + type + ") " + sku);
			}
			
			break;
		}
	}

	/**
	 * Update flag to show issue as purchased
	 *
	 * @param issueIdent
	 */
	private void updateIssuePurchasedFlag(String issueIdent) 
	{
		try {
			// The argument is used directly as a key of mapDigitalContentJSON;
			// updatePurchasedProducts passes issue idents from currentPurchasedIssues.
			if(mapDigitalContentJSON.containsKey(issueIdent))
			{
				mapDigitalContentJSON.get(issueIdent).putOpt("bought", "1");
				mapDigitalContentJSON.get(issueIdent).putOpt("changedByApp", "1");
			}
		} catch (JSONException e) {
			String error = "Chooser.updateIssuePurchasedFlag.JSON.Error: " + Common.formatException(e);
			Log.e("ED.Firestorm", error);
			ErrorLog.add(error);
		}
	}
	
	private void updateBundlePurchasedFlag(String bundleIdent) 
	{
		try {
			// A bundle ident with no JSON object is ignored without logging.
			JSONObject objBundle = mapBundlesJSON.get(bundleIdent);
			if(objBundle != null)
			{
				objBundle.putOpt("bought", "1");
				objBundle.putOpt("changedByApp", "1");
			}
		} catch (JSONException e) {
			String error = "Chooser.updateBundlePurchasedFlag.JSON.Error: " + Common.formatException(e);
			Log.e("ED.Firestorm", error);
			ErrorLog.add(error);
		}
	}
	
	
	/**
	 * Update flag to show subscription as purchased
	 *
	 * @param subscriptionIdent
	 */
	private void updateSubscriptionPurchasedFlag(String subscriptionIdent) 
	{
		try {
			// getSubscriptionsJSON returning null leaves the subscription unchanged.
			JSONObject jSubsc = getSubscriptionsJSON(subscriptionIdent);
			if (jSubsc != null) {
				jSubsc.putOpt("bought", "1");
				jSubsc.putOpt("changedByApp", "1");
			}
		} catch (JSONException e) {
			String error = "Chooser.updateSubscriptionPurchasedFlag.JSON.Error: " + Common.formatException(e);
			Log.e("ED.Firestorm", error);
			ErrorLog.add(error);
		}
	}
	
	private boolean issueContentChangedByApp(String issueIdentity)
	{
		// The flag is compared as the string "1", matching what the update methods write; an
		// absent field yields "" and false.
		return mapDigitalContentJSON.get(issueIdentity).optString("changedByApp").equals("1");
	}
	
	private boolean bundleChangedByApp(String bundleIdentity)
	{
		return mapBundlesJSON.get(bundleIdentity).optString("changedByApp").equals("1");
	}
	
	private boolean subscriptionChangedByApp(String subscriptionIdentity)
	{
		return getSubscriptionsJSON(subscriptionIdentity).optString("changedByApp").equals("1");
	}

	/**
	 * Sets flags to show purchased products as purchased/bought
	 */
	private void updatePurchasedProducts()
	{
		// Relies on mapCurrentPurchasedProducts having filled the three lists; each flag update
		// works on the shared JSON objects.
		for(String issueIdent : currentPurchasedIssues)
			updateIssuePurchasedFlag(issueIdent);

		for(String bundleIdent : currentPurchasedBundles)
			updateBundlePurchasedFlag(bundleIdent);

		for(String subscriptionIdent : currentPurchasedSubscriptions)
			updateSubscriptionPurchasedFlag(subscriptionIdent);
	}

    /*
     * Builds lookup maps from the current configuration JSON (`data.content`): digital contents keyed
     * by "ident", subscriptions, memberships and bundles keyed by "id", an SKU-to-ident map, and a
     * list of issue idents for each bundle. `mapDigitalContent` has to run before `mapBundles`,
     * because bundle editions are turned into idents through `mapIssueIdentBySku`.
     * `mapNonFreeProducts` reads those maps and fills the non-free lists. With billing permission
     * requested it matches store product ids; otherwise it formats prices into the JSON objects
     * themselves. Client requests to download or remove files run on minimum-priority background
     * threads that first check each target path stays under a storage root. Download results come back
     * through `listenerOnMainEvents`.
     */

    /**
     * Task used to asynchronously download a single file and notify the main event listener.
     *
     */
    private class TaskDownloadFile extends AsyncTask<String, Void, Integer>
    {
        /**
         * Saved in `doInBackground` so that `onPostExecute`, which runs after it, can report the
         * same file and request id.
         */
        String fileName, id;

        protected Integer doInBackground(String... params) {
            // Parameters must arrive in the order url, absolute target path, request id, as
            // `executeDownloadFilesRequest` passes them.
            String url = params[0]; fileName = params[1]; id = params[2];
            // Naming the worker thread after the request id makes its log lines traceable to one
            // request.
            Thread.currentThread().setName("EDF.Chooser$TaskDownloadFile#" + id);
            Log.d("ED.Firestorm", "Chooser.TaskDownloadFile#" + id + " " + url);
            // The result is 0 when `downloadFromUrl` returns true and 300101 otherwise; here it is
            // only written to the log.
            return (Download.downloadFromUrl(url, fileName, null, Download.READ_TIMEOUT_NORMAL, Download.CAPACITY_MEDIUM)) ? StatusCodes.SUCCESS : StatusCodes.DOWNLOAD_ERROR;
        }

        protected void onPostExecute(Integer result) {
            Log.d("ED.Firestorm", "Chooser.TaskDownloadFile#" + id + "=" + result);
            // The listener gets the same callback whether the download succeeded or failed, so the
            // receiver cannot tell the outcome from this call alone.
            listenerOnMainEvents.onDownloadFile(id, fileName);
        }
    }

    /**
     * Check for the non-free products. This method uses different criteria to consider which products are considered non-free
     * based on the local billing permission availability and the current purchase flag.
     *
     */
    private void mapNonFreeProducts() {
        Log.d("ED.Firestorm", "Chooser.mapNonFreeProducts");
        // When billing permission is requested, prices are not touched: a store product id is
        // recorded only if it also exists as a key of the matching JSON map.
        if (billingPermissionIsRequested) {
            if (mapDigitalContentJSON.size() > 0) {
                // Example: an entry "issueA" -> "sku1" adds "sku1" to `currentNonFreeIssues` only
                // when `mapDigitalContentJSON` has the key "sku1".
                for (String lastKey : mapStoreProductIdByIssueIdent.keySet()) {
                    String lastSku = mapStoreProductIdByIssueIdent.get(lastKey);
                    if (mapDigitalContentJSON.get(lastSku) != null) {
                        if (currentNonFreeIssues.indexOf(lastSku) == -1) {
                            currentNonFreeIssues.add(lastSku);
                        }
                    }
                }
            }
            // Goes through `getSubscriptionsJSON`, so an id found in either the subscriptions or
            // the memberships map lands in `currentNonFreeSubscriptions`.
            if (mapSubscriptionsJSON.size() > 0 || mapMembershipsJSON.size() > 0) {
                for (String lastKey : mapStoreProductIdBySubscriptionIdent.keySet()) {
                    String lastSku = mapStoreProductIdBySubscriptionIdent.get(lastKey);
                    if (getSubscriptionsJSON(lastSku) != null) {
                        if (currentNonFreeSubscriptions.indexOf(lastSku) == -1) {
                            currentNonFreeSubscriptions.add(lastSku);
                        }
                    }
                }
            }
            if (mapBundlesJSON.size() > 0) {
                for (String lastKey : mapStoreProductIdByBundleIdent.keySet()) {
                    String lastSku = mapStoreProductIdByBundleIdent.get(lastKey);
                    if (mapBundlesJSON.get(lastSku) != null) {
                        if (currentNonFreeBundles.indexOf(lastSku) == -1) {
                            currentNonFreeBundles.add(lastSku);
                        }
                    }
                }
            }
        } else if (currentPurchaseFlag != Const.PURCHASES_OFF) {
            // Without billing permission, each product is judged from its own JSON. Issues and
            // bundles need "free" equal to "0", and every kind needs `monetizing.price` above
            // zero.
            if (mapDigitalContentJSON.size() > 0) {
                synchronized (mapDigitalContentJSON) {
                    for (String lastKey : mapDigitalContentJSON.keySet()) {
                        if (mapDigitalContentJSON.containsKey(lastKey)) {
                            try {
                                // `optString` yields an empty string when "free" is absent, so
                                // only an explicit "0" passes this test.
                                if (mapDigitalContentJSON.get(lastKey).optString("free").equals("0")) {
                                    // `getJSONObject` throws when "monetizing" is missing. The
                                    // catch below handles that per entry, so one bad issue does
                                    // not stop the loop. A missing or non-numeric price defaults
                                    // to 0, which skips the entry.
                                    Double price = mapDigitalContentJSON.get(lastKey).getJSONObject("monetizing").optDouble("price", 0f);
                                    if (price > 0) {
                                        setCurrentCurrencySymbol(mapDigitalContentJSON.get(lastKey).getJSONObject("monetizing").optString("currency", ""));
                                        // Replaces the numeric "price" in the shared JSON object
                                        // with the formatted string. Example: 2.5 becomes
                                        // `currentCurrencyFormat.format(2.5)`, and "changedByApp"
                                        // is then set to "1" to flag the object as modified.
                                        mapDigitalContentJSON.get(lastKey).putOpt("price", currentCurrencyFormat.format(price));
                                        // Save localized price
                                        mapDigitalContentJSON.get(lastKey).putOpt("priceLocalized", currentCurrencySymbolFormat.format(price));
                                        mapDigitalContentJSON.get(lastKey).putOpt("changedByApp", "1");
                                        if (currentNonFreeIssues.indexOf(lastKey) == -1) {
                                            currentNonFreeIssues.add(lastKey);
                                        }
                                    }
                                }
                            } catch (JSONException error) {
                                // Errors go both to Logcat and to `ErrorLog`, tagged with the
                                // product kind that failed.
                                String message = "Chooser.mapNonFreeProducts.issues.JSON.Error: " + Common.formatException(error);
                                Log.e("ED.Firestorm", message);
                                ErrorLog.add(message);
                            }
                        }
                    }
                }
            }
            if (mapSubscriptionsJSON.size() > 0) {
                synchronized (mapSubscriptionsJSON) {
                    for (String lastKey : mapSubscriptionsJSON.keySet()) {
                        if (mapSubscriptionsJSON.get(lastKey) != null) {
                            try {
                                // Subscriptions have no "free" test: any positive monetizing price
                                // marks them as non-free.
                                Double price = mapSubscriptionsJSON.get(lastKey).getJSONObject("monetizing").optDouble("price", 0f);
                                if (price > 0) {
                                    setCurrentCurrencySymbol(mapSubscriptionsJSON.get(lastKey).getJSONObject("monetizing").optString("currency", ""));
                                    mapSubscriptionsJSON.get(lastKey).putOpt("price", currentCurrencyFormat.format(price));
                                    mapSubscriptionsJSON.get(lastKey).putOpt("priceLocalized", currentCurrencySymbolFormat.format(price));
                                    mapSubscriptionsJSON.get(lastKey).putOpt("changedByApp", "1");
                                    if (currentNonFreeSubscriptions.indexOf(lastKey) == -1) {
                                        currentNonFreeSubscriptions.add(lastKey);
                                    }
                                }
                            } catch (JSONException error) {
                                String message = "Chooser.mapNonFreeProducts.subscriptions.JSON.Error: " + Common.formatException(error);
                                Log.e("ED.Firestorm", message);
                                ErrorLog.add(message);
                            }
                        }
                    }
                }
            }
            // Memberships are collected into `currentNonFreeSubscriptions` too, matching the
            // billing branch, which looks ids up in both maps through `getSubscriptionsJSON`.
            if (mapMembershipsJSON.size() > 0) {
                synchronized (mapMembershipsJSON) {
                    for (String lastKey : mapMembershipsJSON.keySet()) {
                        if (mapMembershipsJSON.get(lastKey) != null) {
                            try {
                                Double price = mapMembershipsJSON.get(lastKey).getJSONObject("monetizing").optDouble("price", 0f);
                                if (price > 0) {
                                    mapMembershipsJSON.get(lastKey).putOpt("price", currentCurrencyFormat.format(price));
                                    setCurrentCurrencySymbol(mapMembershipsJSON.get(lastKey).getJSONObject("monetizing").optString("currency", ""));
                                    mapMembershipsJSON.get(lastKey).putOpt("priceLocalized", currentCurrencySymbolFormat.format(price));
                                    mapMembershipsJSON.get(lastKey).putOpt("changedByApp", "1");
                                    // Shares the duplicate check with subscriptions, so an id
                                    // present in both maps is listed once.
                                    if (currentNonFreeSubscriptions.indexOf(lastKey) == -1) {
                                        currentNonFreeSubscriptions.add(lastKey);
                                    }
                                }
                            } catch (JSONException error) {
                                String message = "Chooser.mapNonFreeProducts.memberships.JSON.Error: " + Common.formatException(error);
                                Log.e("ED.Firestorm", message);
                                ErrorLog.add(message);
                            }
                        }
                    }
                }
            }
            if (mapBundlesJSON.size() > 0) {
                synchronized (mapBundlesJSON) {
                    for (String lastKey : mapBundlesJSON.keySet()) {
                        if (mapBundlesJSON.get(lastKey) != null) {
                            try {
                                // Bundles, like issues, must carry "free" equal to "0" before
                                // their price is considered.
                                if (mapBundlesJSON.get(lastKey).optString("free").equals("0")) {
                                    Double price = mapBundlesJSON.get(lastKey).getJSONObject("monetizing").optDouble("price", 0f);
                                    if (price > 0) {
                                        setCurrentCurrencySymbol(mapBundlesJSON.get(lastKey).getJSONObject("monetizing").optString("currency", ""));
                                        mapBundlesJSON.get(lastKey).putOpt("price", currentCurrencyFormat.format(price));
                                        mapBundlesJSON.get(lastKey).putOpt("priceLocalized", currentCurrencySymbolFormat.format(price));
                                        mapBundlesJSON.get(lastKey).putOpt("changedByApp", "1");
                                        if (currentNonFreeBundles.indexOf(lastKey) == -1) {
                                            currentNonFreeBundles.add(lastKey);
                                        }
                                    }
                                }
                            } catch (JSONException error) {
                                String message = "Chooser.mapNonFreeProducts.bundles.JSON.Error: " + Common.formatException(error);
                                Log.e("ED.Firestorm", message);
                                ErrorLog.add(message);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Parse the digital content of the current configuration and map it to allow a fast read access.
     *
     */
    private void mapDigitalContent() {
        // Walks `data.content[*].digital_contents[*]`. A missing "ident" or "sku" throws, and the
        // single catch ends the whole parse, so entries mapped before the error stay and later
        // ones are skipped.
        Log.d("ED.Firestorm", "Chooser.mapDigitalContent");
        // `mapIssueIdentBySku` is written under this same lock, since it is filled together with
        // the content map.
        synchronized (mapDigitalContentJSON) {
            try {
                // Expects `data` to be an object holding a `content` array; otherwise the
                // exception is logged and the maps keep their earlier contents.
                JSONArray jsonArrayContentData = getCurrentConfigJSON().getJSONObject("data").getJSONArray("content");
                for (int lastCollection = 0; lastCollection < jsonArrayContentData.length(); lastCollection++) {
                    JSONArray jsonArrayCollectionData = jsonArrayContentData.getJSONObject(lastCollection).getJSONArray("digital_contents");
                    for (int lastEdition = 0; lastEdition < jsonArrayCollectionData.length(); lastEdition++) {
                        mapDigitalContentJSON.put(jsonArrayCollectionData.getJSONObject(lastEdition).getString("ident"), jsonArrayCollectionData.getJSONObject(lastEdition));
                        // Example: {"ident":"e1","sku":"s1"} maps "e1" to that object and "s1" to
                        // "e1"; a duplicate ident or SKU is overwritten by the later entry.
                        mapIssueIdentBySku.put(jsonArrayCollectionData.getJSONObject(lastEdition).getString("sku"), jsonArrayCollectionData.getJSONObject(lastEdition).getString("ident"));
                    }
                }
            } catch (JSONException error) {
                String message = "Chooser.mapDigitalContent.Error: " + Common.formatException(error);
                Log.e("ED.Firestorm", message);
                ErrorLog.add(message);
            }
        }
        Log.d("ED.Firestorm", "Chooser.mapDigitalContent.end");
    }

    /**
     * Parse the subscriptions data of the current configuration and map it to allow a fast read access.
     *
     */
    private void mapSubscriptions()
    {
        synchronized (mapSubscriptionsJSON) {
            Log.d("ED.Firestorm", "Chooser.mapSubscriptions");
            try {
                JSONArray jsonArrayContentData = getCurrentConfigJSON().getJSONObject("data").getJSONArray("content");
                for (int lastCollection = 0; lastCollection < jsonArrayContentData.length(); lastCollection++) {
                    // Collections without a "subscriptions" key are skipped rather than failing
                    // the parse; one whose value is not an array still throws.
                    if (jsonArrayContentData.getJSONObject(lastCollection).has("subscriptions")) {
                        JSONArray jsonArraySubscriptionsData = jsonArrayContentData.getJSONObject(lastCollection).getJSONArray("subscriptions");
                        for (int lastSubscription = 0; lastSubscription < jsonArraySubscriptionsData.length(); lastSubscription++) {
                            // Keyed by the subscription's "id"; a later subscription with the same
                            // id replaces the earlier one.
                            mapSubscriptionsJSON.put(jsonArraySubscriptionsData.getJSONObject(lastSubscription).getString("id"), jsonArraySubscriptionsData.getJSONObject(lastSubscription));
                        }
                    }
                }
            } catch (JSONException error) {
                String message = "Chooser.mapSubscriptions.Error: " + Common.formatException(error);
                Log.e("ED.Firestorm", message);
                ErrorLog.add(message);
            }
        }
        Log.d("ED.Firestorm", "Chooser.mapSubscriptions.end");
    }

    /**
     * Parse the memberships data of the current configuration and map it to allow a fast read access.
     *
     */
    private void mapMemberships()
    {
        Log.d("ED.Firestorm", "Chooser.mapMemberships");
        synchronized (mapMembershipsJSON) {
            try {
                JSONArray jsonArrayContentData = getCurrentConfigJSON().getJSONObject("data").getJSONArray("content");
                for (int lastCollection = 0; lastCollection < jsonArrayContentData.length(); lastCollection++) {
                    // Same handling as subscriptions: collections without "memberships" are
                    // skipped.
                    if (jsonArrayContentData.getJSONObject(lastCollection).has("memberships")) {
                        JSONArray jsonArrayMembershipsData = jsonArrayContentData.getJSONObject(lastCollection).getJSONArray("memberships");
                        for (int lastMembership = 0; lastMembership < jsonArrayMembershipsData.length(); lastMembership++) {
                            mapMembershipsJSON.put(jsonArrayMembershipsData.getJSONObject(lastMembership).getString("id"), jsonArrayMembershipsData.getJSONObject(lastMembership));
                        }
                    }
                }
            } catch (JSONException error) {
                String message = "Chooser.mapMemberships.Error: " + Common.formatException(error);
                Log.e("ED.Firestorm", message);
                ErrorLog.add(message);
            }
        }
        Log.d("ED.Firestorm", "Chooser.mapMemberships.end");
    }

    /**
     * Parse the bundles data of the current configuration and map it to allow a fast read access.
     *
     */
    private void mapBundles()
    {
        Log.d("ED.Firestorm", "Chooser.mapBundles");
        synchronized (mapBundlesJSON) {
            try {
                JSONArray jsonArrayContentData = getCurrentConfigJSON().getJSONObject("data").getJSONArray("content");
                for (int lastCollection = 0; lastCollection < jsonArrayContentData.length(); lastCollection++) {
                    // Collections without "bundles" are skipped; a bundle without "id" throws and
                    // ends the parse.
                    if (jsonArrayContentData.getJSONObject(lastCollection).has("bundles")) {
                        JSONArray jsonArrayBundlesData = jsonArrayContentData.getJSONObject(lastCollection).getJSONArray("bundles");
                        for (int lastBundle = 0; lastBundle < jsonArrayBundlesData.length(); lastBundle++) {
                            String lastBundleId = jsonArrayBundlesData.getJSONObject(lastBundle).getString("id");
                            mapBundlesJSON.put(lastBundleId, jsonArrayBundlesData.getJSONObject(lastBundle));
                            // A fresh list per bundle, left empty when the bundle has no
                            // "editions".
                            List<String> lastBundledIssues = new ArrayList<>();
                            if (jsonArrayBundlesData.getJSONObject(lastBundle).has("editions")) {
                                for (int lastEditionInBundle = 0; lastEditionInBundle < jsonArrayBundlesData.getJSONObject(lastBundle).getJSONArray("editions").length(); lastEditionInBundle++) {
                                    // Editions are SKUs translated through `mapIssueIdentBySku`,
                                    // which is why `mapDigitalContent` must run first. Example:
                                    // editions ["s1","s9"] with only "s1" -> "e1" mapped gives
                                    // ["e1", null].
                                    lastBundledIssues.add(mapIssueIdentBySku.get(jsonArrayBundlesData.getJSONObject(lastBundle).getJSONArray("editions").getString(lastEditionInBundle)));
                                }
                            }
                            // Stored even when empty, so every parsed bundle id has a list.
                            mapBundledIssues.put(lastBundleId, lastBundledIssues);
                        }
                    }
                }
            } catch (JSONException error) {
                String message = "Chooser.mapBundles.Error: " + Common.formatException(error);
                Log.e("ED.Firestorm", message);
                ErrorLog.add(message);
            }
        }
        Log.d("ED.Firestorm", "Chooser.mapBundles.end");
    }

    /**
     * Initialize the command value for a task.
     *
     * @param task    An id for the task
     */
    private void commanderTaskDownloadInit(final String task)
    {
        // A newly initialized task starts at 4, a value other than 2, so it does not count as
        // paused.
        commanderTaskDownload.put(task, TASK_RUN);
    }

    /**
     * Update the command value for a task
     *
     * @param task    An id for the task
     * @param command The new value
     */
    private void commanderTaskDownloadSet(final String task, final int command)
    {
        // Accepts any value; only 2 has a meaning in the code shown, where it marks the task as
        // paused.
        commanderTaskDownload.put(task, command);
    }

    /**
     * Return the current command value for a task
     *
     * @param task    An id for the task
     */
    private int commanderTaskDownloadGet(final String task)
    {
        // The task must have been initialized first: for an unknown id `get` returns null, and
        // unboxing it to int throws `NullPointerException`.
        return commanderTaskDownload.get(task);
    }

    /**
     * Check for paused tasks by its task id.
     *
     * @param taskId  An id for the task
     */
    private boolean taskDownloadIsPaused(final String taskId)
    {
        // A task counts as paused only while its command value is exactly 2.
        return commanderTaskDownloadGet(taskId) == TASK_PAUSE;
    }

    /**
     * Return the subscription JSON object by its id, falling back to the memberships map.
     *
     * @param ident   Subscription or membership id to be retrieved from the internal maps
     */
    private JSONObject getSubscriptionsJSON(String ident) {
        // When an id exists in both maps, the subscription wins; the result is null when neither
        // map has it.
        return mapSubscriptionsJSON.containsKey(ident) ? mapSubscriptionsJSON.get(ident) : mapMembershipsJSON.get(ident);
    }

    /**
     * Retrieve the stored user agent string trailer for http connections, or the system default.
     *
     */
    private String getHttpUserAgentStringTrailer() {
        // Reads "UAG" from the private "General" preferences and falls back to the `http.agent`
        // system property when nothing is stored.
        return getSharedPreferences("General", Context.MODE_PRIVATE).getString("UAG", System.getProperty("http.agent"));
    }

    /**
     * Check that a path resolves to a location below the given base directory.
     *
     * Both paths are made canonical, which removes ".." and symlinks, before comparing prefixes.
     * The separator is added so that "/cache/html2/x" does not match the base "/cache/html", and
     * the length check rejects the base directory itself.
     *
     * @param baseDirectory  The base directory
     * @param path           The path to check
     */
    private static boolean isInsideDirectory(String baseDirectory, String path) {
        try {
            // Canonical paths resolve "." and ".." segments and symbolic links, so a path like
            // "a/../../x" is compared by where it really points.
            String base = new File(baseDirectory).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Appending the separator stops a sibling with the same name prefix from matching.
            // Example: base "/data/cache" gives prefix "/data/cache/", which "/data/cache2/x" does
            // not start with.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            // The length test rejects the base itself: "/data/cache/." resolves to "/data/cache",
            // which is shorter than the prefix.
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException error) {
            // A path that cannot be resolved is treated as outside the directory.
            return false;
        }
    }

    /**
     * Parse and process a request from the client to download one or multiple files.
     *
     * @param data  JSON argument data sent by the client.
     */
    private void executeDownloadFilesRequest(final String data) {
        // Returns at once; parsing and the file checks run on this background thread.
        Thread executeDownloadFilesRequest = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    JSONObject jsonObjectData = new JSONObject(data);
                    // "urls" may be an array or a single string; a single value is wrapped in a
                    // one-element array, and a missing key becomes one empty string.
                    JSONArray jsonArrayUrls = jsonObjectData.optJSONArray("urls");
                    if (jsonArrayUrls == null) {
                        jsonArrayUrls = new JSONArray().put(jsonObjectData.optString("urls"));
                    }
                    // Local paths are paired with urls by index. If this array is shorter,
                    // `optString` yields "" and the path becomes the root plus "/", which
                    // `isInsideDirectory` rejects.
                    JSONArray jsonArrayLocalPaths = jsonObjectData.optJSONArray("localPaths");
                    if (jsonArrayLocalPaths == null) {
                        jsonArrayLocalPaths = new JSONArray().put(jsonObjectData.optString("localPaths"));
                    }
                    // One id is shared by every file in the request, so each callback carries the
                    // same id.
                    String lastId = jsonObjectData.optString("id");
                    int counter = 0;
                    for (int lastFile = 0; lastFile < jsonArrayUrls.length(); lastFile++) {
                        String lastAbsolutePath = Storage.appCacheHtmlRootDirectory().concat("/").concat(jsonArrayLocalPaths.optString(lastFile));
                        // A rejected path is only logged and gets no callback, so the client may
                        // receive fewer callbacks than urls it sent.
                        if (!isInsideDirectory(Storage.appCacheHtmlRootDirectory(), lastAbsolutePath)) {
                            Log.e("ED.Firestorm", "Chooser.executeDownloadFilesRequest.InvalidPath: " + jsonArrayLocalPaths.optString(lastFile));
                        } else if (!Common.fileExists(lastAbsolutePath)) {
                            counter++;
                            new TaskDownloadFile().execute(jsonArrayUrls.optString(lastFile), lastAbsolutePath, lastId);
                        } else {
                            // Files that already exist are reported straight away, from this
                            // worker thread rather than through an `AsyncTask` callback.
                            listenerOnMainEvents.onDownloadFile(lastId, lastAbsolutePath);
                        }
                        // Checked after each file, so termination stops only the remaining files;
                        // tasks already started run to completion.
                        if (terminateAllThreads) {
                            Log.d("ED.Firestorm", "Chooser.executeDownloadFilesRequest.Terminated");
                            break;
                        }
                    }
                    Log.d("ED.Firestorm", "Chooser.executeDownloadFilesRequest.counter = " + counter + "/" + jsonArrayUrls.length());
                }
                catch (JSONException error) {
                    String message = "Chooser.executeDownloadFilesRequest.Error: " + Common.formatException(error);
                    Log.e("ED.Firestorm", message);
                    ErrorLog.add(message);
                }
            }
        }, "EDF.Chooser$executeDownloadFilesRequest");
        // Minimum priority keeps this request loop from competing with the UI thread.
        executeDownloadFilesRequest.setPriority(Thread.MIN_PRIORITY);
        executeDownloadFilesRequest.start();
    }

    /**
     * Parse and process a request from the client to remove the downloaded content of one or multiple issues.
     *
     * @param data  JSON array of issue idents sent by the client.
     */
    private void executeRemoveDownloadedContent(final String data) {
        Log.d("ED.Firestorm", "Chooser.executeRemoveDownloadedContent");
        Thread executeRemoveDownloadedContent = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    Log.d("ED.Firestorm", "Chooser.executeRemoveDownloadedContent.start");
                    // Expects a JSON array of issue idents; a parse error skips every removal, but
                    // the UI is still re-enabled below.
                    JSONArray jsonArrayData = new JSONArray(data);
                    for (int lastIssue = 0; lastIssue < jsonArrayData.length(); lastIssue++) {
                        String lastIssueIdent = jsonArrayData.optString(lastIssue);
                        // Empty idents are skipped, and both checks keep the ident from pointing
                        // outside the editions or download directory. Example: "." resolves to the
                        // base itself and "../x" to a sibling, so both are rejected.
                        if (lastIssueIdent.length() > 0
                                && isInsideDirectory(Storage.appOfflineIssuesRootDirectory().concat("/editions"), Storage.appOfflineIssuesRootDirectory().concat("/editions/").concat(lastIssueIdent))
                                && isInsideDirectory(Storage.appDownloadDirectory(), Storage.appDownloadDirectory().concat("/").concat(lastIssueIdent))) {
                            // Delete offline HTML page file.
                            Common.deleteFile(constructOfflineURL(lastIssueIdent).replace("file://", ""));
                            // Delete offline issue directory.
                            String lastIssueCacheRootDirectory = Storage.appOfflineIssuesRootDirectory().concat("/editions/").concat(lastIssueIdent);
                            // The edition folder's contents are cleared only when it exists as a
                            // directory; the download folder below is cleared without that check.
                            File lastIssueFolder = new File(lastIssueCacheRootDirectory);
                            if (lastIssueFolder.exists() && lastIssueFolder.isDirectory()) {
                                Log.d("ED.Firestorm", "Chooser.executeRemoveDownloadedContent.delete(" + lastIssueIdent + ")");
                                Common.deleteFolderContent(lastIssueFolder);
                            }
                            // Delete the issue's download folder content.
                            File downloadDirectory = new File(Storage.appDownloadDirectory().concat("/").concat(lastIssueIdent));
                            Common.deleteFolderContent(downloadDirectory);
                            // The issue's downloaded status is removed only after its offline page
                            // and folders have been deleted.
                            removeIssueDownloadedStatus(lastIssueIdent);
                        }
                    }
                    Log.d("ED.Firestorm", "Chooser.executeRemoveDownloadedContent.end");
                } catch (JSONException error) {
                    String message = "Chooser.executeRemoveDownloadedContent.Error: " + Common.formatException(error);
                    Log.e("ED.Firestorm", message);
                    ErrorLog.add(message);
                }
                // Runs after the loop or after a JSON error, so the interface is re-enabled in
                // both cases, called from this worker thread.
                enableUserInterface(true);
            }
        }, "EDF.Chooser$executeRemoveDownloadedContent");
        executeRemoveDownloadedContent.setPriority(Thread.MIN_PRIORITY);
        executeRemoveDownloadedContent.start();
    }

    /**
     * Set JSON downloaded version for a given issue using its issue id.
     *
     * @param contentId     The edition content ID
     * @param version       Download version value
     */
    private void setIssueDownloadedVersionJSON(final String contentId, final String version)
    {
        // `contentId` must be a key of `mapDigitalContentJSON`, and only `JSONException` is caught
        // here. The lock is reentrant, so calls from `updateDownloadedVersionsJSON`, which already
        // holds it, do not block.
        synchronized (mapDigitalContentJSON) {
            try {
                // Stores the version string as "downloaded_version" and sets "changedByApp" so the
                // object reads as modified.
                mapDigitalContentJSON.get(contentId).put("downloaded_version", version);
                mapDigitalContentJSON.get(contentId).put("changedByApp", "1");
            } catch (JSONException error) {
                String message = "Chooser.setDownloadFlagJSON.Error: " + Common.formatException(error);
                Log.e("ED.Firestorm", message);
                ErrorLog.add(message);
            }
        }
    }

    /**
     * Parse and add only the valid and downloaded versions to map JSON.
     *
     */
    private void updateDownloadedVersionsJSON() {
        Log.d("ED.Firestorm", "Chooser.updateDownloadedVersionsJSON");
        // Holds the content-map lock for the whole pass so the key iteration and the nested
        // `setIssueDownloadedVersionJSON` calls see a stable map.
        synchronized (mapDigitalContentJSON) {
            for (String lastIssueIdent : mapDigitalContentJSON.keySet()) {
                // `getIssueData` must return at least two elements, since indexes 0 and 1 are read
                // without a length check.
                String[] lastIssueData = getIssueData(lastIssueIdent);
                // An empty element 1 sends the issue straight to `saveIssueDataPrefs` with
                // "2abreGAC" and "0".
                if (lastIssueData[1].length() > 0) {
                    boolean mustRequestDownload = false;
                    // Only when element 0 equals "5ufaStEf" is the offline index file checked. If
                    // the file exists, the version from element 1 is recorded in the JSON; if not,
                    // the same "0" value is saved. Any other element 0 leaves both untouched.
                    if (lastIssueData[0].equals("5ufaStEf")) {
                        if (Common.fileExists(constructOfflineIndexHTML(lastIssueIdent))) {
                            setIssueDownloadedVersionJSON(lastIssueIdent, lastIssueData[1]);
                        } else {
                            mustRequestDownload = true;
                        }
                    }
                    if (mustRequestDownload) {
                        saveIssueDataPrefs(lastIssueIdent, "2abreGAC", "0");
                    }
                } else {
                    saveIssueDataPrefs(lastIssueIdent, "2abreGAC", "0");
                }
            }
        }
        Log.d("ED.Firestorm", "Chooser.updateDownloadedVersionsJSON.end");
    }

    /**
     * Simulate an app.getData call from the client.
     *
     */
    private void simulateAppGetDataCall() {
        Log.i("ED.Firestorm", "Chooser.simulateAppGetDataCall");
        // Builds {"action":"app.getData"} and hands it to `processJavascriptCall`, the same entry
        // point a client message goes through.
        processJavascriptCall("{\"action\":\"" + "app.getData" + "\"}");
    }

	/*
	 * Hosts the web app in a WebView and bridges it to native features: it injects JavaScript with
	 * framework and version data, runs SOAP helpers that fetch session ids, view tokens and new
	 * versions with retries, and checks or registers linked accounts, reporting each result back
	 * through chooserJS callbacks. The clean-up paths wipe storage and preferences on a background
	 * thread, then post back through mainThreadHandler to relaunch Intro and finish. State is shared
	 * across calls: the SOAP and app credential fields feed every LinkedAccount, currentSessionId is
	 * refreshed whenever a SOAP call reports 100000, and the download wake lock is tied to
	 * activeDownloadIssueTasks.
	 */

	/**
	 * Reusing a notifyId replaces the notification already shown under that id instead of adding a
	 * second one.
	 */
	private void showNotification(final int notifyId, final String title, final String message,
								  final int icon, boolean autoCancel) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId);
		builder.setContentTitle(title)
				.setContentText(message)
				.setSmallIcon(icon)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.custom_app_icon_small))
				.setColor(getResColor(R.color.notificationDefaultColor))
				.setAutoCancel(autoCancel);
		notifyManager.notify(notifyId, builder.build());
	}

	/**
	 * The values are integers and the package name, so they are inserted between single quotes
	 * without escaping; on SDK 33, for example, #P1 becomes webapp.appFrameworkVersion='33'.
	 */
	private void JS_sendVersionsToWebView() {
		String javaScript = "webapp.appFrameworkVersion='#P1';webapp.appVersion='#P2';webapp.appIdentifier='#P3';webapp.appCoreVersion='#P4'";
		javaScript = javaScript.replace("#P1", Integer.toString(Build.VERSION.SDK_INT));
		javaScript = javaScript.replace("#P2", Integer.toString(appVersionCode));
		javaScript = javaScript.replace("#P3", getPackageName());
		javaScript = javaScript.replace("#P4", Integer.toString(appCoreVersion));
		injectJavascript(javaScript);
	}

	private void JS_sendWebAppData() {
		// window.webapp is created first so the following assignments, including those in
		// JS_sendVersionsToWebView, do not fail when the page has not defined it.
		injectJavascript("if (!window.webapp) { window.webapp={} }; window.webapp.appFrameworkId='android';");
		injectJavascript("window.webapp.statusBarHeight=0;");
		JS_sendVersionsToWebView();
	}

	/**
	 * Clears only the stored app and hub type, the first-run flag and the assets, download and
	 * public directories, so the account and other preferences survive, unlike
	 * performCleanUpAndRestart. The main-thread part then starts Intro with the config profile as
	 * an extra and finishes this activity.
	 */
	private void performConfigProfileCleanUpAndRestart() {
		Log.i("ED.Firestorm", "Chooser.performConfigProfileCleanUpAndRestart");
		// Shown before the worker starts and hidden on the main thread once the deletions are
		// done.
		showCircleProgressBar();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// Clean special preferences
				saveIntroData("LastAppType", "");
				saveIntroData("LastHubType", "");
				resetFirstAppRunFlag();
				// Clean directories before restart
				Common.deleteFolderContent(new File(Storage.appAssetsDirectory()));
				Common.deleteFolderContent(new File(Storage.appDownloadDirectory()));
				Common.deleteFolderContent(new File(Storage.appPublicDirectory()));
				mainThreadHandler.post(new Runnable() {
					public void run() {
						hideCircleProgressBar();
						enableUserInterface(false);
						Log.i("ED.Firestorm","Chooser.performConfigProfileCleanUpAndRestart.restart");
						Intent intent = new Intent(Chooser.this, Intro.class);
						intent.putExtra("configProfileChanged", appSettings.configProfile());
						startActivity(intent);
						finish();
					}
				});
			}
		}, "EDF.Chooser$ConfigProfileCleanUp");
		// Minimum priority keeps the file deletion from competing with the UI thread.
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	private void saveIntroData(String name, String value) {
		SharedPreferences prefs = getSharedPreferences("Intro.Data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(name, value);
		// commit writes synchronously, so the value is on disk before the restart intent is sent.
		editor.commit();
	}

	/**
	 * Posting lets any thread call this. The blocker view becomes visible and the WebView is
	 * disabled while the UI is off, and the progress indicator follows the same state.
	 */
	private void enableUserInterface(final boolean enabled) {
		mainThreadHandler.post(new Runnable() {
			public void run() {
				uiBlocker.setVisibility(enabled ? View.GONE : View.VISIBLE);
				webView.setEnabled(enabled);
				if (enabled) hideCircleProgressBar();
				else showCircleProgressBar();
			}
		});
	}

	/**
	 * At most three requests in all: the first plus two retries while the result stays null. If
	 * every attempt fails, null is returned.
	 */
	private String getSessionId(SOAP soap) {
		String sessionId = soap.requestSessionId();
		int retries = 1;
		while ((retries <= MAX_REPEAT_SOAP) && (sessionId == null)) {
			sessionId = soap.requestSessionId();
			retries++;
		}
		return sessionId;
	}

	/**
	 * First tries once. If the server reports 100000, it refreshes the session and tries again.
	 * Then it retries up to two more times while the token is null or contains a space, which is
	 * taken as a non-token reply. Example: null, then null, then "abc" returns "abc" on the third
	 * call. At most four calls are made, not counting session requests.
	 */
	private String getViewToken(SOAP soap, String dcIdent) {
		String viewToken = soap.generateViewToken(currentFolioIdent, dcIdent, savedAccount.u,
				savedAccount.p, currentPurchasedProductsSKU, currentPurchasedSubscriptionsSKU);
		if (soap.getLastResult() == SOAP.INVALID_SESSION) {
			currentSessionId = getSessionId(soap);
			viewToken = soap.generateViewToken(currentFolioIdent, dcIdent, savedAccount.u, savedAccount.p,
					currentPurchasedProductsSKU, currentPurchasedSubscriptionsSKU);
		}
		int retries = 1;
		while ((retries <= MAX_REPEAT_SOAP) && ((viewToken == null) || (viewToken.contains(" ")))) {
			viewToken = soap.generateViewToken(currentFolioIdent, dcIdent, savedAccount.u,
					savedAccount.p, currentPurchasedProductsSKU, currentPurchasedSubscriptionsSKU);
			retries++;
		}
		return viewToken;
	}

	/**
	 * Uses the same retry pattern as getViewToken: a session refresh on 100000, then up to two
	 * retries while the result is null or contains a space.
	 */
	private String getNewVersion(SOAP soap, String issueIdent, String dcId) {
		String newVersion = soap.generateNewVersion(currentFolioIdent, dcId, issueIdent, null);
		if (soap.getLastResult() == SOAP.INVALID_SESSION) {
			currentSessionId = getSessionId(soap);
			newVersion = soap.generateNewVersion(currentFolioIdent, dcId,
					issueIdent, null);
		}
		int retries = 1;
		while ((retries <= MAX_REPEAT_SOAP) && ((newVersion == null) || (newVersion.contains(" ")))) {
			newVersion = soap.generateNewVersion(currentFolioIdent, dcId, issueIdent, null);
			retries++;
		}
		return newVersion;
	}

	/**
	 * Records Chooser as the last active screen in the "General" preferences.
	 */
	private void punchTheCard() {
		SharedPreferences prefs = getSharedPreferences("General", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("Activity", ANAME);
		editor.commit();
	}

	/**
	 * Full reset: app root, cache, the cache directory's parent, the public directory, every
	 * preference file in Const.PREFS, the settings and the stored account. Intro is then started
	 * with no extras.
	 */
	private void performCleanUpAndRestart() {
		Log.i("ED.Firestorm", "Chooser.performCleanUpAndRestart");
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// Clean
				resetFirstAppRunFlag();
				Common.deleteFolderContent(new File(Storage.appRootDirectory()));
				Common.deleteFolderContent(getCacheDir());
				// The cache directory's parent is the app's private data directory, so this
				// targets its other contents as well.
				Common.deleteFolderContent(new File(getCacheDir().getParent()));
				Common.deleteFolderContent(new File(Storage.appPublicDirectory()));
				// Each file is cleared and committed synchronously, so nothing is left
				// half-written when Intro restarts.
				for (String prefsName : Const.PREFS) {
					getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().clear().commit();
				}
				appSettings.reset();
				appAccount.removeAppAccount();
				mainThreadHandler.post(new Runnable() {
					public void run() {
						hideCircleProgressBar();
						enableUserInterface(false);
						Log.i("ED.Firestorm","Chooser.performCleanUpAndRestart.restart");
						Intent intent = new Intent(Chooser.this, Intro.class);
						startActivity(intent);
						finish();
					}
				});
			}
		}, "EDF.Chooser$CleanUpAndRestart");
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Acquires only when the lock is not already held. Release is refused while any download task
	 * is still registered, so one finished download cannot drop the lock for the others. Failures
	 * are logged rather than thrown.
	 */
	private void acquireDownloadIssueWakeLock(boolean acquire) {
		if (acquire) {
			if (!wakeLockDownloadIssue.isHeld()) {
				Log.d("ED.Firestorm","Chooser.acquireDownloadIssueWakeLock.acquire");
				try {
					wakeLockDownloadIssue.acquire();
				} catch (Exception e) {
					String err = "Chooser.acquireDownloadIssueWakeLock.acquire" + ".Error: " + Common.formatException(e);
					Log.e("ED.Firestorm",err);
					ErrorLog.add(err);
				}
			}
		} else {
			// A null task map also skips the release.
			if ((activeDownloadIssueTasks != null) && (activeDownloadIssueTasks.size() == 0)) {
				Log.d("ED.Firestorm","Chooser.acquireDownloadIssueWakeLock.release");
				try {
					wakeLockDownloadIssue.release();
				} catch (Exception e) {
					String err = "Chooser.acquireDownloadIssueWakeLock.release" + ".Error: " + Common.formatException(e);
					Log.e("ED.Firestorm",err);
					ErrorLog.add(err);
				}
			}
		}
	}

	/**
	 * Each revealed item is matched against non-free issues first, then bundles; an item in
	 * neither list is ignored. All non-free subscriptions are checked afterwards whether or not
	 * any items were revealed.
	 */
	private void sendDataChangedByApp() {
		Log.d("ED.Firestorm","Chooser.sendDataChangedByApp");
		if (currentRevealedItems != null) {
			for (int i = 0; i < currentRevealedItems.length(); i++) {
				String currentItemIdent = currentRevealedItems.optString(i);
				if (currentNonFreeIssues.indexOf(currentItemIdent) != -1) {
					if (issueContentChangedByApp(currentItemIdent)) listenerOnMainEvents.onIssueDataChanged(currentItemIdent);
				} else if (currentNonFreeBundles.indexOf(currentItemIdent) != -1) {
					if (bundleChangedByApp(currentItemIdent)) listenerOnMainEvents.onBundleDataChanged(currentItemIdent);
				}
			}
		}
		for (String subscription : currentNonFreeSubscriptions) {
			if (subscriptionChangedByApp(subscription)) listenerOnMainEvents.onSubscriptionDataChanged(subscription);
		}
	}

	/**
	 * Edits the cached config object in place at config.content.app.language. A missing level
	 * throws JSONException, and a null language leaves the key unchanged, because putOpt ignores
	 * null values.
	 */
	private void setConfigLanguage(String language) {
		try {
			JSONObject jsonObj = getCurrentConfigJSON()
					.getJSONObject("config")
					.getJSONObject("content")
					.getJSONObject("app");
			jsonObj.putOpt("language", language);
		} catch (JSONException e) {
			String err = "Chooser.setConfigLanguage(" + language + ").Error: " +
					Common.formatException(e);
			Log.e("ED.Firestorm", err);
			ErrorLog.add(err);
			lastError = ERROR_JSON;
		}
	}

	private void performRestart() {
		Log.i("ED.Firestorm","Chooser.performRestart");
		Intent intent = new Intent(this, Intro.class);
		// A null parameter is sent as an empty string, so Intro always receives a string extra.
		intent.putExtra("restartParameter", (restartParameter == null) ? "" : restartParameter);
		startActivity(intent);
		finish();
	}

	private boolean purchaseFlagRequiresBillingPermissions() {
		return (currentPurchaseFlag == Const.PURCHASES_STORE) || (currentPurchaseFlag == Const.PURCHASES_STORE_USE_FALLBACKS);
	}

	private void openBrowser(String destination) {
		// Request code 13 identifies this browser launch when the activity receives its result.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(destination));
		startActivityForResult(intent, Const.ACTIVITY_BROWSER_EXTERNAL_BUY);
	}

	/**
	 * The first format has its symbol blanked so it renders only the number for the default
	 * locale. The second keeps a symbol slot that setCurrentCurrencySymbol fills later.
	 */
	private void setCurrencyFormat() {
		DecimalFormat df = (DecimalFormat)DecimalFormat.getCurrencyInstance();
		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
		dfs.setCurrencySymbol("");
		df.setDecimalFormatSymbols(dfs);
		currentCurrencyFormat = df;
		currentCurrencySymbolFormat = DecimalFormat.getCurrencyInstance();
	}

	/**
	 * Needs setCurrencyFormat to have run first. An empty code clears the symbol; any other code
	 * must be an ISO 4217 code, or Currency.getInstance throws IllegalArgumentException. The
	 * symbols object is a copy, so it has to be set back on the format.
	 */
	private void setCurrentCurrencySymbol(String currencyCode) {
		DecimalFormat df = (DecimalFormat)currentCurrencySymbolFormat;
		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
		if (currencyCode.equals("")) {
			dfs.setCurrencySymbol("");
		} else {
			dfs.setCurrencySymbol(Currency.getInstance(currencyCode).getSymbol());
		}
		df.setDecimalFormatSymbols(dfs);
	}

	/**
	 * Both arguments are inserted as raw JavaScript. With callbackId 7 and data {error:''}, the
	 * call becomes chooserJS.appActionComplete(7,{error:''}).
	 */
	private void JS_appActionComplete(String callbackId, String data) {
		Log.d("ED.Firestorm", "Chooser.JS_appActionComplete(" + callbackId + "," + data + ")");
		final String js =
				"chooserJS.appActionComplete(#P1)".replace("#P1",
						callbackId + "," + data);
		injectJavascript(js);
	}

	private void JS_edUserChanged(String username) {
		Log.d("ED.Firestorm", "Chooser.JS_edUserChanged({" + username + "})");
		final String js =
				"chooserJS.edUserChanged(#P1)".replace(
						"#P1", "{username:" + JSONObject.quote(username) + "}");
		injectJavascript(js);
	}

	/**
	 * A fixed id means repeated account changes replace one notification. The title says connected
	 * when the stored account has a user; otherwise it shows the previous savedAccount user as
	 * disconnected.
	 */
	private void showUserAccountChangedNotification() {
		final AccountData account = appAccount.getAppAccount();
		showNotification(1234567801,
				getResString((account.u != null) ? R.string.Account_connected : R.string.Account_diconnected),
				(account.u != null) ? account.u : savedAccount.u,
				android.R.drawable.ic_lock_lock, true);
	}

	/**
	 * 200001 is success; 200101 and 200103 map to specific messages, and any other code gets the
	 * generic processing error. On success, the credentials are stored, a notification is shown
	 * and an alert is raised whose button carries id 1004.
	 */
	private void checkUserCredentials(final String username, final String password, final String callbackId) {
		Log.d("ED.Firestorm", "Chooser.checkUserCredentials");
		LinkedAccount linkedAccount = new LinkedAccount(this);
		linkedAccount.setParamsSOAP(soapBase, soapWSDL, currentAppUser, currentAppPass,
				currentHubType, currentAuthMethod, appCoreVersion, currentAppIdent, userAgentTrailer, uniqueDeviceId);
		linkedAccount.setOnConnectFinishedListener(new LinkedAccount.VerifyFinishedListener() {
			public void onVerifyFinished(int result) {
				Log.d("ED.Firestorm", "Chooser.checkUserCredentials.result=" + result);
				if (result != StatusCodes.LOGIN_SUCCESS) {
					String error;
					switch (result) {
						case StatusCodes.LOGIN_FAILED:
							error = getResString(R.string.invalid_credentials_msg);
							break;
						case StatusCodes.LOGIN_NO_ACCESS:
							error = getResString(R.string.login_no_access);
							break;
						default:
							error = getResString(R.string.login_processing_error);
							break;
					}
					String msg = "{error:" + "'" + error + "'" + "}";
					JS_appActionComplete(callbackId, msg);
				} else {
					JS_appActionComplete(callbackId, "{error:''}");
					appAccount.saveAppAccount(username, password);
					showUserAccountChangedNotification();
					alertTheMedia(Chooser.this,
							new AlertData(getResString(R.string.account_connect_title),
									getResString(R.string.account_connected_msg),
									new int[]{DialogInterface.BUTTON_NEUTRAL},
									new String[]{getResString(R.string.OK)},
									new int[]{Const.ALERT_BUTTON_RESTART}),
							false);
				}
			}
		});
		linkedAccount.verify(username, password);
	}

	/**
	 * 200500 is success; 200602, 200601 and 200701 map to duplicate, failed and request-error
	 * messages. On success, the account is saved and reread into savedAccount, the web app is told
	 * the new user name, and an alert with button id 1001 is raised.
	 */
	private void registerUser(final String username, final String password, final String callbackId) {
		Log.d("ED.Firestorm", "Chooser.registerUser");
		LinkedAccount linkedAccount = new LinkedAccount(this);
		linkedAccount.setParamsSOAP(soapBase, soapWSDL, currentAppUser, currentAppPass,
				currentHubType, currentAuthMethod, appCoreVersion, currentAppIdent, userAgentTrailer, uniqueDeviceId);
		linkedAccount.setOnRegisterFinishedListener(new LinkedAccount.RegisterFinishedListener() {
			public void onRegisterFinished(int result) {
				Log.d("ED.Firestorm", "Chooser.registerUser.result=" + result);
				if (result == StatusCodes.REGISTER_SUCCESS) {
					JS_appActionComplete(callbackId, "{error:''}");
					appAccount.saveAppAccount(username, password);
					showUserAccountChangedNotification();
					savedAccount = appAccount.getAppAccount();
					JS_edUserChanged((!savedAccount.empty()) ? savedAccount.u : "");
					alertTheMedia(Chooser.this,
							new AlertData(getResString(R.string.account_connect_title),
									getResString(R.string.account_connected_msg),
									new int[]{DialogInterface.BUTTON_NEUTRAL},
									new String[]{getResString(R.string.OK)},
									new int[]{Const.ALERT_BUTTON_CONTINUE}),
							false);
				} else {
					String error = null;
					switch (result) {
						case StatusCodes.REGISTER_DUPLICATE:
							error = getResString(R.string.register_duplicate_msg);
							break;
						case StatusCodes.REGISTER_FAILED:
							error = getResString(R.string.register_failed_msg);
							break;
						case StatusCodes.REGISTER_REQUEST_ERROR:
						default:
							error = getResString(R.string.register_request_error_msg);
							break;
					}
					String res = "{error:" + "'" + error + "'" + "}";
					JS_appActionComplete(callbackId, res);
				}
			}
		});
		linkedAccount.register(username, password);
	}

	/**
	 * Reads the build-time sandbox flag from boolean resources.
	 */
	private boolean sandbox() {
		return getResources().getBoolean(R.bool.sandbox);
	}

	/**
	 * The status is stored under "value" in the "Push" preferences.
	 */
	private void setPushNotificationSettings(int status) {
		Log.d("ED.Firestorm","Chooser.setPushNotificationSettings("+status+")");
		SharedPreferences prefs = getSharedPreferences("Push",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("value", status);
		editor.commit();
	}

	/**
	 * A null argument is logged as browser=true. The fetch runs on the thread pool executor, so it
	 * does not wait behind other AsyncTasks on the default serial executor.
	 */
	private void retrieveNewDataBatch(final String profileIdent) {
		Log.d("ED.Firestorm","Chooser.retrieveNewDataBatch(browser="+(profileIdent == null)+")");
		activityStartedAt = SystemClock.elapsedRealtime();
		enableUserInterface(false);
		TaskGetAppData taskGetAppData = new TaskGetAppData();
		taskGetAppData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, profileIdent);
	}

	/**
	 * A preview account applies only to app type 2; every other type, or an unset account, yields
	 * "0".
	 */
	private String getPreviewAccount() {
		if (currentAppType == Const.APP_TYPE_PREVIEW) return (currentPreviewAccount == null) ? "0" : currentPreviewAccount;
		else return "0";
	}

	/*
	 * Chooser is the activity that loads the app configuration and prepares content for display.
	 * TaskGetAppData reads the configuration from the cached file when the device is offline, or
	 * requests it over SOAP when online, stores the parsed result in currentConfigJSON and then always
	 * starts TaskInit. mapProjects collects the project ids from that configuration, and
	 * downloadProjectConfigsAndCovers fetches each project's configuration and any missing images into
	 * the HTML cache. The background tasks share the currentSessionId and currentConfigJSON fields and
	 * the terminateAllThreads flag. Timestamps for the last run and the last login reminder are stored
	 * in the "Chooser.Data" preferences.
	 */

	//--------------------------------------------------------------------------------------------------
	// Thread Management
	//--------------------------------------------

	private void initContentData(){

		// The four JSON maps are emptied in place, the store-id lookups and purchase lists are set
		// to null, and the non-free lists and the SKU and bundle maps are cleared; clear()
		// requires those last collections to be non-null already.
		Log.d("ED.Firestorm", "Chooser.initContentData");
		// Initialize current data maps
		synchronized(mapDigitalContentJSON) {
			mapDigitalContentJSON.clear();
		}
		synchronized(mapBundlesJSON) {
			mapBundlesJSON.clear();
		}
		synchronized(mapSubscriptionsJSON) {
			mapSubscriptionsJSON.clear();
		}
		synchronized(mapMembershipsJSON) {
			mapMembershipsJSON.clear();
		}

        allInventoryProducts = null;
    	mapStoreProductIdByIssueIdent = null;
    	mapIssueIdentByStoreProductId = null;
    	mapStoreProductIdBySubscriptionIdent = null;
    	mapSubscriptionIdentByStoreProductId = null;
    	mapStoreProductIdByBundleIdent       = null;
    	mapBundleIdentByStoreProductId       = null;
    	currentPurchasedIssues        = null;
    	currentPurchasedSubscriptions = null;
    	currentPurchasedBundles       = null;
    	currentNonFreeIssues.clear();
    	currentNonFreeBundles.clear();
    	currentNonFreeSubscriptions.clear();
    	mapBundledIssues.clear();
    	mapIssueIdentBySku.clear();

	}

	/**
	 * Walks data.content[*].digital_contents[*].project_id and appends each id not yet in
	 * currentProjects, keeping first-seen order; for example, ids A, B, A give [A, B]. A
	 * JSONException stops the scan, but ids added before it are kept.
	 */
	private void mapProjects(){

		Log.d("ED.Firestorm", "Chooser.mapProjects");

		try {
			JSONObject configContent = getCurrentConfigJSON().getJSONObject("data");
			JSONArray jsonContents = configContent.getJSONArray("content");

			for (int i = 0; i < jsonContents.length(); i++) {

				JSONObject contentEntry = jsonContents.getJSONObject(i);
				JSONArray digitalcontents = contentEntry.getJSONArray("digital_contents");

				for (int k = 0; k < digitalcontents.length(); k++) {

					if (!currentProjects.contains(digitalcontents.getJSONObject(k).getString("project_id"))) {
						currentProjects.add(digitalcontents.getJSONObject(k).getString("project_id"));
					}
				}
			}
		} catch (JSONException e) {
			String exc = "Chooser.mapProjects.Error: " + Common.formatException(e);
			Log.e("ED.Firestorm", exc);
			ErrorLog.add(exc);
		}
	}

    /**
     * Needs currentProjects to be filled first, normally by mapProjects; with an empty list no
     * task is started.
     */
    private void downloadProjectConfigsAndCovers() {

		Log.d("ED.Firestorm", "Chooser.downloadProjectConfigsAndCovers(count=" + currentProjects.size()+")");

		if (currentProjects.size() == 0) return;

    	new TaskDownloadProjects().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Works in two phases on one worker thread: it downloads and saves every project
     * configuration, then rereads the saved files to collect the image downloads. The images are
     * fetched one after another at the end.
     */
    public class TaskDownloadProjects extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			Thread.currentThread().setName("EDF.Chooser$TaskDownloadProjects");
			Log.d("ED.Firestorm", "Chooser.TaskDownloadProjects.start");

			// Download profiles
			SOAP soap = new SOAP(soapBase, soapBase, soapWSDL, currentAppUser, currentAppPass, currentHubType, appCoreVersion, currentAppIdent, userAgentTrailer, uniqueDeviceId);
			// The session id is shared by all background tasks: the first task requests it and
			// stores it, and later tasks reuse it on their SOAP client.
			if (currentSessionId == null) {
				currentSessionId = soap.requestSessionId();
			}else{
				soap.setSessionId(currentSessionId);
			}

			GetAppData getAppData = new GetAppData(soap);
			String output = null;
			for (String profileIdent : currentProjects) {
				Log.d("ED.Firestorm", "Chooser.TaskDownloadProjects.config[" + profileIdent + "].download");
				output = getAppData.execute(currentSessionId, currentAuthMethod, currentVersions, savedAccount.u, savedAccount.p, currentPurchasedProductsSKU, currentPurchasedSubscriptionsSKU, getPreviewAccount(), false, profileIdent, false);
				// Only a response that begins with "{" and is not the "Invalid login" text is
				// written to the project's configuration file, so a failed request leaves any
				// earlier cached copy in place.
				if (output != null && !output.equals("Invalid login") && output.startsWith("{")) {
					// Save config in file
					Common.stringToFile(Storage.appConfigFileName(profileIdent), output);
				}
			}

			// Download covers
			LinkedHashMap<String, String> fileNames = new LinkedHashMap<String, String>();
			// Keyed by URL, so a URL used by several issues or image kinds is downloaded once, to
			// the last file name stored for it.
			String url;
			int count = 0;
			for (String profileIdent : currentProjects) {
				try {
					Log.d("ED.Firestorm", "Chooser.TaskDownloadProjects.images[" + profileIdent + "]");
					// Reads the configuration files saved in phase one, or older cached copies. A
					// JSONException, such as one caused by an empty "pages" array, skips the rest
					// of that project's images, and the loop goes on with the next project.
					String configStr = Common.fileToString(Storage.appConfigFileName(profileIdent), false);
					JSONObject configContent = new JSONObject(configStr).getJSONObject("data");
					JSONArray jsonContents = configContent.getJSONArray("content");
					for (int i = 0; i < jsonContents.length(); i++) {

						JSONObject contentEntry = jsonContents.getJSONObject(i);
						JSONArray digitalcontents = contentEntry.getJSONArray("digital_contents");

						for (int k = 0; k < digitalcontents.length(); k++) {

							String cacheRoot = Storage.appCacheHtmlRootDirectory().concat("/");
							String fileName = Storage.appCacheHtmlRootDirectory().concat("/").concat(digitalcontents.getJSONObject(k).getJSONObject("images").getJSONObject("cover").optString("local"));
							// An image is queued only if its resolved local path lies strictly
							// inside the cache root and the file is not already present. A local
							// name such as "../x.jpg" resolves outside the root and is skipped.
							if (isInsideDirectory(cacheRoot, fileName) && !Common.fileExists(fileName)) {
								url = digitalcontents.getJSONObject(k).getJSONObject("images").getJSONObject("cover").optString("url");
								fileNames.put(url, fileName);
							}
							// For pages, only the first entry of the "pages" array is queued, not
							// every page.
							fileName = Storage.appCacheHtmlRootDirectory().concat("/").concat(digitalcontents.getJSONObject(k).getJSONObject("images").getJSONArray("pages").getJSONObject(0).optString("local"));
							if (isInsideDirectory(cacheRoot, fileName) && !Common.fileExists(fileName)) {
								url = digitalcontents.getJSONObject(k).getJSONObject("images").getJSONArray("pages").getJSONObject(0).optString("url");
								fileNames.put(url, fileName);
							}
							fileName = Storage.appCacheHtmlRootDirectory().concat("/").concat(digitalcontents.getJSONObject(k).getJSONObject("images").getJSONObject("thumb").optString("local"));
							if (isInsideDirectory(cacheRoot, fileName) && !Common.fileExists(fileName)) {
								url = digitalcontents.getJSONObject(k).getJSONObject("images").getJSONObject("thumb").optString("url");
								fileNames.put(url, fileName);
							}
							fileName = Storage.appCacheHtmlRootDirectory().concat("/").concat(digitalcontents.getJSONObject(k).getJSONObject("images").getJSONObject("first_page").optString("local"));
							if (isInsideDirectory(cacheRoot, fileName) && !Common.fileExists(fileName)) {
								url = digitalcontents.getJSONObject(k).getJSONObject("images").getJSONObject("first_page").optString("url");
								fileNames.put(url, fileName);
							}


						}
					}
				} catch (JSONException e) {
					String exc = "Chooser.TaskDownloadProjects.Error: " + Common.formatException(e);
					Log.e("ED.Firestorm", exc);
					ErrorLog.add(exc);
				}
			}
			Log.d("ED.Firestorm", "Chooser.TaskDownloadProjects.images.download(count="+fileNames.size()+")");
			for (String fileUrl : fileNames.keySet()) {
				// The flag is checked before each file, so a download that has already started
				// finishes before the loop stops.
				if (terminateAllThreads) {
					Log.d("ED.Firestorm", "Chooser.TaskDownloadProjects.images.download.Terminated");
					break;
				}else {
					count += 1;
					Log.d("ED.Firestorm", "Chooser.TaskDownloadProjects.images.download#" + Integer.toString(count));
					// Each download uses a 10000 timeout and a 4 * 1024 buffer size, and its
					// boolean result is ignored.
					Download.downloadFromUrl(fileUrl, fileNames.get(fileUrl), null, Download.READ_TIMEOUT_NORMAL, Download.CAPACITY_MEDIUM);
				}
			}

			Log.d("ED.Firestorm", "Chooser.TaskDownloadProjects.end");

			return null;
		}
	}

	public class TaskGetAppData extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... profileIdent) {

			Thread.currentThread().setName("EDF.Chooser$TaskGetAppData");

			// Load data from cache when offline, otherwise from server
			String output = null;

			// A null profile asks the server for the default configuration. That response is kept
			// in memory but never written to a per-profile file.
			boolean fetchDefault = (profileIdent[0] == null);

			if (!deviceIsOnline) {
				// When offline, the cached file for the profile is the only source, and its
				// content passes the same "{" check as a server response.
				output = Common.fileToString(Storage.appConfigFileName(profileIdent[0]), false);
			}else {

				SOAP soap = new SOAP(soapBase, soapBase, soapWSDL, currentAppUser, currentAppPass, currentHubType, appCoreVersion, currentAppIdent, userAgentTrailer, uniqueDeviceId);
				if (currentSessionId == null) {
					currentSessionId = soap.requestSessionId();
				} else {
					soap.setSessionId(currentSessionId);
				}
				GetAppData getAppData = new GetAppData(soap);
				output = getAppData.execute(currentSessionId, currentAuthMethod, currentVersions, savedAccount.u, savedAccount.p, currentPurchasedProductsSKU, currentPurchasedSubscriptionsSKU, getPreviewAccount(), fetchDefault, profileIdent[0], false);
			}
			if (output != null && !output.equals("Invalid login") && output.startsWith("{")) {
				try {
					currentConfigJSON = new JSONObject(output);

					// Cache config in file
					if (fetchDefault == false) {
						Common.stringToFile(Storage.appConfigFileName(profileIdent[0]), output);
					}

				} catch (JSONException e) {

					String exc = "Chooser.TaskGetAppData.Error: " + Common.formatException(e);
					Log.e("ED.Firestorm", exc);
					ErrorLog.add(exc);

					// A response that starts with "{" but does not parse is reported as null, and
					// currentConfigJSON keeps its previous value.
					output = null;
				}
				// Return
				return output;
			}
			return null;
		}

		/**
		 * Runs whether or not the fetch succeeded; TaskInit receives 0 as its argument and takes
		 * no result from this task.
		 */
		@Override
		protected void onPostExecute(String result) {
			// Execute on UI thread
			new TaskInit().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		}
	}

	//--------------------------------------------------------------------------------------------------
	// Chooser Activity Management
	//--------------------------------------------

	private void resetFirstAppRunFlag() {

		Log.d("ED.Firestorm", "Chooser.resetFirstAppRunFlag");

		// commit() writes synchronously, so the "first_run" key is gone before the method returns.
		SharedPreferences.Editor prefs = getSharedPreferences("General", MODE_PRIVATE).edit();
		prefs.remove("first_run");
		prefs.commit();
	}

    //--------------------------------------------------------------------------------------------------
    // Standard activity methods override
    //--------------------------------------------
    //
    //------------------------------

    @Override
    protected void onNewIntent(Intent intent){
        Log.d("ED.Firestorm", "Chooser.NewIntent");

		Log.d("ED.Firestorm", "Chooser.recreate");
		// recreate() rebuilds the activity through its full lifecycle, so all loading starts again
		// from the beginning.
		recreate();

    }
    
    private static final String PREFS_KEY_LAST_APP_RUN = "LastRun";
    private static final String PREFS_KEY_LAST_LOGIN_REMINDER_TIME = "LastLoginReminder";
    
    /**
     * Fire-and-forget: a low-priority thread makes one GetAppData call with null credentials and
     * null profile and with the final flag set to true. Its output is ignored, and nothing is sent
     * while offline.
     */
    private void sendDataToBackend() {
    	
    	if(deviceIsOnline){
    		Log.d("ED.Firestorm", "Chooser.sendDataToBackend");
    		Thread thread = new Thread(new Runnable() {  
				@Override 
				public void run() {
			    	SOAP soap = new SOAP(soapBase, soapBase, soapWSDL, currentAppUser, currentAppPass, currentHubType, appCoreVersion, currentAppIdent, userAgentTrailer, uniqueDeviceId);
			    	if (currentSessionId == null) {
			    		currentSessionId = soap.requestSessionId();
			    	}else{
						soap.setSessionId(currentSessionId);
					}
					new GetAppData(soap).execute(currentSessionId, currentAuthMethod, currentVersions, null, null, currentPurchasedProductsSKU, currentPurchasedSubscriptionsSKU, getPreviewAccount(), false, null, true);
		 
				} 
			}, "EDF.Chooser$SendDataToBackend");
    		thread.setPriority(Thread.MIN_PRIORITY);  
    		thread.start();
    	}
    }
      
    @SuppressWarnings("unused")
	private String updatePurchasedItems(String purchData, String purchaseStoreId, String purchaseToken) {

		Log.d("ED.Firestorm", "Chooser.updatePurchasedItems");

		String updatedPurchData = purchData;

		try {
			JSONArray arr = new JSONArray(purchData);
			JSONObject jo = new JSONObject();
			jo.put("store_id", String.valueOf(purchaseStoreId));
			jo.put("token", String.valueOf(purchaseToken));
			// Putting at index length() appends the object after the last existing element.
			arr.put(arr.length(), jo);
			updatedPurchData = arr.toString();
		} catch (JSONException e) {
			String exc = "Chooser.updatePurchasedItems.JSON.Error: " + Common.formatException(e);
			Log.e("ED.Firestorm", exc);
			ErrorLog.add(exc);
		}

		return updatedPurchData;
	}

	/**
	 * Converts pixels to density-independent units, where 160 dpi is one unit per pixel. For
	 * example, 1080x1920 at 320 dpi gives a density of 2.0 and returns "540x960".
	 */
	private String getLogicalScreenResolution(){

		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.densityDpi / 160.0F;
		float idpX = dm.widthPixels / density;
		float idpY = dm.heightPixels / density;

		return Integer.toString(Math.round(idpX)) + "x" + Integer.toString(Math.round(idpY));
	}

	private void hideCircleProgressBar(){ circleProgressBar.setVisibility(View.GONE); }
	private void showCircleProgressBar(){ circleProgressBar.setVisibility(View.VISIBLE); }

	private void debug(String message){

		Log.d("DEBUG", message);
	}

	@SuppressWarnings("unused")
	private void JS_showAlreadySubscribedPopup() { Log.d("ED.Firestorm", "Chooser.showAlreadySubscribedPopup"); injectJavascript("chooserJS.showAlreadySubscribedPopup()"); }

	private void saveChooserData(String key, String value){
		SharedPreferences.Editor prefs = getSharedPreferences("Chooser.Data", MODE_PRIVATE).edit();
		prefs.putString(key, value);
		prefs.commit();
	}

	private String readChooserData(String key){

		SharedPreferences prefs = getSharedPreferences("Chooser.Data", MODE_PRIVATE);
		// The default "0" makes both timestamp getters return 0 (the epoch) until a value is
		// saved. Only the save methods write these keys, always as Long.toString values, so
		// parseLong succeeds.
		return prefs.getString(key, "0");

	}

	private void saveAppLastRun() {
		
		saveChooserData(PREFS_KEY_LAST_APP_RUN, Long.toString(new Date().getTime()));
	}
	
	private long getAppLastRun() {
		
		return Long.parseLong(readChooserData(PREFS_KEY_LAST_APP_RUN));
	}
	
	private void saveLastLoginReminderTime() {
		
		saveChooserData(PREFS_KEY_LAST_LOGIN_REMINDER_TIME, Long.toString(new Date().getTime()));
	}
	
	private long getLastLoginReminderTime() {
		
		return Long.parseLong(readChooserData(PREFS_KEY_LAST_LOGIN_REMINDER_TIME));
	}
	
	private void performPostInitActions() {
		
		Log.d("ED.Firestorm", "Chooser.performPostInitActions");
		
		// Check if login dialog should be shown to remind user to log in
		if (savedAccount.empty()) {
			// A value of -1 or less disables the reminder. Otherwise, whole elapsed days are
			// compared with the limit: with 7 days set and 8.5 days elapsed, 8 >= 7 shows the
			// popup and restarts the timer.
			int reminderFreqInDays = getResInt(R.integer.login_reminder_frequency_days);
			if (reminderFreqInDays > -1) {
				int msDays = 24 * 60 * 60 * 1000;
				// With no saved reminder time, the elapsed time is counted from the epoch, so the
				// first check always exceeds any non-negative limit.
				long ms     = (new Date()).getTime() - getLastLoginReminderTime();
				if ((int)(ms/msDays) >= reminderFreqInDays) {
					JS_showAlreadySubscribedPopup();
					saveLastLoginReminderTime();
				}
			}
		}
		
		// Save app last run date
		saveAppLastRun();
	}
	
	private void setUpNotifications() {
				
		Log.d("ED.Firestorm", "Chooser.setUpNotifications");
		
		// Notification channels exist only from API 26 on; below that, nothing is set up here.
		// Creating a channel with an existing id updates its name and description rather than
		// adding another channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			
			CharSequence notificationChannelName = getString(R.string.app_name);
			String notificationChannelDescription = getString(R.string.app_name) + " notification channel" + " 02";
			
			final int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, notificationChannelName, importance);
			
			notificationChannel.setDescription(notificationChannelDescription);			
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.RED);
			
			notifyManager.createNotificationChannel(notificationChannel);
		} 
	}

	/*
	 * Downloads one digital-content issue in the background and moves its files into the offline
	 * issues folder, reporting progress in a notification. TaskDownloadIssue starts on the UI thread
	 * in onPreExecute, which takes a wake lock and posts a waiting notification. doInBackground then
	 * builds the file-list URL from the issue's JSON, fetches a view token when access is restricted,
	 * requests the file list with retries, downloads missing files, moves them and removes stale
	 * offline files. It reports through publishProgress to onProgressUpdate. onPostExecute or
	 * onCancelled removes the ident from the outer activity's shared active lists, releases the wake
	 * lock and reports the outcome as a DownloadResult code.
	 */

	public class TaskDownloadIssue extends AsyncTask<String, Integer, DownloadResult> {
		/**
		 * Every notify and cancel call in this task uses this id, so the task owns exactly one
		 * notification.
		 */
		int															notificationId;
		/**
		 * Stays null until doInBackground reads params[0], which is why onCancelled checks it
		 * before cleaning up.
		 */
		String														dcIdent;
		/**
		 * Last percentage shown, used to skip notification updates that would not change the bar.
		 */
		int															currentDownloadProgress = 0;
		NotificationCompat.Builder									notifyBuilder;
		boolean														paused;
		
		
		/*------------------------------------------------------------------------------*/
		public TaskDownloadIssue(int notificationId) {
			this.notificationId = notificationId;
		}
		/*------------------------------------------------------------------------------*/
		
		
		/*------------------------------------------------------------------------------*/
		@Override
		protected void onPreExecute() {
			// Paired with acquireDownloadIssueWakeLock(false) in onPostExecute and onCancelled.
			acquireDownloadIssueWakeLock(true);
			
			Intent notificationIntent = new Intent(Chooser.this, Intro.class);
			notificationIntent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with FLAG_UPDATE_CURRENT means all download notifications share one
			// PendingIntent that opens Intro as the launcher entry.
			PendingIntent intent = PendingIntent.getActivity(Chooser.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Clears any earlier notification left under the same id before posting a new one.
			notifyManager.cancel(notificationId);
			notifyBuilder = new NotificationCompat.Builder(Chooser.this, notificationChannelId);
			notifyBuilder.setContentTitle(getResString(R.string.Content_Download))
					.setContentText(getResString(R.string.Waiting))
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setProgress(100, 0, false)
					.setTicker("")
					.setContentIntent(intent)
					.setColor(getResColor(R.color.notificationDownloadColor))
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.custom_app_icon_small));
			// Posted before the ident is known; publishProgress(0) later replaces the title with
			// the issue title.
			notifyManager.notify(notificationId, notifyBuilder.build());
		}
		/*------------------------------------------------------------------------------*/
		@Override
		protected DownloadResult doInBackground(String... params) {
			this.paused									= false;
			DownloadResult downloadResult				= new DownloadResult();
			String downloadUrl;

			/* Terminate thread if requested */
			if (terminateAllThreads) {
				// 300999 is the same code later returned when the task is terminated or cancelled
				// mid-download.
				downloadResult.code 					= StatusCodes.DOWNLOAD_TERMINATED;
				return downloadResult;
			}
			
			/* Parse parameters */
			dcIdent 									= params[0];
			// Registers the ident with the commander; the pause wait later polls
			// commanderTaskDownloadGet for this same ident.
			commanderTaskDownloadInit(dcIdent);
			publishProgress(DL_WAITING);

			/* Check for duplicates */
			String threadName 							= "EDF.Chooser$TaskDownloadIssue#".concat(dcIdent);
			// The thread name embeds the ident and is given to this thread only after the check
			// passes, so a second task for the same ident stops here with 300004.
			if (threadIsAlreadyRunning(threadName)) {
				downloadResult.code						= StatusCodes.DOWNLOAD_ALREADY_STARTED;
				return downloadResult;
			}
			publishProgress(DL_PREPARING);
			Thread.currentThread().setName(threadName);
			Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").start");
			
			
			try {
				/* Compose Stand alone download */
				downloadUrl								= mapDigitalContentJSON.get(dcIdent).getString("stand_alone");
				// Accepts only URLs of at least 10 characters whose scheme starts with "http". A
				// missing "stand_alone" key throws JSONException, and a missing map entry throws
				// in the generic catch, so both end with 300105.
				if (downloadUrl != null && downloadUrl.length() >= 10 && Uri.parse(downloadUrl).getScheme() != null && Uri.parse(downloadUrl).getScheme().startsWith("http")) {
					// The placeholder gets "1" when settings disregard the issue generation
					// version, otherwise the issue's own "genver" value.
					downloadUrl							= downloadUrl.replace("[*[OLDGV]*]", (appSettings.disregardIssueGenVer()) ? "1" : mapDigitalContentJSON.get(dcIdent).getString("genver"));
					downloadUrl							= downloadUrl.replace("[*[SCREEN-RESOLUTION]*]", getLogicalScreenResolution());
					downloadUrl							= downloadUrl.concat("&list_files=1");
				} else {
					// Thrown on purpose so an invalid URL reaches the generic catch and returns
					// 300105 like other URL failures.
					throw new URISyntaxException(String.valueOf(downloadUrl), "Invalid URI (EDF$custom)");
				}
			} catch (JSONException e) {
				String message								= "Chooser.TaskDownloadIssue.JSON(1).Error: " + Common.formatException(e);
				Log.e("ED.Firestorm", message);
				ErrorLog.add(message);
				downloadResult.code							= StatusCodes.DOWNLOAD_INVALID_URL;
				return downloadResult;
			} catch (Exception e) {
				String message								= "Chooser.TaskDownloadIssue.[stand_alone].Error: " + Common.formatException(e);
				Log.e("ED.Firestorm", message);
				ErrorLog.add(message);
				downloadResult.code							= StatusCodes.DOWNLOAD_INVALID_URL;
				return downloadResult;
			}
			
			/* Acquire view token if required */
			String viewToken								= null;
			if (currentRestricted) {
				Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").token");
				SOAP soap									= new SOAP(soapBase, soapBase, soapWSDL, currentAppUser, currentAppPass, currentHubType, appCoreVersion, currentAppIdent, userAgentTrailer, uniqueDeviceId);
				if (currentSessionId == null) {
					// The new session id is stored in the activity field, so later tasks take the
					// setSessionId branch.
					currentSessionId						= getSessionId(soap);
				} else {
					soap.setSessionId(currentSessionId);
				}
				viewToken									= getViewToken(soap, dcIdent);
				// A null token, or one containing a space, is treated as a failed token request.
				if (viewToken == null || viewToken.contains(" ")) {
					downloadResult.code						= -1;
					return downloadResult;
				} else {
					// This placeholder is replaced once here; a separate "[*[TOKEN]*]" placeholder
					// is replaced on every file-list request below.
					downloadUrl								= downloadUrl.replace("[*[TOKEN-REPLACE]*]", viewToken);
				}
			}

			/* Check if paused */
			if (taskDownloadIsPaused(dcIdent)) {
				pause();
			}
			
			/* Request list of files */
			Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").check");
			String filesLazyRequest							= null;
			// Preset to the failure code; it stays 300101 if all five attempts fail or the loop
			// breaks on termination, and the check after the loop returns it.
			downloadResult.code								= StatusCodes.DOWNLOAD_ERROR;
			// Up to five requests, with a 10 s sleepTaskDownload after each of the first four
			// failures. With no successful request that is four waits, or 40 s, plus request time.
			for (int tries = 0; tries < GET_RESPONSE_RETRIES; tries++) {
				if (terminateAllThreads || isCancelled()) {
					filesLazyRequest						= null;
					break;
				}
				if (viewToken != null) {
					filesLazyRequest						= Download.getUrlResponse(downloadUrl.replace("[*[TOKEN]*]", viewToken), null, Download.READ_TIMEOUT_NORMAL, Download.CAPACITY_MEDIUM);
				} else {
					filesLazyRequest						= Download.getUrlResponse(downloadUrl, null, Download.READ_TIMEOUT_NORMAL, Download.CAPACITY_MEDIUM);
				}
				// A response counts as valid when it has at least 50 characters and does not start
				// with "err".
				if (filesLazyRequest.length() >= 50 && !filesLazyRequest.startsWith("err") ) {
					downloadResult.code					= StatusCodes.DOWNLOAD_SUCCESS;
					break;
				} else if (tries < 4) {
					Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").download.wait(" + (tries + 1) + ")");
					sleepTaskDownload(dcIdent, GET_RESPONSE_SLEEP);
				}
				
			}
			if (downloadResult.code == StatusCodes.DOWNLOAD_ERROR) {
				return downloadResult;
			}
			
			/* Declare lists */
			List<String> fileListSource						= new ArrayList<String>(10);
			List<String> fileListTarget						= new ArrayList<String>(10);
			// Holds every offline path that passed the folder check, including files already
			// present, so cleanup keeps all of them.
			List<String> fileListOffline					= new ArrayList<String>(10);			// all files expected in the offline folder
			int errorCount									= 0;
			
			/* Download loop */
			try {
				JSONObject jsonLazyRequest					= new JSONObject(filesLazyRequest);
				// optInt and optString return 0 or "" when a key is absent, so a response without
				// them still parses.
				int numFiles								= jsonLazyRequest.optInt("num_of_files");
				int totalSizeKb								= jsonLazyRequest.optInt("total_size_kb");
				String indexHtml							= jsonLazyRequest.optString("index_html");
				downloadResult.genver						= jsonLazyRequest.optString("genver");
				int downloadedSizeKb						= 0;
				int fileNumber								= 0;
				int statSkipCount							= 0;
				int statDownloadCount						= 0;
				int statMissCount							= 0;
				int statRetryCount							= 0;
				// Position of the index file within fileListTarget, or -1 when no queued file ends
				// with indexHtml.
				int indexHtmlPosition								= -1;
				JSONArray jsonFileList						= null;
				Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").download = " + numFiles);
				String fileUrl								= null;
				String fileName								= null;
				boolean downloadSuccessful					= false;
				int fileCurrentDownloadTries				= 0;
				String localFile							= null;
				long timeIssueDownloadingStart				= SystemClock.elapsedRealtime();
				
				
				/* Download all files */
				while (true) {
					// "files_list" is read again on every pass. If it is absent, getJSONArray
					// throws and the task returns 300103.
					if (fileNumber >=  (jsonFileList = jsonLazyRequest.getJSONArray("files_list")).length()) {
						break;
					}
					
					if (taskDownloadIsPaused(dcIdent)) {
						pause();
					}
					if (terminateAllThreads || isCancelled()) {
						downloadResult.code					= StatusCodes.DOWNLOAD_TERMINATED;
						return downloadResult;
					}
	
					JSONObject jsonFile						= jsonFileList.getJSONObject(fileNumber);
					fileUrl									= jsonFile.optString("url");
					fileName								= jsonFile.optString("file");
					// Added for skipped files too, so the progress percentage follows list
					// position rather than bytes actually fetched.
					downloadedSizeKb						+= jsonFile.optInt("size_kb");
					localFile								= Storage.appDownloadDirectory().concat("/").concat(dcIdent).concat("/").concat(fileName);
					
					String localOfflineFile					= Storage.appOfflineIssuesRootDirectory().concat("/").concat(fileName);
					
					// Rejects file names that resolve outside the issue's download folder or the
					// offline root, for example names with "..". Each rejection counts as an
					// error, which later blocks the move phase and yields 300104.
					if (!isInsideFolder(Storage.appDownloadDirectory().concat("/").concat(dcIdent), localFile) || !isInsideFolder(Storage.appOfflineIssuesRootDirectory(), localOfflineFile)) {
						Log.e("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").invalidFileName=" + fileName);
						errorCount++;
						fileNumber++;
						continue;
					}
					
					fileListOffline.add(localOfflineFile);
					// A file is fetched only when it is in neither the download folder nor the
					// offline folder.
					if (!Common.fileExists(localFile) && !Common.fileExists(localOfflineFile)) {
						fileCurrentDownloadTries			= 0;
						downloadSuccessful					= false;
						/* Up to three attempts per file */
						while (!downloadSuccessful) {
							downloadSuccessful				= Download.downloadFromUrl(fileUrl, localFile, null, Download.READ_TIMEOUT_NORMAL, Download.CAPACITY_MEDIUM);
							// Allows at most three attempts. Failures leave the counter at 1, then
							// 2, then 3, and on the third failure 2 > 1 ends the loop. A first-try
							// success leaves it at 0, so statRetryCount adds only failed attempts.
							if (downloadSuccessful || fileCurrentDownloadTries++ > 1) {
								break;
							}
						}
						statRetryCount						+= fileCurrentDownloadTries;
						if (downloadSuccessful) {
							statDownloadCount++;
							fileListSource.add(localFile);
							fileListTarget.add(localOfflineFile);
							if (fileName.endsWith(indexHtml)) {
								indexHtmlPosition						= fileListTarget.size() - 1;
							}
							// Phase 2 carries file number, file count, kilobytes so far and total
							// kilobytes; onProgressUpdate reads indexes 3 and 4.
							publishProgress(DL_DOWNLOADING, fileNumber, numFiles, downloadedSizeKb, totalSizeKb);
						} else {
							errorCount++;
						}
						if (taskDownloadIsPaused(dcIdent)) {
							pause();
						}
						if (terminateAllThreads || isCancelled()) {
							downloadResult.code				= StatusCodes.DOWNLOAD_TERMINATED;
							return downloadResult;
						}
					} else {
						statSkipCount++;
						// A file found only in the download folder was fetched earlier but never
						// moved, so it is queued for the move without downloading it again.
						if (!Common.fileExists(localOfflineFile)) {
							statMissCount++;
							fileListSource.add(localFile);
							fileListTarget.add(localOfflineFile);
							if (fileName.endsWith(indexHtml)) {
								indexHtmlPosition				= fileListTarget.size() - 1;
							}
						}
						publishProgress(DL_DOWNLOADING, fileNumber, numFiles, downloadedSizeKb, totalSizeKb);
					}
					fileNumber++;
				}
				
				// Phase 3 sets the notification to processing at 100 percent before the move and
				// cleanup steps.
				publishProgress(DL_PROCESSING);
				long timeIssueDownloadingSeconds			= (SystemClock.elapsedRealtime() - timeIssueDownloadingStart) / 1000L;
				Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").time=" + timeIssueDownloadingSeconds + "s");
				Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").stats(all/dl/skp/miss/rtry)=" + jsonLazyRequest.getJSONArray("files_list").length() + "/" + statDownloadCount + "/" + statSkipCount + "/" + statMissCount + "/" + statRetryCount);
				Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").errors=" + errorCount);

				/* Try to process files if no download errors (errors count = 0) */
				if (errorCount == 0) {
					
					
					int copyErrors							= 0;
					boolean copyError						= false;
					
					
					/* Add the index file if it was not part of the files list */
					String localIndexHtml					= Storage.appDownloadDirectory().concat("/").concat(dcIdent).concat("/").concat(indexHtml);
					if (indexHtmlPosition == -1 && isInsideFolder(Storage.appDownloadDirectory().concat("/").concat(dcIdent), localIndexHtml) && Common.fileExists(localIndexHtml)) {
						fileListSource.add(localIndexHtml);
						fileListTarget.add(constructOfflineIndexHTML(dcIdent));
					}
					
					/* Move the files to the offline folder */
					fileNumber								= 0;
					Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").move");
					copyError								= false;
					while (true) {
						if (fileNumber >= fileListSource.size()) {
							break;
						}
						// A failed move is counted, but the loop continues so the other files are
						// still moved.
						if (!Common.moveFile(fileListSource.get(fileNumber), fileListTarget.get(fileNumber))) {
							copyError						= true;
						}
						if (copyError) {
							copyErrors						= copyErrors + 1;
						}
						copyError							= false;
						fileNumber++;
					}
					if (copyErrors == 0) {
						if (indexHtmlPosition != -1) {
							// After all moves succeed, the index file is moved again from its
							// target path to the issue's offline index path. If that file is then
							// missing, the issue counts as a move error.
							Common.moveFile(fileListTarget.get(indexHtmlPosition), constructOfflineIndexHTML(dcIdent));	
						}
						if (!Common.fileExists(constructOfflineIndexHTML(dcIdent))) {
							copyErrors++;
						}
					}
					
					/* Last step: Clean any existing files not related to downloaded edition */
					if (copyErrors == 0) {
						Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").clean");
						List<String> currentEditionOfflineFiles	= new ArrayList<String>(100);
						// Lists every file under the edition's offline folder; only those whose
						// full path matches an entry of fileListOffline survive the deletion
						// below.
						Common.getFolderContent(new File(Storage.appOfflineIssuesRootDirectory().concat("/editions/").concat(dcIdent)), currentEditionOfflineFiles);
						for (String offlineFile : currentEditionOfflineFiles) {
							if (fileListOffline.indexOf(offlineFile) == -1) {
								Common.deleteFile(offlineFile);
							}
						}
						// The download folder is emptied only after a move with no errors; on move
						// errors it is kept, the count is logged and the download is not complete.
						Common.deleteFolderContent(new File(Storage.appDownloadDirectory().concat("/").concat(dcIdent)));
					} else {
						Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").move.errCount=" + copyErrors);
						downloadResult.code					= StatusCodes.DOWNLOAD_NOT_COMPLETE;
					}
				}
			} catch (JSONException e) {
				String message 								= "Chooser.TaskDownloadIssue.JSON(2).Error: " + Common.formatException(e);
				Log.e("ED.Firestorm", message);
				ErrorLog.add(message);
				// Covers a file-list response that is not valid JSON and a missing "files_list"
				// array.
				downloadResult.code 						= StatusCodes.DOWNLOAD_INVALID_DATA;
				return downloadResult;
			} catch (Exception e) {
				String message 								= "Chooser.TaskDownloadIssue.Error: " + Common.formatException(e);
				Log.e("ED.Firestorm", message);
				ErrorLog.add(message);
				downloadResult.code 						= StatusCodes.DOWNLOAD_NOT_COMPLETE;
			}
			
			/* Return result */
			if (errorCount > 0) {
				// Any rejected or failed file overrides the code with 300104, even if the
				// file-list request succeeded.
				downloadResult.code 						= StatusCodes.DOWNLOAD_NOT_COMPLETE;
			}

			if (downloadResult.code == StatusCodes.DOWNLOAD_SUCCESS) {
				// Records the generation version from the file-list response only when the code is
				// still 300001.
				setIssueDownloadedVersionJSON(dcIdent, downloadResult.genver);
			}
			
			if (downloadResult.code == StatusCodes.DOWNLOAD_SUCCESS) {
				saveIssueDataPrefs(dcIdent, "5ufaStEf", downloadResult.genver);
			} else {
				saveIssueDataPrefs(dcIdent, "2abreGAC", "0");
			}
			return downloadResult;
		}
		/*------------------------------------------------------------------------------*/
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Phases: 0 sets the title, 1 is preparing, 2 is downloading with a percentage, and 3
			// is processing at 100.
			int progressDisplay									= 0;
			String progressStatus								= null;
			switch (progress[0]) {
				case DL_WAITING:
					notifyBuilder.setContentTitle(mapDigitalContentJSON.get(dcIdent).optString("title"));
					notifyBuilder.setTicker(mapDigitalContentJSON.get(dcIdent).optString("title"));
					progressStatus								= "waiting";
					break;
				case DL_PREPARING:
					notifyBuilder.setTicker(mapDigitalContentJSON.get(dcIdent).optString("title"));
					notifyBuilder.setContentText(getResString(R.string.Preparing));
					progressStatus								= "preparing";
					break;
				case DL_DOWNLOADING:
					notifyBuilder.setTicker(mapDigitalContentJSON.get(dcIdent).optString("title"));
					notifyBuilder.setContentText(getResString(R.string.Downloading));
					// Percentage from kilobytes, for example 2500 of 10000 KB gives 2500 * 1000 /
					// 10000 / 10 = 25.
					progressDisplay								= (int)((float)progress[3] * 1000 / progress[4] / 10);
					if (currentDownloadProgress == progressDisplay) {
						// Returns before notify when the percentage is unchanged, so each percent
						// is posted once.
						return;
					}
					notifyBuilder.setProgress(100, progressDisplay, false);
					progressStatus								= "downloading";
					break;
				case DL_PROCESSING:
					notifyBuilder.setTicker(mapDigitalContentJSON.get(dcIdent).optString("title"));
					notifyBuilder.setContentText(getResString(R.string.Processing));
					progressStatus								= "processing";
					progressDisplay								= 100;
					break;
			}
			notifyManager.notify(notificationId, notifyBuilder.build());
			currentDownloadProgress								= progressDisplay;
			sendDownloadStatus(dcIdent, progressStatus, currentDownloadProgress, 100);
			// Phases 0, 1 and 3 leave a multiple of 10, so they are always logged; phase 2 logs
			// every tenth percent.
			if (currentDownloadProgress % 10 == 0) {
				Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").download " + currentDownloadProgress + "%");
			}
		}
		/*------------------------------------------------------------------------------*/
		@Override
		protected void onCancelled() {
			// The notification is always marked canceled and the wake lock released; the shared
			// lists and status are touched only once the ident has been read.
			stopDownloadNotificationProgress(getResString(R.string.Canceled), true);
			if (dcIdent != null) {
				actionDownloadCurrentlyActive.remove(dcIdent);
				activeDownloadIssueTasks.remove(dcIdent);
				sendDownloadStatus(dcIdent, "none", 0, 100);
				Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").canceled");
			}
			acquireDownloadIssueWakeLock(false);
		}
		/*------------------------------------------------------------------------------*/
		private void pause() {
			Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").paused");
			notifyBuilder.setContentText(getResString(R.string.Paused));
			notifyManager.notify(notificationId, notifyBuilder.build());
			currentDownloadProgress						= 0;
			try {
				/* Wait while the commander keeps this download paused */
				while (!terminateAllThreads && !Thread.interrupted() && commanderTaskDownloadGet(dcIdent) == TASK_PAUSE) {
					Thread.sleep(200L);					
				}								
			} catch (InterruptedException ex) {
			}
			notifyBuilder.setContentText(getResString(R.string.Downloading)).setTicker("");
			notifyManager.notify(notificationId, notifyBuilder.build());
		}
		/*------------------------------------------------------------------------------*/
		@Override
		protected void onPostExecute(DownloadResult downloadResult) {
			// Only 300001 counts as success; every other code shows "Stopped" in the error color.
			boolean error										= (downloadResult.code != StatusCodes.DOWNLOAD_SUCCESS);
			stopDownloadNotificationProgress(getResString((error) ? R.string.Stopped : R.string.Downloaded), error);
			actionDownloadCurrentlyActive.remove(dcIdent);
			activeDownloadIssueTasks.remove(dcIdent);
			acquireDownloadIssueWakeLock(false);
			Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").end = " + downloadResult.code);
			// The listener receives the final code, success or failure.
			listenerOnMainEvents.onIssueDownloaded(dcIdent, downloadResult.code);
		}
		/*------------------------------------------------------------------------------*/
		private boolean isInsideFolder(String folder, String path) {
			try {
				String folderPath								= new File(folder).getCanonicalPath();
				String filePath									= new File(path).getCanonicalPath();
				String folderPrefix								= folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
				return filePath.startsWith(folderPrefix);
			} catch (IOException e) {
				return false;
			}
		}
		/*------------------------------------------------------------------------------*/
		private void stopDownloadNotificationProgress(String message, boolean error) {
			// setProgress(0, 0, false) removes the bar and setAutoCancel lets a tap dismiss the
			// final notification.
			notifyBuilder
					.setContentText(message)
					.setProgress(0, 0, false)
					.setAutoCancel(true)
					.setSmallIcon(android.R.drawable.stat_sys_download_done);
			if (error) {
				notifyBuilder.setColor(getResColor(R.color.notificationErrorColor));
			}
			notifyManager.notify(notificationId, notifyBuilder.build());
		}
		/*------------------------------------------------------------------------------*/
	}

    /*
     * Loads the app's content and purchase data and prepares items for viewing, using two background
     * tasks that report back to the UI thread through the OnMainEvents callbacks. TaskInit reads the
     * stored configuration on a first run, or reloads content data otherwise, then rebuilds content,
     * bundle, subscription and downloaded-version data. It adds store and purchase data only when
     * billing permission is requested. TaskShowPlayerPrepare either finds an offline copy of an item
     * or asks the SOAP service for a token. Both tasks read and write the activity's fields from
     * worker threads, and the session id stays cached for later preparations.
     */

    public class TaskInit extends AsyncTask<Integer, Void, Integer> {

        boolean firstRun = false;

        /**
         * Needs at least one argument; a value of 1 means a first run. Every path returns 0.
         */
        protected Integer doInBackground(Integer... first_run) {
            Thread.currentThread().setName("EDF.Chooser$TaskInit");
            firstRun = (first_run[0] == 1);
            Log.d("ED.Firestorm", "Chooser.TaskInit.firstRun = "+firstRun);

            if (firstRun) {
                initialRawConfigJSON = minifyJSON(Common.fileToString(Storage.appConfigFileName(null), false));
                setConfigLanguage(currentLanguage);

                if (Common.thisIsKindleFire() || !purchaseFlagRequiresBillingPermissions()) {
                    billingPermissionIsRequested = false;
                } else {
                    checkBillingPermissions();
                }
            } else {
                initContentData();
            }

            // These run on both paths, after either the configuration or the content data has been
            // loaded.
            mapDigitalContent();
            mapBundles();
            updateDownloadedVersionsJSON();

            mapSubscriptions();
            mapMemberships();

            if (billingPermissionIsRequested) {
                mapStoreProducts();
                if (inAppGooglePlayBillingStatus == INAPP_BILLING_INITIALIZED) {
                    queryGooglePlayInventory();
                } else {
                    // Whichever branch runs, mapCurrentPurchasedProducts follows immediately in
                    // the same thread.
                    initializeGooglePlayBilling();
                }
                mapCurrentPurchasedProducts();
                updatePurchasedProducts();
            }

            if (currentPurchaseFlag != Const.PURCHASES_OFF)
                mapNonFreeProducts();

            // Projects are mapped only on a first run of app type 4; later runs skip this step.
            if (firstRun && currentAppType == Const.APP_TYPE_MULTI_NEWSSTAND)
                mapProjects();

            return 0;
        }

        protected void onPostExecute (Integer result) {
            super.onPostExecute(result);
            // firstRun is passed on as makeFirstRunTweaks.
            listenerOnMainEvents.onInitComplete(result, firstRun);
        }
    }

    public class TaskShowPlayerPrepare extends AsyncTask<String, Void, Integer> {

        String dcIdent, dcId, hubUserId, token;

        /**
         * Expects three arguments in the order dcIdent, dcId, hubUserId. When offline, it returns
         * 0 at once and token stays null.
         */
        protected Integer doInBackground(String... args) {
            Thread.currentThread().setName("EDF.Chooser$TaskShowPlayerPrepare");
            Integer result = 0;

            dcIdent = args[0];
            dcId = args[1];
            hubUserId = args[2];

            if (!deviceIsOnline)
                return result;

            String versionPath = null;
            // An offline index path is built only when the first issue-data field equals this
            // marker.
            if (getIssueData(dcIdent)[0].equals("5ufaStEf"))
                versionPath = constructOfflineIndexHTML(dcIdent);

            // If that file still exists, the method returns 0 with no token. If the file is gone,
            // the downloaded status is cleared and a token is requested online.
            if (versionPath != null) {
                // check if the file is really here or it may have been deleted
                if (Common.fileExists(versionPath)) {
                    return result;
                } else {
                    removeIssueDownloadedStatus(dcIdent);
                }
            }

            // Other app types, when not restricted, skip the request and return 0 with a null
            // token.
            if ((currentAppType == Const.APP_TYPE_PREVIEW) || currentRestricted || (currentAppType == Const.APP_TYPE_NEWSSTAND) || (currentAppType == Const.APP_TYPE_MULTI_NEWSSTAND)) {
                if (currentAppType == Const.APP_TYPE_PREVIEW)
                    Log.d("ED.Firestorm", "Chooser.generateNewVersion");
                else
                    Log.d("ED.Firestorm", "Chooser.generateViewToken");

                SOAP theSOAP = new SOAP(soapBase, soapBase, soapWSDL, currentAppUser, currentAppPass, currentHubType, appCoreVersion, currentAppIdent, userAgentTrailer, uniqueDeviceId);
                // If getSessionId returns null, the field stays null, so the next preparation
                // tries again.
                if (currentSessionId == null)
                    currentSessionId = getSessionId(theSOAP);
                else
                    theSOAP.setSessionId(currentSessionId);

                if (currentAppType == Const.APP_TYPE_PREVIEW)
                    token = getNewVersion(theSOAP, dcIdent, dcId);
                else
                    token = getViewToken(theSOAP, dcIdent);

                // A null token gives -1, and so does a token containing a space, such as "not
                // found".
                if ((token == null) || (token.contains(" ")))
                    result = -1;
            }

            return result;
        }

        protected void onPostExecute (Integer result) {
            listenerOnMainEvents.onShowPlayerPrepared(result, dcIdent, dcId, token);
        }
    }
}
