/*
 * Hosts an issue's web content in a WebView, loaded either from a local offline file or from the
 * "full" URL inside the JSON passed as the "content" extra, and bridges page JavaScript to native
 * code. onCreate reads the intent extras, configures the WebView, and starts a timed progress bar
 * and a background init task; after every page load the framework id, status bar height and
 * version values are injected into the page. Pages call Android.callNativeApp with a JSON string,
 * which processJavascriptCall dispatches to link handling, key/value storage, bookmark SOAP calls
 * or closing the activity. Replies go back through window.webapp.appActionComplete, always
 * evaluated on the main thread. lastError and activityResult are shared by all these paths and are
 * returned to the caller, with dcIdent, by finish.
 */
package com.rallerio.android.firestorm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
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

import com.rallerio.android.firestorm.classes.AccountData;
import com.rallerio.android.firestorm.classes.AlertData;
import com.rallerio.android.firestorm.classes.AppAccount;
import com.rallerio.android.firestorm.common.Const;
import com.rallerio.android.firestorm.helpers.AndroidId;
import com.rallerio.android.firestorm.helpers.AppSettings;
import com.rallerio.android.firestorm.helpers.Codes;
import com.rallerio.android.firestorm.helpers.Common;
import com.rallerio.android.firestorm.helpers.Connectivity;
import com.rallerio.android.firestorm.helpers.SOAP;
import com.rallerio.android.firestorm.helpers.Storage;
import com.rallerio.android.firestorm.log.ErrorLog;

