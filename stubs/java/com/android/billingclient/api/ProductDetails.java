/* Stand-in for Google Play Billing's ProductDetails: a catalogue entry of the stand-in store, sold once. */
package com.android.billingclient.api;

public class ProductDetails {
    private final String mProductId;
    private final OneTimePurchaseOfferDetails mOffer;

    ProductDetails(String productId, long priceAmountMicros, String priceCurrencyCode) {
        mProductId = productId;
        mOffer = new OneTimePurchaseOfferDetails(priceAmountMicros, priceCurrencyCode);
    }

    public String getProductId() {
        return mProductId;
    }

    /**
     * Never null in this stub, unlike Play Billing, which gives null for a subscription product.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return mOffer;
    }

    public static class OneTimePurchaseOfferDetails {
        private final long mPriceAmountMicros;
        private final String mPriceCurrencyCode;

        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode) {
            mPriceAmountMicros = priceAmountMicros;
            mPriceCurrencyCode = priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return mPriceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return mPriceCurrencyCode;
        }
    }
}
