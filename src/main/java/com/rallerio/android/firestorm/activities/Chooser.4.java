package com.rallerio.android.firestorm.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.rallerio.android.firestorm.billing.IabHelper;
import com.rallerio.android.firestorm.classes.AccountData;
import com.rallerio.android.firestorm.classes.AlertData;
import com.rallerio.android.firestorm.helpers.Common;
import com.rallerio.android.firestorm.log.ErrorLog;

import ed.firestorm.lib.R;
import java.util.LinkedHashMap;

/**
 * Hosts the chooser screen and reacts to lifecycle, back-key and child-activity results by
 * updating view state, showing alerts and forwarding changes to the registered OnMainEvents
 * listener.
 */
public class Chooser extends Activity {

    public OnMainEvents onMainEvents;

    // In-App Billing components
    //
    // The helper object
    IabHelper inAppGooglePlayBillingHelper;
    /**
     * Starts at 0; only the value 1 makes onActivityResult pass results through the billing helper
     * first.
     */
    private int inAppGooglePlayBillingStatus = 0;

    // chooser activity vars
    private String chooserHomeView;
    private String currentActiveView;
    private AccountData savedAccount;
    private int currentAppType;
    /**
     * Set in onDestroy and cleared in onResume, so work started after a resume sees false until
     * the activity is destroyed.
     */
    private boolean terminateAllThreads;
    private boolean actionViewCurrentlyActive;
    private boolean actionSettingsCurrentlyActive;
    private PowerManager.WakeLock wakeLockDownloadIssue;
    /**
     * Keyed by String in insertion order; onBackPressed only checks whether it is empty before
     * leaving the home view.
     */
    private LinkedHashMap<String, AsyncTask<String, Integer, DownloadResult>> activeDownloadIssueTasks;
    /**
     * Cleared to 0 on every resume and set to a negative code when the player activity reports a
     * failure.
     */
    private int lastError;
    private int lastErrorPlayer;

    // ---------------------------------------------------------------------------------------------
    // Events Region
    // ---------------------------------------------------------------------------------------------
    public interface OnMainEvents {
        void onInitComplete(int queryResult, boolean showProgressBar);

        void onAlertButtonClick(int buttonId, DialogInterface localDialog, int which);

        void onConnectedAccountChanged();

        void onOnlineStatusChange(boolean onlineStatus);

        /**
         * Receives "none" instead of the raw extra when the settings activity returned nothing or
         * at most two characters.
         */
        void onSettingsChanged(String changes);

        void onSubscriptionDataChanged(String changes);

        /**
         * removeIssueDownloadedStatus passes the issue identifier here rather than downloaded
         * content.
         */
        void onIssueDataChanged(String downloadedData);

        void onBundleDataChanged(String downloadedData);

        void onWebViewOutlinesChanged();

        void onDownloadFile(String fileName, String fileUrl);

        void onIssueDownloaded(String fileName, int retval);

        void onShowPlayerPrepared(int buttonId, String code, String title, String description);

        void onQueryingInventoryCompleted();

        void onDebugChanged();

    }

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
        if (currentAppType != 4) {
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
                        new int[]{1000, 1001}), false);
            } else {
                super.onBackPressed();
            }
        } else {
            if (currentAppType != 4) {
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
        // When billing status is not 1 the result is treated as handled; when it is 1, the
        // helper's handleActivityResult decides whether the switch below runs.
        boolean eventHandled = inAppGooglePlayBillingStatus != 1;
        if (!eventHandled)
            eventHandled = inAppGooglePlayBillingHelper.handleActivityResult(requestCode, resultCode, data);
        // results not consumed by the billing helper are flagged as handled unless billing is active
        if (eventHandled && data != null) {
            // Nothing below runs when the returned Intent is null, so a child that finishes
            // without data leaves these flags untouched.
            switch (requestCode) {
                case 5:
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
                        case 1000:
                            lastError = -300002;
                            alertTheMedia(this, new AlertData(getResString(R.string.ERROR),
                                    getResString(R.string.player_prepare_error),
                                    new int[]{DialogInterface.BUTTON_NEUTRAL},
                                    new String[]{getResString(R.string.Continue)},
                                    new int[]{1001}), true);
                            break;

                        case 1001:
                            lastError = -300005;
                            alertTheMedia(this, new AlertData(getResString(R.string.ERROR),
                                    getResString(R.string.player_no_content_offline),
                                    new int[]{DialogInterface.BUTTON_NEUTRAL},
                                    new String[]{getResString(R.string.Continue)},
                                    new int[]{1001}), true);
                            // falls through

                        case 1002:
                            // Both result codes 1001 and 1002 clear the downloaded state of the
                            // issue named by the dcIdent extra.
                            String dcIdent = data.getStringExtra("dcIdent");
                            removeIssueDownloadedStatus(dcIdent);
                            break;

                        default:
                            break;
                    }
                    break;

                case 6:
                    actionSettingsCurrentlyActive = false;
                    String changes = data.getStringExtra("changes");
                    // Example: an extra of "{}" has length 2, so the listener gets "none".
                    listenerOnMainEvents.onSettingsChanged(changes == null || changes.length() <= 2 ? "none" : changes);
                    break;

                case 12:
                case 13:
                    // The refresh prompt after request codes 12 and 13 is shown only when a saved
                    // account exists; its buttons use ids 1004 and 1001.
                    if (!savedAccount.empty()) {
                        alertTheMedia(this, new AlertData(getResString(R.string.Information),
                                getResString(R.string.refresh_after_purchase),
                                new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE},
                                new String[]{getResString(R.string.YES), getResString(R.string.NO)},
                                new int[]{1004, 1001}), false);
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

}
