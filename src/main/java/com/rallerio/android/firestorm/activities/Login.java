/*
 * Hosts a login screen drawn by a WebView from a local HTML file and signs the user in against a
 * SOAP backend. onCreate copies the launch extras into fields, sets up the WebView and a
 * JavaScript bridge named "Android", then runs TaskInit. Its result goes to listenerOnMainEvents,
 * which either auto-logs-in with a saved account through TaskLogin or unblocks the UI. A page
 * action goes through processJavascriptCall to checkUserCredentials, whose verification callback
 * answers the page and then runs TaskLogin. TaskLogin parses the returned configuration into the
 * shared fields, and on success startChooser forwards them all to Chooser. A background thread
 * polls connectivity until terminateAllThreads is set, and every WebView or view update from other
 * threads is posted through mainThreadHandler.
 */
package com.rallerio.android.firestorm.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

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
import com.rallerio.android.firestorm.helpers.Unzip;
import com.rallerio.android.firestorm.log.ErrorLog;

import ed.firestorm.lib.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-screen activity; every piece of session and configuration state lives in the private
 * fields declared near the end of the class and is passed on to the next activity through intent
 * extras.
 */
public class Login extends Activity
{
  /**
   * TAG is the shared log tag; ANAME prefixes every log line and thread name, and punchTheCard
   * stores it as the "Activity" value.
   */
  private final static String TAG = "ED.Firestorm";
  private final static String ANAME = "Login";

  /**
   * Assigned by setOnMainEvents; the activity's own events are dispatched to listenerOnMainEvents,
   * not to this field.
   */
  public OnMainEvents onMainEvents;
  /**
   * Central event handler. onInitComplete and onLoginResult are called from
   * AsyncTask.onPostExecute on the main thread, onAlertButtonClick from dialog buttons, and
   * onOnlineStatusChange from the status checker thread, which is why that method only hands
   * script to injectJavascript.
   */
  private OnMainEvents listenerOnMainEvents = new OnMainEvents()
  {
    @Override
    public void onInitComplete(int status)
    {
      Log.d(TAG, ANAME+".onInitComplete("+status+")");

      // 100000 = init OK....
      if (status == StatusCodes.INIT_SUCCESS)
      {
        // The saved account is read only after init succeeds; an empty account means no
        // credentials were stored.
        savedAccount = appAccount.getAppAccount();

        // Auto-login needs both a connection and a stored account; the "auto" and "no" arguments
        // make TaskLogin skip saving the credentials again.
        if (deviceIsOnline && !savedAccount.empty())
        {
          new TaskLogin().execute(savedAccount.u, savedAccount.p, "auto", "no");
        } else
        {
          // Without auto-login the blocker is lifted so the user can fill in the page form.
          enableUserInterface(true);
        }
      } else
      {
        // On init failure lastError is set before alertTheMedia, because that alert appends the
        // formatted last error; its single button maps to ALERT_BUTTON_FINISH, which closes the
        // activity.
        enableUserInterface(true);
        lastError = ERROR_INIT;
        alertTheMedia(Login.this, new AlertData(
                getResString(R.string.Initialization),
                getResString(R.string.init_error),
                new int[] {DialogInterface.BUTTON_NEUTRAL},
		new String[] {getResString(R.string.Continue)},
                new int[] {Const.ALERT_BUTTON_FINISH}),
                true);
      }
    }

    @Override
    public void onOnlineStatusChange(boolean isOnline)
    {
      // The placeholder receives a quoted JavaScript string, so going online injects
      // loginJS.netAvailableChanged('Available') and going offline injects
      // loginJS.netAvailableChanged('clientError').
      final String js = JS_NET_AVAILABLE_CHANGED.replace(
          "#P1", isOnline ? "'Available'" : "'clientError'");
      injectJavascript(js);
    }

    @Override
    public void onAlertButtonClick(int answer, DialogInterface dialog, int btnClicked)
    {
      // answer is the Const id stored in AlertData.buttonId for the pressed button, not the
      // DialogInterface button type; other ids such as ALERT_BUTTON_CONTINUE match no case, so the
      // dialog simply closes and the activity stays.
      switch (answer)
      {
        // Continue (close)....
        case Const.ALERT_BUTTON_FINISH:
          Login.this.finish();
          break;

        // Reset config profile....
        case Const.ALERT_BUTTON_YES:
          // Only the page-load error dialog in onReceivedError offers Yes, and it sets
          // ERROR_HTML_ERROR first, so this check ties the answer to that dialog.
          if (lastError == ERROR_HTML_ERROR)
          {
            // The profile is reset before cleanup so that the restart intent in
            // performConfigProfileCleanUpAndRestart carries the default profile name.
            appSettings.setConfigProfile(
                getResString(R.string.default_config_profile));
            Log.i(TAG, ANAME+".configProfile.reset");
            performConfigProfileCleanUpAndRestart();
          }
          break;
      }
    }

    @Override
    public void onLoginResult(int status)
    {
      Log.d(TAG, ANAME+".onLoginResult("+status+")");
      // Records the outcome under key "Last" in the "Login.Data" preferences, choosing one of two
      // fixed marker strings by whether the status is LOGIN_SUCCESS.
      saveLoginData("Last",
	  status == StatusCodes.LOGIN_SUCCESS ? "5ufaStEf" : "2abreGAC");

      // 200001 = login complete....
      if (status != StatusCodes.LOGIN_SUCCESS)
      {
        // Both the blocker and the WebView are re-enabled so the user can retry from the page.
        enableUserInterface(true);
        disableWebView(false);
        // 200101 = invalid credentials....
        boolean invalid_credentials = status == StatusCodes.LOGIN_FAILED;
        if (!invalid_credentials)
        {
          lastError = ERROR_LOGIN_PROCESSING;
        }
        alertTheMedia(Login.this, new AlertData(
            getResString(R.string.Login),
            invalid_credentials ? getResString(R.string.invalid_credentials_msg)
                : getResString(R.string.login_processing_error),
            new int[] {DialogInterface.BUTTON_NEUTRAL},
            new String[] {getResString(R.string.Continue)},
            new int[] {Const.ALERT_BUTTON_CONTINUE}),
            !invalid_credentials);
      } else
      {
        // Chooser is started before finish so the login screen is not left on the back stack.
        startChooser();
        finish();
      }
    }

    @Override
    public void onKeyboardStateChange(boolean hidden)
    {
      Log.d(TAG, ANAME + ".keyboard.hidden=" + hidden);
      // When the keyboard is shown the window leaves fullscreen, and when hidden it returns; each
      // branch adds one flag and clears the other so only one is active at a time.
      if (!hidden)
      {
         final Window window = getWindow();
         window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
         window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      } else
      {
         final Window window = getWindow();
         window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
         window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      }
    }
  };

