/* Stand-in for Google Play Billing's BillingClientStateListener (the Play Store's billing service is not on this host). */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
