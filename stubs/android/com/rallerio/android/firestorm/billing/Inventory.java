// Stand-in for the Google Play in-app billing helper's Inventory: the purchases owned and the
// store details known, by SKU. The stand-in store hands out empty inventories; addPurchase and
// addSkuDetails exist so that test code can fill one.
package com.rallerio.android.firestorm.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    private final Map<String, SkuDetails> skuDetails = new LinkedHashMap<>();
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();

    /** Store details of a SKU, or null if the store gave none. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /** The owned purchase of a SKU, or null if it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /** SKUs of all owned purchases, in the order they were added. */
    public List<String> getAllOwnedSkus() {
        return new ArrayList<>(purchases.keySet());
    }

    /** For test code only: records an owned purchase. */
    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /** For test code only: records store details of a SKU. */
    public void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    void erasePurchase(String sku) {
        purchases.remove(sku);
    }

    /** A copy, so that what a listener receives cannot change the store's own state. */
    Inventory copy() {
        Inventory copy = new Inventory();
        copy.skuDetails.putAll(skuDetails);
        copy.purchases.putAll(purchases);
        return copy;
    }
}
