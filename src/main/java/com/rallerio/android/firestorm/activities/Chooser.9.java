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
package com.rallerio.android.firestorm.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import com.rallerio.android.firestorm.classes.AccountData;
import com.rallerio.android.firestorm.classes.AlertData;
import com.rallerio.android.firestorm.classes.AppAccount;
import com.rallerio.android.firestorm.common.Const;
import com.rallerio.android.firestorm.helpers.AppSettings;
import com.rallerio.android.firestorm.helpers.Common;
import com.rallerio.android.firestorm.helpers.LinkedAccount;
import com.rallerio.android.firestorm.helpers.SOAP;
import com.rallerio.android.firestorm.helpers.Storage;
import com.rallerio.android.firestorm.log.ErrorLog;

import ed.firestorm.lib.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chooser extends Activity {
	/**
	 * Background threads in this class post all of their UI steps through this handler rather than
	 * touching views directly.
	 */
	private Handler mainThreadHandler;
	/**
	 * Set to -300006 when the cached config JSON cannot be edited in setConfigLanguage.
	 */
	private int lastError;
	private View uiBlocker;
	private WebView webView;
	private AccountData savedAccount;
	private String currentAppUser;
	private String currentAppPass;
	private String currentAppIdent;
	private String currentFolioIdent;
	private String currentHubType;
	private String soapBase;
	private String soapWSDL;
	/**
	 * Replaced by getSessionId whenever a token or version request reports result 100000.
	 */
	private String currentSessionId;
	/**
	 * Values 1 and 4 mean billing permissions are needed; see
	 * purchaseFlagRequiresBillingPermissions.
	 */
	private int currentPurchaseFlag;
	private AppAccount appAccount;
	private String currentAuthMethod;
	private String currentPurchasedProductsSKU;
	private String currentPurchasedSubscriptionsSKU;
	private String uniqueDeviceId;
	private NumberFormat currentCurrencyFormat; // decimal part only, no symbol
	/**
	 * Same currency format but keeping a symbol, which setCurrentCurrencySymbol changes per
	 * currency code.
	 */
	private NumberFormat currentCurrencySymbolFormat;
	private AppSettings appSettings;
	private String userAgentTrailer;
	private String restartParameter;
	private int currentAppType;
	private String notificationChannelId;
	private NotificationManager notifyManager;
	/**
	 * Item idents that sendDataChangedByApp checks against the non-free issue and bundle lists.
	 */
	private JSONArray currentRevealedItems;
	private String currentPreviewAccount;
	private List<String> currentNonFreeIssues;
	private List<String> currentNonFreeSubscriptions;
	private List<String> currentNonFreeBundles;
	/**
	 * Held while issue downloads run and released only once activeDownloadIssueTasks is empty.
	 */
	private PowerManager.WakeLock wakeLockDownloadIssue;
	private LinkedHashMap<String, AsyncTask<String, Integer, DownloadResult>> activeDownloadIssueTasks;
	private int appVersionCode;
	private int appCoreVersion;
	/**
	 * Elapsed-realtime timestamp taken each time retrieveNewDataBatch starts a data fetch.
	 */
	private long activityStartedAt;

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
		while ((retries <= 2) && (sessionId == null)) {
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
	private String getViewToken(SOAP soap, String pageFile) {
		String viewToken = soap.generateViewToken(currentFolioIdent, pageFile, savedAccount.u,
				savedAccount.p, currentPurchasedProductsSKU, currentPurchasedSubscriptionsSKU);
		if (soap.getLastResult() == 100000) {
			currentSessionId = getSessionId(soap);
			viewToken = soap.generateViewToken(currentFolioIdent, pageFile, savedAccount.u, savedAccount.p,
					currentPurchasedProductsSKU, currentPurchasedSubscriptionsSKU);
		}
		int retries = 1;
		while ((retries <= 2) && ((viewToken == null) || (viewToken.contains(" ")))) {
			viewToken = soap.generateViewToken(currentFolioIdent, pageFile, savedAccount.u,
					savedAccount.p, currentPurchasedProductsSKU, currentPurchasedSubscriptionsSKU);
			retries++;
		}
		return viewToken;
	}

	/**
	 * Uses the same retry pattern as getViewToken: a session refresh on 100000, then up to two
	 * retries while the result is null or contains a space.
	 */
	private String getNewVersion(SOAP soap, String issueIdent, String versionNumber) {
		String newVersion = soap.generateNewVersion(currentFolioIdent, versionNumber, issueIdent, null);
		if (soap.getLastResult() == 100000) {
			currentSessionId = getSessionId(soap);
			newVersion = soap.generateNewVersion(currentFolioIdent, versionNumber,
					issueIdent, null);
		}
		int retries = 1;
		while ((retries <= 2) && ((newVersion == null) || (newVersion.contains(" ")))) {
			newVersion = soap.generateNewVersion(currentFolioIdent, versionNumber, issueIdent, null);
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
		editor.putString("Activity", "Chooser");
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
					if (bundleChangedByApp(currentItemIdent)) listenerOnMainEvents.onIssueDataChanged(currentItemIdent);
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
			lastError = -300006;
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
		return (currentPurchaseFlag == 1) || (currentPurchaseFlag == 4);
	}

	private void openBrowser(String destination) {
		// Request code 13 identifies this browser launch when the activity receives its result.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(destination));
		startActivityForResult(intent, 13);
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
				if (result != 200001) {
					String error;
					switch (result) {
						case 200101:
							error = getResString(R.string.invalid_credentials_msg);
							break;
						case 200103:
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
									new int[]{-3},
									new String[]{getResString(R.string.OK)},
									new int[]{1004}),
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
				if (result == 200500) {
					JS_appActionComplete(callbackId, "{error:''}");
					showUserAccountChangedNotification();
					appAccount.saveAppAccount(username, password);
					savedAccount = appAccount.getAppAccount();
					JS_edUserChanged((!savedAccount.empty()) ? savedAccount.u : "");
					alertTheMedia(Chooser.this,
							new AlertData(getResString(R.string.account_connect_title),
									getResString(R.string.account_connected_msg),
									new int[]{-3},
									new String[]{getResString(R.string.OK)},
									new int[]{1001}),
							false);
				} else {
					String error = null;
					switch (result) {
						case 200602:
							error = getResString(R.string.register_duplicate_msg);
							break;
						case 200601:
							error = getResString(R.string.register_failed_msg);
							break;
						case 200701:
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
	private void retrieveNewDataBatch(final String setOrBrowserUrl) {
		Log.d("ED.Firestorm","Chooser.retrieveNewDataBatch(browser="+(setOrBrowserUrl == null)+")");
		activityStartedAt = SystemClock.elapsedRealtime();
		enableUserInterface(false);
		TaskGetAppData taskGetAppData = new TaskGetAppData();
		taskGetAppData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{setOrBrowserUrl});
	}

	/**
	 * A preview account applies only to app type 2; every other type, or an unset account, yields
	 * "0".
	 */
	private String getPreviewAccount() {
		if (currentAppType == 2) return (currentPreviewAccount == null) ? "0" : currentPreviewAccount;
		else return "0";
	}

	/**
	 * Result type of the download tasks kept in activeDownloadIssueTasks, holding a status code
	 * and a genver string.
	 */
	private class DownloadResult {
		int code;
		String genver;
	}
}
