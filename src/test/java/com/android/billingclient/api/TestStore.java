package com.android.billingclient.api;

import org.json.JSONException;

/** Lies among the tests alone: hands the billing stand-in the purchase that pays its next billing flow. */
public class TestStore {
    public static void payNextBillingFlow(String json, String signature) throws JSONException {
        BillingClient.sPaidPurchase = new Purchase(json, signature);
    }
}
