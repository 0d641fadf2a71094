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
package com.rallerio.android.firestorm.activities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.rallerio.android.firestorm.helpers.Common;
import com.rallerio.android.firestorm.helpers.Download;
import com.rallerio.android.firestorm.helpers.Storage;
import com.rallerio.android.firestorm.log.ErrorLog;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the parsed configuration state shared between the UI thread and the worker threads it
 * starts; the JSON maps are guarded by synchronizing on the map objects themselves.
 */
public class Chooser extends Activity {

    /**
     * Instance variables
     */
    public boolean billingPermissionIsRequested;

    /**
     * Only compared with zero here: a non-zero value selects the price-formatting branch of
     * `mapNonFreeProducts` when billing permission is not requested.
     */
    private int currentPurchaseFlag;

    /**
     * `LinkedHashMap` keeps the configuration's order, so every loop over these maps visits
     * products in the order the config lists them. No method here clears them, so a repeat parse
     * adds or replaces entries but never drops stale ones.
     */
    private LinkedHashMap<String, JSONObject> mapDigitalContentJSON, mapSubscriptionsJSON, mapMembershipsJSON, mapBundlesJSON;
    /**
     * Maps a bundle id to issue idents resolved from its edition SKUs; an entry may be null when
     * an edition SKU has no mapped issue.
     */
    private LinkedHashMap<String, List<String>> mapBundledIssues;
    /**
     * `mapIssueIdentBySku` goes from SKU to ident. The three store-product maps are only read
     * here: their values are used as keys into the matching JSON maps.
     */
    private LinkedHashMap<String, String> mapIssueIdentBySku, mapStoreProductIdByIssueIdent, mapStoreProductIdBySubscriptionIdent, mapStoreProductIdByBundleIdent;
    /**
     * Each list is filled by `mapNonFreeProducts` behind an `indexOf` check, so calling it again
     * never adds the same key twice.
     */
    private List<String> currentNonFreeIssues, currentNonFreeSubscriptions, currentNonFreeBundles;
    /**
     * The two formats applied to every positive price: the first produces the "price" field, the
     * second the "priceLocalized" field.
     */
    private NumberFormat currentCurrencyFormat, currentCurrencySymbolFormat;

    /**
     * Command value per task id: `commanderTaskDownloadInit` stores 4, and `taskDownloadIsPaused`
     * treats 2 as paused.
     */
    private LinkedHashMap<String, Integer> commanderTaskDownload;
    /**
     * Read by the download loop after each file; once true, no further downloads are started for
     * that request.
     */
    private boolean terminateAllThreads;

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
            return (Download.downloadFromUrl(url, fileName, null, 10000, 4096)) ? 0 : 300101;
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
        } else if (currentPurchaseFlag != 0) {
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
        commanderTaskDownload.put(task, 4);
    }

    /**
     * Update the command value for a task
     *
     * @param task    An id for the task
     * @param speed   The new value
     */
    private void commanderTaskDownloadSet(final String task, final int speed)
    {
        // Accepts any value; only 2 has a meaning in the code shown, where it marks the task as
        // paused.
        commanderTaskDownload.put(task, speed);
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
        return commanderTaskDownloadGet(taskId) == 2;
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
}
