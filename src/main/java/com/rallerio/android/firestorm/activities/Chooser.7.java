/*
 * Builds lookup tables between Google store product ids and the app's issue, bundle and
 * subscription identifiers from the current config's "data.content" array, and can add products
 * from sandbox string resources. mapStoreProducts must run first: the owned-purchase lists built
 * by mapCurrentPurchasedProducts and the price writes in addProductDataFromStore both resolve
 * store ids through its maps. The content JSON objects held in mapDigitalContentJSON,
 * mapBundlesJSON and the subscriptions lookup are changed in place. Each change sets "price",
 * "priceLocalized" or "bought" and always adds "changedByApp" = "1", which the *ChangedByApp
 * checks read back. JSON errors are logged to Log and ErrorLog instead of being thrown.
 */
package com.rallerio.android.firestorm.activities;

import android.app.Activity;
import android.util.Log;
import com.rallerio.android.firestorm.helpers.Common;
import com.rallerio.android.firestorm.log.ErrorLog;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the product mapping state for the activity; every collection below is replaced wholesale
 * by the mapping methods rather than cleared.
 */
public class Chooser extends Activity {

	/**
	 * Raw JSON array strings; mapCurrentPurchasedProducts parses them and reads a "store_id" from
	 * each element.
	 */
	private String initialyOwnedProducts, initialyOwnedSubscriptions;
	private String currentConfigProfile;
	/**
	 * Renders the numeric store price into the "price" field written by addProductDataFromStore.
	 */
	private NumberFormat currentCurrencyFormat;
	
	/**
	 * Keyed by store product id with the issue "ident" as value; mapCurrentPurchasedProducts and
	 * addProductDataFromStore use it in that direction.
	 */
	private LinkedHashMap<String, String> mapStoreProductIdByIssueIdent;
	private LinkedHashMap<String, String> mapStoreProductIdByBundleIdent;
	private LinkedHashMap<String, String> mapBundleIdentByStoreProductId;
	/**
	 * Reverse of the map above: issue ident to store product id.
	 */
	private LinkedHashMap<String, String> mapIssueIdentByStoreProductId;
	/**
	 * Shared by subscriptions and memberships, both keyed by store product id with the entry's
	 * "id" as value.
	 */
	private LinkedHashMap<String, String> mapStoreProductIdBySubscriptionIdent;
	private LinkedHashMap<String, String> mapSubscriptionIdentByStoreProductId;

	/**
	 * These JSON objects are mutated in place by the update methods, so readers of the same
	 * objects see the added fields.
	 */
	private LinkedHashMap<String, JSONObject> mapSubscriptionsJSON;
	private LinkedHashMap<String, JSONObject> mapBundlesJSON;
	private LinkedHashMap<String, JSONObject> mapDigitalContentJSON;

	// List of all initially snapshot inventory products
	private List<String> allInventoryProducts;
	// List of all initially snapshot inapp products
	private List<String> allInventoryItems;
	// List of all initially snapshot subscriptions
	private List<String> allInventorySubs;

	// List of current purchased issues
	private List<String> currentPurchasedIssues;
	// List of current purchased bundles
	private List<String> currentPurchasedBundles;
	// List of current purchased subscriptions
	private List<String> currentPurchasedSubscriptions;
	
