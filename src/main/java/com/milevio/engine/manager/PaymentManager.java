/*
 * A mutable holder for a payment request's product id, with no checks; while unset, the id reads
 * as null.
 */
package com.milevio.engine.manager;

public class PaymentManager {

    public static class PaymentRequest {

        private String productId;

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }
    }
}