  /** Called when the activity is first created. */
  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The order below matters: extras and settings are read before the WebView is configured, and
    // TaskInit and the page load start only after the bridge and the account store exist.
    super.onCreate(savedInstanceState);
    Log.d(TAG, ANAME+".Create");
    setContentView(R.layout.activity_login);

    // Get the values, passed by previous activity....
    Intent i = getIntent();
    // Absent string extras become null; numeric extras default to appType 1, appVersionCode 1,
    // appCoreVersion 100000, lastErrorIntro 0 and purchase flag 1, and currentRestricted defaults
    // to false.
    currentSessionId = i.getStringExtra("currentSessionId");
    currentAppType = i.getIntExtra("currentAppType", 1);
    currentHubType = i.getStringExtra("currentHubType");
    currentAppIdent = i.getStringExtra("currentAppIdent");
    currentVersions = i.getStringExtra("currentVersions");
    appVersionCode = i.getIntExtra("appVersionCode", 1);
    appVersionName = i.getStringExtra("appVersionName");
    appCoreVersion = i.getIntExtra("appCoreVersion", 100000);
    currentAuthMethod = i.getStringExtra("currentAuthMethod");
    currentAppUser = i.getStringExtra("currentAppUser");
    currentAppPass = i.getStringExtra("currentAppPass");
    soapWSDL = i.getStringExtra("soapWSDL");
    soapBase = i.getStringExtra("soapBase");
    soapHost = i.getStringExtra("soapHost");
    defaultChooserHTML = i.getStringExtra("defaultChooserHTML");
    defaultLoginHTML = i.getStringExtra("defaultLoginHTML");
    currentRestricted = i.getBooleanExtra("currentRestricted", false);
    currentFolioIdent = i.getStringExtra("currentFolioIdent");
    currentPurchasedProductsSKU = i.getStringExtra("currentPurchasedProductsSKU");
    currentPurchasedSubscriptionsSKU = i.getStringExtra("currentPurchasedSubscriptionsSKU");
    uniqueDeviceId = i.getStringExtra("uniqueDeviceId");
    lastErrorIntro = i.getIntExtra("lastErrorIntro", 0);
    currentConfigProfile = i.getStringExtra("currentConfigProfile");
    currentLanguage = i.getStringExtra("currentLanguage");
    currentPurchaseFlag = i.getIntExtra("currentPurchaseFlag", 1);
    currentVersionScreens = i.getStringExtra("currentVersionScreens");
    // A missing device id from the launching activity falls back to the Android ID.
    if (uniqueDeviceId == null)
    {
      uniqueDeviceId = AndroidId.getAndroidId(this);
    }
    currentPreviewAccount = i.getStringExtra("currentPreviewAccount");
    firstAppRun = i.getBooleanExtra("firstAppRun", false);
    currentRestartParam = i.getStringExtra("currentRestartParam");

    // Reset the terminate threads flag....
    terminateAllThreads = false;
    // This is initial run....
    initialRun = true;

    // Save UAG string....
    userAgentTrailer = getHttpUserAgentStringTrailer();

    // Create the app settings controller and get it data....
    appSettings = new AppSettings(this);

    // Create Handler to UI Thread....
    mainThreadHandler = new Handler(getMainLooper());

    // Setup UI....
    circleProgressBar = findViewById(R.id.loginProgress);
    // Full-screen view that covers the page while work is running; onStart hides it and
    // enableUserInterface toggles it.
    uiBlocker = findViewById(R.id.loginUIBlocker);