	/**
	 * Make map store product id
	 */
	private void mapStoreProducts() {
		// Every list and map is recreated here, so calling this again discards earlier mappings
		// and any sandbox entries.
		Log.d("ED.Firestorm", "Chooser.mapStoreProducts");
		
		allInventoryProducts = new ArrayList<String>(10);
		allInventoryItems = new ArrayList<String>(10);
		allInventorySubs = new ArrayList<String>(1);
		mapStoreProductIdByIssueIdent = new LinkedHashMap<String, String>(10);
		mapIssueIdentByStoreProductId = new LinkedHashMap<String, String>(mapStoreProductIdByIssueIdent.size());
		mapStoreProductIdBySubscriptionIdent = new LinkedHashMap<String, String>(1);
		mapSubscriptionIdentByStoreProductId = new LinkedHashMap<String, String>(mapStoreProductIdBySubscriptionIdent.size());
		mapStoreProductIdByBundleIdent = new LinkedHashMap<String, String>(3);
		mapBundleIdentByStoreProductId = new LinkedHashMap<String, String>(mapStoreProductIdByBundleIdent.size());
		
		// With no "content" key the maps stay empty and the sandbox resources below are not read
		// either, since this returns before them.
		if (getCurrentConfigJSON().optJSONObject("data").has("content") == false) {
			return;
		}
		
		// Map product identifiers
		try {
			// One try covers the whole loop: a JSONException, for example a "monetizing" object
			// without "store.google", stops all later entries but keeps those already mapped, and
			// the sandbox step still runs.
			JSONArray contentArray = getCurrentConfigJSON().getJSONObject("data").getJSONArray("content");
			Log.d("ED.Firestorm", "Chooser.mapStoreProducts.content="+contentArray.length());
			for (int i = 0; i < contentArray.length(); i++) {
				Log.d("ED.Firestorm", "Chooser.mapStoreProducts.content["+i+"].digital_contents="+contentArray.getJSONObject(i).getJSONArray("digital_contents").length());
				// Map DC monetizing
				for(int j = 0; j < contentArray.getJSONObject(i).getJSONArray("digital_contents").length(); j++)
				{
					JSONObject content = contentArray.getJSONObject(i).getJSONArray("digital_contents").getJSONObject(j);
					if(content.has("monetizing") == false)
						continue;
					
					// An entry with "monetizing" but an empty or absent "product_id" yields ""
					// from optString and is skipped by the length check.
					String storeProductId = content.getJSONObject("monetizing").getJSONObject("store").getJSONObject("google").optString("product_id");
					if (storeProductId.length() > 0) {
						mapStoreProductIdByIssueIdent.put(storeProductId, content.optString("ident"));
						mapIssueIdentByStoreProductId.put(content.optString("ident"), storeProductId);
						// Issues and bundles go into allInventoryItems (in-app); subscriptions and
						// memberships go into allInventorySubs; allInventoryProducts collects
						// every kind.
						allInventoryProducts.add(storeProductId);
						allInventoryItems.add(storeProductId);
					}
				}
				
				// Map DC Bundle monetizing
				if(contentArray.getJSONObject(i).has("bundles"))
				{
					Log.d("ED.Firestorm", "Chooser.mapStoreProducts.content["+i+"].bundles="+contentArray.getJSONObject(i).getJSONArray("bundles").length());
					for(int j = 0; j < contentArray.getJSONObject(i).getJSONArray("bundles").length(); j++)
					{
						JSONObject bundle = contentArray.getJSONObject(i).getJSONArray("bundles").getJSONObject(j);
						if(bundle.has("monetizing") == false)
							continue;
						
						String storeProductId = bundle.getJSONObject("monetizing").getJSONObject("store").getJSONObject("google").optString("product_id");
						if (storeProductId.length() > 0)
						{
							// Bundles are identified by "id", not the "ident" used for digital
							// contents.
							mapStoreProductIdByBundleIdent.put(storeProductId, bundle.optString("id"));
							mapBundleIdentByStoreProductId.put(bundle.optString("id"), storeProductId);
							allInventoryProducts.add(storeProductId);
							allInventoryItems.add(storeProductId);
						}
					}
				}
				
				// Map DC Subscriptions monetizing
				if(contentArray.getJSONObject(i).has("subscriptions"))
				{
					Log.d("ED.Firestorm", "Chooser.mapStoreProducts.content["+i+"].subscriptions="+contentArray.getJSONObject(i).getJSONArray("subscriptions").length());
					for(int j = 0; j < contentArray.getJSONObject(i).getJSONArray("subscriptions").length(); j++)
					{
						JSONObject subsc = contentArray.getJSONObject(i).getJSONArray("subscriptions").getJSONObject(j);
						if(subsc.has("monetizing") == false)
							continue;
						
						String storeProductId = subsc.getJSONObject("monetizing").getJSONObject("store").getJSONObject("google").optString("product_id");
						if (storeProductId.length() > 0)
						{
							mapStoreProductIdBySubscriptionIdent.put(storeProductId, subsc.optString("id"));
							mapSubscriptionIdentByStoreProductId.put(subsc.optString("id"), storeProductId);
							allInventoryProducts.add(storeProductId);
							allInventorySubs.add(storeProductId);
						}
					}
				}
				
				// Map DC Memberships monetizing if available
				if(contentArray.getJSONObject(i).has("memberships"))
				{
					Log.d("ED.Firestorm", "Chooser.mapStoreProducts.content["+i+"].memberships="+contentArray.getJSONObject(i).getJSONArray("memberships").length());
					for(int j = 0; j < contentArray.getJSONObject(i).getJSONArray("memberships").length(); j++)
					{
						JSONObject member = contentArray.getJSONObject(i).getJSONArray("memberships").getJSONObject(j);
						if(member.has("monetizing") == false)
							continue;
						
						String storeProductId = member.getJSONObject("monetizing").getJSONObject("store").getJSONObject("google").optString("product_id");
						if (storeProductId.length() > 0)
						{
							// Memberships share the subscription maps and list, so later lookups
							// cannot tell a membership from a subscription.
							mapStoreProductIdBySubscriptionIdent.put(storeProductId, member.optString("id"));
							mapSubscriptionIdentByStoreProductId.put(member.optString("id"), storeProductId);
							allInventoryProducts.add(storeProductId);
							allInventorySubs.add(storeProductId);
						}
					}
				}
			}
		} catch (JSONException e) {
			String error = "Chooser.mapStoreProducts.Error: " + Common.formatException(e);
			Log.e("ED.Firestorm", error);
			ErrorLog.add(error);
		}
		
		// Sandbox products come from string resources named after the profile
		if (sandbox()) {
			// Android resource names cannot contain hyphens, so a profile "a-b" is looked up as
			// "a_b_store_1" through "a_b_store_9".
			String keyBase = currentConfigProfile.replace("-", "_");
			// Only slots 1 to 9 are probed; a missing slot is skipped, not treated as the end.
			for (int i = 1; i < 10; i++) {
				int res = getResources().getIdentifier(keyBase + "_store_" + i, "string", getPackageName());
				if (res != 0) {
					String pid = getResString(res);
					allInventoryProducts.add(pid);
					allInventoryItems.add(pid);
					int resMap = getResources().getIdentifier(keyBase + "_map_" + i, "string", getPackageName());
					if (resMap != 0) {
						pid = getResString(resMap);
						// The last element of allInventoryProducts is the pid just added, so
						// "_store_3" = X and "_map_3" = Y store X -> Y and Y -> X.
						mapStoreProductIdByIssueIdent.put(allInventoryProducts.get(allInventoryProducts.size() - 1), pid);
						mapIssueIdentByStoreProductId.put(pid, allInventoryProducts.get(allInventoryProducts.size() - 1));
					}
				}
			}
			// At most one sandbox subscription and one membership are read, each with an optional
			// "_map_" resource.
			int res_subs = getResources().getIdentifier(keyBase + "_store_subs", "string", getPackageName());
			if (res_subs != 0) {
				String pid = getResString(res_subs);
				allInventoryProducts.add(pid);
				allInventorySubs.add(pid);
				int resMap = getResources().getIdentifier(keyBase + "_map_subs", "string", getPackageName());
				if (resMap != 0) {
					pid = getResString(resMap);
					// The last element of allInventorySubs is the subscription store id just
					// added, before pid is reassigned to the mapped ident.
					mapStoreProductIdBySubscriptionIdent.put(allInventorySubs.get(allInventorySubs.size() - 1), pid);
					mapSubscriptionIdentByStoreProductId.put(pid, allInventorySubs.get(allInventorySubs.size() - 1));
				}
			}
			int res_memb = getResources().getIdentifier(keyBase + "_store_memb", "string", getPackageName());
			if (res_memb != 0) {
				String pid = getResString(res_memb);
				allInventoryProducts.add(pid);
				allInventorySubs.add(pid);
				int resMap = getResources().getIdentifier(keyBase + "_map_memb", "string", getPackageName());
				if (resMap != 0) {
					pid = getResString(resMap);
					mapStoreProductIdBySubscriptionIdent.put(allInventorySubs.get(allInventorySubs.size() - 1), pid);
					mapSubscriptionIdentByStoreProductId.put(pid, allInventorySubs.get(allInventorySubs.size() - 1));
				}
			}
		}
		
		Log.d("ED.Firestorm", "Chooser.mapStoreProducts.end");
	}
	
