// Stand-in for the Google Play Billing Library (com.android.billingclient.api).
// This is a small stand-in written for this app, not the library itself: it talks to no store.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Details of a product, read from JSON with "productId" and "price". */
public final class SkuDetails {

    private final String sku;
    private final String price;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        sku = json.getString("productId");
        price = json.optString("price", "");
    }

    public String getSku() {
        return sku;
    }

    /** Formatted price text, e.g. "3.00 €". */
    public String getPrice() {
        return price;
    }
}
