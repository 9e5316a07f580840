/*
 * Connects to Google Play Billing for one-time in-app products and reports purchase and restore
 * results to the native engine through static EngineActivity callbacks. The constructor opens a
 * BillingClient. A successful setup runs querySkuDetails, which caches product details as prices
 * and a currency, and then queryPurchases, which passes each owned purchase through handlePurchase
 * for signature checking, granting and consuming or acknowledging. purchase() only works once
 * details are cached; it records a pending product so that later failure or "already owned"
 * callbacks can be matched to that request. Granted purchase tokens persist in SharedPreferences,
 * and the static RestoreCode tags which kind of restore the native side is told about.
 */
package com.ralsaro.engine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Billing state for one activity. Purchase and restore only do anything useful after
 * onBillingSetupFinished has succeeded and the product details have arrived.
 */
public class GoogleIAP {
    // The tag for log messages
    final static String TAG = "[DEBUG][Store]";

    // The request code used to launch the purchase flow
    final static int RC_REQUEST = 10001;

    // Product IDs to query from Google Play
    private String[] mFeatures = null;

    // Restore codes passed to the native restore callbacks
    static final int INIT_RESTORE = 1;
    /**
     * restorePurchases uses QUERY_RESTORE and onResume uses RESUME_RESTORE; restore outcomes reach
     * the native side only for codes below RESUME_RESTORE, except the failure posted at the end of
     * the details callback.
     */
    static final int QUERY_RESTORE = 2;
    static final int RESUME_RESTORE = 3;

    // Google Play returns this code when the user already owns an item
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;

    // Set of IAPs bought
    private Set<String> mBoughtIAP = new HashSet<String>();

    /**
     * Purchase tokens with a consume request in flight, so the same purchase arriving from both
     * the update listener and a purchase query starts only one consumeAsync; tokens are removed
     * when the consume result arrives, whether OK or not, or when consumeAsync throws.
     */
    private Set<String> mConsumingIAP = new HashSet<String>();

    // Map of skuDetails indexed by their product IDs
    private Map<String, ProductDetails> mPrices = new HashMap<String, ProductDetails>();
    /**
     * Currency code of the first fetched product that has a one-time offer; it stays empty until
     * then and later products never overwrite it.
     */
    private String mCurrency = "";

    // Consumable product IDs
    private String[] mConsumables;

    // Base64-encoded public key for IAP
    private final String mBase64PublicKey;

    /**
     * skuNonConsumable is the list whose details are queried; publicKey is the Base64 key used by
     * verifyPurchase.
     */
    public GoogleIAP(final Activity act, final String[] skuConsumable, final String[] skuNonConsumable, final String publicKey) {
        // save skuConsumable and skuNonConsumable
        this.mConsumables = skuConsumable;
        this.mFeatures = skuNonConsumable;
        this.mBase64PublicKey = publicKey;
        this.mAcivity = act;
        // RestoreCode is static, so it is reset here and the first restore outcome after
        // construction is reported as INIT_RESTORE.
        RestoreCode = INIT_RESTORE;
        // Must run after mAcivity is set, because the BillingClient is built from the activity.
        init();
    }

    private Context mContext;
    private Activity mAcivity;

    /**
     * SharedPreferences file holding the granted purchase tokens under the key "purchaseTokens".
     */
    private static final String SHARED_IAP_DATA = "iap_data_google";

    private static int RestoreCode = INIT_RESTORE;

    // The helper object
    private volatile BillingClient billingClient;

    // Flag for initialization
    private boolean mSetupFinished = false;

    private boolean mInitInProgress = false;

    /**
     * Counts consecutive connection attempts and is reset to 0 on successful setup. The
     * constructor makes it 1 and each disconnect retries only while it is below 3, so at most
     * three attempts run in a row; a non-OK setup result does not retry.
     */
    private int mInitTries = 0;
    /**
     * Set by onDestroy; the methods that call native purchase callbacks, and postJob, check it so
     * nothing reaches the engine after teardown.
     */
    private volatile boolean mDestroyed = false;