	/**
	 * Map currently purchased products from store to app ones
	 */
	private void mapCurrentPurchasedProducts()
	{
		Log.d("ED.Firestorm", "Chooser.mapCurrentPurchasedProducts");
		// Lists are rebuilt on each call; if an owned string is null or too short, the matching
		// list simply stays empty.
		currentPurchasedIssues = new ArrayList<String>();
		currentPurchasedBundles = new ArrayList<String>();
		currentPurchasedSubscriptions = new ArrayList<String>();
		
		String productsIdentifiers = null;
		// fill bought products
		if(initialyOwnedProducts != null && initialyOwnedProducts.length() > 5)
		{
			productsIdentifiers = initialyOwnedProducts;
			try {
				// The whole array is under one try, so an element without "store_id" throws and
				// leaves the remaining elements unmapped.
				JSONArray jaProducts = new JSONArray(productsIdentifiers);
				for(int i = 0; i < jaProducts.length(); i++)
				{
					String storeProductIdent = jaProducts.getJSONObject(i).getString("store_id");
					if(storeProductIdent != null)
					{
						// A store id is checked as an issue first and only then as a bundle; ids
						// that match neither are dropped silently.
						String issueIdent = mapStoreProductIdByIssueIdent.get(storeProductIdent);
						if(issueIdent != null)
							currentPurchasedIssues.add(issueIdent);
						else
						{
							String bundleIdent = mapStoreProductIdByBundleIdent.get(storeProductIdent);
							if(bundleIdent != null)
								currentPurchasedBundles.add(bundleIdent);
						}					
					}
				}
			} catch (JSONException e) {
				String error = "Chooser.mapCurrentPurchasedProducts.Products.Error: "
						+ Common.formatException(e);
				Log.e("ED.Firestorm", error);
				ErrorLog.add(error);
			}
		}
		
		if(initialyOwnedSubscriptions != null && initialyOwnedSubscriptions.length() > 5)
		{
			productsIdentifiers = initialyOwnedSubscriptions;
			try {
				JSONArray jaSubs = new JSONArray(productsIdentifiers);
				for(int i = 0; i < jaSubs.length(); i++)
				{
					String storeProductIdent = jaSubs.getJSONObject(i).getString("store_id");
					if(storeProductIdent != null)
					{
						// Only the subscription map is consulted here, so owned in-app ids in this
						// array are ignored.
						String subscriptionIdent = mapStoreProductIdBySubscriptionIdent.get(storeProductIdent);
						if(subscriptionIdent != null)
							currentPurchasedSubscriptions.add(subscriptionIdent);
					}
				}
			} catch (JSONException e) {
				String error = "Chooser.mapCurrentPurchasedProducts.Subs.Error: "
						+ Common.formatException(e);
				Log.e("ED.Firestorm", error);
				ErrorLog.add(error);
			}
		}		
	}
	
