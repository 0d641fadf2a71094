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
package com.rallerio.android.firestorm.activities;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import com.rallerio.android.firestorm.classes.AccountData;
import com.rallerio.android.firestorm.helpers.Common;
import com.rallerio.android.firestorm.helpers.Download;
import com.rallerio.android.firestorm.helpers.GetAppData;
import com.rallerio.android.firestorm.helpers.SOAP;
import com.rallerio.android.firestorm.helpers.Storage;
import com.rallerio.android.firestorm.log.ErrorLog;

import ed.firestorm.lib.R;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chooser extends Activity {

 	/**
 	 * Used only by setUpNotifications, together with notificationChannelId, so both must be
 	 * assigned before that method runs.
 	 */
 	private NotificationManager notifyManager;
	private String notificationChannelId;

	/**
	 * Read by TaskDownloadProjects before each image download; once it is true, the remaining
	 * queued downloads are skipped.
	 */
	private boolean terminateAllThreads;

	//--------------------------------------------------------------------------------------------------
    // Content data
	//--------------------------------------------------------------------------------------------------

	// Current app config JSON
	private List<String> currentProjects;
	private List<String> allInventoryProducts;

	/**
	 * Each content JSON map is cleared while holding its own monitor in initContentData, so other
	 * code that locks the same map object never sees a partial clear.
	 */
	private LinkedHashMap<String, JSONObject> mapDigitalContentJSON;
	private LinkedHashMap<String, JSONObject> mapBundlesJSON;
	private LinkedHashMap<String, JSONObject> mapSubscriptionsJSON;
	private LinkedHashMap<String, JSONObject> mapMembershipsJSON;
	/**
	 * Assigned on the TaskGetAppData worker thread only when the response parses as JSON;
	 * mapProjects reads the "data.content" section of the configuration.
	 */
	private JSONObject currentConfigJSON;

	// Current app config Map<List>
	private LinkedHashMap<String, List<String>> mapBundledIssues;
	private LinkedHashMap<String, String>       mapIssueIdentBySku;

	// Current data
	private LinkedHashMap<String, String> mapIssueIdentByStoreProductId;
	private List<String> currentPurchasedIssues;
	private List<String> currentPurchasedSubscriptions;
	private List<String> currentPurchasedBundles;
	private List<String> currentNonFreeIssues;
	private List<String> currentNonFreeBundles;
	private List<String> currentNonFreeSubscriptions;

	private LinkedHashMap<String, String> mapStoreProductIdBySubscriptionIdent;
	private LinkedHashMap<String, String> mapSubscriptionIdentByStoreProductId;
	private LinkedHashMap<String, String> mapStoreProductIdByBundleIdent;
	private LinkedHashMap<String, String> mapBundleIdentByStoreProductId;
	private LinkedHashMap<String, String> mapStoreProductIdByIssueIdent;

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

				JSONObject reword = jsonContents.getJSONObject(i);
				JSONArray digitalcontents = reword.getJSONArray("digital_contents");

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

			GetAppData someTask = new GetAppData(soap);
			String output = null;
			for (String profileIdent : currentProjects) {
				Log.d("ED.Firestorm", "Chooser.TaskDownloadProjects.config[" + profileIdent + "].download");
				output = someTask.execute(currentSessionId, currentAuthMethod, currentVersions, savedAccount.u, savedAccount.p, currentPurchasedProductsSKU, currentPurchasedSubscriptionsSKU, getPreviewAccount(), false, profileIdent, false);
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

						JSONObject reword = jsonContents.getJSONObject(i);
						JSONArray digitalcontents = reword.getJSONArray("digital_contents");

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
					Download.downloadFromUrl(fileUrl, fileNames.get(fileUrl), null, 10000, 4 * 1024);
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
				GetAppData someTask = new GetAppData(soap);
				output = someTask.execute(currentSessionId, currentAuthMethod, currentVersions, savedAccount.u, savedAccount.p, currentPurchasedProductsSKU, currentPurchasedSubscriptionsSKU, getPreviewAccount(), fetchDefault, profileIdent[0], false);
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
	// Boot screen progress bar management
	//--------------------------------------------

	public class TaskBootProgressIndicator extends AsyncTask<Void, Integer, Void> {

		/**
		 * Fills the bar over a fixed time, not from real loading progress: 50 steps of 70 ms,
		 * about 3.5 s, publishing 2, 4, … 100.
		 */
		@Override
		protected Void doInBackground(Void... output) {

			Thread.currentThread().setName("EDF.Chooser$TaskBootProgressIndicator");
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			for (int i=1; i<51; i++) {
				// An interrupt returns at once, which skips onPostExecute, so the bar stays
				// visible.
				try { java.lang.Thread.sleep(70); } catch (InterruptedException iex) { return null; }
				this.publishProgress(i*2);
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
    		Thread data = new Thread(new Runnable() {  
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
    		data.setPriority(Thread.MIN_PRIORITY);  
    		data.start();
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
	 * currentSessionId is set lazily by whichever background task runs first and then reused by
	 * the others.
	 */
	private String soapBase, soapWSDL, currentVersions, uniqueDeviceId, currentAppIdent, currentAppUser, currentAppPass, currentHubType, currentAuthMethod, currentSessionId;
	private int appCoreVersion;

	private String userAgentTrailer;
	private String currentPurchasedProductsSKU;
	private String currentPurchasedSubscriptionsSKU;

	private AccountData savedAccount;

	private ProgressBar circleProgressBar;
	private ProgressBar horzProgressBar;

	/**
	 * Chooses between the cached configuration and a server request in TaskGetAppData, and gates
	 * sendDataToBackend.
	 */
	private boolean deviceIsOnline;

	/**
	 * Converts pixels to density-independent units, where 160 dpi is one unit per pixel. For
	 * example, 1080x1920 at 320 dpi gives a density of 2.0 and returns "540x960".
	 */
	private String getLogicalScreenResolution(){

		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.densityDpi / 160.0F;
		float idpX = (float)dm.widthPixels / density;
		float idpY = (float)dm.heightPixels / density;

		return Integer.toString(Math.round(idpX)) + "x" + Integer.toString(Math.round(idpY));
	}

	/**
	 * Both paths are made canonical, which removes ".." and symlinks, before comparing prefixes.
	 * The separator is added so that "/cache/html2/x" does not match the base "/cache/html", and
	 * the length check rejects the base directory itself.
	 */
	private static boolean isInsideDirectory(String baseDir, String filePath) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String path = new File(filePath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix) && path.length() > prefix.length();
		} catch (IOException e) {
			return false;
		}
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
		if (Build.VERSION.SDK_INT >= 26) {
			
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

	@SuppressWarnings("unused")
	private class TaskDownloadFile extends AsyncTask<String, Void, Integer> {
		String fileName, id;
		@Override
		protected Integer doInBackground(String... params) {
			String fileUrl = params[0];
			fileName       = params[1];
			id             = params[2];
			Thread.currentThread().setName("EDF.Chooser$TaskDownloadFile#"+id);
			Log.d("ED.Firestorm", "Chooser.TaskDownloadFile#"+id+" "+fileUrl);
			// Returns 0 when downloadFromUrl reports success and 300101 otherwise. onPostExecute
			// passes only the id and file name to the listener, not this code.
			return (Download.downloadFromUrl(fileUrl, fileName, null, 10000, 4 * 1024) == true ? 0 : 300101);		}
		@Override
		protected void onPostExecute(Integer result) {
			Log.d("ED.Firestorm", "Chooser.TaskDownloadFile#"+id+"="+result);
			listenerOnMainEvents.onDownloadFile(id, fileName);
		}
	}

}