    // Product currently being purchased
    private volatile String mPendingFeature = null;
    // Set when Google Play reports the item as already owned; resolved after re-querying purchases
    private volatile boolean mPendingOwnedCheck = false;

    /**
     * Last product handed to the billing flow; it names the product when a failed update carries
     * no purchase list.
     */
    private static String LastPurchased = "";

    /**
     * Clears the pending product only if it matches, so a different product reported by a purchase
     * query does not end tracking of the purchase in flight.
     */
    private void purchaseSucceeded(String feature) {
        if (mDestroyed) return;
        if (feature != null && feature.equals(mPendingFeature))
            mPendingFeature = null;
        EngineActivity.nativePurchaseSucceeded(feature, 0);
    }

    /**
     * Used when a purchase cannot start at all. It clears the pending state even after destroy and
     * reports the failure without checking whether anything was pending.
     */
    private void failPurchaseNow(String feature) {
        mPendingFeature = null;
        mPendingOwnedCheck = false;
        if (mDestroyed) return;
        EngineActivity.nativePurchaseFailed(feature, 0);
    }

    /**
     * Reports only while a purchase is pending, and only for that product or for a null feature,
     * always under the pending name; clearing it first keeps each attempt to one failure. Example:
     * with "a" pending, a failure for "b" from a purchase query is only logged.
     */
    private void purchaseFailed(String feature) {
        if (mDestroyed) return;
        String pending = mPendingFeature;
        if (pending != null && (feature == null || pending.equals(feature))) {
            mPendingFeature = null;
            EngineActivity.nativePurchaseFailed(pending, 0);
        } else {
            Log.d(TAG, "purchaseFailed suppressed for " + feature + " (pending: " + pending + ")");
        }
    }

    /**
     * Settles an "already owned" response after purchases are re-queried: success only if the
     * query worked, the product is non-consumable and handlePurchase put it in mBoughtIAP,
     * otherwise failure. If handlePurchase already reported success, the pending product was
     * cleared and this returns early.
     */
    private void resolvePendingOwned(boolean queryOk) {
        if (!mPendingOwnedCheck) return;
        mPendingOwnedCheck = false;
        String pending = mPendingFeature;
        if (pending == null) return;
        if (queryOk && !isConsumable(pending) && mBoughtIAP.contains(pending))
            purchaseSucceeded(pending);
        else
            purchaseFailed(pending);
    }

    // Post Runnable to the engine's job handler
    private void postJob(Runnable job) {
        // Runs restore and popup callbacks on the engine's job handler; purchase success and
        // failure are called directly on the current thread instead.
        EngineActivity act = EngineActivity.getInstance();
        if (act == null || mDestroyed) {
            Log.w(TAG, "postJob: activity is gone, skipped");
            return;
        }
        // With no handler the job is dropped without a log.
        android.os.Handler h = act.getJobHandler();
        if (h != null) {
            h.post(job);
        }
    }

