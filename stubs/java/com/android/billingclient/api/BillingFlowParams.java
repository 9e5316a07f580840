/* Stand-in for Google Play Billing's BillingFlowParams: the product a billing flow sells. */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    List<ProductDetailsParams> mProducts;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> products) {
            mParams.mProducts = products;
            return this;
        }

        /**
         * Here build() checks nothing and hands back the builder's one object; Play Billing throws
         * when no product details are set.
         */
        public BillingFlowParams build() {
            return mParams;
        }
    }

    public static class ProductDetailsParams {
        ProductDetails mProductDetails;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private final ProductDetailsParams mParams = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails) {
                mParams.mProductDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                return mParams;
            }
        }
    }
}