import ed.firestorm.lib.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Player extends Activity {
	private static final String TAG= "ED.Firestorm";
	private static final String ANAME= "Player";
	/**
	 * Negative failure codes kept in lastError; alerts created with err set to true append
	 * Common.formatLastError of the current value.
	 */
	private static final int ERROR_INIT= -400000;
	private static final int ERROR_JSON= -400001;
	private static final int ERROR_WEBVIEW= -400002;
	private static final int ERROR_JS_OBJECT= -400003;
	private static final int ERROR_400004= -400004;
	/**
	 * Serves both as TaskInit's success result and as the value lastError is reset to in onResume.
	 */
	private static final int STATUS_UNDEFINED= 0;
	/**
	 * Extra attempts in getNewVersion after the first call and the optional session retry, so at
	 * most four SOAP calls are made.
	 */
	private static final int MAX_REPEAT_SOAP= 2;
	/**
	 * Shortest time the circle spinner stays visible, measured from activityStartedAt.
	 */
	private static final long MIN_LOADER_TIME= 2000L;
	private static final String JS_FRAMEWORK_ID= "if (!window.webapp) { window.webapp={} }; window.webapp.appFrameworkId='android';if (!window.webapp) { window.webapp={} }; window.webapp.frameworkId='android';";
	private static final String JS_STATUS_BAR_HEIGHT= "window.webapp.statusBarHeight=0;";
	/**
	 * Script templates: each #Pn placeholder is replaced with String.replace before the script is
	 * injected.
	 */
	private static final String JS_TOGGLE_DEBUG_MODE= "window.webapp.debug=#P1;";
	private static final String JS_TOGGLE_WEBVIEW_OUTLINES= "window.webapp.webviewOutlines=#P1;";
	private static final String JS_SEND_VERSIONS= "webapp.appFrameworkVersion='#P1';webapp.appVersion='#P2';webapp.appIdentifier='#P3';webapp.appCoreVersion='#P4'";
	/**
	 * #P1 receives the callback id literal and a JSON payload joined by a comma, so the page
	 * function gets two arguments.
	 */
	private static final String JS_APP_ACTION_COMPLETE= "window.webapp.appActionComplete(#P1)";

	private AppSettings				appSettings;
	public OnMainEvents 			onMainEvents;
	/**
	 * Receives init completion from TaskInit and every button press from alertTheMedia.
	 */
	private OnMainEvents 			listenerOnMainEvents= new OnMainEvents() {
									@Override
									public void onInitComplete(int errorCode) {
										// Example: init finished 500 ms after onCreate, so the
										// spinner is hidden 1500 ms later; at 2500 ms the delay is
										// 0 and it hides at once.
										long dt= SystemClock.uptimeMillis() - activityStartedAt;
										Log.d(TAG, ANAME+".InitComplete = "+String.valueOf(errorCode)+" (dt="+String.valueOf(dt)+")");
										if (errorCode == STATUS_UNDEFINED) {
											new Handler().postDelayed(new Runnable() {
												@Override
												public void run() {
													circleProgressBar.setVisibility(View.GONE);
												}
											}, (MIN_LOADER_TIME > dt) ? MIN_LOADER_TIME-dt : 0);
										}
										else {
											// The only button is neutral with id
											// ALERT_BUTTON_FINISH, and the dialog cannot be
											// cancelled, so the user can only leave the activity.
											lastError= ERROR_INIT;
											alertTheMedia(Player.this, new AlertData(
											getResString(R.string.Initialization),getResString(R.string.init_error),
											new int[] {AlertDialog.BUTTON_NEUTRAL},
											new String[] {getResString(R.string.Continue)},
											new int[] {Const.ALERT_BUTTON_FINISH}), true);
										}
									}
									@Override
									public void onAlertButtonClick(int buttonID, DialogInterface dialog, int which) {
										if (buttonID == Const.ALERT_BUTTON_FINISH) {
											finish();
										}
									}
									};
	/**
	 * True until the first onPageFinished; while true, shouldOverrideUrlLoading lets every
	 * navigation load inside the WebView.
	 */
	private boolean					initialRun;
	private String					currentAppIdent, currentAppPass, currentAppUser, currentHubType, currentSessionId;
	private int						currentAppType;
	private String					currentFolioIdent, soapWSDL, soapBase;
	private int						appCoreVersion, appVersionCode;
	private String					userAgentTrailer;
	private String					dcIdent;
	private String					dcId;

	/**
	 * Null when the "content" extra cannot be parsed, which makes onCreate finish with
	 * ACTIVITY_RESULT_LOAD_ERROR.
	 */
	private JSONObject				content;
	private String					offlineURL;

	private int						lastError;
	private String					indexHTML;
	/**
	 * Scheme, host and path of indexHTML; non-preview navigations starting with it stay inside the
	 * WebView.
	 */
	private String					baseIssueURL;

	/**
	 * Result code handed to setResult in finish; the offline and load-error codes overwrite the
	 * RESULT_FIRST_USER default.
	 */
	private int						activityResult;
	private long					activityStartedAt;
	private ProgressBar 			circleProgressBar;
	private ProgressBar 			horzProgressBar;
	private WebView 				webView;
	private boolean					deviceIsOnline;
	/**
	 * Bound to the main looper so scripts can be injected from the JavaScript bridge thread and
	 * from background tasks.
	 */
	private Handler 				mainThreadHandler;
	private String					uniqueDeviceId;
	

	/* Lifecycle Events */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityResult= RESULT_FIRST_USER;
		activityStartedAt= SystemClock.uptimeMillis();
	    Log.d(TAG, ANAME+".Create");
	    setContentView(R.layout.activity_player);

	    Intent intent= getIntent();

	    dcIdent= intent.getStringExtra("dcIdent");
	    dcId= intent.getStringExtra("dcId");
		// A malformed extra leaves content null and sets lastError to ERROR_JSON.
		try { content= new JSONObject(intent.getStringExtra("content")); }
		catch (Exception e) {
			String err= "Player.content.Error: "+Common.formatException(e);
			Log.e(TAG, err); ErrorLog.add(err);
			lastError= ERROR_JSON;
		}
		offlineURL= intent.getStringExtra("offlineURL");

		/* fall back to the Android ID when no unique device ID was passed */
		if((uniqueDeviceId = intent.getStringExtra("uniqueDeviceId") )==null){
			uniqueDeviceId = AndroidId.getAndroidId(this);
		}
		// Defaults of 1 and 100000 apply when the extras are absent; both values reach the page
		// and the SOAP calls.
		appVersionCode= intent.getIntExtra("appVersionCode", 1);
		appCoreVersion= intent.getIntExtra("appCoreVersion", 100000);
		currentFolioIdent= intent.getStringExtra("currentFolioIdent");
		soapWSDL= intent.getStringExtra("soapWSDL");
		soapBase= intent.getStringExtra("soapBase");
		currentAppIdent= intent.getStringExtra("currentAppIdent");
		currentAppPass= intent.getStringExtra("currentAppPass");
		currentAppUser= intent.getStringExtra("currentAppUser");
		currentHubType= intent.getStringExtra("currentHubType");
		currentSessionId= intent.getStringExtra("currentSessionId");
		// -1 when absent; the value is only compared with APP_TYPE_PREVIEW.
		currentAppType= intent.getIntExtra("currentAppType", -1);
		appSettings= new AppSettings(this);
		circleProgressBar= findViewById(R.id.playerProgressCircle);
		horzProgressBar= findViewById(R.id.playerProgressHorz);
		horzProgressBar.setProgress(0);
        horzProgressBar.setMax(100);
		// Fills the horizontal bar on a fixed schedule, independent of how far the page has
		// actually loaded.
		TaskBootProgressIndicator bootIndicatorTask= new TaskBootProgressIndicator();
		bootIndicatorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		mainThreadHandler= new Handler(getMainLooper());
		initialRun= true;

		webView= findViewById(R.id.webPlayer);
		// Needs appSettings and webView, so it must stay after both are assigned.
		setWebViewLayerType();
	    WebSettings webSettings= webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		userAgentTrailer= getHttpUserAgentStringTrailer();
		// Sandbox builds force 100% text zoom only when the setting asks for it; other builds
		// always force it.
		if (sandbox()) {
			if (appSettings.setTextZoom100()) {
				webSettings.setTextZoom(100);
			}
		}
		else {
			webSettings.setTextZoom(100);
		}
		// The contains check keeps the " +trailer" suffix from being appended twice.
		if (!webSettings.getUserAgentString().contains(userAgentTrailer)) {
			webSettings.setUserAgentString(webSettings.getUserAgentString().concat(" +").concat(userAgentTrailer));
		}
		   // debugging raw JS/HTML
		if (sandbox()) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		WebViewClient wvc= new WebViewClient() {
		    @Override
		    public void onPageFinished(WebView view, String url) {
				injectJavascript(JS_FRAMEWORK_ID);
				injectJavascript(JS_STATUS_BAR_HEIGHT);
				sendVersionsToWebView();
				if (initialRun) {
					Log.d(TAG, ANAME+".initialRun Start ");
					initialRun= false;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, ANAME+".initialRun End");
						}
					}, 3000);
				}
		    }
		    @Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    	String err= "Player.ReceivedError: ("+String.valueOf(errorCode)+") "+description+" URL="+failingUrl;
				Log.e(TAG, err); ErrorLog.add(err);
		    	lastError= ERROR_WEBVIEW;
		    }
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result= false;
				if (!initialRun)
				{
					Log.d(TAG, ANAME+".shouldOverrideUrlLoading: "+url);
					if ((currentAppType != Const.APP_TYPE_PREVIEW) && (url.startsWith(baseIssueURL))) {
						result= false;
					}
					else if ((currentAppType == Const.APP_TYPE_PREVIEW) && (url.startsWith("https://console.webapp.example"))) {
						result= false;
					}
					else {
						performLinkPressAction(url);
						result= true;
					}
				}
				return result;
			}
		};
		webView.setWebViewClient(wvc);
		webView.setWebChromeClient(new WebChromeClient());
		// Exposed to pages as window.Android; callNativeApp runs on the WebView's JavaScript
		// bridge thread, not the UI thread.
		class JsObject {
			@JavascriptInterface
		    public void callNativeApp(String jsonParams) {
				processJavascriptCall(jsonParams);
			}
		}
		webView.addJavascriptInterface(new JsObject(), "Android");
		// Passing false clears only the in-memory cache, not files on disk.
		webView.clearCache(false);
		webView.clearHistory();

