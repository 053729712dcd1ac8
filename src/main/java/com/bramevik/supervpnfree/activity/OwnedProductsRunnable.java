package com.bramevik.supervpnfree.activity;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Owned purchases not consumed yet (bought but never applied, or met as "already owned") go back
 * to MainActivity to be applied. With none, the list stays.
 */
class OwnedProductsRunnable implements Runnable {
    final ProductBillingCallback callback;
    final List<Purchase> purchases;

    OwnedProductsRunnable(ProductBillingCallback callback, List<Purchase> purchases) {
        this.callback = callback;
        this.purchases = purchases;
    }

    @Override
    public void run() {
        if (purchases.isEmpty()) {
            callback.activity.hideProgress();
        } else {
            callback.activity.finishWithPurchases(purchases);
        }
    }
}
