package com.bramevik.supervpnfree.activity;

/**
 * Shows the product list again after a canceled purchase.
 */
class ProductsReloadRunnable implements Runnable {
    final ProductBillingCallback callback;

    ProductsReloadRunnable(ProductBillingCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.hideProgress();
        callback.activity.adapter.notifyDataSetChanged();
    }
}
