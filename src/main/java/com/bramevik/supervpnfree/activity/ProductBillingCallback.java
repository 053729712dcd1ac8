/*
 * Turns billing events from ProductActivity's BillingManager into UI updates on that activity.
 * Once the billing connection is up, it asks for existing purchases. Restored and owned purchase
 * lists and a cancelled purchase are passed to runnables posted on the activity's handler, and
 * errors are reported with toasts. Disconnection, purchase updates, consume results and purchase
 * start have empty bodies and change nothing.
 */
package com.bramevik.supervpnfree.activity;

import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.bramevik.supervpnfree.activity.billing.BillingManager;

import java.util.List;

class ProductBillingCallback implements BillingManager.BillingCallback {
    final ProductActivity activity;

    ProductBillingCallback(ProductActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSetupFailed() {
        Toast.makeText(activity, R.string.billing_setup_fail, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnected() {
        // Purchases are queried only after the connection is reported ready, because the billing
        // client cannot answer before setup completes.
        activity.billingManager.queryPurchases();
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
    }

    @Override
    public void onPurchasesRestored(List<Purchase> purchases) {
        // Posting through the activity's handler runs the update on that handler's thread instead
        // of inside the billing callback.
        activity.handler.post(new PurchasedProductsRunnable(this, purchases));
    }

    @Override
    public void onOwnedPurchases(List<Purchase> purchases) {
        activity.handler.post(new OwnedProductsRunnable(this, purchases));
    }

    @Override
    public void onConsumeResult(String purchaseToken, int responseCode) {
    }

    @Override
    public void onPurchaseStarted() {
    }

    @Override
    public void onPurchaseCanceled() {
        activity.handler.post(new ProductsReloadRunnable(this));
    }

    @Override
    public void onPurchaseError(int errorCode) {
        // An already-owned item is not treated as a failure. The purchases are queried again so
        // the owned item goes through the normal purchase handling, and hideProgress is not called
        // in this branch.
        if (errorCode == BillingClient.ITEM_ALREADY_OWNED) {
            Toast.makeText(activity, R.string.payment_owned_message, Toast.LENGTH_LONG).show();
            activity.billingManager.queryPurchases();
        } else {
            Toast.makeText(activity, R.string.purchase_error, Toast.LENGTH_LONG).show();
            activity.hideProgress();
        }
    }
}
