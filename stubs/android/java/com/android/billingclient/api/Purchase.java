// A stand-in of the Google Play Billing library's Purchase for local runs and tests: only the members the app calls.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A purchase of one product, kept in its JSON form {"productId", "purchaseToken", "orderId"}.
 */
public class Purchase {
    private final String originalJson;
    private final JSONObject fields;

    public Purchase(String originalJson) {
        this.originalJson = originalJson;
        try {
            fields = new JSONObject(originalJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static Purchase of(String sku, String purchaseToken, String orderId) {
        Map<String, String> map = new HashMap<>();
        map.put("productId", sku);
        map.put("purchaseToken", purchaseToken);
        map.put("orderId", orderId);
        return new Purchase(new JSONObject(map).toString());
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return fields.optString("productId");
    }

    public String getPurchaseToken() {
        return fields.optString("purchaseToken");
    }

    public String getOrderId() {
        return fields.optString("orderId");
    }
}
