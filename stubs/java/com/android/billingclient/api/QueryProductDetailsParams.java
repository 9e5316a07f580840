/* Stand-in for Google Play Billing's QueryProductDetailsParams: the products asked for. */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    List<Product> mProducts;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final QueryProductDetailsParams mParams = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> products) {
            mParams.mProducts = products;
            return this;
        }

        public QueryProductDetailsParams build() {
            return mParams;
        }
    }

    public static class Product {
        String mProductId;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private final Product mProduct = new Product();

            public Builder setProductId(String productId) {
                mProduct.mProductId = productId;
                return this;
            }

            /**
             * The type is ignored here; Play Billing requires one and throws on build when it is
             * missing.
             */
            public Builder setProductType(String productType) {
                return this;
            }

            public Product build() {
                return mProduct;
            }
        }
    }
}
