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
package com.rallerio.android.firestorm.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import com.rallerio.android.firestorm.helpers.AppSettings;
import com.rallerio.android.firestorm.helpers.Common;
import com.rallerio.android.firestorm.helpers.Download;
import com.rallerio.android.firestorm.helpers.SOAP;
import com.rallerio.android.firestorm.helpers.Storage;
import com.rallerio.android.firestorm.log.ErrorLog;

import ed.firestorm.lib.R;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields are shared by every TaskDownloadIssue it starts: the content JSON, session
 * and credentials, the notification manager and the termination flag.
 */
public class Chooser extends Activity {
	// region [0 variables]
	private LinkedHashMap<String,JSONObject>					mapDigitalContentJSON;							// digital content JSON by ident
	private String												userAgentTrailer;								// useragent
	private String												currentHubType;									// type
	/**
	 * Filled by the first restricted download that finds it null, then reused by later downloads
	 * instead of opening a new session.
	 */
	private String												currentSessionId;								// sessionid
	private int													appCoreVersion;									// core versions
	private String												uniqueDeviceId;									// deviceid
	private String												currentAppIdent;								// ident
	private String												currentAppUser;									// user
	private String												currentAppPass;									// pass
	/**
	 * When true, each download fetches a view token over SOAP before requesting the file list, and
	 * fails with code -1 if that fails.
	 */
	private boolean												currentRestricted;								// restricted
	private NotificationManager									notifyManager;									// notification manager
	private String												notificationChannelId;							// Channel ID
	private String												soapBase;										// http-base
	private String												soapWSDL;										// http-wsdl
	/**
	 * Idents are removed here by both onPostExecute and onCancelled, so an ident stays listed only
	 * while its task runs.
	 */
	private List<String>										actionDownloadCurrentlyActive;					// list holding the currently downloading issues
	/**
	 * Keyed by issue ident; entries are removed when the task finishes or is cancelled.
	 */
	private LinkedHashMap<String, AsyncTask<String, Integer, DownloadResult>>	activeDownloadIssueTasks;		// tasks of the currently downloading issues
	private AppSettings											appSettings;									// appsettings
	/**
	 * Checked before a download starts, on every file-list attempt, before and after each file,
	 * and inside the pause wait, so setting it stops running downloads within one step.
	 */
	private boolean												terminateAllThreads;							// terminateThreads
	// endregion

