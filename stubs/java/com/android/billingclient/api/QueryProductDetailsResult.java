/* Stand-in for Google Play Billing's QueryProductDetailsResult: the details found, and the ids the store lacks. */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsResult {
    private final List<ProductDetails> mProductDetails;
    private final List<String> mUnfetchedProducts;

    QueryProductDetailsResult(List<ProductDetails> productDetails, List<String> unfetchedProducts) {
        mProductDetails = productDetails;
        mUnfetchedProducts = unfetchedProducts;
    }

    public List<ProductDetails> getProductDetailsList() {
        return mProductDetails;
    }

    public List<String> getUnfetchedProductList() {
        return mUnfetchedProducts;
    }
}
