/*
 * Stand-in for Google Play Billing's Purchase, made from its original JSON and signature. Products, token, state and
 * acknowledgement are read from the JSON: {"productId": ..., "purchaseToken": ..., "purchaseState": 1, "acknowledged": false}.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;
    // Set by the store when it acknowledges the purchase.
    boolean mAcknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mJson = new JSONObject(jsonPurchaseInfo);
        mAcknowledged = mJson.optBoolean("acknowledged");
    }

    public List<String> getProducts() {
        String productId = mJson.optString("productId");
        return productId.isEmpty() ? Collections.emptyList() : Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return mJson.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