	// region [2 download]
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
				downloadResult.code 					= 300999;
				return downloadResult;
			}
			
			/* Parse parameters */
			dcIdent 									= params[0];
			// Registers the ident with the commander; the pause wait later polls
			// commanderTaskDownloadGet for this same ident.
			commanderTaskDownloadInit(dcIdent);
			publishProgress(0);

			/* Check for duplicates */
			String threadName 							= "EDF.Chooser$TaskDownloadIssue#".concat(dcIdent);
			// The thread name embeds the ident and is given to this thread only after the check
			// passes, so a second task for the same ident stops here with 300004.
			if (threadIsAlreadyRunning(threadName)) {
				downloadResult.code						= 300004;
				return downloadResult;
			}
			publishProgress(1);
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
				downloadResult.code							= 300105;
				return downloadResult;
			} catch (Exception e) {
				String message								= "Chooser.TaskDownloadIssue.[stand_alone].Error: " + Common.formatException(e);
				Log.e("ED.Firestorm", message);
				ErrorLog.add(message);
				downloadResult.code							= 300105;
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
			downloadResult.code								= 300101;
			// Up to five requests, with a 10 s sleepTaskDownload after each of the first four
			// failures. With no successful request that is four waits, or 40 s, plus request time.
			for (int tries = 0; tries < 5; tries++) {
				if (terminateAllThreads || isCancelled()) {
					filesLazyRequest						= null;
					break;
				}
				if (viewToken != null) {
					filesLazyRequest						= Download.getUrlResponse(downloadUrl.replace("[*[TOKEN]*]", viewToken), null, 10000, 4096);
				} else {
					filesLazyRequest						= Download.getUrlResponse(downloadUrl, null, 10000, 4096);
				}
				// A response counts as valid when it has at least 50 characters and does not start
				// with "err".
				if (filesLazyRequest.length() >= 50 && !filesLazyRequest.startsWith("err") ) {
					downloadResult.code					= 300001;
					break;
				} else if (tries < 4) {
					Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").download.wait(" + (tries + 1) + ")");
					sleepTaskDownload(dcIdent, 10000L);
				}
				
			}
			if (downloadResult.code == 300101) {
				return downloadResult;
			}
			
			/* Declare lists */
			List<String> fileListSoruce						= new ArrayList<String>(10);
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
				int nm00Index								= -1;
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
						downloadResult.code					= 300999;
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
							downloadSuccessful				= Download.downloadFromUrl(fileUrl, localFile, null, 10000, 4096);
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
							fileListSoruce.add(localFile);
							fileListTarget.add(localOfflineFile);
							if (fileName.endsWith(indexHtml)) {
								nm00Index						= fileListTarget.size() - 1;
							}
							// Phase 2 carries file number, file count, kilobytes so far and total
							// kilobytes; onProgressUpdate reads indexes 3 and 4.
							publishProgress(2, fileNumber, numFiles, downloadedSizeKb, totalSizeKb);
						} else {
							errorCount++;
						}
						if (taskDownloadIsPaused(dcIdent)) {
							pause();
						}
						if (terminateAllThreads || isCancelled()) {
							downloadResult.code				= 300999;
							return downloadResult;
						}
					} else {
						statSkipCount++;
						// A file found only in the download folder was fetched earlier but never
						// moved, so it is queued for the move without downloading it again.
						if (!Common.fileExists(localOfflineFile)) {
							statMissCount++;
							fileListSoruce.add(localFile);
							fileListTarget.add(localOfflineFile);
							if (fileName.endsWith(indexHtml)) {
								nm00Index				= fileListTarget.size() - 1;
							}
						}
						publishProgress(2, fileNumber, numFiles, downloadedSizeKb, totalSizeKb);
					}
					fileNumber++;
				}
				
				// Phase 3 sets the notification to processing at 100 percent before the move and
				// cleanup steps.
				publishProgress(3);
				long timeIssueDwonloadingSeconds			= (SystemClock.elapsedRealtime() - timeIssueDownloadingStart) / 1000L;
				Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").time=" + timeIssueDwonloadingSeconds + "s");
				Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").stats(all/dl/skp/miss/rtry)=" + jsonLazyRequest.getJSONArray("files_list").length() + "/" + statDownloadCount + "/" + statSkipCount + "/" + statMissCount + "/" + statRetryCount);
				Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").errors=" + errorCount);

				/* Try to process files if no download errors (errors count = 0) */
				if (errorCount == 0) {
					
					
					int copyErrors							= 0;
					boolean copyError						= false;
					
					
					/* Add the index file if it was not part of the files list */
					if (nm00Index == -1 && Common.fileExists(indexHtml)) {
						fileListSoruce.add(indexHtml);
						fileListTarget.add(constructOfflineIndexHTML(dcIdent));
					}
					
					/* Move the files to the offline folder */
					fileNumber								= 0;
					Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").move");
					copyError								= false;
					while (true) {
						if (fileNumber >= fileListSoruce.size()) {
							break;
						}
						// A failed move is counted, but the loop continues so the other files are
						// still moved.
						if (!Common.moveFile(fileListSoruce.get(fileNumber), fileListTarget.get(fileNumber))) {
							copyError						= true;
						}
						if (copyError) {
							copyErrors						= copyErrors + 1;
						}
						copyError							= false;
						fileNumber++;
					}
					if (copyErrors == 0) {
						if (nm00Index != -1) {
							// After all moves succeed, the index file is moved again from its
							// target path to the issue's offline index path. If that file is then
							// missing, the issue counts as a move error.
							Common.moveFile(fileListTarget.get(nm00Index), constructOfflineIndexHTML(dcIdent));	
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
						// errors it is kept and the count is logged.
						Common.deleteFolderContent(new File(Storage.appDownloadDirectory().concat("/").concat(dcIdent)));
					} else {
						Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").move.errCount=" + copyErrors);
					}
				}
			} catch (JSONException e) {
				String message 								= "Chooser.TaskDownloadIssue.JSON(2).Error: " + Common.formatException(e);
				Log.e("ED.Firestorm", message);
				ErrorLog.add(message);
				// Covers a file-list response that is not valid JSON and a missing "files_list"
				// array.
				downloadResult.code 						= 300103;
				return downloadResult;
			} catch (Exception e) {
				String message 								= "Chooser.TaskDownloadIssue.Error: " + Common.formatException(e);
				Log.e("ED.Firestorm", message);
				ErrorLog.add(message);
			}
			
			/* Return result */
			if (errorCount > 0) {
				// Any rejected or failed file overrides the code with 300104, even if the
				// file-list request succeeded.
				downloadResult.code 						= 300104;
			}

			if (downloadResult.code == 300001) {
				// Records the generation version from the file-list response only when the code is
				// still 300001.
				setIssueDownloadedVersionJSON(dcIdent, downloadResult.genver);
			}
			
			if (downloadResult.code == 300001) {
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
				case 0:
					notifyBuilder.setContentTitle(mapDigitalContentJSON.get(dcIdent).optString("title"));
					notifyBuilder.setTicker(mapDigitalContentJSON.get(dcIdent).optString("title"));
					progressStatus								= "waiting";
					break;
				case 1:
					notifyBuilder.setTicker(mapDigitalContentJSON.get(dcIdent).optString("title"));
					notifyBuilder.setContentText(getResString(R.string.Preparing));
					progressStatus								= "preparing";
					break;
				case 2:
					notifyBuilder.setTicker(mapDigitalContentJSON.get(dcIdent).optString("title"));
					notifyBuilder.setContentText(getResString(R.string.Downloading));
					// Percentage from kilobytes, for example 2500 of 10000 KB gives 2500 * 1000 /
					// 10000 / 10 = 25.
					progressDisplay								= (int)((float)progress[3] * 1000 / (float)progress[4] / 10);
					if (currentDownloadProgress == progressDisplay) {
						// Returns before notify when the percentage is unchanged, so each percent
						// is posted once.
						return;
					}
					notifyBuilder.setProgress(100, progressDisplay, false);
					progressStatus								= "downloading";
					break;
				case 3:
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
			// The notification is always marked canceled; the shared lists, wake lock and status
			// are touched only once the ident has been read.
			stopDownloadNotificationProgress(getResString(R.string.Canceled), true);
			if (dcIdent != null) {
				actionDownloadCurrentlyActive.remove(dcIdent);
				activeDownloadIssueTasks.remove(dcIdent);
				acquireDownloadIssueWakeLock(false);
				sendDownloadStatus(dcIdent, "none", 0, 100);
				Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").canceled");
			}
		}
		/*------------------------------------------------------------------------------*/
		private void pause() {
			Log.d("ED.Firestorm", "Chooser.TaskDownloadIssue(" + dcIdent + ").paused");
			notifyBuilder.setContentText(getResString(R.string.Paused));
			notifyManager.notify(notificationId, notifyBuilder.build());
			currentDownloadProgress						= 0;
			try {
				/* Wait while the commander keeps this download paused */
				while (!terminateAllThreads && !Thread.interrupted() && commanderTaskDownloadGet(dcIdent) == 2) {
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
			boolean error										= (downloadResult.code != 300001);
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
	// endregion

	private class DownloadResult {
		int															code;					// Result code
		String														genver;					// Genver from lazy
	}
}
