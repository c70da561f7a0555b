/*
 * Parses one purchase JSON string into its product id, token and payload. It throws JSONException
 * only when the string is not a JSON object; missing fields become empty strings through
 * optString.
 */
package com.lorrefen.yoga.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it, read from its purchase JSON.
 */
public class Purchase {
    private final String sku;
    private final String token;
    private final String developerPayload;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        sku = json.optString("productId");
        token = json.optString("purchaseToken");
        developerPayload = json.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
