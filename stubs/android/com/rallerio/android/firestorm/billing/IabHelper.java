// Stand-in for the Google Play in-app billing helper (IabHelper). There is no store behind it
// and it answers UNPAID: setup succeeds, inventories own nothing and carry no store details,
// every purchase flow ends with a failed result and no purchase. Listeners are called on the
// main thread, as the store's service answers there. Test code in this package may fill
// STORE (owned purchases, SKU details) to make later inventory queries report them.
package com.rallerio.android.firestorm.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final String TAG = "IabHelper(stand-in)";

    /**
     * What the stand-in store knows. Nothing in the app writes to it, so it stays empty; test
     * code in this package may add purchases and SKU details to it.
     */
    static final Inventory STORE = new Inventory();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    private volatile boolean disposed;
    /** Request code of the last purchase flow started and not yet seen in handleActivityResult. */
    private int purchaseRequestCode = -1;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** Thrown when an asynchronous operation is started while another one is running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        log("startSetup");
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        log("queryInventoryAsync");
        final Inventory inventory;
        synchronized (STORE) {
            inventory = STORE.copy();
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onQueryInventoryFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        failPurchaseFlow(ITEM_TYPE_INAPP, sku, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        failPurchaseFlow(ITEM_TYPE_SUBS, sku, requestCode, listener);
    }

    private void failPurchaseFlow(String itemType, String sku, int requestCode,
                                  final OnIabPurchaseFinishedListener listener) {
        log("purchase flow (" + itemType + ") for " + sku + ": no store, not bought");
        purchaseRequestCode = requestCode;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing unavailable: no store in this build."), null);
                }
            }
        });
    }

    /** True only for the request code of a purchase flow this helper started. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseRequestCode == -1 || requestCode != purchaseRequestCode) {
            return false;
        }
        purchaseRequestCode = -1;
        return true;
    }

    /** Consumes an owned in-app purchase, so that it can be bought again. */
    public void consume(Purchase purchase) throws IabException {
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            throw new IabException(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                    "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        synchronized (STORE) {
            if (STORE.getPurchase(purchase.getSku()) == null) {
                throw new IabException(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                        "Error consuming sku " + purchase.getSku() + ": not owned.");
            }
            STORE.erasePurchase(purchase.getSku());
        }
        log("consumed " + purchase.getSku());
    }

    /** After this, no listener of this helper is called any more. */
    public void dispose() throws IabAsyncInProgressException {
        log("dispose");
        disposed = true;
        purchaseRequestCode = -1;
    }

    private void post(final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    callback.run();
                }
            }
        });
    }

    private void log(String msg) {
        if (debugLog) {
            Log.d(TAG, msg);
        }
    }
}