	/**
	 * Process currency localize price value to global profile  
	 * 
	 * @param sku store product id
	 * @param price localized price
	 * @param priceStr store localized price string, for ex. "31,41 UAH"
	 * @param type  0 - inapp (issues and bundles)
	 *              1 - subscriptions
	 */
	private void addProductDataFromStore(String sku, double price, String priceStr, int type) 
	{
		// Type values other than 0 and 1 match no case and change nothing.
		switch (type) {
		case 1:
			try {
				String subIdent = mapStoreProductIdBySubscriptionIdent.get(sku);
				if(subIdent == null)
				{
					Log.w("ED.Firestorm", "Chooser.addProductDataFromStore.NotFound: " + sku);
					return;
				}
				
				JSONObject jSubsc = getSubscriptionsJSON(subIdent);
				if (jSubsc != null) {
					// The three writes are made while holding the map's lock, even though the JSON
					// object itself was looked up before the lock was taken.
					synchronized (mapSubscriptionsJSON) {
						// currentCurrencyFormat turns the numeric price into a string; priceStr
						// keeps the store's own localized text unchanged.
						jSubsc.putOpt("price", currentCurrencyFormat.format(price));
						jSubsc.putOpt("priceLocalized", priceStr);
						jSubsc.putOpt("changedByApp", "1");
					}
				} else {
					Log.w("ED.Firestorm", "Chooser.getSubscriptionsJSON.NotFound: " + subIdent);
				}
			} catch (JSONException e) {
				String error = "Chooser.addProductDataFromStore.subs.Error: " + Common.formatException(e);
				Log.e("ED.Firestorm", error);
				ErrorLog.add(error);
			}
			break;
		case 0:
			// For in-app skus the issue map is tried first; only when it has no entry is the sku
			// looked up as a bundle.
			String issueIdent = mapStoreProductIdByIssueIdent.get(sku);
			if(issueIdent != null)
			{
				try {
					// The sku may be mapped while its issue JSON is missing from
					// mapDigitalContentJSON; that case only logs a warning.
					if(mapDigitalContentJSON.containsKey(issueIdent))
					{
						synchronized (mapDigitalContentJSON) {
							mapDigitalContentJSON.get(issueIdent).putOpt("price", currentCurrencyFormat.format(price));
							mapDigitalContentJSON.get(issueIdent).putOpt("priceLocalized", priceStr);
							mapDigitalContentJSON.get(issueIdent).putOpt("changedByApp", "1");
						}
					}
					else
						Log.w("ED.Firestorm", "ChooseraddProductDataFromStore.mapDigitalContentJSON.get.NotFound: "+issueIdent);
				} catch (JSONException e) {
					String error = "Chooser.addProductDataFromStore.inapp(1).Error: " + Common.formatException(e);
					Log.e("ED.Firestorm", error);
					ErrorLog.add(error);
				}
			} 
			else
			{
				issueIdent = mapStoreProductIdByBundleIdent.get(sku);
				if(issueIdent != null)
				{
					try {
						if(mapBundlesJSON.containsKey(issueIdent))
						{
							synchronized (mapBundlesJSON) {
								mapBundlesJSON.get(issueIdent).putOpt("price", currentCurrencyFormat.format(price));
								mapBundlesJSON.get(issueIdent).putOpt("priceLocalized", priceStr);
								mapBundlesJSON.get(issueIdent).putOpt("changedByApp", "1");
							}
						}
						else
							Log.w("ED.Firestorm", "Chooser.mapBundlesJSON.get.NotFound: "+issueIdent);
					} catch (JSONException e) {
						String error = "Chooser.addProductDataFromStore.inapp(2).Error: " + Common.formatException(e);
						Log.e("ED.Firestorm", error);
						ErrorLog.add(error);
					}
				} else
					Log.w("ED.Firestorm", "Chooser.addProductDataFromStore.NotFound(" + type + ") " + sku);
			}
			
			break;
		}
	}

