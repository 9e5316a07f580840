/* Stand-in for Google Play Billing's PurchasesUpdatedListener (the Play Store's billing service is not on this host). */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
