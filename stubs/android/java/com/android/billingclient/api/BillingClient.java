// A stand-in of the Google Play Billing library's client for local runs and tests: only the members the app calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers on the main thread and unpaid: no purchase is owned and a purchase flow ends with
 * USER_CANCELED, unless a test sets otherwise through the static ...ForTest hooks. Owned purchases
 * are kept for the whole process, as the store keeps them for the device, until consumed.
 */
public class BillingClient {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;

    /** Receives the client's answers, on the main thread. */
    public interface Listener {
        void onSetupFinished(int responseCode);

        /** purchases is empty unless responseCode is OK. */
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);

        void onConsumeFinished(int responseCode, String purchaseToken);
    }

    private static final List<Purchase> owned = new ArrayList<>();
    private static int nextPurchaseResult = USER_CANCELED;
    private static int orderCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private boolean ready;

    public BillingClient(Context context, Listener listener) {
        this.listener = listener;
    }

    public void startConnection() {
        handler.post(() -> {
            ready = true;
            listener.onSetupFinished(OK);
        });
    }

    public void endConnection() {
        ready = false;
        handler.removeCallbacksAndMessages(null);
    }

    /** The owned purchases, or null while the client is not connected. */
    public List<Purchase> queryPurchases() {
        return ready ? new ArrayList<>(owned) : null;
    }

    public void launchBillingFlow(Activity activity, String sku) {
        int code = !ready ? BILLING_UNAVAILABLE
                : owned.stream().anyMatch(p -> p.getSku().equals(sku)) ? ITEM_ALREADY_OWNED : nextPurchaseResult;
        nextPurchaseResult = USER_CANCELED;
        List<Purchase> purchases = new ArrayList<>();
        if (code == OK) {
            orderCount++;
            purchases.add(Purchase.of(sku, "token-" + orderCount, "order-" + orderCount));
            owned.addAll(purchases);
        }
        handler.post(() -> listener.onPurchasesUpdated(code, purchases));
    }

    public void consume(String purchaseToken) {
        int code = !ready ? BILLING_UNAVAILABLE
                : owned.removeIf(p -> p.getPurchaseToken().equals(purchaseToken)) ? OK : ITEM_NOT_OWNED;
        handler.post(() -> listener.onConsumeFinished(code, purchaseToken));
    }

    /** Test hook: the next purchase flow ends with this code; OK buys the launched product. */
    public static void setNextPurchaseResultForTest(int responseCode) {
        nextPurchaseResult = responseCode;
    }

    /** Test hook: an owned purchase that is not consumed yet. */
    public static Purchase addOwnedPurchaseForTest(String sku, String purchaseToken, String orderId) {
        Purchase purchase = Purchase.of(sku, purchaseToken, orderId);
        owned.add(purchase);
        return purchase;
    }

    /** Test hook: the purchases owned now. */
    public static List<Purchase> getOwnedPurchasesForTest() {
        return new ArrayList<>(owned);
    }

    /** Test hook: back to the unpaid start. */
    public static void resetForTest() {
        owned.clear();
        nextPurchaseResult = USER_CANCELED;
    }
}