	/**
	 * Update flag to show issue as purchased
	 * 
	 * @param productSku
	 */
	private void updateIssuePurchasedFlag(String productSku) 
	{
		try {
			// The argument is used directly as a key of mapDigitalContentJSON;
			// updatePurchasedProducts passes issue idents from currentPurchasedIssues.
			if(mapDigitalContentJSON.containsKey(productSku))
			{
				mapDigitalContentJSON.get(productSku).putOpt("bought", "1");
				mapDigitalContentJSON.get(productSku).putOpt("changedByApp", "1");
			}
		} catch (JSONException e) {
			String error = "Chooser.updateIssuePurchasedFlag.JSON.Error: " + Common.formatException(e);
			Log.e("ED.Firestorm", error);
			ErrorLog.add(error);
		}
	}
	
	private void updateBundlePurchasedFlag(String productSku) 
	{
		try {
			// A bundle ident with no JSON object is ignored without logging.
			JSONObject objBundle = mapBundlesJSON.get(productSku);
			if(objBundle != null)
			{
				objBundle.putOpt("bought", "1");
				objBundle.putOpt("changedByApp", "1");
			}
		} catch (JSONException e) {
			String error = "Chooser.updateBundlePurchasedFlag.JSON.Error: " + Common.formatException(e);
			Log.e("ED.Firestorm", error);
			ErrorLog.add(error);
		}
	}
	
	
	/**
	 * Update flag to show subscription as purchased
	 * 
	 * @param productSku
	 */
	private void updateSubscriptionPurchasedFlag(String productSku) 
	{
		try {
			// getSubscriptionsJSON returning null leaves the subscription unchanged.
			JSONObject jSubsc = getSubscriptionsJSON(productSku);
			if (jSubsc != null) {
				jSubsc.putOpt("bought", "1");
				jSubsc.putOpt("changedByApp", "1");
			}
		} catch (JSONException e) {
			String error = "Chooser.updateSubscriptionPurchasedFlag.JSON.Error: " + Common.formatException(e);
			Log.e("ED.Firestorm", error);
			ErrorLog.add(error);
		}
	}
	
	private boolean issueContentChangedByApp(String issueIdentity)
	{
		// The flag is compared as the string "1", matching what the update methods write; an
		// absent field yields "" and false.
		return mapDigitalContentJSON.get(issueIdentity).optString("changedByApp").equals("1");
	}
	
	private boolean bundleChangedByApp(String bundleIdentity)
	{
		return mapBundlesJSON.get(bundleIdentity).optString("changedByApp").equals("1");
	}
	
	private boolean subscriptionChangedByApp(String subscriptionIdentity)
	{
		return getSubscriptionsJSON(subscriptionIdentity).optString("changedByApp").equals("1");
	}

	/**
	 * Sets flags to show purchased products as purchased/bought
	 */
	private void updatePurchasedProducts()
	{
		// Relies on mapCurrentPurchasedProducts having filled the three lists; each flag update
		// works on the shared JSON objects.
		for(String issueIdent : currentPurchasedIssues)
			updateIssuePurchasedFlag(issueIdent);

		for(String bundleIdent : currentPurchasedBundles)
			updateBundlePurchasedFlag(bundleIdent);

		for(String subscriptionIdent : currentPurchasedSubscriptions)
			updateSubscriptionPurchasedFlag(subscriptionIdent);
	}

}
