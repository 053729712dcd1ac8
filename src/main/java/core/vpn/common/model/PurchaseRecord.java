/*
 * Pairs a store product id with its purchase token; both are set once in the constructor and
 * nothing here changes them afterwards.
 */
package core.vpn.common.model;

/**
 * An owned purchase sent for recovery.
 */
public class PurchaseRecord {
    private String productId;
    private String purchaseToken;

    public PurchaseRecord(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
