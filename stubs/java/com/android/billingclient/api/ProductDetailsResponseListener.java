/* Stand-in for Google Play Billing's ProductDetailsResponseListener (the Play Store's billing service is not on this host). */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
