package com.bramevik.supervpnfree.activity;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * A purchase went through: it goes back to MainActivity, which applies it.
 */
class PurchasedProductsRunnable implements Runnable {
    final ProductBillingCallback callback;
    final List<Purchase> purchases;

    PurchasedProductsRunnable(ProductBillingCallback callback, List<Purchase> purchases) {
        this.callback = callback;
        this.purchases = purchases;
    }

    @Override
    public void run() {
        callback.activity.finishWithPurchases(purchases);
    }
}
