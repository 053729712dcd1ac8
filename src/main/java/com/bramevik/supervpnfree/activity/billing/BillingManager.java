package com.bramevik.supervpnfree.activity.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;

import core.vpn.common.model.PurchaseRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Play billing for one screen. It connects when created and reports every answer to its callback
 * on the main thread.
 */
public class BillingManager implements BillingClient.Listener {

    /**
     * Billing events. The screens name the same event differently, so each event is reported under
     * every name in use and each screen overrides the names it needs:
     * - setup: onConnected, or onSetupFailed;
     * - queryPurchases: the owned purchases to onOwnedPurchases, onPurchaseFetched and
     *   onPurchasesRecovered, or onRecoveryFailed when billing is not connected;
     * - launchPurchase: onPurchaseStarted, then a bought purchase to onPurchasesUpdated,
     *   onPurchasesRestored, onPurchaseHistory and onPaymentConsumed (one call per purchase); a
     *   cancel to onPurchaseCanceled and onCancelled; an error code (7: already owned) to
     *   onPurchaseError, onErrorCode and onPurchaseFailed; then onFinished;
     * - consumePurchase: onConsumeResult only, so consuming an applied purchase applies nothing.
     * onDisconnected and onPurchasesIgnored are never reported: the connection is not dropped and
     * every purchase is reported.
     */
    public interface BillingCallback {
        default void onConnected() {}

        default void onSetupFailed() {}

        default void onDisconnected() {}

        default void onOwnedPurchases(List<Purchase> purchases) {}

        default void onPurchaseFetched(List<Purchase> purchases) {}

        default void onPurchasesRecovered(List<Purchase> purchases) {}

        default void onRecoveryFailed() {}

        default void onPurchaseStarted() {}

        default void onPurchasesUpdated(List<Purchase> purchases) {}

        default void onPurchasesRestored(List<Purchase> purchases) {}

        default void onPurchaseHistory(List<Purchase> purchases) {}

        default void onPaymentConsumed(Purchase purchase) {}

        default void onPurchasesIgnored(List<Purchase> purchases) {}

        default void onPurchaseCanceled() {}

        default void onCancelled() {}

        default void onPurchaseError(int errorCode) {}

        default void onErrorCode(int resultCode) {}

        default void onPurchaseFailed(String productId, int resultCode) {}

        default void onFinished() {}

        default void onConsumeResult(String purchaseToken, int responseCode) {}
    }

    private final Activity activity;
    private final BillingCallback callback;
    private final BillingClient client;
    private String productId;

    public BillingManager(Activity activity, BillingCallback callback) {
        this.activity = activity;
        this.callback = callback;
        client = new BillingClient(activity, this);
        client.startConnection();
    }

    public void queryPurchases() {
        List<Purchase> purchases = client.queryPurchases();
        if (purchases == null) {
            callback.onRecoveryFailed();
            return;
        }
        callback.onOwnedPurchases(purchases);
        callback.onPurchaseFetched(purchases);
        callback.onPurchasesRecovered(purchases);
    }

    public void launchPurchase(String productId) {
        this.productId = productId;
        callback.onPurchaseStarted();
        client.launchBillingFlow(activity, productId);
    }

    public void consumePurchase(String purchaseToken) {
        client.consume(purchaseToken);
    }

    /**
     * The purchases as a JSON array of {"productId", "purchaseToken"} objects, in list order.
     */
    public String encodePurchaseInfo(List<Purchase> purchases) {
        List<PurchaseRecord> records = new ArrayList<>();
        for (Purchase purchase : purchases) {
            records.add(new PurchaseRecord(purchase.getSku(), purchase.getPurchaseToken()));
        }
        return new Gson().toJson(records);
    }

    public void destroy() {
        client.endConnection();
    }

    @Override
    public void onSetupFinished(int responseCode) {
        if (responseCode == BillingClient.OK) {
            callback.onConnected();
        } else {
            callback.onSetupFailed();
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.OK) {
            callback.onPurchasesUpdated(purchases);
            callback.onPurchasesRestored(purchases);
            callback.onPurchaseHistory(purchases);
            for (Purchase purchase : purchases) {
                callback.onPaymentConsumed(purchase);
            }
        } else if (responseCode == BillingClient.USER_CANCELED) {
            callback.onPurchaseCanceled();
            callback.onCancelled();
        } else {
            callback.onPurchaseError(responseCode);
            callback.onErrorCode(responseCode);
            callback.onPurchaseFailed(productId, responseCode);
        }
        callback.onFinished();
    }

    @Override
    public void onConsumeFinished(int responseCode, String purchaseToken) {
        callback.onConsumeResult(purchaseToken, responseCode);
    }
}
