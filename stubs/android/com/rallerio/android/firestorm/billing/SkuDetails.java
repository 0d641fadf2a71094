// Stand-in for the Google Play in-app billing helper's SkuDetails: a product's store listing
// as the store's JSON describes it (productId, type, price, price_amount_micros).
package com.rallerio.android.firestorm.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String json;
    private final String sku;
    private final String type;
    private final String price;
    private final long priceAmountMicros;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.json = jsonSkuDetails;
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.optString("productId");
        type = o.optString("type", itemType);
        price = o.optString("price");
        priceAmountMicros = o.optLong("price_amount_micros");
    }

    public String getSku() {
        return sku;
    }

    /** "inapp" or "subs". */
    public String getType() {
        return type;
    }

    /** Formatted price with currency, e.g. "€1.99". */
    public String getPrice() {
        return price;
    }

    /** Price in millionths of the currency unit, e.g. 1990000 for 1.99. */
    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
