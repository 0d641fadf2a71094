package com.rallerio.android.firestorm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.rallerio.android.firestorm.billing.IabHelper;
import com.rallerio.android.firestorm.billing.IabResult;
import com.rallerio.android.firestorm.billing.Purchase;
import com.rallerio.android.firestorm.classes.AlertData;
import com.rallerio.android.firestorm.helpers.AppSettings;
import com.rallerio.android.firestorm.helpers.Common;
import com.rallerio.android.firestorm.helpers.Connectivity;
import com.rallerio.android.firestorm.helpers.Storage;
import com.rallerio.android.firestorm.log.ErrorLog;

import ed.firestorm.lib.R;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class Chooser extends Activity{
    private static final String[] ID_KEYS = new String[] { "downloaded", "downloaded_genver" };
    private AppSettings appSettings;
    private LinkedHashMap<String, JSONObject> mapDigitalContentJSON;
    private String currentConfigProfile, initialRawConfigJSON;
    private JSONObject currentConfigJSON;
    private int configHashCode, lastError;
    private List<String> currentPurchasedIssues;
    public boolean billingPermissionIsRequested;
    private WebView webView;
    private boolean deviceIsOnline;
    private boolean terminateAllThreads;
    private int currentAppType;
    private Handler mainThreadHandler;
    IabHelper inAppGooglePlayBillingHelper;
    private int inAppGooglePlayBillingStatus = 0;
    private List<String> allInventoryItems, allInventorySubs;
    private int currentPurchaseFlag;
    private boolean savedOnlineState;
    private LinkedHashMap<String, String> mapIssueIdentByStoreProductId;
    private LinkedHashMap<String, String> mapSubscriptionIdentByStoreProductId;
    private LinkedHashMap<String, JSONObject> mapBundlesJSON;
    private LinkedHashMap<String, JSONObject> mapMembershipsJSON;
    private LinkedHashMap<String, JSONObject> mapSubscriptionsJSON;
    private LinkedHashMap<String, String> mapBundleIdentByStoreProductId;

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
            while (!terminateAllThreads && !Thread.interrupted() && commanderTaskDownloadGet(id) != 2 && slept < milis) {
                // sleep in 200 ms steps so the conditions above are checked regularly
                Thread.sleep(200);
                slept += 200;
            }
        }catch (InterruptedException ignored){
        }
    }

    private void sendDownloadStatus(String issueIdent, String genver, int progress, int status){
        if (terminateAllThreads)
            return;
        injectJavascript("chooserJS.setPublicationDownloadStatus(#P1)".replace("#P1","'".concat(issueIdent).concat("',")
                        .concat("'").concat(genver).concat("',").concat(Integer.toString(progress)).concat(",").concat(Integer.toString(status))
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
        Thread.enumerate(threads);
        for (int i = 0; i < threadsCount; i++)
            if (threads[i].getName().equals(id))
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
                prefs.getString(issueIdent.concat("$").concat(ID_KEYS[0]), ""),
                prefs.getString(issueIdent.concat("$").concat(ID_KEYS[1]), "") };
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
        if (inAppGooglePlayBillingStatus != 0)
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
                            inAppGooglePlayBillingStatus = -1;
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
        inAppGooglePlayBillingStatus = 1;
    }

    private void queryGooglePlayInventory() {
        if (inAppGooglePlayBillingStatus!=1)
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
            if (inAppGooglePlayBillingStatus != 1) {
                lastError = -300004;
                alertTheMedia(this, new AlertData(
                        getResString(R.string.Billing_title),
                        getResString(R.string.Billing_unavailable),
                        new int[]{AlertDialog.BUTTON_NEUTRAL},
                        new String[]{getResString(R.string.Continue)},
                        new int[]{1001}), true);
            } else {
                // If item is subscription then different actions
                String subscriptionIdent = getStoreProductId(purchaseType, productIdent);
                String payload = generatePurchasePayload(subscriptionIdent);
                if (subscriptionIdent != null && subscriptionIdent.length() > 0) {
                    Log.d("ED.Firestorm", "Chooser.launchPurchaseFlow[" + purchaseType + "](" + subscriptionIdent + ")");
                    if (purchaseType == 0 || purchaseType == 2) {
                        try {
                            inAppGooglePlayBillingHelper.launchPurchaseFlow(this, subscriptionIdent, 10, inAppGooglePlayBillingPurchaseFinishedListener, payload);
                        } catch (IabHelper.IabAsyncInProgressException x) {
                            String msg = "Chooser.IAB.launchPurchaseFlow.Error: " + Common.formatException(x);
                            Log.e("ED.Firestorm", msg);
                            ErrorLog.add(msg);
                        }
                    } else {
                        try {
                            inAppGooglePlayBillingHelper.launchSubscriptionPurchaseFlow(this, subscriptionIdent, 10,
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
            if (currentPurchaseFlag == 3) {
                String purchaseURL = null;
                try {
                    if (purchaseType == 0) {
                        if (mapDigitalContentJSON.get(productIdent)!=null)
                            purchaseURL = mapDigitalContentJSON.get(productIdent).getJSONObject("monetizing").optString("url");
                    } else if (purchaseType == 2) {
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
        if (currentAppType != 3 && currentAppType != 4)
            return true;
        else
        if (mapDigitalContentJSON.get(issueIdent).optString("bought").equals("1"))
            return true;
        else
        if (mapDigitalContentJSON.get(issueIdent).optString("free").equals("1"))
            return true;
        else
        if (currentPurchasedIssues.indexOf(issueIdent)!=-1 )
            return true;
        else {
            String[] issueData = getIssueData(issueIdent);
            String hasOfflineData = issueData[0].equals("5ufaStEf") ? constructOfflineIndexHTML(issueIdent) : null;
            return (hasOfflineData != null);
        }
    }

    private String getStoreProductId(int productType, String productIdent) {
        if (productType==0) {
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
        if (productType==2) {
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
}