// App initialization
		if (!Storage.initialized()) {
			Log.d(TAG, ANAME+".Storage.init");
			Storage.init(this);
		}
		deviceIsOnline= Connectivity.deviceIsOnline(this);
		Log.d(TAG, ANAME+".deviceIsOnline = "+String.valueOf(deviceIsOnline));
		// Creates the app directories off the main thread and reports back through
		// listenerOnMainEvents.onInitComplete.
		TaskInit initializationTask=  new TaskInit();
		initializationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		if (offlineURL != null) {
			String filePath= offlineURL.replace("file://", "");
			File fp= new File(filePath);
			if (!fp.exists()) {
				Log.d(TAG, ANAME+".offlineURL not found ("+offlineURL+")");
				offlineURL= null;
				activityResult= Const.ACTIVITY_RESULT_OFFLINE_MISSING;
				if (!deviceIsOnline) {
					activityResult= Const.ACTIVITY_RESULT_DEVICE_OFFLINE;
					finish();
				}
			}
		}
		if (content != null) {
			if (offlineURL != null) {
				Log.d(TAG, ANAME+".offline = 1");
				indexHTML= offlineURL;
				webView.loadUrl(indexHTML);
			}
			else {
				try {
					// The content JSON must hold a "url" object with a string "full"; otherwise
					// the init-error alert is shown.
					JSONObject urlObject= content.getJSONObject("url");
					indexHTML= urlObject.getString("full");
					webView.loadUrl(indexHTML);
				} catch (Exception e) {
					String err= "Player.webView.loadUrl.Error: "+Common.formatException(e);
					Log.e(TAG, err); ErrorLog.add(err);
					lastError= ERROR_JSON;
					alertTheMedia(this, new AlertData(
						getResString(R.string.Initialization),getResString(R.string.init_error),
						new int[] {AlertDialog.BUTTON_NEUTRAL},
						new String[] {getResString(R.string.Continue)},
						new int[] {Const.ALERT_BUTTON_FINISH}), true);
				}
			}
		}
		else {
			activityResult= Const.ACTIVITY_RESULT_LOAD_ERROR;
			finish();
		}
		// Computed from whichever URL was loaded, and null when nothing was loaded.
		baseIssueURL= (indexHTML != null) ? getBaseIssueURL(indexHTML) : null;
	}

	@Override
	public void onStart() {
	    Log.d(TAG, ANAME+".Start");
	    super.onStart();
	}

	@Override
	public void onStop() {
	    Log.d(TAG, ANAME+".Stop");
	    super.onStop();
	}

	@Override
	protected void onDestroy() {
	    Log.d(TAG, ANAME+".Destroy");
	    super.onDestroy();
	    // Nulling the field lets posted injections and TaskRepeatPreview see the view is gone and
	    // skip it.
	    webView.destroy();
	    webView= null;
	}

	@Override
	protected void onResume() {
	    Log.d(TAG, ANAME+".Resume");
	    // Runs on every return to the foreground, including the first one after onCreate, so
	    // finish reports only codes recorded since the latest resume.
	    lastError= STATUS_UNDEFINED;
	    super.onResume();
	}

	@Override
	protected void onPause() {
	    Log.d(TAG, ANAME+".Pause");
	    super.onPause();
	}
	
	public void setOnMainEvents(OnMainEvents l) {
		onMainEvents= l;
	}

	/**
	 * Runs on TaskInit's background thread.
	 */
	private void performGeneralInitTasks() {
		Log.d(TAG, ANAME+".performGeneralInitTasks");

        /* create android directories */
        Storage.checkAppDirectories();

		/* create .nomedia files in app root and public directory to prevent media files be included on "Gallery" app */
        Common.nomedia(Storage.appRootDirectory());
        Common.nomedia(Storage.appPublicDirectory());

	}

	private void processJavascriptCall(String jsonParams) {
		Log.d(TAG, ANAME+".processJavascriptCall");
		try {
			JSONObject joParams= new JSONObject(jsonParams);
			// The payload is a JSON object whose "action" text is mapped by
			// Codes.translateRawAction; a payload without an action is ignored.
			if (!joParams.isNull("action")) {
				String rawAction= joParams.getString("action");
				int action= Codes.translateRawAction(rawAction);
				switch (action) {
				case Const.ACTION_DOWNLOAD:
				case Const.ACTION_APP_TOGGLE_PAUSE_DOWNLOAD:
				case Const.ACTION_APP_CANCEL_DOWNLOAD:
					// no native handling for these actions
				break;
				case Const.ACTION_APP_GO_BACK:
					finish();
				break;
				case Const.ACTION_LINK_PRESS:
					String linkURL= joParams.getString("url");
					performLinkPressAction(linkURL);
				break;
				case Const.ACTION_APP_STORAGE_GET:
				case Const.ACTION_APP_STORAGE_SET: {
					String playerDataKey= joParams.getString("key");
					// optString yields "" for missing fields, so a call without callbackId gets no
					// reply.
					String playerDataValue= joParams.optString("value");
					String callbackId= joParams.optString("callbackId");
					if (action == Const.ACTION_APP_STORAGE_GET) {
						getStorageData(playerDataKey, callbackId);
					}
					else {
						saveStorageData(playerDataKey, playerDataValue, callbackId);
					}
				}
				break;
				case Const.ACTION_APP_EDITION_USER_BOOKMARKS: {
					String callbackId= joParams.optString("callbackId");
					String bookmarksData= joParams.optString("data");
					TaskEditionUserBookmarks userBookmarksTask= new TaskEditionUserBookmarks();
					// Params are passed in the order data then callbackId, which
					// TaskEditionUserBookmarks reads as params[0] and params[1].
					userBookmarksTask.execute(bookmarksData, callbackId);
				}
				break;
				default:
					// Unrecognised actions are shown as a toast only in sandbox builds; otherwise
					// they are ignored.
					if (sandbox()) {
						Toast.makeText(this, rawAction, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		catch (JSONException e) {
			String err= "Player.processJavascriptCall("+jsonParams+").Error: "+Common.formatException(e);
			Log.e(TAG, err); ErrorLog.add(err);
			// A JavaScript undefined argument arrives as the text "undefined", which is reported
			// as a bad JS object rather than bad JSON.
			if (jsonParams.equals("undefined")) {
				lastError= ERROR_JS_OBJECT;
			}
			else {
				lastError= ERROR_JSON;
			}
		}
	}

	/**
	 * Can be called from any thread; null scripts are dropped, and nothing runs once the WebView
	 * has been destroyed.
	 */
	private void injectJavascript(final String jscript) {
		if (jscript == null) return;
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (webView != null) webView.evaluateJavascript(jscript, null);
			}
		});
	}

	private void performLinkPressAction(String url) {
		Log.d(TAG, ANAME+".performLinkPressAction: "+url);
		// Connectivity is checked again on every press, because the value read in onCreate may be
		// stale.
		deviceIsOnline= Connectivity.deviceIsOnline(this);
		if (!deviceIsOnline) {
			Toast.makeText(this, getResString(R.string.player_no_content_offline), Toast.LENGTH_SHORT).show();
			return;
		}
		// Checked in order: preview refresh, then http and https (both start with "http"), then
		// mailto; any other scheme is ignored.
		if ((currentAppType == Const.APP_TYPE_PREVIEW) && (url.contains("/preview/e"))) {
			Log.d(TAG, ANAME+".repeat_preview");
			TaskRepeatPreview taskRepeatPreview= new TaskRepeatPreview();
			taskRepeatPreview.execute(url);
		}
		else if (url.startsWith("http")) {
			if (appSettings.useExternalBrowser()) {
				Intent externalBrowserIntent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivityForResult(externalBrowserIntent, Const.ACTIVITY_BROWSER_EXTERNAL);
			}
			else {
				Intent browserIntent= new Intent(this, Browser.class);
				browserIntent.putExtra("paramURL", url);
				startActivityForResult(browserIntent, Const.ACTIVITY_BROWSER);
			}
			// The fade transition is applied to both the in-app and the external browser.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		else if (url.startsWith("mailto")) {
			Intent intent= new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse(url));
			startActivityForResult(intent, Const.ACTIVITY_MAILER);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the browser and mail activities are only logged and change no state.
        Log.d(TAG, ANAME+".onActivityResult.requestCode = ["+String.valueOf(requestCode)+", "+String.valueOf(resultCode)+"]");
    }

	private void alertTheMedia(Context context, final AlertData alert, boolean err) {
		// Does nothing off the main thread. buttonId's length drives the loop, so buttonType and
		// buttonCaption need at least as many entries.
		if (!Common.thisIsMainThread()) return;
		AlertDialog.Builder builder= new AlertDialog.Builder(context, R.style.AlertDialog);
		AlertDialog alertDialog= builder.create();
		alertDialog.setIcon(R.drawable.custom_app_icon_small);
		alertDialog.setTitle(alert.title);
		alertDialog.setCancelable(false);
		alertDialog.setMessage(alert.msg.concat(err ? Common.formatLastError(lastError) : ""));
		for (int i=0; i < alert.buttonId.length; i++) {
			final int btnIdx= i;
			alertDialog.setButton(alert.buttonType[i], alert.buttonCaption[i], new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
					// Each button reports its own id from alert.buttonId, captured through btnIdx.
					listenerOnMainEvents.onAlertButtonClick(alert.buttonId[btnIdx], dialog, which);
	            }
	        });
		}
		// Skips showing the dialog when the activity is already finishing.
		if (!isFinishing()) {
			alertDialog.show();
		}
	}
	
	private String getResString(int id) {
		return getResources().getString(id);
	}
	
	@Override
	public void finish() {
		Log.d(TAG, ANAME+".finish");
		// Overriding finish means every exit path, including the alert button and the JS go-back
		// action, returns dcIdent and lastErrorPlayer.
		Intent passedData= new Intent();
	    passedData.putExtra("dcIdent", dcIdent);
	    passedData.putExtra("lastErrorPlayer", lastError);
	    setResult(activityResult, passedData);
		super.finish();
	}

	private void setWebViewLayerType() {
		int appLayerType= appSettings.webViewLayerType();
		switch (appLayerType) {
		case AppSettings.LAYER_TYPE_HARDWARE:
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			break;
		case AppSettings.LAYER_TYPE_SOFTWARE:
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			break;
		// Any unknown setting value behaves like LAYER_TYPE_HARDWARE.
		default:
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		Log.d(TAG, ANAME+".setWebViewLayerType = "+String.valueOf(appLayerType));
	}

	private String getHttpUserAgentStringTrailer() {
		SharedPreferences sp= getSharedPreferences("General", MODE_PRIVATE);
		// The "UAG" value in the "General" preferences wins over the system http.agent property.
		return sp.getString("UAG", System.getProperty("http.agent"));
	}

	private void sendVersionsToWebView() {
		// Example: SDK 30, appVersionCode 1 and appCoreVersion 100000 give
		// webapp.appFrameworkVersion='30';webapp.appVersion='1';webapp.appIdentifier='<package>';webapp.appCoreVersion='100000'.
		String sendVersionsJS= JS_SEND_VERSIONS.
				replace("#P1", Integer.toString(Build.VERSION.SDK_INT)).
				replace("#P2", Integer.toString(appVersionCode)).
				replace("#P3", getPackageName()).
				replace("#P4", Integer.toString(appCoreVersion));
		injectJavascript(sendVersionsJS);
	}
	
	/* Get base URL (scheme, host and path) of the issue
	 * e.g. from
	 * http://www.webapp.example/webapp/v1/abc123/index.html?afolio=a&asubfolio=ZZZ&adate=yyyymmdd
	 * to
	 * http://www.webapp.example/webapp/v1/abc123/index.html
	 */
	private String getBaseIssueURL(String fullURL) {
		// Only scheme, host and path are kept, so a port, query or fragment in fullURL is not part
		// of the result.
		Uri uri= Uri.parse(fullURL);
		String baseURL= uri.getScheme().concat("://");
		baseURL= baseURL.concat(uri.getHost());
		baseURL= baseURL.concat(uri.getPath());
		Log.d(TAG, ANAME+".getBaseIssueURL: "+baseURL);
		return baseURL;
	}
	
	private boolean sandbox() {
		return getResources().getBoolean(R.bool.sandbox);
	}

	private String getNewVersion() {
		// Runs on TaskRepeatPreview's background thread. A result counts as invalid when it is
		// null or contains a space. The call is repeated once after INVALID_SESSION and then up to
		// MAX_REPEAT_SOAP more times while invalid; the caller checks the final value again.
		String newVersion= null;
		SOAP soap= new SOAP(soapBase, soapBase, soapWSDL, currentAppUser, currentAppPass, currentHubType, appCoreVersion, currentAppIdent, userAgentTrailer, uniqueDeviceId);
		soap.setSessionId(currentSessionId);
		newVersion= soap.generateNewVersion(currentFolioIdent, dcId, dcIdent, null);
		if (soap.getLastResult() == SOAP.INVALID_SESSION) {
			newVersion= soap.generateNewVersion(currentFolioIdent, dcId, dcIdent, null);
		}
		for (int i=1; i <= MAX_REPEAT_SOAP; i++) {
			if (newVersion == null || newVersion.contains(" ")) {
				newVersion= soap.generateNewVersion(currentFolioIdent, dcId, dcIdent, null);
			}
			else {
				break;
			}
		}
		return newVersion;
	}

	private void savePlayerData(String key, String value) {
		SharedPreferences storage= getSharedPreferences("Player.Data", MODE_PRIVATE);
		SharedPreferences.Editor edt= storage.edit();
		edt.putString(key, value);
		// commit writes synchronously, which is acceptable here because callers run on the bridge
		// thread.
		edt.commit();
	}

	private String readPlayerData(String key) {
		SharedPreferences storage= getSharedPreferences("Player.Data", MODE_PRIVATE);
		// A missing key reads as "".
		return storage.getString(key, "");
	}

	private void saveStorageData(String sKey, String sValue, String sCallbackId) {
		// Page keys are namespaced with a "storage." prefix in the "Player.Data" preferences; the
		// value is saved even when no reply is requested.
		savePlayerData("storage.".concat(sKey), sValue);
		if (!sCallbackId.equals("")) {
			try {
			final JSONObject cbData= new JSONObject();
			cbData.put("key", sKey);
			cbData.put("value", sValue);
			JS_appActionComplete(sCallbackId, cbData.toString());
			}
			catch (JSONException e) {
				Log.e(TAG, ANAME+".saveStorageData.error:"+e.getMessage());
			}
		}
	}
	
	private void getStorageData(String sKey, String sCallbackId) {
		// Without a callback id there is nobody to answer, so nothing is read.
		if (!sCallbackId.equals("")) {
			try {
			final String sValue= readPlayerData("storage.".concat(sKey));
			final JSONObject cbData= new JSONObject();
			cbData.put("key", sKey);
			cbData.put("value", sValue);
			JS_appActionComplete(sCallbackId, cbData.toString());
			}
			catch (JSONException e) {
				Log.e(TAG, ANAME+".getStorageData.error:"+e.getMessage());
			}
		}
	}

	private void JS_appActionComplete(String callbackID, String cbData) {
		Log.d(TAG, ANAME+".JS_appActionComplete("+callbackID+","+cbData+")");
		// Example: callback 7 with {"key":"k","value":"v"} becomes
		// window.webapp.appActionComplete(7,{"key":"k","value":"v"}).
		String jsExec= JS_APP_ACTION_COMPLETE.replace("#P1", jsCallbackIdLiteral(callbackID)+","+cbData);
		injectJavascript(jsExec);
	}

	private String jsCallbackIdLiteral(String callbackID) {
		// Numeric ids such as 7 or -1.5 are passed bare; anything else is quoted as a JSON string,
		// so cb1 becomes "cb1".
		if (callbackID != null && callbackID.matches("-?\\d+(\\.\\d+)?")) {
			return callbackID;
		}
		return JSONObject.quote(callbackID);
	}
	
	private void debug(String str) {
		Log.d("DEBUG", str == null ? "null" : str);
	}


	/* Event Interfaces */

	public interface OnMainEvents {
		public void onAlertButtonClick(int buttonID, DialogInterface dialog, int which);
		public void onInitComplete(int code);
	}


	/* Asynchronous Tasks */

	public class TaskBootProgressIndicator extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setName("EDF.Player$TaskBootProgressIndicator");
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			// 50 steps of 40 ms at 2% each reach 100 in about two seconds; an interrupt ends the
			// loop early and the bar is still hidden.
			for (int i=1; i < 51; i++) {
			    try {
					Thread.sleep(40);
				}
				catch (InterruptedException e) {
					break;
				}
				publishProgress(2*i);
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			horzProgressBar.setProgress(values[0]);
		}
		@Override
		protected void onPostExecute(Void result) {
			horzProgressBar.setVisibility(View.GONE);
		}
	}

	public class TaskInit extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			Thread.currentThread().setName("EDF.Player$TaskInit");
			// The result is 0, which onInitComplete treats as success.
			int initializationResult= 0;
			performGeneralInitTasks();
			return initializationResult;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			listenerOnMainEvents.onInitComplete(result);
		}
	}

	public class TaskEditionUserBookmarks extends AsyncTask<String, Integer, String> {
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible to the main thread.
		 */
		String callbackId;
		@Override
		protected String doInBackground(String... params) {
			Thread.currentThread().setName("EDF.Player$TaskEditionUserBookmarks");
			callbackId= params[1];
			SOAP soap= new SOAP(soapBase, soapBase, soapWSDL, currentAppUser, currentAppPass, currentHubType, appCoreVersion, currentAppIdent, userAgentTrailer, uniqueDeviceId);
			soap.setSessionId(currentSessionId);
			AppAccount appAccount= new AppAccount(Player.this);
			AccountData accountData= appAccount.getAppAccount();
			String response= soap.editionUserBookmarks(currentFolioIdent, accountData.u, accountData.p, params[0]);
			if (soap.getLastResult() == SOAP.INVALID_SESSION) {
				response= soap.editionUserBookmarks(currentFolioIdent, accountData.u, accountData.p, params[0]);
			}
			// A null response becomes "" so the text check in onPostExecute cannot fail on null.
			return response == null ? "" : response;
		}
		@Override
		protected void onPostExecute(String result) {
			// Success is detected by the text error":0 in the raw response, which is then
			// forwarded unchanged as the reply payload; on failure the page gets no reply.
			if (result.contains("error\":0")) {
				JS_appActionComplete(callbackId, result);
			}
			else {
				Log.e(TAG, ANAME+".TaskEditionUserBookmarks.error: "+result);
			}
		}
	}

	public class TaskRepeatPreview extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			Log.d(TAG, ANAME+".TaskRepeatPreview.start");
			Thread.currentThread().setName("EDF.Player$TaskRepeatPreview");
			String token= getNewVersion();
			if (token == null || token.contains(" ")) {
				Log.e(TAG, ANAME+".Invalid token ("+token+")");
				token= null;
			}
			else {
				String url= params[0];
				int i= url.indexOf("/preview/e");
				url= url.substring(0, i+10);
				url= url.concat("/");
				url= url.concat(dcIdent);
				url= url.concat("/");
				url= url.concat(token);
				token= url;
			}
			return token;
		}
		@Override
		protected void onPostExecute(String url) {
			Log.d(TAG, ANAME+".TaskRepeatPreview.post");
			// Nothing loads when the token was invalid or the WebView was destroyed meanwhile.
			if (url != null && webView != null) {
				webView.loadUrl(url);
			}
		}
	}

}
