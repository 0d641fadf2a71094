/*
 * Loads the app's content and purchase data and prepares items for viewing, using two background
 * tasks that report back to the UI thread through the OnMainEvents callbacks. TaskInit reads the
 * stored configuration on a first run, or reloads content data otherwise, then rebuilds content,
 * bundle and downloaded-version data. It adds subscription, store and purchase data only when
 * billing permission is requested. TaskShowPlayerPrepare either finds an offline copy of an item
 * or asks the SOAP service for a token. Both tasks read and write the activity's fields from
 * worker threads, and the session id stays cached for later preparations.
 */
package com.rallerio.android.firestorm.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import com.rallerio.android.firestorm.helpers.Common;
import com.rallerio.android.firestorm.helpers.SOAP;
import com.rallerio.android.firestorm.helpers.Storage;

public class Chooser extends Activity {
    private boolean deviceIsOnline = false;
    private boolean currentRestricted = false;
    /**
     * TaskInit clears this on a first run for a Kindle Fire, or when the purchase flag needs no
     * billing permission; otherwise it is left as checkBillingPermissions leaves it. It gates
     * every billing step in TaskInit.
     */
    public boolean billingPermissionIsRequested = false;

    private int appCoreVersion;
    private int currentAppType;
    private int currentPurchaseFlag;

    private String currentAppIdent;
    private String currentAppUser;
    private String currentAppPass;
    private String currentHubType;
    private String currentLanguage;
    private String initialRawConfigJSON;
    private String soapBase;
    private String soapWSDL;
    /**
     * Stays null until the first token request; after that, each new SOAP object is given this id
     * instead of opening a new session.
     */
    private String currentSessionId = null;
    private String uniqueDeviceId;
    private String userAgentTrailer;
    // 1 means Google Play billing is ready and the inventory can be queried
    private int inAppGooglePlayBillingStatus = 0;

    /**
     * Both tasks call these from onPostExecute, so listeners run on the UI thread after the
     * background work is done.
     */
    public interface OnMainEvents {
        void onInitComplete(int init_result, boolean makeFirstRunTweaks);
        void onShowPlayerPrepared(int result, String dcIdent, String dcId, String generated_token);
        void onIssueDownloaded(String dcIdent, int complete_percent);
        void onWebViewOutlinesChanged();
        void onAlertButtonClick(int alert_type, DialogInterface dialog, int which);
        void onQueryingInventoryCompleted();
        void onSettingsChanged(String changedOption);
        void onDebugChanged();
        void onOnlineStatusChange(boolean wasOnline);
        void onIssueDataChanged(String dcIdent);
        void onBundleDataChanged(String dcIdent);
        void onConnectedAccountChanged();
        void onSubscriptionDataChanged(String intent);
        void onDownloadFile(String downloadUrl, String downloadTargetFile);
    }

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

            if (billingPermissionIsRequested) {
                mapSubscriptions();
                mapMemberships();
                mapStoreProducts();
                if (inAppGooglePlayBillingStatus == 1) {
                    queryGooglePlayInventory();
                } else {
                    // Whichever branch runs, mapCurrentPurchasedProducts follows immediately in
                    // the same thread.
                    initializeGooglePlayBilling();
                }
                mapCurrentPurchasedProducts();
                updatePurchasedProducts();
            }

            if (currentPurchaseFlag != 0)
                mapNonFreeProducts();

            // Projects are mapped only on a first run of app type 4; later runs skip this step.
            if (firstRun && currentAppType == 4)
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
            if ((currentAppType == 2) || currentRestricted || (currentAppType == 3) || (currentAppType == 4)) {
                if (currentAppType == 2)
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

                if (currentAppType == 2)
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

    private class DownloadResult {
        int code;
        String genver;
    }

}
