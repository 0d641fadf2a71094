/*
 * Declares an Activity that, as shown, only holds state: int and string constants, JavaScript
 * snippet templates for a WebView, lookup maps between store product IDs and internal idents,
 * inventory and purchase lists, widget references and a billing helper. No method here reads or
 * writes these fields, so every instance field starts at its Java default (null, false or 0), and
 * the callback, maps, lists and widgets must be assigned before use. Each map is declared as
 * LinkedHashMap, so iterating one returns entries in the order they were inserted.
 */
package com.rallerio.android.firestorm.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.rallerio.android.firestorm.billing.IabHelper;
import com.rallerio.android.firestorm.classes.AccountData;
import com.rallerio.android.firestorm.classes.AppAccount;
import com.rallerio.android.firestorm.helpers.AppSettings;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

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
     */
    public interface OnMainEvents {
        void onConnectedAccountChanged();
        void onSettingsChanged(final String webViewCmd);
        void onInitComplete(final int returnStatus, final boolean showLogo);
        void onOnlineStatusChange(final boolean isOnline);
        void onQueryingInventoryCompleted();
        void onDebugChanged();
        void onWebViewOutlinesChanged();
        void onIssueDataChanged(final String issueIdent);
        void onSubscriptionDataChanged(final String subscriptionIdent);
        void onBundleDataChanged(final String bundleIdent);
        void onIssueDownloaded(final String downloadedIssueIdent, final int downloadReason);
        void onAlertButtonClick(final int requestCode, final DialogInterface dialog, final int which);
        void onDownloadFile(final String fileUrl, final String fileLocation);
        void onShowPlayerPrepared( final int vMinor, final String primary, final String secondary, final String autoFollowParams );
    }

    public OnMainEvents onMainEvents;

    private AppSettings appSettings;

    private boolean firstAppRun;
    private boolean savedOnlineState;
    public boolean billingPermissionIsRequested;

    private NotificationManager notifyManager;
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

    private boolean terminateAllThreads;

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

    private long activityStartedAt;

    private int appVersionCode;
    private String appVersionName;
    private int appCoreVersion;
    private String uniqueDeviceId;
    private String chooserHomeView;
    private String soapWSDL;
    private String soapBase;
    private String soapHost;
    private String userAgentTrailer;
    private String defaultChooserHTML;

    private String currentPurchasedProductsSKU;
    private String currentPurchasedSubscriptionsSKU;

    // used on first load:
    private String initialRawConfigJSON;
    private String initialyOwnedProducts;
    private String initialyOwnedSubscriptions;

    private AccountData savedAccount;
    private AppAccount appAccount;                   // Holds the current account data

    private JSONObject currentConfigJSON;      // Holds the application JSON config data
    /**
     * An int that defaults to 0 until assigned.
     */
    private int configHashCode;
    private String currentConfigProfile;
    private String currentAppIdent;
    private int currentAppType;
    private String currentFolioIdent;
    private String currentHubType;
    private String currentVersions;
    private String currentLanguage;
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
     */
    private List<String> actionDownloadCurrentlyActive;
    private String lastRecordedActionRequested;
    private int lastErrorLogin;
    private int lastErrorPlayer;
    private int lastErrorIntro;
    private int lastError;
    private boolean lastLoginSuccess;
    private int actionAppGetDataCounter;
    private JSONArray currentRevealedItems;   // Holds view specific config data
    private String currentSessionId;     // Holds the unique ID of the current WebView session
    private boolean currentDebug;                   // Holds the current debug flag for this application and instance
    private boolean currentRestricted;              // Holds the current restriction flag for this application

    // Product / Issue Data holders:
    private LinkedHashMap<String, String> mapIssueIdentByStoreProductId;              // key is the store product ID :: value is the CI internal issue ident
    private LinkedHashMap<String, String> mapIssueIdentBySku;              // key is the SKU :: value is the CI internal issue ident
    private LinkedHashMap<String, String> mapSubscriptionIdentByStoreProductId;       // key is the store product ID :: value is the CI internal subscription ident
    private LinkedHashMap<String, String> mapStoreProductIdByIssueIdent;              // key is the CI internal issue ident :: value is the store product ID
    private LinkedHashMap<String, String> mapStoreProductIdBySubscriptionIdent;       // key is the CI internal subscription ident :: value is the store product ID
    private LinkedHashMap<String, String> mapStoreProductIdByBundleIdent;       // key is the CI internal bundle ident :: value is the store product ID
    private LinkedHashMap<String, String> mapBundleIdentByStoreProductId;       // key is the Store Product Id :: value is the bundle
    /**
     * Maps one bundle ident to the list of issue idents it contains, so an issue can appear under
     * several bundles.
     */
    private LinkedHashMap<String, List<String>> mapBundledIssues; // all included issues (ident) by bundle ident
    /**
     * By AsyncTask's type parameters, each task takes String parameters, reports Integer progress
     * and ends with a DownloadResult.
     */
    private LinkedHashMap<String, AsyncTask<String, Integer, DownloadResult>> activeDownloadIssueTasks;
    /**
     * Keyed by a String with Integer values; the int constants above overlap in value, so the
     * meaning of a value depends on which group stored it.
     */
    private LinkedHashMap<String, Integer> commanderTaskDownload;
    private List<String> allInventorySubs;
    private List<String> allInventoryProducts;
    private List<String> allInventoryItems;
    private List<String> currentNonFreeIssues;
    private List<String> currentNonFreeSubscriptions;
    private List<String> currentPurchasedSubscriptions;
    private List<String> currentProjects;
    private List<String> currentNonFreeBundles;
    private List<String> currentPurchasedBundles;
    private List<String> currentPurchasedIssues;

    // JSON Data holders:
    private LinkedHashMap<String, JSONObject> mapDigitalContentJSON;                  // JSON data hash-map by issue identifier stored as string
    private LinkedHashMap<String, JSONObject> mapSubscriptionsJSON;       // JSON data hash-map by subscription identifier stored as string
    private LinkedHashMap<String, JSONObject> mapMembershipsJSON;         // JSON data hash-map by membership identifier stored as string
    private LinkedHashMap<String, JSONObject> mapBundlesJSON;         // JSON data hash-map by bundle identifier stored as string

    /**
     * A held wake lock keeps the CPU awake until it is released, so each acquire needs a matching
     * release on every exit path.
     */
    private PowerManager.WakeLock wakeLockDownloadIssue;

    private View uiBlocker;
    private ProgressBar circleProgressBar;
    private ProgressBar horzProgressBar;
    // Helper objects:
    private NumberFormat currentCurrencyFormat;
    /**
     * NumberFormat instances are not synchronized, so using these from a background task and the
     * UI thread at once needs outside locking.
     */
    private NumberFormat currentCurrencySymbolFormat;

    private String currentAppUser;
    private String currentAppPass;

    private String restartParameter;

    private boolean loginSkipped;

    private boolean deviceIsOnline;

    private String activeProjectId;

    /**
     * Has no access modifier, so it is visible to every class in the activities package, not only
     * this one.
     */
    IabHelper inAppGooglePlayBillingHelper;

    // Main thread handler:
    private Handler mainThreadHandler;

    private String notificationChannelId;

    /**
     * A non-static inner class, so each instance keeps a reference to its Chooser and can only be
     * created in a Chooser instance context; code starts at 0 and genver at null when not set.
     */
    private class DownloadResult {
        int code;
        String genver;
    }
}