    //Initialize billing
    private void init() {
        // After onDestroy no new client is created, which also stops the reconnect loop.
        if (mDestroyed) return;
        try {
            mInitInProgress = true;
            mInitTries++;

            // Ends the previous client before replacing it, as happens on a reconnect after a
            // disconnect.
            if (billingClient != null) {
                try {
                    billingClient.endConnection();
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                }
            }

            //create billing using billing client
            billingClient = BillingClient.newBuilder(mAcivity).setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
            //start connection for billing
            billingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult googleBillingResult) {
                    // An OK setup starts the details query, which continues into the purchase
                    // query; a non-OK result only logs and reports no restore outcome.
                    if (googleBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        mInitInProgress = false;
                        mSetupFinished = true;
                        mInitTries = 0;
                        querySkuDetails();
                    } else {
                        // If billing response is not ok
                        Log.w(TAG, "onBillingSetupFinished: " + googleBillingResult.getResponseCode() + " " + googleBillingResult.getDebugMessage());
                        mInitInProgress = false;
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Reconnect a limited number of times
                    Log.w(TAG, "onBillingServiceDisconnected");
                    mInitInProgress = false;
                    // Retries only while under three tries and not destroyed; see mInitTries for
                    // the count.
                    if (mInitTries < 3 && !mDestroyed) {
                        init();
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions from building or connecting are only logged.
            Log.w(TAG, "error:" + e);
        }
    }
    //query for skuDetails if billing is ok
    public void querySkuDetails() {
        // Without a client or a product list, INIT and QUERY restores are reported as failed; a
        // resume restore is not.
        if (billingClient == null || mFeatures == null) {
            Log.w(TAG, "querySkuDetails: billingClient or feature list is null");
            //fail restore if billing client is not ok
            if(RestoreCode < RESUME_RESTORE && !mDestroyed){
                // Copies the static code so the posted job reports the value at call time, not one
                // set later by onResume or restorePurchases.
                final int code = RestoreCode;
                postJob(() -> EngineActivity.nativeRestoreFailed(code));
            }
            return;
        }
        // list for skuDetails
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // Every ID is queried as INAPP. mPrices is filled only from this query, so purchase()
        // finds details only for IDs listed in mFeatures.
        for (String feature : mFeatures) {
            productList.add(QueryProductDetailsParams.Product
                    .newBuilder()
                    .setProductId(feature)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        //query for sku
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        // The result arrives asynchronously in the listener below.
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    //callback with the queried product details
                    public void onProductDetailsResponse(
                            BillingResult billingResult,
                            QueryProductDetailsResult queryProductDetailsResult) {
                        // captured locally for the posted jobs
                        final int restoreCode = RestoreCode;

                        // Both lists are read before the result code is checked; unfetched IDs are
                        // only logged.
                        List<ProductDetails> inApps = null;
                        if (queryProductDetailsResult != null) {
                            inApps = queryProductDetailsResult.getProductDetailsList();
                        }
                        if (queryProductDetailsResult != null && !queryProductDetailsResult.getUnfetchedProductList().isEmpty()) {
                            Log.w(TAG, "onProductDetailsResponse: unfetched products: " + queryProductDetailsResult.getUnfetchedProductList().size());
                        }
                        // A null result is reported as a failed restore with the code captured
                        // above.
                        if (billingResult == null) {
                            Log.wtf(TAG, "onProductDetailsResponse: null BillingResult");
                            postJob(() -> EngineActivity.nativeRestoreFailed(restoreCode));
                            return;
                        }
                        int responseCode = billingResult.getResponseCode();
                        String debugMessage = billingResult.getDebugMessage();

                        // On OK, details are added to mPrices, replacing older entries with the
                        // same ID and never removing any. The chain then continues to
                        // queryPurchases even if the list is null.
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.i(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);

                            if (inApps == null) {
                                Log.w(TAG, "onProductDetailsResponse: null SkuDetails list");
                            } else {
                                for (ProductDetails inapp : inApps) {
                                    mPrices.put(inapp.getProductId(), inapp);
                                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = inapp.getOneTimePurchaseOfferDetails();
                                    // The currency is taken only once, from the first product with
                                    // an offer.
                                    if (mCurrency.length() == 0 && offerDetails != null)
                                        mCurrency = offerDetails.getPriceCurrencyCode();
                                }
                                Log.i(TAG, "onProductDetailsResponse: count " + mPrices.size());
                            }
                            // queryPurchases reports the restore success, so this branch returns
                            // before the failure report below.
                            queryPurchases();
                            return;
                        } else if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                            Log.w(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                            // The popup is shown and the branch still falls through to the restore
                            // failure below.
                            postJob(() -> EngineActivity.iapPopup());
                        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                            // A cancel is also treated as a failed restore once the chain falls
                            // through.
                            Log.i(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
                                responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
                                responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ||
                                responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ||
                                responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR ||
                                responseCode == BillingClient.BillingResponseCode.ERROR) {
                            Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                        } else {
                            Log.w(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                        }
                        // Every non-OK code reaches this point; unlike the null-client check
                        // above, the failure is posted whatever the restore code is.
                        Log.w(TAG, "Failed to query inventory!");
                        postJob(() -> EngineActivity.nativeRestoreFailed(restoreCode));
                    }
                }
        );
    }
    //query for purchases if sku details query is ok
    public void queryPurchases() {
        // The public form always reports a restore outcome for the current RestoreCode.
        queryPurchases(true);
    }

    /**
     * doRestore is false for the "already owned" paths, so re-checking ownership sends no restore
     * result to the native side.
     */
    private void queryPurchases(final boolean doRestore) {
        // Use snapshot reads — fields may be nulled by onDestroy()
        final BillingClient bc = billingClient;
        // RestoreCode is captured before the async call so the posted job uses this call's value.
        final int restoreCode = RestoreCode; // capture before lambda
        // A client that is not ready fails the restore (except on resume) and settles any pending
        // ownership check as a failure.
        if (bc == null || !bc.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
            if (doRestore && restoreCode < RESUME_RESTORE && !mDestroyed) {
                postJob(() -> EngineActivity.nativeRestoreFailed(restoreCode));
            }
            resolvePendingOwned(false);
            return;
        }
        Log.d(TAG, "queryPurchases: INAPP");
        bc.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        // A failed query settles a pending ownership check as a failure; the
                        // restore success below is posted regardless.
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
                            Log.w(TAG, "onQueryPurchasesResponse: " + result.getResponseCode() + " " + result.getDebugMessage());
                            resolvePendingOwned(false);
                            return;
                        }
                        // Purchases are handled before the pending ownership check is settled, so
                        // mBoughtIAP is up to date when resolvePendingOwned reads it.
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                        resolvePendingOwned(true);
                    }
                });
        // Posted right after the query is started, without waiting for its result; purchases it
        // finds are reported separately through handlePurchase.
        if (doRestore && restoreCode < RESUME_RESTORE) {
            postJob(() -> EngineActivity.nativeRestoreSucceeded(restoreCode));
        }
    }
    //confirm the given purchase if its correct
    private void handlePurchase(Purchase purchase) {
        // Only the first product of a purchase is used. Purchases still pending payment are
        // skipped here and handled when they come back as PURCHASED.
        if (mDestroyed || purchase.getProducts().isEmpty()) return;
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;
        // A rejected signature reports failure only if that product is the one pending.
        if (!verifyPurchase(purchase)) {
            Log.w(TAG, "Purchase signature verification failed for " + purchase.getProducts().get(0));
            purchaseFailed(purchase.getProducts().get(0));
            return;
        }
        if (isConsumable(purchase.getProducts().get(0))) {
            // A consumable is reported once per token, across launches too, because the token is
            // stored before the consume finishes.
            if (!checkGrantedPurchase(purchase.getPurchaseToken())) {
                Log.i(TAG, "Purchase is NOT granted for " + purchase.getProducts().get(0));
                setGrantedPurchase(purchase.getPurchaseToken());
                purchaseSucceeded(purchase.getProducts().get(0));
            }
            // The consume starts whether or not the purchase was just reported, so a purchase
            // whose earlier consume failed is consumed again on the next query.
            if (!mConsumingIAP.contains(purchase.getPurchaseToken())) {
                mConsumingIAP.add(purchase.getPurchaseToken());
                try {
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    billingClient.consumeAsync(consumeParams, mConsumeResponseListener);
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                    mConsumingIAP.remove(purchase.getPurchaseToken());
                }
            }
        } else {
            // A non-consumable is reported when its token is new or the product is not yet in the
            // in-memory set. mBoughtIAP starts empty on each launch, so an owned product is
            // reported again after each launch's first purchase query.
            if (!checkGrantedPurchase(purchase.getPurchaseToken()) || !isPurchased(purchase.getProducts().get(0))) {
                Log.i(TAG, "Purchase is NOT granted for " + purchase.getProducts().get(0));
                setGrantedPurchase(purchase.getPurchaseToken());
                mBoughtIAP.add(purchase.getProducts().get(0));
                purchaseSucceeded(purchase.getProducts().get(0));
            }

            // Acknowledge only when Play says it has not been; the result is just logged.
            if (!purchase.isAcknowledged()) {
                try {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeResponseListener);
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                }
            }
        }
    }
    // Verify the purchase data against its signature using the app's public key
    private boolean verifyPurchase(Purchase purchase) {
        // Checks the original purchase JSON against its signature with SHA1withRSA, using the
        // app's X.509 public key; a missing key, JSON or signature fails the check.
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        if (mBase64PublicKey == null || mBase64PublicKey.isEmpty()
                || signedData == null || signature == null || signature.isEmpty()) {
            return false;
        }
        try {
            // The key is decoded again on every call.
            byte[] keyBytes = Base64.decode(mBase64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "verifyPurchase: " + e);
            return false;
        }
    }
    //listener after consume is finished
    ConsumeResponseListener mConsumeResponseListener = new ConsumeResponseListener() {
        // The token is dropped in both cases; the grant was already stored, so a retried consume
        // later does not report a second success.
        @Override
        public void onConsumeResponse(BillingResult billingResult, String token) {
            // If consumption has been successful
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                mConsumingIAP.remove(token);
            } else {
                Log.w(TAG, "Error while consuming: " + billingResult.getDebugMessage());
                mConsumingIAP.remove(token);
            }
        }
    };
    //listener for acknowledging purchases
    AcknowledgePurchaseResponseListener acknowledgeResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            Log.d(TAG, "acknowledgePurchase: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        }
    };
    //listener for purchase updates from the billing flow
    PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // A successful flow delivers its purchases here, and handlePurchase reports them.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
                return;
            }
            // Mirrors the launchPurchase path: the outcome is decided after a purchase query
            // without restore reporting.
            if (billingResult.getResponseCode() == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                Log.w(TAG, "onPurchasesUpdated: item already owned");
                mPendingOwnedCheck = true;
                queryPurchases(false);
                return;
            }
            // Cancels and errors without purchases fail the last launched product; purchaseFailed
            // ignores it unless that product is still pending.
            if (purchases == null || purchases.isEmpty()) {
                purchaseFailed(LastPurchased);
                return;
            }
            // Each purchase in a failed update reports a failure, falling back to LastPurchased
            // when it names no product.
            for (Purchase purchase : purchases) {
                purchaseFailed(purchase.getProducts().isEmpty() ? LastPurchased : purchase.getProducts().get(0));
            }
        }
    };
    // Check if purchase is already granted
    private boolean checkGrantedPurchase(String token) {
        // A missing preference gives an empty set, so no token counts as granted.
        HashSet<String> defaultSet = new HashSet<>();
        SharedPreferences prefs = mAcivity.getSharedPreferences(SHARED_IAP_DATA, Context.MODE_PRIVATE);
        Set<String> grantedTokens = prefs.getStringSet("purchaseTokens", defaultSet);
        return grantedTokens.contains(token);
    }

    // Set that purchase is granted
    private void setGrantedPurchase(String token) {
        Log.i(TAG, "Set granted for purchase");
        HashSet<String> defaultSet = new HashSet<>();
        SharedPreferences prefs = mAcivity.getSharedPreferences(SHARED_IAP_DATA, Context.MODE_PRIVATE);
        // The set from getStringSet must not be modified in place, so a copy is changed and stored
        // back.
        Set<String> grantedTokens = new HashSet<String>(prefs.getStringSet("purchaseTokens", defaultSet));
        grantedTokens.add(token);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("purchaseTokens", grantedTokens);
        // apply writes to disk later, but the in-memory preferences change at once, so the next
        // check already sees the token.
        editor.apply();
    }
    // Re-query purchases when the app resumes
    public void onResume() {
        // Snapshot read — billingClient can be nulled by onDestroy() concurrently
        final BillingClient bc = billingClient;
        // Only a ready client re-queries; RESUME_RESTORE means no restore outcome is sent for this
        // query.
        if (bc != null && bc.isReady()) {
            RestoreCode = RESUME_RESTORE;
            queryPurchases();
        }
    }

    public void onPause() {
    }

    public void onDestroy() {
        // Set first so callbacks that arrive during or after endConnection do nothing.
        mDestroyed = true;
        if (billingClient != null) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
            // With the client null, purchase() fails at once, and since mDestroyed is set, no
            // failure is reported.
            billingClient = null;
        }
    }

    // Buy the given IAP, fail immediately if billing is not ready
    public void purchase(final String feature) {
        // An unready client fails right away through failPurchaseNow, even if another purchase is
        // pending.
        if (billingClient == null || !billingClient.isReady()) {
            failPurchaseNow(feature);
            return;
        }
        if (mPrices.containsKey(feature)) {
            // Pending state is set before the UI-thread launch so callbacks can match it; a stale
            // ownership flag is cleared.
            LastPurchased = feature;
            mPendingFeature = feature;
            mPendingOwnedCheck = false;
            final ProductDetails product = mPrices.get(feature);
            // The billing flow is launched on the UI thread.
            mAcivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    launchPurchase(feature, product);
                }
            });
        } else {
            Log.d(TAG, "Not found skuDetails for " + feature);
            failPurchaseNow(feature);
        }
    }

    // Launch billing using billing client, if failed give error
    private void launchPurchase(final String feature, final ProductDetails product) {
        // Checked again because the client may be destroyed or disconnected between posting and
        // running.
        if (mDestroyed) return;
        if (billingClient == null || !billingClient.isReady()) {
            purchaseFailed(feature);
            return;
        }
        try {
            ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(product)
                            .build()
            );
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
            // The returned code only says whether the flow started; its outcome arrives in
            // purchasesUpdatedListener.
            BillingResult result = billingClient.launchBillingFlow(mAcivity, billingFlowParams);
            int responseCode = result.getResponseCode();
            // Ownership is settled by resolvePendingOwned after a purchase query that sends no
            // restore result.
            if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                Log.w(TAG, "launchBillingFlow: item already owned: " + feature);
                mPendingOwnedCheck = true;
                queryPurchases(false);
            } else if (responseCode != BillingClient.BillingResponseCode.OK) {
                Log.w(TAG, "launchBillingFlow failed: " + responseCode + " for " + feature);
                // Any other non-OK code fails the pending purchase.
                purchaseFailed(feature);
            }
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            purchaseFailed(feature);
        }
    }
    // Check if the purchase by name is made
    public boolean isPurchased(String name) {
        Log.d(TAG, "Check in purchased: " + name);
        Log.d(TAG, "bought array length:" + mBoughtIAP.size());
        for (String i : mBoughtIAP) {
            Log.d(TAG, "bought item:" + i);
        }
        // Consumables always read as not purchased, even though they never enter mBoughtIAP.
        if (isConsumable(name)) return false;
        return mBoughtIAP.contains(name);
    }
    // Return the iap price by name
    public float getIAPValue(String name) {
        if (mPrices.containsKey(name)) {
            ProductDetails product = mPrices.get(name);
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = product.getOneTimePurchaseOfferDetails();
            // Micros are converted to units; for example 1990000 micros gives 1.99. An unknown
            // product or one without a one-time offer gives 0.
            return offerDetails == null ? 0 : (offerDetails.getPriceAmountMicros() / 1000000.0f);
        }
        return 0;
    }
    // Start restoring of purchases
    public void restorePurchases() {
        // When the client is not ready nothing happens and the native side gets no restore result.
        // Otherwise details and purchases are queried again and reported with QUERY_RESTORE.
        if (billingClient != null && billingClient.isReady()) {
            RestoreCode = QUERY_RESTORE;
            querySkuDetails();
        }
    }

    public String getCurrency() {
        // Empty until product details with an offer have been fetched.
        return mCurrency;
    }

    private boolean isConsumable(String feature) {
        // A null list or product counts as non-consumable; the match is an exact string
        // comparison.
        if(mConsumables == null || feature == null)
        {
            return false;
        }
        for (String f : mConsumables) {
            if (feature.equals(f)) {
                return true;
            }
        }
        return false;
    }

}