    // WebKit stuff....
    webView = findViewById(R.id.webLogin);
    // Reads the layer type from appSettings, so it has to stay after AppSettings is constructed.
    setWebViewLayerType();
    // JAVA Script....
    WebSettings webSettings = webView.getSettings();
    // JavaScript is needed both for the page itself and for the "Android" bridge added below;
    // window opening and DOM storage are enabled for the page's scripts.
    webSettings.setJavaScriptEnabled(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setDomStorageEnabled(true);
    // Display related....
    webSettings.setUseWideViewPort(true);
    // Together with the wide viewport this lays the page out at the screen width.
    webSettings.setLoadWithOverviewMode(true);
    // Media related....
    webSettings.setMediaPlaybackRequiresUserGesture(false);

    // Make sure we disable the UI until we start fully operational state...
    if (sandbox())
    {
      // Check if we have special set font size....
      if (appSettings.setTextZoom100())
      {
        // In sandbox builds text zoom is forced to 100 only when the setting asks for it,
        // otherwise the system font scale applies; other builds always force 100.
        webSettings.setTextZoom(100);
      }
    } else
    {
      // No saved settings, force 100%....
      webSettings.setTextZoom(100);
    }
    // The WebView stays disabled until enableUserInterface(true) runs after init or a failed
    // login.
    disableWebView(true);

    // This is enabling remote debugging over USB possible on a real device....
    if (sandbox())
    {
      // Remote debugging of the page is turned on only in sandbox builds.
      WebView.setWebContentsDebuggingEnabled(true);
    }

    WebViewClient webViewClient = new WebViewClient()
    {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        Log.d(TAG, ANAME+".shouldOverrideUrlLoading");
        // Returning true cancels every navigation the page attempts, so the WebView stays on the
        // login HTML and the page reaches native code only through the bridge.
        return true;
      }

      @Override
      public void onPageFinished(WebView view, String url)
      {
        // onPageFinished can fire more than once, for example after the about:blank load in
        // onReceivedError; initialRun, set in onCreate, keeps the checker thread and the version
        // scripts to a single run.
        if (initialRun)
        {
          Log.d(TAG, ANAME+".initialRun Start ");
          initialRun = false;
          /// Activate the connectivity monitor....
          startOnlineStatusChecker();
          // Send versions to the web....
          sendVersionsToWebView();
          // Send framework to the web....
          sendFrameworkIdToWebView();
          Log.d(TAG, ANAME+".initialRun End");
        }
      }

      @SuppressLint("NewApi")
      @Override
      public void onReceivedError(WebView view, int errorCode,
                                  String description, String failingUrl)
      {
        // Force a blank page....
        webView.loadUrl("about:blank");

        // lastError marks this failure so that a Yes answer in onAlertButtonClick resets the
        // profile.
        lastError = ERROR_HTML_ERROR;
        Log.e(TAG, ANAME+".ReceivedError:"
            +" ("+errorCode+") "
            +description
            +" URL="
            +failingUrl);

        // A sandbox build on a non-default profile is offered a reset: Yes maps to
        // ALERT_BUTTON_YES and restarts with the default profile, No maps to ALERT_BUTTON_FINISH;
        // all other cases get the plain init error that closes the activity.
        if (sandbox() &&
            !appSettings.configProfile().equals(
                getResString(R.string.default_config_profile)))
        {
          alertTheMedia(Login.this, new AlertData(
              getResString(R.string.Initialization),
              "Initalization error occured.\n\nDo you want to change profile to default one?",
              new int[] {
                  DialogInterface.BUTTON_POSITIVE,
                  DialogInterface.BUTTON_NEGATIVE
              },
              new String[] {
                  getResString(R.string.Yes),
                  getResString(R.string.No)
              },
              new int[] {
                  Const.ALERT_BUTTON_YES,
                  Const.ALERT_BUTTON_FINISH
              }),
              true);
        } else
        {
          alertTheMedia(Login.this, new AlertData(
              getResString(R.string.Initialization),
              getResString(R.string.init_error),
              new int[] {DialogInterface.BUTTON_NEUTRAL},
              new String[] {getResString(R.string.Continue)},
              new int[] {Const.ALERT_BUTTON_FINISH}),
              true);
        }
      }
    };
    webView.setWebViewClient(webViewClient);
    // This is needed for Debug console msg logging....
    webView.setWebChromeClient(new WebChromeClient());
    // JavaScript bridge....
    webView.addJavascriptInterface(
        new Object()
        {
          // The annotation is required for the method to be visible to page scripts, which call
          // window.Android.callNativeApp with a JSON string; the WebView calls it on a background
          // thread, not the main thread.
          @JavascriptInterface
          public void callNativeApp(String jsonParams)
          {
            processJavascriptCall(jsonParams);
          }
        }
        , "Android");
    // Passing false clears only the in-memory cache, not the disk cache; the history is cleared as
    // well.
    webView.clearCache(false);
    webView.clearHistory();

    deviceIsOnline = Connectivity.deviceIsOnline(this);
    // The saved state starts as the opposite of the current one, so the checker's first pass
    // always sees a change and tells the freshly loaded page the real state; online at start gives
    // saved false, and the first poll reports true.
    savedOnlineState = !deviceIsOnline;
    Log.d(TAG, ANAME+".deviceIsOnline = "+deviceIsOnline);

    // Get current app account and if any...
    appAccount = new AppAccount(this);

    // Do the init tasks....
    new TaskInit().execute();

    // Load the default LOGIN screen....
    webView.loadUrl("file://" + defaultLoginHTML);
    // Keeps a copy of the login HTML under "copied/app_default-login.html" in the app's public
    // directory.
    Common.copyFile(defaultLoginHTML,
        Storage.appPublicDirectory().concat("/copied/app_default-login.html"));

