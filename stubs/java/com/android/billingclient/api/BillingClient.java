/*
 * Stand-in for Google Play Billing's BillingClient, and for the store behind it, which is not on this host. The
 * catalogue comes from billing-catalogue.csv (product id, price in micros, currency); the purchases the store has sold
 * are kept in memory. Answers reach the listeners on the main looper. A billing flow answers unpaid (USER_CANCELED).
 * Only a test can hand the store a paid purchase: code among the tests, in this package, sets sPaidPurchase, which the
 * next billing flow takes once.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    // The store: the purchases it has sold by token, the paid purchase a test handed it, and what product queries answer.
    private static final Map<String, Purchase> sPurchases = new LinkedHashMap<>();
    static Purchase sPaidPurchase;
    private static int sProductQueryCode = BillingResponseCode.OK;

    /** Empties the store. */
    public static void reset() {
        sPurchases.clear();
        sPaidPurchase = null;
        sProductQueryCode = BillingResponseCode.OK;
    }

    /** Makes product queries answer this code. */
    public static void answerProductQueries(int responseCode) {
        sProductQueryCode = responseCode;
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private boolean mReady = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /**
     * The context is ignored here, and enablePendingPurchases does nothing; in Play Billing the
     * client uses the context to reach the Play Store's billing service, and that call turns on
     * pending purchases.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    /**
     * Always becomes ready with OK on the next main-looper turn, without binding any service; the
     * real client can report setup failures and later disconnection.
     */
    public void startConnection(BillingClientStateListener listener) {
        mMainHandler.post(() -> {
            mReady = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        mReady = false;
    }

    /**
     * None of the calls from here on checks isReady, whereas the real client answers
     * SERVICE_DISCONNECTED when it is not connected.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        mMainHandler.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            List<String> unfetched = new ArrayList<>();
            if (sProductQueryCode == BillingResponseCode.OK) {
                Map<String, ProductDetails> catalogue = readCatalogue();
                for (QueryProductDetailsParams.Product product : params.mProducts) {
                    if (catalogue.containsKey(product.mProductId)) {
                        found.add(catalogue.get(product.mProductId));
                    } else {
                        unfetched.add(product.mProductId);
                    }
                }
            }
            listener.onProductDetailsResponse(new BillingResult(sProductQueryCode, ""),
                    new QueryProductDetailsResult(found, unfetched));
        });
    }

    private static Map<String, ProductDetails> readCatalogue() {
        Map<String, ProductDetails> catalogue = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("/billing-catalogue.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",");
                catalogue.put(fields[0], new ProductDetails(fields[0], Long.parseLong(fields[1]), fields[2]));
            }
        } catch (IOException e) {
            throw new IllegalStateException("billing catalogue unreadable", e);
        }
        return catalogue;
    }

    /**
     * The params are ignored and every held purchase is returned, unlike Play Billing, which
     * filters by product type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        mMainHandler.post(() -> listener.onQueryPurchasesResponse(
                new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(sPurchases.values())));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        mMainHandler.post(() -> {
            boolean owned = sPurchases.remove(params.mPurchaseToken) != null;
            listener.onConsumeResponse(new BillingResult(
                    owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""), params.mPurchaseToken);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        mMainHandler.post(() -> {
            Purchase purchase = sPurchases.get(params.mPurchaseToken);
            if (purchase != null) {
                purchase.mAcknowledged = true;
            }
            listener.onAcknowledgePurchaseResponse(new BillingResult(
                    purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""));
        });
    }

    /**
     * No purchase screen is shown, and the answer is posted directly.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.mProducts.get(0).mProductDetails.getProductId();
        for (Purchase held : sPurchases.values()) {
            if (held.getProducts().contains(productId)) {
                return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
            }
        }
        final Purchase paid = sPaidPurchase;
        sPaidPurchase = null;
        mMainHandler.post(() -> {
            if (paid == null) {
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Not paid"), null);
                return;
            }
            sPurchases.put(paid.getPurchaseToken(), paid);
            mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(paid));
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }
}