    // Punch....
    punchTheCard();
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // The blocker is hidden on every start; enableUserInterface shows it again whenever work
    // begins.
    uiBlocker.setVisibility(View.GONE);
    Log.d(TAG, ANAME+".Start");
  }

  @Override
  public void onStop()
  {
    super.onStop();
    Log.d(TAG, ANAME+".Stop");
  }

  @Override
  protected void onDestroy()
  {
    // Stop the online status checker....
    terminateAllThreads = true;
    // The flag is set before super.onDestroy; the checker loop reads it only after its current
    // sleep, so it can outlive the activity by up to 15 seconds.
    super.onDestroy();
    Log.d(TAG, ANAME+".Destroy");
  }

  @Override
  protected void onResume()
  {
    // Reset the terminate threads flag....
    terminateAllThreads = false;
    // Reset last error....
    lastError = STATUS_UNDEFINED;
    // Clearing the flag here does not restart a checker thread that has already exited; only the
    // first onPageFinished starts one.
    super.onResume();
  }

  public void setOnMainEvents(OnMainEvents onMainEvents)
  {
    // Replaces any earlier listener; the value is only stored.
    this.onMainEvents = onMainEvents;
  }

  private boolean performGeneralInitTasks()
  {
    // Returns true unconditionally, so TaskInit always reports INIT_SUCCESS.
    Log.d(TAG, ANAME+".performGeneralInitTasks");
    return true;
  }

  private void processJavascriptCall(String jsonParams)
  {
    try
    {
        // jsonParams must hold a JSON object; parse failures are logged and otherwise ignored, and
        // a missing or null "action" returns without any effect.
        JSONObject json = new JSONObject(jsonParams);
        if (json.isNull("action"))
        {
          return;
        }
        String action = json.getString("action");
        // The raw action string is mapped to a Const action id; ids with no case here fall to the
        // default branch.
        int iaction = Codes.translateRawAction(action);
        Log.d(TAG, ANAME+".Action = " + "(" + action + ")");
        switch (iaction)
        {
          // Action not available....
          case Const.ACTION_LOGIN:
            // ACTION_LOGIN is only logged and performs nothing.
            Log.d(TAG, ANAME+".Action = " +
              "(" + action + ")" + " ** D I S A B L E D **");
            break;

          // This is usual and normal action for this activity (login)....
          case Const.ACTION_LOGIN_ED_USER:
            // optString yields an empty string for missing fields, so checkUserCredentials never
            // receives null here.
            String username = json.optString("username");
            String password = json.optString("password");
            String callbackId = json.optString("callbackId");
            Log.d(TAG, ANAME+".Action = " +
                "(" + action + ")" +
                " callbackId=" +"[" + callbackId +"]" +
                " username=" + "[" + username+"]"
            );
            // The UI is blocked before verification; the failure path in onVerifyFinished unblocks
            // it, and on success TaskLogin's result either unblocks it or leaves for Chooser.
            enableUserInterface(false);
            checkUserCredentials(username, password, callbackId);
            break;

          default:
            // Unrecognised actions are shown as a toast only in sandbox builds.
            if (sandbox())
            {
              Toast.makeText(this, action, Toast.LENGTH_SHORT).show();
            }
            break;
        }
    } catch (JSONException e)
    {
      final String errorMsg = ANAME+".processJavascriptCall.Error: "+
          Common.formatException(e);
      Log.e(TAG, errorMsg);
      ErrorLog.add(errorMsg);
    }
  }

  private void injectJavascript(final String js)
  {
    // evaluateJavascript has to run on the main thread, and callers include the checker thread and
    // the bridge thread, so the script is always posted; the null callback discards any result.
    mainThreadHandler.post(
        new Runnable()
        {
          @Override
          public void run()
          {
            webView.evaluateJavascript(js, null);
          }
        });
  }

  private void startOnlineStatusChecker()
  {
    Log.d(TAG, ANAME+".startOnlineStatusChecker");
    Thread thread = new Thread(
        new Runnable()
        {
          @Override
          public void run()
          {
            // terminateAllThreads is volatile, so the value set in onDestroy is seen by this
            // thread on its next pass.
            while (!terminateAllThreads)
            {
              try
              {
                deviceIsOnline = Connectivity.deviceIsOnline(Login.this);
                // The page is notified only on a transition, not on every poll.
                if (savedOnlineState != deviceIsOnline)
                {
                  Log.i(TAG, ANAME + ".OnlineStatusChange: " +
                      savedOnlineState + " > " +
                      deviceIsOnline);
                  listenerOnMainEvents.onOnlineStatusChange(deviceIsOnline);
                }
                savedOnlineState = deviceIsOnline;
                // Polls every 15 seconds while online and every 5 seconds while offline, so a
                // restored connection is noticed sooner.
                Thread.sleep(deviceIsOnline ? 15000 : 5000);
              } catch (InterruptedException e)
              {
                // An interrupted sleep is logged and the loop continues; only the flag ends it.
                final String errorMsg = ANAME+ ".startOnlineStatusChecker.Error: "+
                    Common.formatException(e);
                Log.e(TAG, errorMsg);
                ErrorLog.add(errorMsg);
              }
            }
          }
        }, "EDF."+ANAME+"$OnlineStatusChecker");
    // Minimum priority keeps the polling from competing with UI work.
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
  }

  private void alertTheMedia(Context context, final AlertData alertData,
                             boolean show_last_error)
  {
    // Make sure we are in the main (UI) thread...
    if (!Common.thisIsMainThread())
    {
      // Called off the main thread this method does nothing at all; every caller shown runs on the
      // main thread (onPostExecute, WebViewClient callbacks and dialog clicks).
      return;
    }

    AlertDialog alert = new AlertDialog.Builder(
        context, R.style.AlertDialog).create();

    alert.setIcon(R.drawable.custom_app_icon_small);
    alert.setTitle(alertData.title);
    alert.setCancelable(false);
    // The message is alertData.msg plus, when show_last_error is true,
    // Common.formatLastError(lastError), so callers set lastError before calling.
    alert.setMessage(alertData.msg.concat(
        show_last_error ?
            Common.formatLastError(lastError) : ""));

    // The loop length comes from buttonId, so buttonType and buttonCaption need at least as many
    // entries; each button reports its own buttonId as the answer.
    for (int idx = 0; idx < alertData.buttonId.length; idx++)
    {
      // A final copy of the index is needed for the anonymous listener to capture it.
      final int btnIdx = idx;
      alert.setButton(alertData.buttonType[idx],
          alertData.buttonCaption[idx],
          new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int btnClicked)
            {
              listenerOnMainEvents.onAlertButtonClick(
                  alertData.buttonId[btnIdx], dialog, btnClicked);
            }
          }
      );
    }

    // The dialog is not shown while the activity is finishing, since its window would belong to an
    // activity being torn down.
    if (!isFinishing())
    {
      alert.show();
    }
  }

  private void startChooser()
  {
    Log.d(TAG, ANAME+".startChooser");
    // Forwards every session and configuration field; after TaskLogin these may hold values
    // replaced by loadNewConfiguration, and lastError travels as "lastErrorLogin".
    Intent next = new Intent(this, Chooser.class);
    next.putExtra("defaultChooserHTML", defaultChooserHTML);
    next.putExtra("defaultLoginHTML", defaultLoginHTML);
    next.putExtra("currentSessionId", currentSessionId);
    next.putExtra("currentAppType", currentAppType);
    next.putExtra("currentHubType", currentHubType);
    next.putExtra("soapBase", soapBase);
    next.putExtra("soapHost", soapHost);
    next.putExtra("soapWSDL", soapWSDL);
    next.putExtra("currentAppIdent", currentAppIdent);
    next.putExtra("currentVersions", currentVersions);
    next.putExtra("appVersionCode", appVersionCode);
    next.putExtra("appVersionName", appVersionName);
    next.putExtra("appCoreVersion", appCoreVersion);
    next.putExtra("currentAuthMethod", currentAuthMethod);
    next.putExtra("currentAppUser", currentAppUser);
    next.putExtra("currentAppPass", currentAppPass);
    next.putExtra("currentRestricted", currentRestricted);
    next.putExtra("currentFolioIdent", currentFolioIdent);
    next.putExtra("currentPurchasedProductsSKU", currentPurchasedProductsSKU);
    next.putExtra("currentPurchasedSubscriptionsSKU", currentPurchasedSubscriptionsSKU);
    next.putExtra("uniqueDeviceId", uniqueDeviceId);
    next.putExtra("lastErrorIntro", lastErrorIntro);
    next.putExtra("lastErrorLogin", lastError);
    next.putExtra("currentConfigProfile", currentConfigProfile);
    next.putExtra("currentLanguage", currentLanguage);
    next.putExtra("currentPurchaseFlag", currentPurchaseFlag);
    next.putExtra("currentPreviewAccount", currentPreviewAccount);
    next.putExtra("firstAppRun", firstAppRun);
    next.putExtra("currentRestartParam", currentRestartParam);
    startActivity(next);
    // Cross-fades into Chooser instead of the default transition.
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  // Disable/Enable WebView....
  private void disableWebView(boolean disable)
  {
    // Only toggles the enabled state; unlike enableUserInterface it runs directly and leaves the
    // blocker and spinner alone.
    webView.setEnabled(!disable);
  }

  /**
   * Runs on the TaskLogin background thread. The raw response is written to the config file before
   * parsing, so even an unparsable one is stored. Any missing key throws JSONException and returns
   * false, which TaskLogin reports as LOGIN_REQUEST_ERROR; fields assigned before the failing key
   * keep their new values.
   */
  private boolean loadNewConfiguration(String configuration)
  {
    Log.d(TAG, ANAME+".loadNewConfiguration");

    // Save new config....
    Common.stringToFile(Storage.appConfigFileName(null), configuration);

    // The previous screens version is kept to decide below whether new screens must be fetched.
    String oldVersionScreens = currentVersionScreens;

    try
    {
      JSONObject jobj = new JSONObject(configuration);
      String configVersion = jobj.getJSONObject("config")
          .getString("version");
      // The screen cache paths in the configuration are relative to the app root directory.
      defaultChooserHTML = Storage.appRootDirectory().concat(jobj.getJSONObject("config")
          .getJSONObject("content")
          .getJSONObject("screens")
          .getJSONObject("chooser")
          .getString("cache"));
      defaultLoginHTML = Storage.appRootDirectory().concat(jobj.getJSONObject("config")
          .getJSONObject("content")
          .getJSONObject("screens")
          .getJSONObject("login")
          .getString("cache"));
      // The folio ident comes from the first element of the data content array.
      currentFolioIdent = jobj.getJSONObject("data")
          .getJSONArray("content")
          .getJSONObject(0).getString("ident");
      currentVersionScreens = jobj.getJSONObject("screens")
          .getString("version");
      String dataGenver = jobj.getJSONObject("data")
          .getJSONArray("version")
          .getJSONObject(0).getString("genver");

      // Builds a key-plus-object fragment without outer braces; config "3", screens "7" and data
      // "12" give "versions":{"config":"3","screens":"7","data":"12"}, which the next TaskLogin
      // sends to GetAppData.
      currentVersions =
          "\"versions\":{"+
              "\"config\":\""+ configVersion + "\","+
              "\"screens\":\""+
                  currentVersionScreens + "\","+
              "\"data\":\""+ dataGenver + "\""+
              "}";

      currentAppIdent = jobj.getJSONObject("config")
          .getJSONObject("content")
          .getJSONObject("app")
          .getString("ident");
      String app_type = jobj.getJSONObject("config")
          .getJSONObject("content")
          .getJSONObject("app")
          .getString("type");
      // The restricted flag arrives as a string and is turned into a boolean by
      // Common.getBooleanValueIdiotProof.
      currentRestricted = Common.getBooleanValueIdiotProof(jobj
          .getJSONObject("config")
          .getJSONObject("content")
          .getJSONObject("app")
          .getString("restricted"));
      currentAuthMethod = jobj.getJSONObject("config")
          .getJSONObject("content")
          .getJSONObject("app")
          .getJSONObject("authentication")
          .getString("method");
      JSONObject jobj_url = jobj.getJSONObject("config")
          .getJSONObject("content")
          .getJSONObject("app")
          .getJSONObject("soap")
          .getJSONObject("url");
      soapHost = jobj_url.getString("host");
      soapBase = jobj_url.getString("base");
      soapWSDL = jobj_url.getString("wsdl");
      JSONObject jobj_hub = jobj.getJSONObject("config")
          .getJSONObject("content")
          .getJSONObject("app")
          .getJSONObject("soap")
          .getJSONObject("hub");
      currentAppUser = jobj_hub.getString("username");
      currentAppPass = jobj_hub.getString("password");
      currentHubType = jobj_hub.getString("type");
      // The textual app type is translated to the int form used elsewhere.
      currentAppType = Common.translateAppType(app_type);

      // Screens are fetched only when flagged (screens.changed == 1, or any sandbox build) and
      // new: changed 1 with old "7" and new "8" downloads, both "7" does not; a null old version
      // always counts as new, and sandbox with alwaysDownloadScreens forces it.
      if ((jobj.getJSONObject("screens").optInt("changed") == 1) ||
          sandbox())
      {
        if (!currentVersionScreens.equals(oldVersionScreens) ||
            (sandbox() && appSettings.alwaysDownloadScreens()))
        {
          // Everything is OK we want NEW stuff and have it offered!
          Log.d(TAG, ANAME + ".loadNewConfiguration.new.screens");
          downloadScreensContent(
              jobj.getJSONObject("screens").getString("content"));
        }
      }
    } catch (JSONException e)
    {
      final String errorMsg = ANAME+".loadAppConfiguration.parseJSON(1).Error: "+
          Common.formatException(e);
      Log.e(TAG, errorMsg);
      ErrorLog.add(errorMsg);
      return false;
    }
    return true;
  }

  /**
   * Called from loadNewConfiguration on the background thread; loadNewConfiguration returns true
   * whatever this returns.
   */
  private boolean downloadScreensContent(String screensContentUrl)
  {
    Log.d(TAG, ANAME+".downloadScreensContent");

    Storage.checkAppDownloadDirectory();
    final String file = Storage.appDownloadDirectory().concat("/").
        concat("screens.zip");
    // Any earlier screens.zip is deleted so that a failed download leaves no stale archive.
    Common.deleteFile(file);
    boolean success = Download.downloadFromUrl(screensContentUrl,
        file, null, Download.READ_TIMEOUT_MEDIUM, Download.CAPACITY_SMALL);
    if (success)
    {
      Log.d(TAG, ANAME+".downloadScreensContent.unzip");
      // The archive is unpacked into the assets directory and then deleted; on failure nothing is
      // unpacked.
      Unzip.exec(file, Storage.appAssetsDirectory());
      Common.deleteFile(file);
    } else
    {
      Log.e(TAG, ANAME+".downloadScreensContent.Failed");
    }
    return success;
  }

  // Get resource string help routine....
  private String getResString(int stringId)
  {
    // Resolves a string resource for the current configuration.
    return getResources().getString(stringId);
  }

  private void saveLoginData(String creds_type, String creds)
  {
    // Save login related data....
    SharedPreferences globalStorage = getSharedPreferences(
        "Login.Data", MODE_PRIVATE);
    SharedPreferences.Editor editor = globalStorage.edit();
    editor.putString(creds_type, creds);
    // commit writes synchronously; it is called from onLoginResult on the main thread.
    editor.commit();
  }


  private void setWebViewLayerType()
  {
    // Any value other than the two known constants falls back to a hardware layer.
    final int layerType = appSettings.webViewLayerType();
    switch (layerType)
    {
      // Hardware layer....
      case AppSettings.LAYER_TYPE_HARDWARE:
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        break;

      // Software layer....
      case AppSettings.LAYER_TYPE_SOFTWARE:
        // *** This will kill acceleration! ***
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        break;

      default:
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        break;
    }

    Log.d(TAG, ANAME+".setWebViewLayerType = "+layerType);
  }

  private String getHttpUserAgentStringTrailer()
  {
    SharedPreferences globalStorage = getSharedPreferences(
        "General", MODE_PRIVATE);
    // Reads the user agent saved under "UAG" in the "General" preferences, falling back to the
    // system http.agent property; the value is passed to SOAP and LinkedAccount.
    return globalStorage.getString("UAG", System.getProperty("http.agent"));
  }

  private void sendVersionsToWebView()
  {
    // With SDK 30 and version code 42 this gives
    // webapp.appFrameworkVersion='30';webapp.appVersion='42';webapp.appIdentifier= followed by the
    // quoted package name.
    String javaScript =
        JS_SEND_VERSIONS.
            replace("#P1", Integer.toString(Build.VERSION.SDK_INT)).
            replace("#P2", Integer.toString(appVersionCode)).
            replace("#P3", getPackageName());
    injectJavascript(javaScript);
  }

  private void sendFrameworkIdToWebView()
  {
    // Posted after the versions script, and posts run in order on the main thread.
    injectJavascript(JS_FRAMEWORK_ID);
  }

  private void performConfigProfileCleanUpAndRestart()
  {
    Log.i(TAG, ANAME+".configProfile.cleanUp");

    // The UI stays blocked while cached files are deleted and the activity restarts.
    enableUserInterface(false);
    Thread thread = new Thread(
        new Runnable()
        {
          @Override
          public void run()
          {
            // Delete assets web cached items....
            Common.deleteFolderContent(new File(Storage.appAssetsDirectory()));
            // Delete all downloaded stuff as well....
            Common.deleteFolderContent(new File(Storage.appDownloadDirectory()));

            // Back on the main thread, Intro is started with "configProfileChanged" holding the
            // profile set just before, and this activity finishes.
            mainThreadHandler.post(
              new Runnable()
              {
                @Override
                public void run()
                {
                  enableUserInterface(true);
                  // Restart the App with intro screen and
                  // pass the information about changed profile!...
                  Log.i(TAG, ANAME+".configProfile.restart");
                  Intent intent = new Intent(Login.this, Intro.class);
                  intent.putExtra("configProfileChanged", appSettings.configProfile());
                  startActivity(intent);
                  // Dispose the LOGIN activity....
                  finish();
                }
              });
          }
        }, "EDF."+ANAME+"$ConfigProfileCleanUp");
    // Minimum priority, as with the online checker.
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
  }

  private void punchTheCard()
  {
    // Login web view activity....
    SharedPreferences globalStorage = getSharedPreferences(
        "General", MODE_PRIVATE);
    SharedPreferences.Editor editor = globalStorage.edit();
    editor.putString("Activity", ANAME);
    // Records this activity's name as the "Activity" value in the "General" preferences each time
    // onCreate runs.
    editor.commit();
  }

  private boolean sandbox()
  {
    // Read from a boolean resource on every call; it gates the debugging, zoom, toast and
    // profile-reset behaviour.
    return getResources().getBoolean(R.bool.sandbox);
  }

  // ****************
  // Field variables.
  // ****************
  private String currentSessionId;
  /**
   * Int form of the app type; loadNewConfiguration fills it from Common.translateAppType.
   */
  private int currentAppType;
  private String currentHubType;
  private String soapWSDL;
  private String soapBase;
  private String soapHost;
  private String currentAppIdent;
  /**
   * Versions JSON fragment sent with each login request and rebuilt by loadNewConfiguration.
   */
  private String currentVersions;
  private String currentAuthMethod;
  private String currentAppUser;
  private String currentAppPass;
  private String defaultChooserHTML;
  private String defaultLoginHTML;
  private int appVersionCode;
  private String appVersionName;
  private int appCoreVersion;
  private boolean currentRestricted;
  private String currentFolioIdent;
  private String currentPurchasedProductsSKU;
  private String currentPurchasedSubscriptionsSKU;
  private String uniqueDeviceId;
  /**
   * Holds STATUS_UNDEFINED or one of the ERROR_ values; appended to alerts that ask for it, reset
   * in onResume and forwarded to Chooser.
   */
  private int lastError;
  private int lastErrorIntro;
  private String currentConfigProfile;
  private String currentLanguage;
  private int currentPurchaseFlag;
  private String currentVersionScreens;
  private String userAgentTrailer;
  private AppSettings appSettings;
  private Handler mainThreadHandler;

  // The one and only WebView in our activity...
  private WebView webView;
  private ProgressBar circleProgressBar;
  private View uiBlocker;

  private String currentPreviewAccount;
  private boolean deviceIsOnline;
  /**
   * Connectivity state from the previous poll, compared against deviceIsOnline to detect
   * transitions.
   */
  private boolean savedOnlineState;
  private AppAccount appAccount;
  private AccountData savedAccount;
  private boolean firstAppRun;
  private String currentRestartParam;
  /**
   * Stop flag for background loops; volatile because it is written on the main thread and read by
   * the checker thread.
   */
  private volatile boolean terminateAllThreads;
  /**
   * True until the first onPageFinished has run the one-time setup.
   */
  private boolean initialRun;

  /**
   * Creates window.webapp when it is missing and sets its framework id.
   */
  static final private String JS_FRAMEWORK_ID =
    "if (!window.webapp) { window.webapp={} }; window.webapp.appFrameworkId='android';";
  /**
   * The placeholders are filled by String.replace in sendVersionsToWebView, which replaces every
   * occurrence.
   */
  static final private String JS_SEND_VERSIONS =
    "webapp.appFrameworkVersion='#P1';webapp.appVersion='#P2';webapp.appIdentifier='#P3';";
  /**
   * #P1 receives a quoted string literal from onOnlineStatusChange.
   */
  static final private String JS_NET_AVAILABLE_CHANGED =
    "loginJS.netAvailableChanged(#P1)";
  /**
   * #P1 receives "callbackId,data" verbatim; callbackId "5" with data {error:''} yields
   * chooserJS.appActionComplete(5,{error:''}).
   */
  static final private String JS_APP_ACTION_COMPLETE =
    "chooserJS.appActionComplete(#P1)";

  /**
   * Negative codes keep these local errors apart from StatusCodes values.
   */
  static final private int STATUS_UNDEFINED = 0;
  static final private int ERROR_INIT = -900000;
  static final private int ERROR_LOGIN_PROCESSING = -900001;
  static final private int ERROR_HTML_ERROR = -900002;
  @SuppressWarnings("unused")
  static final private int ERROR_900003 = -900003;

  // EVENTS FROM MAIN Activity....
  public interface OnMainEvents
  {
    /**
     * Receives INIT_SUCCESS or INIT_ERROR from TaskInit.
     */
    void onInitComplete(int status);
    /**
     * Receives the StatusCodes value produced by TaskLogin.
     */
    void onLoginResult(int status);
    /**
     * Called from the checker thread, not the main thread.
     */
    void onOnlineStatusChange(boolean devOnline);
    /**
     * answer is the Const button id; dialog and btnClicked come from the dialog listener.
     */
    void onAlertButtonClick(int answer, DialogInterface dialog, int btnClicked);
    /**
     * hidden is true when the keyboard has been hidden.
     */
    void onKeyboardStateChange(boolean hidden);
  }

  // TASK FOR LOGIN....
  public class TaskLogin extends AsyncTask
      <String, Integer, Integer>
  {
    /**
     * creds holds username, password, mode and save flag in that order. An existing session id is
     * reused; otherwise a new one is requested and kept in the field, which startChooser later
     * forwards.
     */
    protected Integer doInBackground(String... creds)
    {
      // Set the thread name first....
      Thread.currentThread().setName("EDF."+ANAME+"$TaskLogin");
      Log.d(TAG, ANAME+".TaskLogin.[start]");

      SOAP soap = new SOAP(soapBase, soapBase, soapWSDL,
          currentAppUser, currentAppPass, currentHubType,
          appCoreVersion, currentAppIdent, userAgentTrailer, uniqueDeviceId);
      if (currentSessionId == null)
      {
        currentSessionId = soap.requestSessionId();
      } else
      {
        soap.setSessionId(currentSessionId);
      }

      GetAppData get_app_data = new GetAppData(soap);
      final String uname = creds[0];
      final String passw = creds[1];
      // Only the exact strings "auto" and "save" count; anything else is false.
      final boolean auto = creds[2].equals("auto");
      final boolean save = creds[3].equals("save");
      String response = get_app_data.execute(
          currentSessionId, currentAuthMethod, currentVersions,
          uname, passw,
          currentPurchasedProductsSKU,
          currentPurchasedSubscriptionsSKU,
          "0", false, null, false);
      // A null response is a request error, the exact text "Invalid login" means wrong
      // credentials, and anything else is parsed as configuration JSON.
      if (response == null)
      {
        // No data received....
        return StatusCodes.LOGIN_REQUEST_ERROR;
      } else
      {
        if (response.equals("Invalid login"))
        {
          // Invalid credentials....
          return StatusCodes.LOGIN_FAILED;
        } else
        {
          // Credentials are saved only on a manual login asking for it; every caller in this class
          // passes "auto" and "no", so this branch is skipped.
          if (!auto && save)
          {
            appAccount.saveAppAccount(uname, passw);
          }
          if (!loadNewConfiguration(response))
          {
            // No usable data received....
            return StatusCodes.LOGIN_REQUEST_ERROR;
          }
        }
      }
      // Login complete....
      return StatusCodes.LOGIN_SUCCESS;
    }

    @Override
    protected void onPostExecute(Integer status)
    {
      super.onPostExecute(status);
      Log.d(TAG, ANAME+".TaskLogin.[end]");
      // onPostExecute runs on the main thread, so onLoginResult can show dialogs and start
      // activities.
      listenerOnMainEvents.onLoginResult(status);
    }
  }

  // TASK FOR INIT....
  public class TaskInit extends AsyncTask
      <Integer, Integer, Integer>
  {
    /**
     * Renames the pool thread so its work is identifiable in logs and thread dumps.
     */
    protected Integer doInBackground(Integer... params)
    {
      // Set the thread name first....
      Thread.currentThread().setName("EDF."+ANAME+"$TaskInit");
      // Run all the init tasks....
      return performGeneralInitTasks() ? StatusCodes.INIT_SUCCESS : StatusCodes.INIT_ERROR;
    }

    @Override
    protected void onPostExecute(Integer status)
    {
      super.onPostExecute(status);
      // Hands the init status to the listener on the main thread.
      listenerOnMainEvents.onInitComplete(status);
    }
  }

  private void checkUserCredentials(String username, String password,
                                    String callbackId)
  {
    Log.d(TAG, ANAME+".checkUserCredentials");
    // Verifies the credentials through LinkedAccount with the current SOAP settings; the result
    // arrives in onVerifyFinished.
    LinkedAccount linkedAccount = new LinkedAccount(this);
    linkedAccount.setParamsSOAP(
        soapBase,
        soapWSDL,
        currentAppUser,
        currentAppPass,
        currentHubType,
        currentAuthMethod,
        appCoreVersion,
        currentAppIdent,
        userAgentTrailer,
        uniqueDeviceId);
    linkedAccount.setOnConnectFinishedListener(
        new LinkedAccount.VerifyFinishedListener()
        {

          @Override
          public void onVerifyFinished(int result)
          {
            Log.d(TAG, ANAME+".checkUserCredentials.result="+result);
            // 200001 = verified....
            if (result != StatusCodes.LOGIN_SUCCESS)
            {
              enableUserInterface(true);

              String msg = "";
              // LOGIN_FAILED and LOGIN_NO_ACCESS get their own messages; every other failing
              // result gets the generic processing error.
              switch (result)
              {
                // Invalid credentials....
                case StatusCodes.LOGIN_FAILED:
                  msg = getResString(R.string.invalid_credentials_msg);
                  break;
                // No access....
                case StatusCodes.LOGIN_NO_ACCESS:
                  msg = getResString(R.string.login_no_access);
                  break;
                default:
                  msg = getResString(R.string.login_processing_error);
                  break;
              }

              // Builds a JavaScript object literal with the message in single quotes, for example
              // {error:'...'}.
              String data = '{' + "error:" + "'" + msg +"'" + '}';
              JS_appActionComplete(callbackId, data);
            } else
            {
              // An empty error string tells the page that verification succeeded; the account is
              // then saved and TaskLogin runs with "auto" and "no", so it does not save the same
              // credentials again.
              JS_appActionComplete(callbackId, "{error:''}");
              appAccount.saveAppAccount(username, password);
              savedAccount = appAccount.getAppAccount();
              new Login.TaskLogin().execute(
                  username, password, "auto","no");
            }
          }
        });
    // The listener is registered before verify so the result reaches the callback.
    linkedAccount.verify(username, password);
  }

  private void JS_appActionComplete(String callbackId, String data)
  {
    Log.d(TAG, ANAME+".JS_appActionComplete("+callbackId + "," + data+")");
    // The callback id and data are joined with a comma to form the two call arguments.
    String params = callbackId + ',' + data;
    String javaScript = JS_APP_ACTION_COMPLETE.replace("#P1", params);
    injectJavascript(javaScript);
  }

  private void enableUserInterface(final boolean enable)
  {
    // Posted so it can be called from any thread; the blocker, WebView and spinner always switch
    // together, with enable hiding the blocker and spinner and enabling the WebView.
    mainThreadHandler.post(
        new Runnable()
        {
          @Override
          public void run()
          {
            uiBlocker.setVisibility(enable ? View.GONE : View.VISIBLE);
            webView.setEnabled(enable);
            circleProgressBar.setVisibility(enable ? View.GONE : View.VISIBLE);
          }
        });
  }

  protected void onNewIntent(Intent intent)
  {
    Log.d(TAG, ANAME+".NewIntent");
    Log.d(TAG, ANAME+".recreate");
    // The new intent is not passed to setIntent, so the recreated instance reads the extras of the
    // original launch intent.
    recreate();
  }
}
